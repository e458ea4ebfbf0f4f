/*
 * Checks revocation status for each certificate family against local servers, a DNS resolver and
 * those in Revocacion, which are started once for the whole class and stopped after it. Revoked
 * certificates must come back revoked with their motive text and date, and unrevoked ones not
 * revoked. The same status must reach Firmador and FirmadorFactory, which refuse revoked or
 * expired signers. Init.setUsarCacheFNMT is a global switch, so the test that turns it on turns it
 * off again in a finally block.
 */
package es.telneno.certificados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.telneno.firma.ElementoFirmable;
import es.telneno.firma.ExcepcionCertificadoNoValido;
import es.telneno.firma.ExcepcionCertificadoRevocado;
import es.telneno.firma.Firmador;
import es.telneno.firma.FirmadorFactory;
import es.telneno.firma.Firmas;
import es.telneno.firma.Init;
import es.telneno.firma.OCSPValidator;
import es.telneno.util.DNSUtil;
import es.telneno.stubs.Dns;
import es.telneno.stubs.Pki;
import es.telneno.stubs.Revocacion;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J9, J10, J12: revocation through OCSP, CRLs in LDAP (FNMT and the CAR replica) and over HTTP. */
public class RevocacionTest {

    private static Revocacion servidores;
    private static Dns dns;

    @BeforeClass
    public static void arrancar() throws Exception {
        dns = new Dns();
        // The resolver starts before the revocation servers, and parar stops them in the reverse
        // order.
        dns.start();
        servidores = new Revocacion();
        servidores.start();
    }

    @AfterClass
    public static void parar() {
        servidores.stop();
        dns.stop();
    }

    @Test
    public void serverNamesAreResolvedThroughTheConfiguredResolver() throws Exception {
        // A host name inside a URL is replaced by the address the resolver gives; a bare host name
        // gives a bare address, and a name the resolver cannot resolve leaves the URL unchanged.
        assertEquals("ldap://127.0.0.1/CN=CRL1", DNSUtil.urlToDNSurl("ldap://localhost/CN=CRL1"));
        assertEquals("127.0.0.1", DNSUtil.urlToDNSurl("localhost"));
        assertEquals("http://servidor.inexistente/crl", DNSUtil.urlToDNSurl("http://servidor.inexistente/crl"));
    }

    private static VerificarCertificadoImpl verificar(String usuario) throws Exception {
        return new VerificarCertificadoImpl(Pki.certificado(usuario));
    }

    private static String fecha(VerificarCertificadoImpl v) {
        // Formatted in UTC so the expected strings hold whatever the default time zone of the JVM
        // running the tests.
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formato.format(v.getFechaRevocacion());
    }

    @Test
    public void dnieThroughOcsp() throws Exception {
        VerificarCertificadoImpl revocado = verificar("dnie_revocado");
        assertTrue(revocado.esCertificadoRevocado());
        assertEquals("Cambios en la informacion del sujeto", revocado.getMotivoRevocacion());
        assertEquals("2026-04-10 12:00:00", fecha(revocado));
        assertFalse(verificar("dnie_fisica").esCertificadoRevocado());
        assertFalse(verificar("dnie_002").esCertificadoRevocado());
        assertFalse(verificar("dnie_005_extranjero").esCertificadoRevocado());
    }

    @Test
    public void ocspValidatorGivesTheSignedAnswer() throws Exception {
        // The responder URL is on localhost, so this relies on the servers started in arrancar;
        // the last argument is the CA certificate the request is built against.
        SingleResp[] respuestas = new OCSPValidator("http://localhost:8091/ocsp",
                Pki.certificado("dnie_revocado"), Pki.ca("D0011.crt")).getRespuestas();
        assertEquals(1, respuestas.length);
        // The raw reason code of the single answer, as the responder signed it, before any mapping
        // to motive text.
        assertEquals(3, ((RevokedStatus) respuestas[0].getCertStatus()).getRevocationReason());
        // A responder that does not answer for this CA must make the constructor itself throw
        // OCSPException; accepting an unusable answer fails the test.
        try { // the responder does not answer for this CA
            new OCSPValidator("http://localhost:8091/ocsp", Pki.certificado("fnmt_fisica"), Pki.ca("fnmt.der"));
            fail("an unauthorized answer was taken");
        } catch (OCSPException expected) {
        }
    }

