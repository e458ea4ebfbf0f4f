/*
 * Builds detached PKCS#7 signatures with Firmas over the text GeneradorDatosAFirmar produces. It
 * then checks that FirmadorFactory.getInstance parses them and that verifica accepts only that
 * same text. Signer data come back in the order the signers were passed to Firmas.
 */
package es.telneno.firma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import es.telneno.certificados.DatosUsuario;
import es.telneno.firma.formatos.Formatos;

import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.Test;

/** J2: a detached PKCS#7 verified locally (firma.implementacion = FirmadorImpl), and its signers. */
public class FirmaPKCS7Test {

    @Test
    public void verifiesTheSignedTextAndGivesTheSigner() throws Exception {
        ElementoFirmable elemento = Firmas.elemento("Solicitud 2026/17", "1500.25");
        Firmador firmador = FirmadorFactory.getInstance(Firmas.pkcs7(elemento.getDatosAFirmar(), "fnmt_fisica"));
        firmador.verifica(elemento);
        assertEquals(1, firmador.getNumeroFirmantes());
        DatosUsuario datos = firmador.getDatosFirmantes()[0];
        assertEquals("12345678Z", datos.getNif());
        assertEquals("JUAN GARCIA LOPEZ", datos.getNombre());
    }

    @Test
    public void refusesOtherText() throws Exception {
        // The signature covers the literal joined text, with values separated by "|". verifica is
        // then given an element whose second value differs, so the digest cannot match.
        Firmador firmador = FirmadorFactory.getInstance(Firmas.pkcs7("Solicitud 2026/17|1500.25", "fnmt_fisica"));
        try {
            firmador.verifica(Firmas.elemento("Solicitud 2026/17", "9500.25"));
            fail("a signature over other text was accepted");
        } catch (ExcepcionCriptografica expected) {
        }
    }

    @Test
    public void twoSignersAreBothVerifiedAndRead() throws Exception {
        ElementoFirmable elemento = Firmas.elemento("acta", "2026-12-17");
        Firmador firmador = FirmadorFactory.getInstance(
                Firmas.pkcs7(elemento.getDatosAFirmar(), "fnmt_fisica", "dnie_fisica"), 1);
        firmador.verifica(elemento);
        DatosUsuario[] datos = firmador.getDatosFirmantes();
        assertEquals(2, datos.length);
        assertEquals("12345678Z", datos[0].getNif());
        // Index 1 is dnie_fisica because the signers were passed in that order.
        assertEquals("11111111H", datos[1].getNif());
        assertEquals("ANA PEREZ MARTIN", datos[1].getNombre());
    }

    @Test
    public void signersDigestingWithSha256() throws Exception {
        ElementoFirmable elemento = Firmas.elemento("acta", "19");
        // The same two signers as above, digesting with SHA-256 given as an object identifier, so
        // verification is shown not to be tied to SHA-1.
        Firmador firmador = FirmadorFactory.getInstance(Firmas.pkcs7Con(CMSSignedDataGenerator.DIGEST_SHA256,
                elemento.getDatosAFirmar(), "fnmt_fisica", "dnie_fisica"));
        firmador.verifica(elemento);
        assertEquals(2, firmador.getNumeroFirmantes());
    }

    @Test
    public void theFormatCanBeSetAfterBuilding() throws Exception {
        ElementoFirmable elemento = Firmas.elemento("acta", "18");
        for (FirmadorImpl firmador : new FirmadorImpl[] {new FirmadorImpl(""), new FirmadorImpl(Formatos.PDF)}) {
            // The format is set before estableceFirma, so the signature is read as PKCS#7 whether
            // the constructor got an empty format or PDF.
            firmador.setFormatoFirma(Formatos.PKCS7);
            firmador.estableceFirma(Firmas.pkcs7(elemento.getDatosAFirmar(), "fnmt_fisica"));
            firmador.verifica(elemento);
            assertEquals("12345678Z", firmador.getDatosFirmantes()[0].getNif());
        }
    }

    @Test(expected = ExcepcionCriptografica.class)
    public void textThatIsNoSignatureIsRefused() throws Exception {
        // With no format given, text that does not decode to a signature is refused as soon as the
        // Firmador is built.
        FirmadorFactory.getInstance("esto no es una firma");
    }
}
