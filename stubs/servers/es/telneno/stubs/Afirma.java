/*
 * Stand-in for the @firma validation platform (SOAP 1.1 over HTTP, RPC/encoded, one request XML string in,
 * one reply XML string out), on this machine only. It checks the WS-Security signature of each request
 * (wss4j; the signer's certificate must come from a stand-in CA) and does the work itself:
 * ValidarCertificado and ObtenerInfoCertificado check the certificate (issued by a stand-in CA, expiry, the
 * revocation list stubs/pki/revocados.txt) and read the holder's fields from it; ValidarFirma verifies the XML
 * signatures it receives (javax.xml.crypto). Replies use the labels of the library's validarcertificado.properties.
 */
package es.telneno.stubs;

import es.telneno.firma.properties.Prop;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.security.Key;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSDataRef;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.CryptoFactory;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Name;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Afirma {

    public static final int PUERTO = 8092;
    private static final String[] SERVICIOS = {"ValidarCertificado", "ObtenerInfoCertificado", "ValidarFirma"};

    private HttpServer http;
    private final Properties etiquetas = new Properties();
    private Crypto crypto;
    /** Requests whose WS-Security signature was checked, for the tests. */
    public int peticionesFirmadas;

    public void start() throws Exception {
        etiquetas.load(Prop.class.getResourceAsStream("validarcertificado.properties"));
        Properties merlin = new Properties();
        merlin.setProperty("org.apache.ws.security.crypto.merlin.keystore.type", "PKCS12");
        merlin.setProperty("org.apache.ws.security.crypto.merlin.keystore.password", "modulofirma");
        merlin.setProperty("org.apache.ws.security.crypto.merlin.file", "afirma_cliente.p12");
        crypto = CryptoFactory.getInstance("org.apache.ws.security.components.crypto.Merlin", merlin);
        http = HttpServer.create(new InetSocketAddress("localhost", PUERTO), 0);
        for (String servicio : SERVICIOS) {
            http.createContext("/afirmaws/services/" + servicio, this::atender);
        }
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void atender(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String servicio = path.substring(path.lastIndexOf('/') + 1);
        try {
            Document soap = parse(Revocacion.leer(exchange.getRequestBody()));
            comprobarFirmaWss(soap);
            Element body = (Element) soap.getElementsByTagNameNS(WSConstants.URI_SOAP11_ENV, "Body").item(0);
            String peticion = primerHijo(primerHijo(body)).getTextContent();
            Document mensaje = parse(peticion.getBytes("ISO-8859-1"));
            String respuesta = "ValidarFirma".equals(servicio) ? validarFirma(mensaje)
                    : certificado(mensaje, "ValidarCertificado".equals(servicio));
            Revocacion.responder(exchange, 200, "text/xml; charset=utf-8", sobre(servicio, respuesta).getBytes("UTF-8"));
        } catch (Exception e) {
            String fault = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                    + "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + escapar(e.toString())
                    + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
            Revocacion.responder(exchange, 500, "text/xml; charset=utf-8", fault.getBytes("UTF-8"));
        }
    }

    /** The request must carry a valid WS-Security signature over its Body, by a certificate of a stand-in CA. */
    private void comprobarFirmaWss(Document soap) throws Exception {
        Vector<?> resultados = WSSecurityEngine.getInstance().processSecurityHeader(soap, null, null, crypto);
        Element body = (Element) soap.getElementsByTagNameNS(WSConstants.URI_SOAP11_ENV, "Body").item(0);
        String idBody = "#" + body.getAttributeNS(WSConstants.WSU_NS, "Id");
        if (resultados != null) {
            for (Object o : resultados) {
                WSSecurityEngineResult r = (WSSecurityEngineResult) o;
                X509Certificate cert = (X509Certificate) r.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);
                java.util.Collection<?> firmados = (java.util.Collection<?>) r.get(WSSecurityEngineResult.TAG_DATA_REF_URIS);
                for (Object ref : firmados == null ? java.util.Collections.emptyList() : firmados) {
                    if (cert != null && idBody.equals(((WSDataRef) ref).getDataref()) && emisor(cert) != null) {
                        peticionesFirmadas++;
                        return;
                    }
                }
            }
        }
        throw new SecurityException("Peticion sin firma WS-Security valida sobre el cuerpo");
    }

    /** The stand-in CA file whose key verifies the certificate, or null. */
    static String emisor(X509Certificate cert) throws Exception {
        for (String[] ca : Pki.CAS) {
            try {
                cert.verify(Pki.ca(ca[0]).getPublicKey());
                return ca[0];
            } catch (java.security.GeneralSecurityException e) {
                // not this CA
            }
        }
        return null;
    }

    private String certificado(Document mensaje, boolean validar) throws Exception {
        byte[] der = Base64.getMimeDecoder().decode(texto(mensaje, "certificado"));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        String ca = emisor(cert);
        if (ca == null) {
            return excepcion("COD_101", "Certificado emitido por una autoridad no reconocida");
        }
        StringBuilder xml = new StringBuilder("<mensajeSalida xmlns=\"http://afirmaws/ws/validacion\"><respuesta>");
        if (validar) {
            String estado = "0";
            String motivo = "";
            String fecha = "";
            try {
                cert.checkValidity();
            } catch (java.security.cert.CertificateException e) {
                estado = "2";
            }
            if ("1".equals(texto(mensaje, "modoValidacion"))) {
                for (Object[] r : Revocacion.revocados(ca)) {
                    if (r[0].equals(cert.getSerialNumber())) {
                        estado = "1";
                        motivo = String.valueOf(r[1]);
                        fecha = new SimpleDateFormat("yyyy-MM-dd E HH:mm:ss z", Locale.ENGLISH).format((Date) r[2]);
                    }
                }
            }
            xml.append("<ResultadoValidacion><resultado>").append(estado).append("</resultado><InfoMetodoVerificacion><estado>")
                    .append(estado).append("</estado><motivo>").append(motivo).append("</motivo><fechaRevocacion>")
                    .append(fecha).append("</fechaRevocacion></InfoMetodoVerificacion></ResultadoValidacion>");
        }
        xml.append("<InfoCertificado>");
        for (Map.Entry<String, String> campo : campos(cert).entrySet()) {
            xml.append("<Campo><idCampo>").append(etiquetas.getProperty(campo.getKey())).append("</idCampo><valorCampo>")
                    .append(escapar(campo.getValue())).append("</valorCampo></Campo>");
        }
        return xml.append("</InfoCertificado></respuesta></mensajeSalida>").toString();
    }

    /** The holder's fields: subject attributes, then the subjectAltName's email and directoryName attributes. */
    static Map<String, String> campos(X509Certificate cert) throws Exception {
        Map<String, String> porOid = new LinkedHashMap<String, String>();
        leerNombre(X509Name.getInstance(ASN1Primitive.fromByteArray(cert.getSubjectX500Principal().getEncoded())), porOid);
        byte[] san = cert.getExtensionValue("2.5.29.17");
        if (san != null) {
            for (GeneralName nombre : GeneralNames.getInstance(ASN1Primitive.fromByteArray(
                    ((ASN1OctetString) ASN1Primitive.fromByteArray(san)).getOctets())).getNames()) {
                if (nombre.getTagNo() == GeneralName.rfc822Name) {
                    porOid.put("email", nombre.getName().toString());
                } else if (nombre.getTagNo() == GeneralName.directoryName) {
                    leerNombre(X509Name.getInstance(nombre.getName()), porOid);
                }
            }
        }
        Map<String, String> campos = new LinkedHashMap<String, String>();
        String[][] reglas = {
            {"nif", "2.5.4.5", "1.3.6.1.4.1.5734.1.4", "2.16.724.1.3.5.3.2.4"},
            {"nombre", "2.5.4.42", "1.3.6.1.4.1.5734.1.1", "2.16.724.1.3.5.3.2.6"},
            {"pimer_apellido", "2.5.4.4", "1.3.6.1.4.1.5734.1.2", "2.16.724.1.3.5.3.2.7"},
            {"segundo_apellido", "1.3.6.1.4.1.16533.30.1", "1.3.6.1.4.1.5734.1.3", "2.16.724.1.3.5.3.2.8"},
            {"cif", "1.3.6.1.4.1.5734.1.7", "1.3.6.1.4.1.5734.1.15", "2.16.724.1.3.5.2.2.3", "2.16.724.1.3.5.3.2.3"},
            {"entidad", "1.3.6.1.4.1.5734.1.6", "2.16.724.1.3.5.3.2.2"},
            {"email", "1.2.840.113549.1.9.1", "email"},
        };
        for (String[] regla : reglas) {
            for (int i = 1; i < regla.length; i++) {
                if (porOid.containsKey(regla[i])) {
                    campos.put(regla[0], porOid.get(regla[i]));
                }
            }
        }
        String cn = porOid.get("2.5.4.3");
        if (!campos.containsKey("segundo_apellido") && cn != null && cn.contains(",") && campos.containsKey("pimer_apellido")) {
            // DNIe: CN = "APELLIDO1 APELLIDO2, NOMBRE (FIRMA)"
            campos.put("segundo_apellido", cn.substring(0, cn.indexOf(',')).substring(campos.get("pimer_apellido").length()).trim());
        }
        campos.put("clasificacion", porOid.containsKey("2.16.724.1.3.5.3.2.1") ? "5" : campos.containsKey("cif") ? "1" : "0");
        if (campos.containsKey("nombre")) {
            campos.put("nombre_apellidos", (campos.get("nombre") + " " + campos.get("pimer_apellido") + " "
                    + (campos.containsKey("segundo_apellido") ? campos.get("segundo_apellido") : "")).trim());
        }
        campos.put("asunto", cert.getSubjectX500Principal().getName());
        campos.put("emisor", cert.getIssuerX500Principal().getName());
        return campos;
    }

    private static void leerNombre(X509Name nombre, Map<String, String> porOid) {
        Vector<?> oids = nombre.getOIDs();
        Vector<?> valores = nombre.getValues();
        for (int i = 0; i < oids.size(); i++) {
            porOid.put(((DERObjectIdentifier) oids.get(i)).getId(), String.valueOf(valores.get(i)));
        }
    }

    /** Verifies every XML signature of the document with the certificate of its KeyInfo. */
    private String validarFirma(Document mensaje) throws Exception {
        Document firma;
        try {
            firma = parse(Base64.getMimeDecoder().decode(texto(mensaje, "firmaElectronica")));
        } catch (Exception e) {
            return excepcion("COD_062", "La firma electronica no es un XML: " + e.getMessage());
        }
        NodeList firmas = firma.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (firmas.getLength() == 0) {
            return excepcion("COD_063", "No hay firmas XML en el documento");
        }
        marcarIds(firma.getDocumentElement());
        // Each signature is checked only against the public key of the first certificate in its
        // own KeyInfo. The @firma platform also validates the signer's certificate, but this stub
        // never checks that certificate's issuer, expiry or revocation. A signature made with any
        // certificate passes as long as the signed data matches.
        for (int i = 0; i < firmas.getLength(); i++) {
            DOMValidateContext contexto = new DOMValidateContext(new SelectorClave(), firmas.item(i));
            try {
                if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto)) {
                    return excepcion("COD_066", "La firma " + (i + 1) + " no es valida: los datos firmados no coinciden");
                }
            } catch (Exception e) {
                return excepcion("COD_066", "La firma " + (i + 1) + " no se puede validar: " + e.getMessage());
            }
        }
        return "<mensajeSalida xmlns=\"http://afirmaws/ws/validacion\"><respuesta><Respuesta><estado>true</estado>"
                + "<descripcion>Firma valida</descripcion></Respuesta></respuesta></mensajeSalida>";
    }

    /** Takes the key of the first certificate in the signature's KeyInfo. */
    private static final class SelectorClave extends KeySelector {
        @Override
        public KeySelectorResult select(KeyInfo info, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
                throws javax.xml.crypto.KeySelectorException {
            if (info != null) {
                for (Object o : info.getContent()) {
                    if (o instanceof X509Data) {
                        for (Object d : ((X509Data) o).getContent()) {
                            if (d instanceof X509Certificate) {
                                final Key clave = ((X509Certificate) d).getPublicKey();
                                return () -> clave;
                            }
                        }
                    }
                }
            }
            throw new javax.xml.crypto.KeySelectorException("Sin certificado en KeyInfo");
        }
    }

    /** Same-document references (#Id) point at attributes called Id, ID or id. */
    private static void marcarIds(Element e) {
        NamedNodeMap atributos = e.getAttributes();
        for (int i = 0; i < atributos.getLength(); i++) {
            String nombre = atributos.item(i).getLocalName() != null ? atributos.item(i).getLocalName() : atributos.item(i).getNodeName();
            if (nombre.equalsIgnoreCase("id")) {
                e.setIdAttributeNode((org.w3c.dom.Attr) atributos.item(i), true);
            }
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                marcarIds((Element) n);
            }
        }
    }

    private static String excepcion(String codigo, String descripcion) {
        return "<mensajeSalida xmlns=\"http://afirmaws/ws/validacion\"><respuesta><Excepcion><codigoError>" + codigo
                + "</codigoError><descripcion>" + escapar(descripcion) + "</descripcion></Excepcion></respuesta></mensajeSalida>";
    }

    private static String sobre(String servicio, String respuesta) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>"
                + "<ns1:" + servicio + "Response soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"http://afirmaws/services/"
                + servicio + "\"><" + servicio + "Return xsi:type=\"xsd:string\">" + escapar(respuesta) + "</" + servicio
                + "Return></ns1:" + servicio + "Response></soapenv:Body></soapenv:Envelope>";
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static Element primerHijo(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("Elemento vacio: " + e.getNodeName());
    }

    private static String texto(Document d, String elemento) {
        NodeList l = d.getElementsByTagNameNS("*", elemento);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    static String escapar(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