    @Test
    public void fnmtThroughLdapAndThroughTheCarReplica() throws Exception {
        VerificarCertificadoImpl revocado = verificar("fnmt_revocado");
        assertTrue(revocado.esCertificadoRevocado());
        assertEquals("Clave comprometida", revocado.getMotivoRevocacion());
        assertEquals("2026-03-02 09:30:00", fecha(revocado));
        assertFalse(verificar("fnmt_fisica").esCertificadoRevocado());
        // With the flag on, the same certificates are checked through the other replica, and
        // fnmt_usuario_revocado must be found revoked there as well.
        Init.setUsarCacheFNMT(true);
        try {
            assertTrue(verificar("fnmt_revocado").esCertificadoRevocado());
            assertFalse(verificar("fnmt_fisica").esCertificadoRevocado());
            assertTrue(verificar("fnmt_usuario_revocado").esCertificadoRevocado());
        } finally {
            Init.setUsarCacheFNMT(false);
        }
    }

    @Test
    public void fnmtUsersThroughTheLdapAddressOfTheCertificate() throws Exception {
        VerificarCertificadoImpl revocado = verificar("fnmt_usuario_revocado");
        assertTrue(revocado.esCertificadoRevocado());
        assertEquals("Un privilegio del certificaso ha sido retirado", revocado.getMotivoRevocacion());
        assertFalse(verificar("fnmt_usuario").esCertificadoRevocado());
    }

    @Test
    public void acaAndFnmtRcmThroughHttp() throws Exception {
        VerificarCertificadoImpl aca = verificar("aca_revocado");
        assertTrue(aca.esCertificadoRevocado());
        assertEquals("Certificado reemplazado", aca.getMotivoRevocacion());
        assertFalse(verificar("aca_fisica").esCertificadoRevocado());
        // The date asserted for ape shows that the revocation date is read from the HTTP CRL, as
        // it is from OCSP and LDAP.
        VerificarCertificadoImpl ape = verificar("fnmt_ape_revocado");
        assertTrue(ape.esCertificadoRevocado());
        assertEquals("2026-06-01 10:00:00", fecha(ape));
        assertFalse(verificar("fnmt_ape").esCertificadoRevocado());
    }

    @Test
    public void signatureByARevokedSignerIsNotValid() throws Exception {
        ElementoFirmable elemento = Firmas.elemento("recurso", "42");
        Firmador firmador = FirmadorFactory.getInstance(
                Firmas.pkcs7(elemento.getDatosAFirmar(), "dnie_fisica", "dnie_revocado"));
        firmador.verifica(elemento);
        // One revoked signer is enough to make the whole signature invalid, even though signer 0
        // is fine.
        assertFalse(firmador.esCertificadoValido());
        assertFalse(firmador.esCertificadoRevocado(0));
        assertTrue(firmador.esCertificadoRevocado(1));
        assertEquals("Cambios en la informacion del sujeto", firmador.getMotivoRevocacion(1));
        // Validity asked for at a date before the revocation date asserted in dnieThroughOcsp is
        // true, so the result depends on the date given.
        assertTrue(firmador.esCertificadoValido(new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-01")));
        ElementoFirmable otro = Firmas.elemento("alta");
        // A single unrevoked signer gives a valid signature, here without calling verifica first.
        assertTrue(FirmadorFactory.getInstance(Firmas.pkcs7(otro.getDatosAFirmar(), "fnmt_fisica")).esCertificadoValido());
    }

    @Test
    public void validatingOneCertificate() throws Exception {
        assertEquals("12345678Z", FirmadorFactory.validarCertificado(Pki.certificado("fnmt_fisica")).getNif());
        assertEquals("11111111H", FirmadorFactory.obtenerDatosUsuario(Pki.certificado("dnie_fisica")).getNif());
        // The third assertion argument says whether the exception must be the revoked subtype:
        // true for aca_revocado, and false for fnmt_caducado, which must still fail as not valid.
        // The user name serves as the assertion message.
        for (String usuario : new String[] {"fnmt_caducado", "aca_revocado"}) {
            try {
                FirmadorFactory.validarCertificado(Pki.certificado(usuario));
                fail(usuario + " was accepted");
            } catch (ExcepcionCertificadoNoValido expected) {
                assertEquals(usuario, usuario.endsWith("revocado"), expected instanceof ExcepcionCertificadoRevocado);
            }
        }
        // obtenerDatosUsuario refuses a revoked certificate too, and its message carries the
        // motive text.
        try {
            FirmadorFactory.obtenerDatosUsuario(Pki.certificado("fnmt_revocado"));
            fail("the data of a revoked certificate were given");
        } catch (es.telneno.firma.ExcepcionCriptografica expected) {
            assertTrue(expected.getMessage().contains("Clave comprometida"));
        }
    }
}
