/*
 * Parses an XML signature, decodes every X509Certificate element into an X.509 certificate and
 * prepares a verifier for each, reusing CacheManager entries keyed by serial number.
 * estableceFirmaXML must run first. It stores the signature text and its declared encoding, which
 * verficaXML later re-encodes in Base64 and sends to the remote signature validation service,
 * together with the data and the format name. A response containing codigoError is turned into an
 * ExcepcionCriptografica carrying the first descripcion text. Both operations report every failure
 * as ExcepcionCriptografica.
 */
package es.telneno.firma.formatos.impl;

import es.telneno.certificados.DatosUsuario;
import es.telneno.certificados.VerificarCertificado;
import es.telneno.certificados.VerificarCertificadoImpl;
import es.telneno.firma.ExcepcionCertificadoNoValido;
import es.telneno.firma.ExcepcionCriptografica;
import es.telneno.firma.Firmador;
import es.telneno.firma.FirmadorFactory;
import es.telneno.firma.cache.CacheManager;
import es.telneno.firma.formatos.Formatos;
import es.telneno.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.sydaza.afirmawss.pki.certificados.Configuracion;
import org.sydaza.afirmawss.pki.certificados.VerificarCertificadoAfirmawssImpl;
import org.sydaza.afirmawss.pki.validarfirma.ClienteValidarFirma;
import org.sydaza.afirmawss.pki.xml.PeticionXML;
import org.sydaza.agencia.recursos.logging.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Formato XML
 */
public class FormatoXMLImpl extends FormatoFirma {

    /**
     * Lista de certificados electrónicos que intervienen en la firma
     */
    X509Certificate[] certs;

    /**
     * Lista de verificadores de los certificados
     */
    public ArrayList<VerificarCertificado> verifCerts;

    /**
     * Verificador de certificado
     */
    public VerificarCertificado miVerificar;

    /**
     * Logging de la clase
     */
    Logger log = LoggerFactory.getLogger("MODULOFIRMA");

    /**
     * Firma en cadena de texto
     */
    private String cFirma = "";

    /**
     * Codificación que declara la firma XML
     */
    private String cCodificacion = "UTF-8";

    /**
     * Establece la firma XML
     * 
     * @param _firma
     *            firma XML a establecer
     * @throws ExcepcionCriptografica
     *             en caso de error en esta operación
     * @throws IOException
     */
    public void estableceFirmaXML(String _firma) throws ExcepcionCriptografica, IOException {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Entro en el parseo de XML");
            }
            cFirma = _firma;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the wildcard-namespace lookup of X509Certificate
            // elements below.
            dbf.setNamespaceAware(true);
            // Evita la resolución de entidades externas (XXE)
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();

            StringReader oBIN = new StringReader(_firma);
            Document doc = db.parse(new InputSource(oBIN));
            doc.getDocumentElement().normalize();
            // The field keeps UTF-8 when the document declares no encoding. verficaXML later uses
            // this value to turn cFirma back into bytes.
            if (doc.getXmlEncoding() != null) {
                cCodificacion = doc.getXmlEncoding();
            }

            // Elements are matched by local name in any namespace and wherever they sit in the
            // document. certs[j] and verifCerts therefore follow document order, with one entry
            // each per element.
            NodeList aCerts = doc.getElementsByTagNameNS("*", "X509Certificate");
            final int nCertificados = aCerts.getLength();

