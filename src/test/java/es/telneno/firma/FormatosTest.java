/*
 * Feeds FirmadorFactory signatures made by Firmas, each with its matching Formatos constant: PDF,
 * PDF joined with PKCS#7, and attached CAdES-BES. It checks the signers read from them and that
 * changed content is refused. Tampering works on raw bytes through ISO-8859-1, which maps each
 * byte to one character and back, so only the targeted text changes.
 */
package es.telneno.firma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.telneno.firma.formatos.Formatos;
import es.telneno.firma.formatos.PDFSignatureConfigurationCVD;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import com.itextpdf.text.Element;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import org.junit.Test;

/** J3, J4, J5: PDF, "pdf|pkcs7" and CAdES-BES signatures made outside the library. */
public class FormatosTest {

    @Test
    public void signedPdfGivesSignerDateAndData() throws Exception {
        // A minute is subtracted to leave room for clock differences; the signing date in
        // aFechasFirma must fall after this moment.
        long antes = System.currentTimeMillis() - 60000;
        Firmador firmador = FirmadorFactory.getInstance(Firmas.pdf("aca_fisica"), Formatos.PDF);
        assertEquals("22222222J", firmador.getDatosFirmantes()[0].getNif());
        // The signer certificate is reached through getFirmantes as well as through the parsed
        // data, here by its serial number.
        assertEquals(3001, ((X509Certificate) firmador.getFirmantes()[0]).getSerialNumber().intValue());
        assertTrue(((FirmadorImpl) firmador).aFechasFirma[0].getTime() > antes);
        assertEquals("22222222J", FirmadorFactory.getInstance(Firmas.pdf("aca_fisica"), Formatos.DOS_PASOS_PDF_PIE).getDatosFirmantes()[0].getNif());
        Firmador dnie = FirmadorFactory.getInstance(Firmas.pdf("dnie_fisica"), Formatos.PDF);
        assertEquals("ANA PEREZ MARTIN 11111111H", dnie.getDatosFirmantes()[0].getNombre() + " " + dnie.getDatosFirmantes()[0].getNif());
        Firmador dos = FirmadorFactory.getInstance(Firmas.pdf("fnmt_fisica", "fnmt_juridica"), Formatos.PDF);
        // Compared as sets because the test asserts only which signers are present, not their
        // order.
        assertEquals(new HashSet<String>(Arrays.asList("12345678Z", "87654321X")),
                new HashSet<String>(Arrays.asList(dos.getDatosFirmantes()[0].getNif(), dos.getDatosFirmantes()[1].getNif())));
    }

    @Test
    public void pdfChangedAfterSigningIsRefused() throws Exception {
        // Both strings are 18 characters long, so the file keeps its length and byte offsets, and
        // only the signed digest can reveal the change.
        String pdf = new String(Firmas.pdfBytes("aca_fisica"), "ISO-8859-1").replace("Contrato de prueba", "Contrato de fuerza");
        try {
            FirmadorFactory.getInstance(Base64.getEncoder().encodeToString(pdf.getBytes("ISO-8859-1")), Formatos.DOS_PASOS_PDF);
            fail("a PDF changed after signing was accepted");
        } catch (ExcepcionCriptografica expected) {
        }
        PdfReader firmado = new PdfReader(Firmas.pdfBytes("aca_fisica"));
        ByteArrayOutputStream anadido = new ByteArrayOutputStream();
        // The last argument appends a new revision after the signed one. The signature still
        // covers its own bytes while the page shows added text, and this must still be refused.
        PdfStamper stamper = new PdfStamper(firmado, anadido, '\0', true);
        ColumnText.showTextAligned(stamper.getOverContent(1), Element.ALIGN_LEFT, new Phrase("Anulado"), 100, 100, 0);
        stamper.close();
        try {
            FirmadorFactory.getInstance(Base64.getEncoder().encodeToString(anadido.toByteArray()), Formatos.PDF);
            fail("a PDF with content added after signing was accepted");
        } catch (ExcepcionCriptografica expected) {
        }
    }

    @Test
    public void pdfWithPkcs7() throws Exception {
        ElementoFirmable elemento = Firmas.elemento("anexo", "3");
        // The two signatures are joined by "|" in one string; the signer data asserted below come
        // from the PKCS#7 part, not from the PDF signer.
        Firmador firmador = FirmadorFactory.getInstance(
                Firmas.pdf("aca_fisica") + "|" + Firmas.pkcs7(elemento.getDatosAFirmar(), "fnmt_juridica"), Formatos.PDF_PKCS7);
        firmador.verifica(elemento);
        assertEquals("87654321X", firmador.getDatosFirmantes()[0].getNif());
        try {
            // The PKCS#7 part is still checked against the text, so other text is refused even
            // though the PDF part is unchanged.
            firmador.verifica(Firmas.elemento("anexo", "4"));
            fail("the PKCS#7 of other text was accepted");
        } catch (ExcepcionCriptografica expected) {
        }
    }

    @Test
    public void attachedCadesChecksItsContent() throws Exception {
        ElementoFirmable elemento = Firmas.elemento("notificacion", "7");
        Firmador firmador = FirmadorFactory.getInstance(Firmas.cades(elemento.getDatosAFirmar(), "fnmt_usuario"), Formatos.CADES_BES);
        assertEquals("99999999R", firmador.getDatosFirmantes()[0].getNif());
        // The content travels inside the signature, so verifica compares it with the element's
        // text.
        firmador.verifica(elemento);
        try {
            firmador.verifica(Firmas.elemento("notificacion", "8"));
            fail("CAdES content other than the text was accepted");
        } catch (ExcepcionCriptografica expected) {
        }
        // Both strings have the same length, so the changed structure still parses. getInstance
        // below sits outside any try and must succeed, and only verifica catches the change.
        String otra = new String(Base64.getMimeDecoder().decode(Firmas.cades(elemento.getDatosAFirmar(), "fnmt_usuario")),
                "ISO-8859-1").replace("notificacion|7", "notificacion|8");
        Firmador cambiada = FirmadorFactory.getInstance(Base64.getEncoder().encodeToString(otra.getBytes("ISO-8859-1")), Formatos.CADES_BES);
        try {
            cambiada.verifica(Firmas.elemento("notificacion", "8"));
            fail("CAdES content changed after signing was accepted");
        } catch (ExcepcionCriptografica expected) {
        }
        Firmador dnie = FirmadorFactory.getInstance(Firmas.cades(elemento.getDatosAFirmar(), "dnie_fisica"), Formatos.CADES_BES);
        assertEquals("ANA PEREZ MARTIN 11111111H", dnie.getDatosFirmantes()[0].getNombre() + " " + dnie.getDatosFirmantes()[0].getNif());
    }

    @Test
    public void cvdConfigurationCarriesTheBlankImage() throws Exception {
        // The configuration built from the given code must carry a non-empty signature image.
        assertTrue(new PDFSignatureConfigurationCVD("CSV-0001").getImagenFirma().length > 0);
    }
}
