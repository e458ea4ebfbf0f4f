/*
 * Runs the verification paths that use the remote validation services, against two local stubs:
 * one for revocation and one for the services. Both are started once for the class and stopped
 * after it. The tests cover signer data and validity from a PKCS#7, repeated revocation queries
 * after a failed first one, parsing of validation replies, fallback to the local verifier when the
 * service is silent, single-certificate validation and its error messages, XML signatures,
 * certificate information and the simple issuer checks. Static settings in Configuracion, Init and
 * the default Locale are changed inside try blocks and restored in finally.
 */
package org.sydaza.afirmawss.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.telneno.certificados.DatosUsuario;
import es.telneno.firma.ElementoFirmable;
import es.telneno.firma.ExcepcionCertificadoRevocado;
import es.telneno.firma.ExcepcionCriptografica;
import es.telneno.firma.Firmador;
import es.telneno.firma.FirmadorFactory;
import es.telneno.firma.FirmadorImpl;
import es.telneno.firma.Firmas;
import es.telneno.firma.Init;
import es.telneno.firma.formatos.Formatos;
import es.telneno.firma.properties.Prop;
import es.telneno.stubs.Afirma;
import es.telneno.stubs.Pki;
import es.telneno.stubs.Revocacion;

import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.SAXException;
import org.sydaza.afirmawss.pki.certificados.Configuracion;
import org.sydaza.afirmawss.pki.certificados.VerificarCertificadoAfirmawssImpl;
import org.sydaza.afirmawss.pki.certificados.VerificarCertificadoSimple;
import org.sydaza.afirmawss.pki.obtenerinfo.ClienteObtenerInfo;
import org.sydaza.afirmawss.pki.obtenerinfo.xml.RespuestaInfoXML;
import org.sydaza.afirmawss.pki.validarcertificado.xml.RespuestaCertificadoXML;
import org.sydaza.afirmawss.pki.xml.PeticionXML;
import org.sydaza.afirmawss.pki.xml.ProcesarXML;

/** J6, J7, J10, J13, J14, J15: the @firma services, every request signed with WS-Security. */
public class AfirmaTest {

    /**
     * Shared by all tests. The fallback test stops afirma and has to start it again so later tests
     * can still reach it.
     */
    private static Revocacion revocacion;
    private static Afirma afirma;

    @BeforeClass
    public static void arrancar() throws Exception {
        revocacion = new Revocacion();
        revocacion.start();
        afirma = new Afirma();
        afirma.start();
    }

    @AfterClass
    public static void parar() {
        afirma.stop();
        revocacion.stop();
    }

