package es.telneno.firma.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import es.telneno.certificados.DatosUsuario;
import es.telneno.certificados.DatosUsuarioWeb;
import es.telneno.firma.ElementoFirmable;
import es.telneno.firma.ElementoFirmableMultiple;
import es.telneno.firma.Firmador;
import es.telneno.firma.FirmadorFactory;
import es.telneno.firma.Firmas;
import es.telneno.firma.GeneradorDatosAFirmarMultiple;
import es.telneno.firma.Init;
import es.telneno.firma.formatos.Formatos;
import es.telneno.stubs.Pki;

import java.io.StringWriter;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.Test;
import org.mockito.Mockito;
import org.sydaza.dgtic.carfirma.excepciones.CarFirmaException;

import Telneno.Infra.Navegador;
import Telneno.Infra.SesionVirtual;

/** J19, J20, J21, J8: what the tags write for each browser, reading the multiple post back, wrapped signatures. */
public class TagFirmaTest {

    /**
     * Each user-agent string is picked so the tags' browser detection takes one of the branches
     * tested below.
     */
    static final String IE8 = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)";
    static final String FIREFOX3 = "Mozilla/5.0 (Windows; U; Windows NT 5.1; es-ES; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10";
    static final String FIREFOX33 = "Mozilla/5.0 (X11; Linux x86_64; rv:33.0) Gecko/20100101 Firefox/33.0";
    static final String NETSCAPE4 = "Mozilla/4.78 [es] (Windows NT 5.0; U)";
    static final String MOVIL = "Mozilla/5.0 (Linux; Android 4.4.2; GT-I9195) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0 Mobile Safari/537.36";
    static final String LYNX = "Lynx/2.8.8rel.2 libwww-FM/2.14";

    /**
     * Only the header, URL parts, session attribute and parameters stubbed here answer; other
     * calls give Mockito defaults such as null. getSession(false) always returns a session, and
     * its virtual-session attribute is whatever was passed in, null included.
     */
    private static HttpServletRequest peticion(String userAgent, SesionVirtual sesion, Map<String, String> parametros) {
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getHeader("User-Agent")).thenReturn(userAgent);
        when(req.getScheme()).thenReturn("http");
        when(req.getServerName()).thenReturn("localhost");
        when(req.getServerPort()).thenReturn(8080);
        when(req.getContextPath()).thenReturn("/ejemplo");
        HttpSession session = mock(HttpSession.class);
        when(session.getAttribute(SesionVirtual.ATRIBUTO)).thenReturn(sesion);
        when(req.getSession(false)).thenReturn(session);
        for (Map.Entry<String, String> p : parametros.entrySet()) {
            when(req.getParameter(p.getKey())).thenReturn(p.getValue());
        }
        return req;
    }

    /** Runs the tag in a page as a JSP container does and gives what it wrote. */
    static String pagina(TagSupport tag, HttpServletRequest req) throws Exception {
        StringWriter salida = new StringWriter();
        // The mock is built with real constructor arguments and runs real methods unless stubbed.
        // Only write(String) and println(String) are redirected into salida, with println adding a
        // newline.
        JspWriter out = mock(JspWriter.class, Mockito.withSettings().useConstructor(8192, true)
                .defaultAnswer(Mockito.CALLS_REAL_METHODS));
        Mockito.doAnswer(i -> { salida.write((String) i.getArgument(0)); return null; }).when(out).write(Mockito.anyString());
        Mockito.doAnswer(i -> { salida.write(i.getArgument(0) + "\n"); return null; }).when(out).println(Mockito.anyString());
        PageContext contexto = mock(PageContext.class);
        when(contexto.getRequest()).thenReturn(req);
        when(contexto.getOut()).thenReturn(out);
        tag.setPageContext(contexto);
        // Every tag here must return EVAL_BODY_INCLUDE; any other value fails the test before the
        // output is read.
        assertEquals(TagSupport.EVAL_BODY_INCLUDE, tag.doStartTag());
        return salida.toString();
    }

    /**
     * Sets the field name to firma, an element built from expediente and 17, and the given format,
     * then runs the tag with no POST parameters.
     */
    static String firma(String userAgent, String formato, SesionVirtual sesion, TagFirma tag) throws Exception {
        tag.setCampoFirma("firma");
        tag.setElemento(Firmas.elemento("expediente", "17"));
        tag.setFormato(formato);
        return pagina(tag, peticion(userAgent, sesion, new HashMap<String, String>()));
    }

    @Test
    public void internetExplorerOnWindowsWithAndWithoutActFirma() throws Exception {
        // Format 0 with the IE8 agent writes an object by class id and embeds the bar-joined data.
        // The ACTFirma2 cab appears only while Init's static ACT flag is on, so the finally turns
        // it off again.
        String capicom = firma(IE8, "0", null, new TagFirma());
        assertTrue(capicom.contains("clsid:A996E48C-D3DC-4244-89F7-AFA33EC60679"));
        assertFalse(capicom.contains("ACTFirma2.CAB"));
        assertTrue(capicom.contains("var sContenido = \"expediente|17\""));
        Init.setACTActivo(true);
        try {
            assertTrue(firma(IE8, "0", null, new TagFirma()).contains("ACTFirma2.CAB"));
        } finally {
            Init.setACTActivo(false);
        }
    }

    @Test
    public void firefox3SignsWithCryptoSignText() throws Exception {
        assertTrue(firma(FIREFOX3, "0", null, new TagFirma()).contains("crypto.signText"));
    }

    @Test
    public void javaAppletForFirefox33AndForAFormatOverZero() throws Exception {
        // An applet is written either for the FIREFOX33 agent or for a non-zero format with IE8.
        // Format 22 is checked for the exact uppercase tag with id appletfirma.
        assertTrue(firma(FIREFOX33, "0", null, new TagFirma()).toLowerCase().contains("<applet"));
        assertTrue(firma(IE8, "11", null, new TagFirma()).toLowerCase().contains("<applet"));
        assertTrue(firma(IE8, "22", null, new TagFirma()).contains("<APPLET id=\"appletfirma\""));
    }

    @Test
    public void twoStepSigningThatCannotBePreparedStopsThePage() throws Exception {
        try {
            // With null data and format 40 the applet builder must throw. fail() raises an
            // AssertionError, which catch (Exception) does not take, so only the type of a real
            // exception is checked here.
            TagInstaladorApplet.getAppletCodigoJava(new Navegador(peticion(IE8, null, new HashMap<String, String>())),
                    "/applet", null, "firma", null, 40);
            fail("the page was built without the data to sign");
        } catch (Exception expected) {
            assertTrue(expected instanceof CarFirmaException);
        }
        // A multiple element with the two-step PDF format and no data makes TagFirmaMultiple throw
        // JspException instead of writing a page.
        GeneradorDatosAFirmarMultiple multiple = new GeneradorDatosAFirmarMultiple();
        ElementoFirmableMultiple e = new ElementoFirmableMultiple();
        e.setFormato(Formatos.DOS_PASOS_PDF);
        multiple.anadirElementoFirmable(e);
        TagFirmaMultiple tag = new TagFirmaMultiple();
        tag.setCampoFirma("firmas");
        tag.setElementoMultiple(multiple);
        try {
            pagina(tag, peticion(FIREFOX33, null, new HashMap<String, String>()));
            fail("the page was built without the data to sign");
        } catch (JspException expected) {
        }
    }

    @Test
    public void netscape4AndUnsupportedBrowser() throws Exception {
        assertTrue(firma(NETSCAPE4, "0", null, new TagFirma()).contains("signText"));
        TagFirma tag = new TagFirma();
        // The LYNX agent gets a not-supported message, and the tag records this for
        // getNavegadorSoportado.
        assertTrue(firma(LYNX, "0", null, tag).contains("no está soportado"));
        assertFalse(tag.getNavegadorSoportado());
    }

    @Test
    public void mobileAndItinerantSessionUseTheRemoteSigners() throws Exception {
        String movil = firma(MOVIL, "0", null, new TagFirma());
        // The MOVIL agent makes the tag write an operation id starting with VF-. A virtual session
        // built with context S-42 gives one starting with CF- that also carries the session id.
        assertTrue(movil.contains("operacionMovil = {id: 'VF-"));
        String itinerante = firma(FIREFOX3, "0", new SesionVirtual(new SesionVirtual.Contexto("S-42", "true", "false")), new TagFirma());
        assertTrue(itinerante.contains("operacionItinerante = {id: 'CF-"));
        assertTrue(itinerante.contains("sesion: 'S-42'"));
    }

    @Test
    public void multipleTagAndItsPostReadBack() throws Exception {
        GeneradorDatosAFirmarMultiple multiple = new GeneradorDatosAFirmarMultiple();
        for (String texto : new String[] {"doc-1", "doc-2"}) {
            ElementoFirmableMultiple e = new ElementoFirmableMultiple();
            e.setDatosAfirmar(Firmas.elemento(texto));
            multiple.anadirElementoFirmable(e);
        }
        TagFirmaMultiple tag = new TagFirmaMultiple();
        tag.setCampoFirma("firmas");
        tag.setElementoMultiple(multiple);
        String html = pagina(tag, peticion(FIREFOX33, null, new HashMap<String, String>()));
        assertTrue(html.contains("doc-1") && html.contains("doc-2"));

        // For index i starting at 0, firmas_i holds the signature, original_firmas_i the signed
        // text and formato_i the format. The prefix is the campoFirma passed to the reading
        // constructor.
        Map<String, String> post = new HashMap<String, String>();
        for (int i = 0; i < 2; i++) {
            post.put("firmas_" + i, Firmas.pkcs7("doc-" + (i + 1), "fnmt_fisica"));
            post.put("original_firmas_" + i, "doc-" + (i + 1));
            post.put("formato_" + i, "0");
        }
        GeneradorDatosAFirmarMultiple leido = new GeneradorDatosAFirmarMultiple("firmas", peticion(FIREFOX33, null, post));
        // Two elements are expected because only indexes 0 and 1 were posted.
        assertEquals(2, leido.getElementoMultiple().size());
        for (ElementoFirmableMultiple e : leido.getElementoMultiple()) {
            // Each signature read back is verified against its own original text and format. The
            // NIF comes from the fnmt_fisica certificate that signed both.
            Firmador firmador = FirmadorFactory.getInstance(e.getDatosFirmados(), e.getFormato());
            firmador.verifica(e.getDatosAfirmar());
            assertEquals("12345678Z", firmador.getDatosFirmantes()[0].getNif());
        }
    }

    @Test
    public void installCheckForOldMozilla() throws Exception {
        String mozilla14 = pagina(new TagInstaladorApplet(), peticion(
                "Mozilla/5.0 (Windows; U; Windows NT 5.1; es-ES; rv:1.4) Gecko/20030624", null, new HashMap<String, String>()));
        // The rv:1.4 agent gets an install check that creates CLABSignString and mentions win32.
        // The rv:1.7.5 agent gets none of it, and IE8 gets empty output.
        assertTrue(mozilla14.contains("new CLABSignString()"));
        assertTrue(mozilla14.contains("win32"));
        String mozilla17 = pagina(new TagInstaladorApplet(), peticion(
                "Mozilla/5.0 (Windows; U; Windows NT 5.1; es-ES; rv:1.7.5) Gecko/20041217", null, new HashMap<String, String>()));
        assertFalse(mozilla17.contains("CLABSignString"));
        assertEquals("", pagina(new TagInstaladorApplet(), peticion(IE8, null, new HashMap<String, String>())));
    }

    @Test
    public void wrappedSignaturesAreUnwrappedBeforeVerifying() throws Exception {
        ElementoFirmable elemento = Firmas.elemento("recibo");
        String pkcs7 = Firmas.pkcs7(elemento.getDatosAFirmar(), "dnie_fisica");
        // Both prefixes put an operation id before the PKCS#7. The factory must strip them so
        // verification works on the signature itself.
        for (String envuelta : new String[] {"CARFIRMA|CF-1|" + pkcs7, "VIAFIRMA|VF-1|" + pkcs7}) {
            Firmador firmador = FirmadorFactory.getInstance(envuelta);
            firmador.verifica(elemento);
            assertEquals("11111111H", firmador.getDatosFirmantes()[0].getNif());
        }
    }

    @Test
    public void holderOfTheTlsClientCertificate() throws Exception {
        HttpServletRequest req = peticion(FIREFOX33, null, new HashMap<String, String>());
        // The request attribute the Servlet specification uses for client certificates is stubbed
        // with a one-certificate chain. DatosUsuarioWeb takes the holder's NIF from it.
        when(req.getAttribute("javax.servlet.request.X509Certificate"))
                .thenReturn(new X509Certificate[] {Pki.certificado("aca_fisica")});
        DatosUsuario datos = DatosUsuarioWeb.getInstance(req);
        assertEquals("22222222J", datos.getNif());
    }
}
