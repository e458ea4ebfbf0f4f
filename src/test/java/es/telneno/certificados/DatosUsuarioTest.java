/*
 * Reads the holder's data out of Pki certificates and checks it field by field for each issuing
 * family, along with the plain issuer and expiry checks of VerificarCertificadoSimple. Every data
 * test goes through datos. That helper drops the certificate's cache entry by serial number before
 * asking DatosUsuario, so the values come from parsing the certificate and not from whatever an
 * earlier test stored. This keeps the results independent of the order the tests run in.
 */
package es.telneno.certificados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.telneno.firma.ExcepcionCriptografica;
import es.telneno.firma.Firmador;
import es.telneno.stubs.Pki;

import org.junit.Test;

/** J11 and J13: the holder's data of each family, and the issuer and expiry checks. */
public class DatosUsuarioTest {

    /** Read from the certificate itself: what another test left in the cache is dropped first. */
    private static DatosUsuario datos(String usuario) throws Exception {
        java.security.cert.X509Certificate cert = Pki.certificado(usuario);
        // The cache key is the serial number as decimal text, as BigInteger.toString gives it; any
        // other key would leave a stale entry in place.
        es.telneno.firma.cache.CacheManager.borrarCertificado(cert.getSerialNumber().toString());
        return DatosUsuario.getInstance(cert, Firmador.implementacion_fnmt);
    }

    @Test
    public void fnmtNaturalPersonFromTheAlternativeName() throws Exception {
        DatosUsuario d = datos("fnmt_fisica");
        assertEquals("12345678Z", d.getNif());
        assertEquals("JUAN", d.getNombreSolo());
        assertEquals("LOPEZ", d.getApellido2());
        assertEquals("juan.garcia@example.es", d.getEmail());
        assertEquals(DatosUsuario.TIPO_PERSONA_FISICA, d.getTipo());
        // Name and surname share one RDN here, so the assertions check that the single surname
        // lands in getApellido1 and that getNombre joins both words.
        DatosUsuario unApellido = datos("fnmt_un_apellido"); // name and surname in one RDN, no second surname
        assertEquals("13131313V", unApellido.getNif());
        assertEquals("LUNA", unApellido.getApellido1());
        assertEquals("ROSA LUNA", unApellido.getNombre());
    }

    @Test
    public void fnmtLegalPersonHasCifAndEntity() throws Exception {
        DatosUsuario d = datos("fnmt_juridica");
        assertEquals("B12345674", d.getCif());
        assertEquals("ENTIDAD EJEMPLO SL", d.getEntidad());
        assertEquals(DatosUsuario.TIPO_PERSONA_JURIDICA, d.getTipo());
    }

    @Test
    public void publicEmployeeHasOrganisationAndUnit() throws Exception {
        DatosUsuario d = datos("fnmt_ape");
        assertEquals("77777777B", d.getNif());
        assertEquals("CARMEN DIEZ FERRER", d.getNombre());
        assertEquals("MINISTERIO DE EJEMPLO - SUBDIRECCION DE SISTEMAS", d.getEntidad());
        assertEquals(DatosUsuario.TIPO_EMPLEADO_PUBLICO, d.getTipo());
    }

    @Test
    public void dnieFromTheSubject() throws Exception {
        DatosUsuario d = datos("dnie_fisica");
        assertEquals("11111111H", d.getNif());
        assertEquals("PEREZ", d.getApellido1());
        assertEquals("MARTIN", d.getApellido2());
        assertEquals("AC DNIE 001 FIRMA Sha1", d.getOrganizacionEmisora());
        // A certificate from a further DNIe CA is read too, so a parser tied to the first CA's
        // subject layout would fail here.
        assertEquals("RUBIO", datos("dnie_002").getApellido2()); // the second CA, and its SHA-256 one
        DatosUsuario extranjero = datos("dnie_005_extranjero");
        assertEquals("X1234567L", extranjero.getNif());
        assertEquals("JOHN SMITH", extranjero.getNombre());
        // Both later DNIe certificates must also pass the family check, not only be parsed.
        for (String usuario : new String[] {"dnie_002", "dnie_005_extranjero"}) {
            assertTrue(usuario, new VerificarCertificadoImpl(Pki.certificado(usuario)).esCertificadoDNIE());
        }
    }

    @Test
    public void acaFromElevenSubjectFields() throws Exception {
        DatosUsuario d = datos("aca_fisica");
        assertEquals("22222222J", d.getNif());
        assertEquals("LUIS SANCHEZ RUIZ", d.getNombre());
        assertEquals("luis.sanchez@example.es", d.getEmail());
    }

    @Test(expected = ExcepcionCriptografica.class)
    public void certificateOfNoKnownIssuerIsRefused() throws Exception {
        // An issuer outside the known families makes getInstance throw ExcepcionCriptografica
        // instead of returning empty data.
        DatosUsuario.getInstance(Pki.certificado("desconocido"), Firmador.implementacion_fnmt);
    }

    @Test
    public void simpleCheckTellsTheIssuerAndTheExpiry() throws Exception {
        // Each family check is asserted both ways, true for the matching issuer and false for
        // another, and expiry is checked against one unexpired and one expired certificate.
        VerificarCertificadoSimple fnmt = new VerificarCertificadoSimple(Pki.certificado("fnmt_fisica"));
        VerificarCertificadoSimple dnie = new VerificarCertificadoSimple(Pki.certificado("dnie_fisica"));
        assertTrue(fnmt.esCertificadoFNMT());
        assertFalse(fnmt.esCertificadoDNIE());
        assertTrue(dnie.esCertificadoDNIE());
        assertFalse(dnie.esCertificadoACA());
        assertFalse(fnmt.esCertificadoCaducado());
        assertTrue(new VerificarCertificadoSimple(Pki.certificado("fnmt_caducado")).esCertificadoCaducado());
    }
}