    @Test
    public void pkcs7VerifiedWithTheSignersDataFromAfirma() throws Exception {
        // The stub's counter is read before and after, so only the requests made by this test
        // count.
        int antes = afirma.peticionesFirmadas;
        ElementoFirmable elemento = Firmas.elemento("liquidacion", "2026");
        Firmador firmador = FirmadorFactory.getInstance(Firmas.pkcs7(elemento.getDatosAFirmar(), "fnmt_ape"),
                Firmador.implementacion_afirma);
        assertTrue(firmador instanceof AfirmaImpl);
        firmador.verifica(elemento);
        DatosUsuario datos = firmador.getDatosFirmantes()[0];
        assertEquals("77777777B", datos.getNif());
        assertEquals("CARMEN DIEZ FERRER", datos.getNombre());
        assertEquals(DatosUsuario.TIPO_EMPLEADO_PUBLICO, datos.getTipo());
        assertTrue(firmador.esCertificadoValido());
        assertTrue(afirma.peticionesFirmadas > antes);
        Firmador revocado = FirmadorFactory.getInstance(Firmas.pkcs7(elemento.getDatosAFirmar(), "dnie_revocado"),
                Firmador.implementacion_afirma);
        // dnie_revocado is invalid now but valid at the earlier date passed, so
        // esCertificadoValido(Date) judges validity at that moment.
        assertFalse(revocado.esCertificadoValido());
        assertTrue(revocado.esCertificadoValido(new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-01")));
    }

    @Test
    public void revocationQueryThatFailedIsAskedAgain() throws Exception {
        String url = Configuracion.getURLValidarCertificado();
        // The URL points at a service the stub does not offer, so the constructor's first query
        // fails. The URL is restored straight after construction.
        Configuracion.setURLValidarCertificado("http://localhost:" + Afirma.PUERTO + "/afirmaws/services/Ninguno");
        VerificarCertificadoAfirmawssImpl verificar;
        try { // the first query fails in the constructor
            verificar = new VerificarCertificadoAfirmawssImpl(Pki.certificado("desconocido"));
        } finally {
            Configuracion.setURLValidarCertificado(url);
        }
        // With the working URL back, both calls must still throw ExcepcionCriptografica rather
        // than report the unknown certificate as not revoked.
        for (int i = 0; i < 2; i++) {
            try {
                verificar.esCertificadoRevocado();
                fail("a certificate @firma refused to check was reported not revoked");
            } catch (ExcepcionCriptografica expected) {
            }
        }
    }

    /**
     * Takes the field id from the same properties file the parser is set up with, so the test
     * follows whatever ids it configures.
     */
    private static String campo(Properties etiquetas, String clave, String valor) {
        return "<Campo><idCampo>" + etiquetas.getProperty(clave) + "</idCampo><valorCampo>" + valor + "</valorCampo></Campo>";
    }

    @Test
    public void validarCertificadoRepliesAreReadWhole() throws Exception {
        Properties etiquetas = new Properties();
        etiquetas.load(Prop.class.getResourceAsStream("validarcertificado.properties"));
        // The header declares ISO-8859-1 and the name contains Ñ, checking that non-ASCII text
        // comes through whole.
        String inicio = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><mensajeSalida><respuesta>"
                + "<ValidacionEstado><estado>0</estado><desc_estado>Válido</desc_estado></ValidacionEstado>"
                + "<InfoCertificado>" + campo(etiquetas, "nombre", "IÑIGO");
        String fin = "</InfoCertificado></respuesta></mensajeSalida>";
        RespuestaCertificadoXML respuesta = new RespuestaCertificadoXML();
        ProcesarXML.analizarXML(inicio + campo(etiquetas, "nif", "12345678Z") + fin, respuesta, false, false);
        assertEquals("IÑIGO", respuesta.getDatosUsuario().getNombreSolo());
        assertEquals("Válido", respuesta.getValidacionEstado().getDESCESTADO());
        // A classification field with no nif or cif field must make analizarXML throw
        // SAXException, for both values 0 and 1.
        for (String clasificacion : new String[] {"0", "1"}) { // a person without NIF, an entity without CIF
            try {
                ProcesarXML.analizarXML(inicio + campo(etiquetas, "clasificacion", clasificacion) + fin,
                        new RespuestaCertificadoXML(), false, false);
                fail("a certificate without its identification was read");
            } catch (SAXException expected) {
            }
        }
    }

    @Test
    public void fallsBackToTheLocalVerifierWhenAfirmaDoesNotAnswer() throws Exception {
        // The stub is stopped and a plain ServerSocket takes its port, accepting connections
        // without ever answering. Only the shortened timeout ends the call, so the factory must
        // return the local FirmadorImpl.
        afirma.stop();
        int timeOut = Configuracion.getTimeOut();
        ServerSocket mudo = new ServerSocket(Afirma.PUERTO);
        // The loop ends when mudo.close() in the finally makes accept throw.
        Thread aceptar = new Thread(() -> {
            try {
                while (true) {
                    Socket s = mudo.accept(); // never answers
                }
            } catch (Exception fin) {
            }
        });
        aceptar.start();
        Configuracion.setTimeOut(1000);
        try {
            ElementoFirmable elemento = Firmas.elemento("sin respuesta");
            Firmador firmador = FirmadorFactory.getInstance(Firmas.pkcs7(elemento.getDatosAFirmar(), "fnmt_juridica"),
                    Firmador.implementacion_afirma);
            assertTrue(firmador instanceof FirmadorImpl);
            firmador.verifica(elemento);
            assertEquals("B12345674", firmador.getDatosFirmantes()[0].getCif());
        } finally {
            // The timeout is restored first, then the socket is closed to free the port, and only
            // then is the stub started on it again.
            Configuracion.setTimeOut(timeOut);
            mudo.close();
            afirma.start();
        }
    }

    @Test
    public void validatingOneCertificateThroughAfirma() throws Exception {
        // Changes the implementation used by FirmadorFactory's static methods; the finally sets it
        // to implementacion_fnmt.
        Init.setClaseFirmadora(Firmador.implementacion_afirma);
        try {
            assertEquals("11111111H", FirmadorFactory.validarCertificado(Pki.certificado("dnie_fisica")).getNif());
            assertEquals("LUIS SANCHEZ RUIZ", FirmadorFactory.obtenerDatosUsuario(Pki.certificado("aca_fisica")).getNombre());
            Locale local = Locale.getDefault();
            // The expected revocation message is in Spanish, so the Spanish locale is set and the
            // old default is restored in finally.
            Locale.setDefault(new Locale("es", "ES"));
            try {
                FirmadorFactory.validarCertificado(Pki.certificado("fnmt_usuario_revocado"));
                fail("a revoked certificate was accepted");
            } catch (ExcepcionCertificadoRevocado expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("Un privilegio del certificaso ha sido retirado"));
            } finally {
                Locale.setDefault(local);
            }
            try {
                FirmadorFactory.obtenerDatosUsuario(Pki.certificado("aca_revocado"));
                fail("the data of a revoked certificate were given");
            } catch (ExcepcionCriptografica expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("Certificado reemplazado"));
            }
            String url = Configuracion.getURLValidarCertificado();
            // With the URL pointing where nothing answers, the local verifier still gives the
            // holder's NIF and still refuses a revoked certificate.
            Configuracion.setURLValidarCertificado("http://localhost:9/afirmaws/services/ValidarCertificado");
            try { // @firma unreachable: the local verifier answers with the holder's data
                assertEquals("12345678Z", FirmadorFactory.validarCertificado(Pki.certificado("fnmt_fisica")).getNif());
                FirmadorFactory.validarCertificado(Pki.certificado("fnmt_revocado"));
                fail("a revoked certificate was accepted by the local verifier");
            } catch (ExcepcionCertificadoRevocado expected) {
            } finally {
                Configuracion.setURLValidarCertificado(url);
            }
        } finally {
            Init.setClaseFirmadora(Firmador.implementacion_fnmt);
        }
    }

