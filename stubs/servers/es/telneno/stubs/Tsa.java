/*
 * Stand-in time-stamping authorities, on this machine only, signing with the stand-in PKI's TSA certificate
 * (critical timeStamping EKU): RFC 3161 over HTTP (/tsa/fnmt with Basic auth, /tsa/catcert, /tsa/accv), RFC 3161
 * over TCP with the length-and-flag framing of @firma, and an OASIS DSS service over SOAP (CreateTimeStampWS,
 * VerifyTimeStampWS) that checks the UsernameToken digest, stamps the hash it gets in an XML timestamp (an
 * XMLDSig signature enveloping dss:TstInfo) and verifies the timestamp it gets back against a hash.
 */
package es.telneno.stubs;

import es.telneno.firma.properties.Prop;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Tsa {

    public static final int PUERTO_HTTP = 8093;
    public static final int PUERTO_TCP = 8094;
    public static final int PUERTO_DSS = 8095;
    /** The credentials TSAFnmtImpl sends. */
    static final String USUARIO_FNMT = "TSA_USER:TSA_PASSWORD";
    static final String DSS = "urn:oasis:names:tc:dss:1.0:core:schema";
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    private final AtomicLong serie = new AtomicLong(1);
    private final Properties cuenta = new Properties();
    private PrivateKey clave;
    private X509Certificate certificado;
    private HttpServer http;
    private HttpServer dss;
    private ServerSocket tcp;

    public void start() throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        cuenta.load(Prop.class.getResourceAsStream("tsa_afirma.properties"));
        clave = Pki.clave("tsa");
        certificado = Pki.certificado("tsa");
        http = HttpServer.create(new InetSocketAddress("localhost", PUERTO_HTTP), 0);
        http.createContext("/tsa/", this::rfc3161Http);
        http.start();
        dss = HttpServer.create(new InetSocketAddress("localhost", PUERTO_DSS), 0);
        dss.createContext("/TSA/", this::dss);
        dss.start();
        tcp = new ServerSocket(PUERTO_TCP, 50, java.net.InetAddress.getByName("localhost"));
        Thread aceptar = new Thread(this::rfc3161Tcp, "tsa-tcp");
        aceptar.setDaemon(true);
        aceptar.start();
    }

    public void stop() throws Exception {
        http.stop(0);
        dss.stop(0);
        tcp.close();
    }

    /**
     * An RFC 3161 response to the request, under the policy the request asks for, with the TSA certificate when
     * the request asks for it or, as the @firma TSA over TCP does, always.
     */
    byte[] sellar(byte[] peticion, boolean siempreCertificado) throws Exception {
        TimeStampRequest req = new TimeStampRequest(peticion);
        if (siempreCertificado && !req.getCertReq()) {
            TimeStampRequestGenerator conCertificado = new TimeStampRequestGenerator();
            conCertificado.setCertReq(true);
            if (req.getReqPolicy() != null) {
                conCertificado.setReqPolicy(req.getReqPolicy().getId());
            }
            req = req.getNonce() == null
                    ? conCertificado.generate(req.getMessageImprintAlgOID(), req.getMessageImprintDigest())
                    : conCertificado.generate(req.getMessageImprintAlgOID(), req.getMessageImprintDigest(), req.getNonce());
        }
        // The token takes whatever policy the request names, with no check that it is supported,
        // while RFC 3161 has a TSA reject a request whose policy it does not recognize with the
        // unacceptedPolicy failure.
        String politica = req.getReqPolicy() != null ? req.getReqPolicy().getId() : "1.3.6.1.4.1.5734.3.1.2";
        TimeStampTokenGenerator gen = new TimeStampTokenGenerator(clave, certificado, TSPAlgorithms.SHA1, politica);
        gen.setCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singletonList(certificado)), "BC"));
        return new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED)
                .generate(req, BigInteger.valueOf(serie.getAndIncrement()), new Date(), "BC").getEncoded();
    }

    private void rfc3161Http(HttpExchange exchange) throws java.io.IOException {
        try {
            if (exchange.getRequestURI().getPath().endsWith("/fnmt")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.equals("Basic " + Base64.getEncoder().encodeToString(USUARIO_FNMT.getBytes("UTF-8")))) {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"tsa\"");
                    Revocacion.responder(exchange, 401, "text/plain", "unauthorized".getBytes("UTF-8"));
                    return;
                }
            }
            Revocacion.responder(exchange, 200, "application/timestamp-reply", sellar(Revocacion.leer(exchange.getRequestBody()), false));
        } catch (Exception e) {
            // A request that fails to parse or stamp gets an HTTP 400 with plain text, where RFC
            // 3161 answers with a TimeStampResp whose status is rejection, for instance with the
            // badRequest failure.
            Revocacion.responder(exchange, 400, "text/plain", e.toString().getBytes("UTF-8"));
        }
    }

    /** Frames: 4-byte length (of flag + body), 1 flag byte (0 request, 5 response), DER body. */
    private void rfc3161Tcp() {
        while (!tcp.isClosed()) {
            try (Socket s = tcp.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] peticion = new byte[in.readInt() - 1];
                in.readByte();
                in.readFully(peticion);
                byte[] respuesta = sellar(peticion, true);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeInt(respuesta.length + 1);
                out.writeByte(5);
                out.write(respuesta);
                out.flush();
            } catch (Exception e) {
                // closed, or a bad request: the connection ends
            }
        }
    }

    private void dss(HttpExchange exchange) throws java.io.IOException {
        String respuesta;
        try {
            Document soap = parse(Revocacion.leer(exchange.getRequestBody()));
            String error = comprobarUsuario(soap);
            byte[] hash = Base64.getMimeDecoder().decode(texto(soap.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "DigestValue"));
            if (error != null) {
                respuesta = resultado("SignResponse", "RequesterError", error, "");
            } else if (exchange.getRequestURI().getPath().endsWith("CreateTimeStampWS")) {
                respuesta = resultado("SignResponse", "Success", null, "<dss:SignatureObject>" + sello(hash) + "</dss:SignatureObject>");
            } else {
                error = verificar(soap, hash);
                respuesta = resultado("VerifyResponse", error == null ? "Success" : "RequesterError", error, "");
            }
        } catch (Exception e) {
            respuesta = resultado("SignResponse", "RequesterError", e.toString(), "");
        }
        Revocacion.responder(exchange, 200, "text/xml; charset=utf-8", ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body>" + respuesta + "</soapenv:Body></soapenv:Envelope>").getBytes("UTF-8"));
    }

    /** WS-Security UsernameToken with PasswordDigest = Base64(SHA-1(nonce + created + password)); null when right. */
    private String comprobarUsuario(Document soap) throws Exception {
        Element root = soap.getDocumentElement();
        String usuario = texto(root, WSSE, "Username");
        byte[] nonce = Base64.getMimeDecoder().decode(texto(root, WSSE, "Nonce"));
        String creado = texto(root, WSU, "Created");
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(nonce);
        sha1.update(creado.getBytes("UTF-8"));
        sha1.update(cuenta.getProperty("password").getBytes("UTF-8"));
        String esperado = Base64.getEncoder().encodeToString(sha1.digest());
        if (!cuenta.getProperty("usuario").equals(usuario) || !esperado.equals(texto(root, WSSE, "Password"))) {
            return "Usuario o clave del UsernameToken incorrectos";
        }
        return null;
    }

    /** dss:Timestamp: an XMLDSig signature (exclusive c14n) enveloping dss:TstInfo with the hash and the time. */
    private String sello(byte[] hash) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element sello = doc.createElementNS(DSS, "dss:Timestamp");
        sello.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dss", DSS);
        sello.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", XMLSignature.XMLNS);
        doc.appendChild(sello);
        Element info = doc.createElementNS(DSS, "dss:TstInfo");
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        anadir(info, DSS, "dss:SerialNumber", String.valueOf(serie.getAndIncrement()));
        anadir(info, DSS, "dss:CreationTime", formato.format(new Date()));
        anadir(info, XMLSignature.XMLNS, "ds:DigestValue", Base64.getEncoder().encodeToString(hash));
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        XMLObject objeto = fac.newXMLObject(Collections.singletonList(new DOMStructure(info)), "TstInfo", null, null);
        Reference ref = fac.newReference("#TstInfo", fac.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        fac.newXMLSignature(fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
                (C14NMethodParameterSpec) null), fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                Collections.singletonList(ref)), kif.newKeyInfo(Collections.singletonList(kif.newX509Data(
                Collections.singletonList(certificado)))), Collections.singletonList(objeto), null, null)
                .sign(new DOMSignContext(clave, sello));
        StringWriter out = new StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(sello), new StreamResult(out));
        return out.toString();
    }

    /** Checks the signature of the timestamp in SignatureObject, its certificate, and that it stamps this hash. */
    private String verificar(Document soap, byte[] hash) throws Exception {
        NodeList sellos = soap.getElementsByTagNameNS(DSS, "Timestamp");
        if (sellos.getLength() == 0) {
            return "No hay sello de tiempo";
        }
        Element sello = (Element) sellos.item(0);
        Element firma = (Element) sello.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        Element objeto = (Element) firma.getElementsByTagNameNS(XMLSignature.XMLNS, "Object").item(0);
        objeto.setIdAttribute("Id", true);
        Element certElement = (Element) firma.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0);
        X509Certificate cert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(certElement.getTextContent())));
        try {
            cert.verify(Pki.ca("fnmt_rcm.der").getPublicKey());
        } catch (Exception e) {
            return "El certificado del sello no es de esta TSA";
        }
        DOMValidateContext contexto = new DOMValidateContext(cert.getPublicKey(), firma);
        if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto)) {
            return "La firma del sello de tiempo no es valida";
        }
        byte[] sellado = Base64.getMimeDecoder().decode(texto(objeto, XMLSignature.XMLNS, "DigestValue"));
        return Arrays.equals(sellado, hash) ? null : "El sello de tiempo no corresponde a los datos";
    }

    private static String resultado(String elemento, String mayor, String mensaje, String contenido) {
        return "<dss:" + elemento + " xmlns:dss=\"" + DSS + "\"><dss:Result><dss:ResultMajor>urn:oasis:names:tc:dss:1.0:resultmajor:"
                + mayor + "</dss:ResultMajor>" + (mensaje == null ? "" : "<dss:ResultMessage>" + Afirma.escapar(mensaje) + "</dss:ResultMessage>")
                + "</dss:Result>" + contenido + "</dss:" + elemento + ">";
    }

    private static void anadir(Element padre, String ns, String nombre, String texto) {
        Element e = padre.getOwnerDocument().createElementNS(ns, nombre);
        e.setTextContent(texto);
        padre.appendChild(e);
    }

    private static String texto(Element e, String ns, String nombre) {
        NodeList l = e.getElementsByTagNameNS(ns, nombre);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }
}
