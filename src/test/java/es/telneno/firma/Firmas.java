/*
 * Produces signatures with BouncyCastle, the JDK XML signature API and iText, each from the key
 * and certificate Pki holds for a named user. The kinds are detached and attached CMS, enveloped
 * XMLDSig and signed PDFs. Outputs are Base64 with line breaks from the MIME encoder, except the
 * XML signature, which is returned as serialized XML text. elemento builds the text to sign the
 * way the code under test expects it, so the tests can compare the two in verifica.
 */
package es.telneno.firma;

import es.telneno.stubs.Pki;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Test helper: signatures made outside the library, as a browser component makes them (SHA-1). */
public final class Firmas {

    static {
        // The generators and CertStore below ask for the provider by the name BC, so it must be
        // registered before the first call; the check avoids adding it twice if it is already
        // there.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Only static helpers, so instances are not allowed.
     */
    private Firmas() {
    }

    /** Detached PKCS#7 of the text (ISO-8859-1, as FirmadorImpl reads it) by the stand-in PKI users, in Base64. */
    public static String pkcs7(String texto, String... firmantes) throws Exception {
        return pkcs7Con(CMSSignedDataGenerator.DIGEST_SHA1, texto, firmantes);
    }

    /** The same with the given digest algorithm (an object identifier). */
    public static String pkcs7Con(String resumen, String texto, String... firmantes) throws Exception {
        // One signer is added per user, in the order given, which fixes the signer indexes the
        // tests read back.
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        for (String firmante : firmantes) {
            X509Certificate cert = Pki.certificado(firmante);
            gen.addSigner(Pki.clave(firmante), cert, resumen);
            certs.add(cert);
        }
        // Every signer certificate travels inside the SignedData, so the verifier can find each
        // one without another source.
        gen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs), "BC"));
        // false leaves the content out of the structure, which makes the signature detached; the
        // verifier must be given the same ISO-8859-1 bytes to check it.
        byte[] der = gen.generate(new CMSProcessableByteArray(texto.getBytes("ISO-8859-1")), false, "BC").getEncoded();
        return Base64.getMimeEncoder().encodeToString(der);
    }

    /**
     * An enveloped XML signature (XMLDSig, RSA-SHA256) of the stand-in PKI user over a document holding the
     * text, with the signer's certificate in KeyInfo.
     */
    public static String xmldsig(String texto, String firmante) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element raiz = doc.createElement("documento");
        raiz.setTextContent(texto);
        doc.appendChild(raiz);
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // The empty URI refers to the whole document. The enveloped transform drops the Signature
        // element from what is digested, since that element is added inside the same document.
        Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                (C14NMethodParameterSpec) null), fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                Collections.singletonList(ref));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(Pki.certificado(firmante)))));
        // The signing context uses the root element as parent, so the Signature element is
        // appended inside documento, after the text.
        fac.newXMLSignature(si, ki).sign(new DOMSignContext(Pki.clave(firmante), raiz));
        StringWriter out = new StringWriter();
        // An identity transformer writes the signed DOM out as text.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    /** A PDF titled "Contrato de prueba", signed with iText by the stand-in PKI user, in Base64. */
    public static String pdf(String... firmantes) throws Exception {
        return Base64.getMimeEncoder().encodeToString(pdfBytes(firmantes));
    }

    /** A PDF signed by each user in turn, each signature appended to the file the one before signed. */
    public static byte[] pdfBytes(String... firmantes) throws Exception {
        ByteArrayOutputStream original = new ByteArrayOutputStream();
        com.itextpdf.text.Document doc = new com.itextpdf.text.Document();
        PdfWriter.getInstance(doc, original);
        doc.addTitle("Contrato de prueba");
        // The document must be opened before content is added and closed before its bytes are
        // read; closing writes the finished PDF into original.
        doc.open();
        doc.add(new Paragraph("Contrato de prueba"));
        doc.close();
        byte[] pdf = original.toByteArray();
        for (String firmante : firmantes) {
            ByteArrayOutputStream firmado = new ByteArrayOutputStream();
            // The last argument opens the PDF in append mode, so each signature is added as a new
            // revision and the bytes covered by earlier signatures stay unchanged; '\0' keeps the
            // PDF version.
            PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf), firmado, '\0', null, true);
            // The nulls leave out CRLs, OCSP answers and a timestamp. 0 lets iText estimate the
            // space reserved for the signature, and false makes a plain CMS signature rather than
            // CAdES.
            MakeSignature.signDetached(stamper.getSignatureAppearance(),
                    new PrivateKeySignature(Pki.clave(firmante), "SHA-256", "BC"),
                    new java.security.cert.Certificate[] {Pki.certificado(firmante)}, null, null, null, "BC", 0, false);
            // The next signer works on this output, so with two users the file holds two signature
            // revisions.
            pdf = firmado.toByteArray();
        }
        return pdf;
    }

    /** An attached CAdES-BES (CMS with the content) of the text by the stand-in PKI user, in Base64. */
    public static String cades(String texto, String firmante) throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        X509Certificate cert = Pki.certificado(firmante);
        gen.addSigner(Pki.clave(firmante), cert, CMSSignedDataGenerator.DIGEST_SHA256);
        gen.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singletonList(cert)), "BC"));
        // true keeps the content inside the structure, which makes this an attached signature
        // whose content can be compared with the text.
        return Base64.getMimeEncoder().encodeToString(
                gen.generate(new CMSProcessableByteArray(texto.getBytes("ISO-8859-1")), true, "BC").getEncoded());
    }

    /** The text to sign, built as a web application builds it. */
    public static ElementoFirmable elemento(String... valores) throws Exception {
        GeneradorDatosAFirmar generador = new GeneradorDatosAFirmar();
        for (String valor : valores) {
            // Values are added in order, and the text built from them is what getDatosAFirmar
            // later returns.
            generador.anadir(valor);
        }
        return generador.getElementoFirmable();
    }
}