    @Test
    public void xmlSignatureVerifiedByAfirmaAndTamperedOneRefused() throws Exception {
        ElementoFirmable elemento = Firmas.elemento("factura", "120.00");
        String firma = Firmas.xmldsig(elemento.getDatosAFirmar(), "fnmt_fisica");
        // The good signature is verified as XADES_BES and the altered one as XMLDSIG. Changing
        // 120.00 to 990.00 in the signed content must make verification throw with no es valida.
        Firmador firmador = FirmadorFactory.getInstance(firma, Formatos.XADES_BES);
        firmador.verifica(elemento);
        assertEquals("12345678Z", firmador.getDatosFirmantes()[0].getNif());
        Firmador alterada = FirmadorFactory.getInstance(firma.replace("120.00", "990.00"), Formatos.XMLDSIG);
        try {
            alterada.verifica(elemento);
            fail("a tampered XML signature was accepted");
        } catch (ExcepcionCriptografica expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("no es valida"));
        }
        ElementoFirmable acentos = Firmas.elemento("año", "señal");
        // Only the first UTF-8 label is replaced, so the document claims ISO-8859-1. Verification
        // of the accented values must still succeed.
        String latin1 = Firmas.xmldsig(acentos.getDatosAFirmar(), "fnmt_fisica").replaceFirst("UTF-8", "ISO-8859-1");
        FirmadorFactory.getInstance(latin1, Formatos.XMLDSIG).verifica(acentos);
    }

    @Test
    public void certificateInformation() throws Exception {
        String respuesta = new ClienteObtenerInfo("") // the address of the settings
                .obtenerInfo(PeticionXML.getPeticionObtenerInfo(Pki.certificado("fnmt_juridica").getEncoded()));
        // The reply for a legal-person certificate must give both the holder's NIF and the
        // entity's CIF.
        RespuestaInfoXML info = new RespuestaInfoXML();
        ProcesarXML.analizarXML(respuesta, info, false, false);
        assertEquals("87654321X", info.getDatosUsuario().getNif());
        assertEquals("B12345674", info.getDatosUsuario().getCif());
    }

    @Test
    public void simpleCheckThroughAfirma() throws Exception {
        // The fnmt certificate is reported as FNMT, the dnie one as DNIE and not FNMT, and
        // dnie_revocado is not reported as DNIE.
        assertTrue(new VerificarCertificadoSimple(Pki.certificado("fnmt_fisica")).esCertificadoFNMT());
        VerificarCertificadoSimple dnie = new VerificarCertificadoSimple(Pki.certificado("dnie_fisica"));
        assertTrue(dnie.esCertificadoDNIE());
        assertFalse(dnie.esCertificadoFNMT());
        assertFalse(new VerificarCertificadoSimple(Pki.certificado("dnie_revocado")).esCertificadoDNIE());
    }
}
