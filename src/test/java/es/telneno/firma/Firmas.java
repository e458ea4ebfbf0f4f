package es.telneno.firma;

import es.telneno.stubs.Pki;

import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Test helper: signatures made outside the library, as a browser component makes them (SHA-1). */
public final class Firmas {

    private Firmas() {
    }

    /** Detached PKCS#7 of the text (ISO-8859-1, as FirmadorImpl reads it) by the stand-in PKI users, in Base64. */
    public static String pkcs7(String texto, String... firmantes) throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        for (String firmante : firmantes) {
            X509Certificate cert = Pki.certificado(firmante);
            gen.addSigner(Pki.clave(firmante), cert, CMSSignedDataGenerator.DIGEST_SHA1);
            certs.add(cert);
        }
        gen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs), "BC"));
        byte[] der = gen.generate(new CMSProcessableByteArray(texto.getBytes("ISO-8859-1")), false, "BC").getEncoded();
        return Base64.getMimeEncoder().encodeToString(der);
    }

    /** The text to sign, built as a web application builds it. */
    public static ElementoFirmable elemento(String... valores) throws Exception {
        GeneradorDatosAFirmar generador = new GeneradorDatosAFirmar();
        for (String valor : valores) {
            generador.anadir(valor);
        }
        return generador.getElementoFirmable();
    }
}
