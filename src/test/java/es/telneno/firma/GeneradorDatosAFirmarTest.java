/*
 * Checks three ways of building the text that is signed. The plain generator joins values with a
 * bar, the summary generator gives a short fixed-length string, and the XML generator writes each
 * element as a contenido inside a datos node.
 */
package es.telneno.firma;

import static org.junit.Assert.assertEquals;

import java.util.Base64;
import java.util.Date;

import org.junit.Test;

/** J1: the text to sign. */
public class GeneradorDatosAFirmarTest {

    @Test
    public void joinsValuesWithBarAndEncodesBytesAndDates() throws Exception {
        byte[] bytes = new byte[100]; // more than one Base64 line: the line breaks must go
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        // The date is expected as its epoch milliseconds, 1234567890123, not as formatted text.
        Date date = new Date(1234567890123L);
        GeneradorDatosAFirmar generador = new GeneradorDatosAFirmar();
        generador.anadir("expediente 7");
        generador.anadir(42);
        generador.anadir(date);
        generador.anadir(bytes);
        // Values come out in the order they were added, with one bar between them and none at the
        // end. The 100 bytes give ceil(100/3)*4 = 136 Base64 characters, and the non-wrapping
        // java.util.Base64 encoder keeps them on one line.
        assertEquals("expediente 7|42|1234567890123|" + Base64.getEncoder().encodeToString(bytes),
                generador.getElementoFirmable().getDatosAFirmar());
    }

    @Test
    public void summaryIsBase64OfSha1() throws Exception {
        GeneradorDatosAFirmarResumen resumen = new GeneradorDatosAFirmarResumen();
        resumen.anadir("ab");
        resumen.anadir("c".getBytes("UTF-8"));
        // The expected string has 28 characters, which is the Base64 length of a 20-byte digest.
        // The String part and the UTF-8 byte part must together produce it.
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", resumen.getElementoFirmable().getDatosAFirmar());
    }

    @Test
    public void xmlContainerHoldsEachContent() throws Exception {
        ElementoFirmableXML texto = new ElementoFirmableXML();
        texto.setContenidoString("hola");
        texto.setDescripcion("saludo");
        ElementoFirmableXML pdf = new ElementoFirmableXML();
        pdf.setTipo_elemento(ElementoFirmableXML.tipo_PDF);
        pdf.setContenidoBase64("JVBERi0=");
        GeneradorDatosAFirmarXML generador = new GeneradorDatosAFirmarXML();
        generador.setId_nodo_datos("d1");
        generador.anadir(texto);
        generador.anadir(pdf);
        // The text element has no type set but is written as text/plain. Only the element with a
        // description gets a descripcion attribute, the PDF content appears as given, and lines
        // are joined with CRLF.
        assertEquals("<datos id='d1' >\r\n"
                + "<contenido mime_type=\"text/plain\" descripcion=\"saludo\">\r\naG9sYQ==</contenido>\r\n"
                + "<contenido mime_type=\"application/pdf\">\r\nJVBERi0=</contenido>\r\n</datos>",
                generador.getDatosAFirmar());
    }
}