            certs = new X509Certificate[nCertificados];
            verifCerts = new ArrayList<VerificarCertificado>();
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("Tengo ").append(nCertificados)
                        .append(" certificado(s) localizados. Voy a procesarlos.").toString());
            }
            for (int j = 0; j < nCertificados; j++) {
                Node el = aCerts.item(j);
                String certificado = el.getTextContent();
                // The element text is Base64-decoded to certificate bytes and parsed with the SUN
                // provider. A bad encoding throws and ends the whole call.
                CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(new BASE64Decoder().decodeBuffer(certificado)));
                BigInteger biSerial = cert.getSerialNumber();
                certs[j] = cert;
                // A cached verifier for this serial number is reused. Otherwise one is built,
                // added and cached under that serial number.
                VerificarCertificado miVerificarCacheado = CacheManager.getVerificarCertificado(biSerial);
                if (miVerificarCacheado != null) {
                    if (log.isInfoEnabled()) {
                        log.info("Recuperando certificado con nº de serie".concat(String.valueOf(biSerial)).concat(
                                " de la caché de certificados."));
                    }
                    verifCerts.add(miVerificarCacheado);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(new StringBuilder("Valido el certificado nº ").append(j + 1).append(".").toString());
                    }
                    VerificarCertificado miVerificacion = null;
                    // The implementation is checked before building, so an unsupported value stops
                    // processing with ExcepcionCriptografica.
                    if (!FirmadorFactory.isImplementacionValida(getImplementacionFirma())) {
                        throw new ExcepcionCriptografica(new StringBuilder("Implementación '").append(
                                getImplementacionFirma()).append("' NO IMPLEMENTADA TOTALMENTE.").toString());
                    }
                    if (Firmador.implementacion_afirma.equals(getImplementacionFirma())) {
                        miVerificacion = new VerificarCertificadoAfirmawssImpl(certs[j]);
                    } else if (Firmador.implementacion_fnmt.equals(getImplementacionFirma())) {
                        miVerificacion = new VerificarCertificadoImpl(certs[j]);
                    }
                    verifCerts.add(miVerificacion);
                    // User data comes from the verifier when present, else it is built from the
                    // certificate, so each cache entry holds both.
                    if (miVerificacion.getDatosUsuario() == null) {
                        DatosUsuario miDatosUsuario = DatosUsuario.getInstance(certs[j], getImplementacionFirma());
                        CacheManager.cachear(biSerial, miVerificacion, miDatosUsuario);
                    } else {
                        CacheManager.cachear(biSerial, miVerificacion, miVerificacion.getDatosUsuario());
                    }
                }
            }

        } catch (Exception ex) {
            log.error("Error al establecer la firma XML", ex);
            // Only the original message is kept here, so the exception's type and stack trace
            // reach just the log line above.
            throw new ExcepcionCriptografica(new StringBuilder("Error al recuperar el certificado de la firma XML: ").append(ex.getMessage()).toString());
        }
    }

    /**
     * Obtiene x509certificate[] certs
     * 
     * @return the certs
     */
    public X509Certificate[] getCerts() {

        return certs;
    }

    /**
     * Obtiene ArrayList<VerificarCertificado> verifCerts
     * 
     * @return the verifCerts
     */
    public VerificarCertificado[] getVerifCerts() {

        // The array's element type follows the current implementation, and any other
        // implementation gives null. This relies on estableceFirmaXML having filled verifCerts.
        if (Firmador.implementacion_afirma.equals(getImplementacionFirma())) {
            return verifCerts.toArray(new VerificarCertificadoAfirmawssImpl[verifCerts.size()]);
        } else if (Firmador.implementacion_fnmt.equals(getImplementacionFirma())) {
            return verifCerts.toArray(new VerificarCertificadoImpl[verifCerts.size()]);
        } else {
            return null;
        }
    }

    /**
     * Valida la firma XML establecida contra los datos mediante el servicio de validación de firma
     * 
     * @param datos
     * @param _formato
     *            formato de la firma Formatos.FORMATO_XML Formatos.FORMATO_XADES_DETACHED
     *            Formatos.FORMATO_XADES_ENVELOPED
     * @throws ExcepcionCriptografica
     *             en caso de error en la validación
     * @throws ExcepcionCertificadoNoValido
     */
    public void verficaXML(byte[] datos, int _formato) throws ExcepcionCriptografica,
            ExcepcionCertificadoNoValido {
        try {
            ClienteValidarFirma oC = new ClienteValidarFirma(Configuracion.getURLValidarFirma());
            oC.setTimeOut(Configuracion.getTimeOut());
            // The signature is Base64-encoded from the bytes of its declared encoding. For
            // example, a document declaring ISO-8859-1 is sent as ISO-8859-1 bytes, not UTF-8. The
            // numeric format is converted to its name by Formatos.toString.
            String cPeticion = PeticionXML.getPeticionValidarFirma(Formatos.toString(_formato), new BASE64Encoder()
                    .encode(cFirma.getBytes(cCodificacion)), datos);
            final String cRespuesta = oC.validarFirma(cPeticion);
            // Any response text containing codigoError counts as a failure. The response is then
            // parsed as UTF-8, and the first descripcion element's text becomes the message.
            if (cRespuesta.indexOf("codigoError") != -1) {
                ArrayList<Node> nodos = new ArrayList<Node>();
                XMLUtil.exploreElementById(XMLUtil.strToXml(cRespuesta, "UTF-8"), "descripcion", nodos);
                throw new ExcepcionCriptografica("Error en la validación de firma XML: ".concat(nodos.get(0)
                        .getTextContent()));
            }
        } catch (Exception ex) {
            // This also catches the ExcepcionCriptografica thrown above, so a service error
            // message ends up carrying both prefixes.
            throw new ExcepcionCriptografica("Error en la validación de XML: ".concat(ex.getMessage()));
        }
    }
}
