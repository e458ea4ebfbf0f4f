/*
 * Builds the HTML that places a signing applet on a JSP page and, when used as a tag, writes a
 * browser install check into the page output. doStartTag reads appletLocation, which must be set
 * through setAppletLocation before the tag runs, and prints the check script only for browser type
 * 3. The static builders return the applet markup as a string: getAppletCodigoJava serves one
 * element and getAppletMultipleCodigoJava serves several, numbering each parameter by index. Both
 * builders call the volcar methods for per-format configuration PARAMs and pass text values
 * through escaparAtributo. For the two-step formats, the data is sent to the application before
 * any markup is returned.
 */
package es.telneno.firma.tag;

import Telneno.Infra.Navegador;
import Telneno.Infra.SistemaOperativo;

import es.telneno.firma.ElementoFirmable;
import es.telneno.firma.ElementoFirmableMultiple;
import es.telneno.firma.GeneradorDatosAFirmarMultiple;
import es.telneno.firma.formatos.Formatos;
import es.telneno.firma.formatos.PDFSignatureConfiguration;
import es.telneno.firma.formatos.SignatureConfiguration;
import es.telneno.firma.formatos.XMLSignatureConfiguration;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.sydaza.dgtic.carfirma.adaptadores.CarFirmaAdaptadorFirma;
import org.sydaza.dgtic.carfirma.excepciones.CarFirmaException;

import sun.misc.BASE64Encoder;

/**
 * The only instance state is appletLocation. Every builder is static, so the builders can be
 * called without a tag instance.
 */
public class TagInstaladorApplet extends TagSupport {

    private static final long serialVersionUID = -6815310243699674541L;

    /**
     * Base URL used as the applet codebase, as the prefix of the install page and of the script
     * include. If it is never set it stays null and is concatenated as "null".
     */
    protected String appletLocation;
    /**
     * Package file names passed in the query string to the install page. The browser release and
     * the operating system type choose among these four names.
     */
    protected static final String MOZ_APP_WIN_1_0 = "secclab-0.0.1-win32-netscape70.xpi";
    protected static final String MOZ_APP_LIN_1_0 = "secclab-0.0.1-linux-netscape70.xpi";
    protected static final String MOZ_APP_WIN_1_x = "secclab-0.0.1-win32.xpi";
    protected static final String MOZ_APP_LIN_1_x = "secclab-0.0.1-linux.xpi";

    private final static String jares_firma_2_pasos = "fcarFirmaApplet.jar" + "," +
            "fjackson_core.jar" + "," +
            "fjersey_client.jar" + "," +
            "fjersey_core.jar" + "," +
            "fjersey_json.jar";

    /**
     * Writes the check script only when the browser type is 3 and writes nothing otherwise. It
     * returns EVAL_BODY_INCLUDE in both cases, so the tag body is always rendered. An IOException
     * from the page writer is rethrown as a JspException that carries only its message text.
     */
    public int doStartTag() throws JspException {
        try {

            // The cast requires the page request to be an HTTP request.
            Navegador nav = new Navegador((HttpServletRequest) this.pageContext.getRequest());
            // 3: navegador Mozilla
            if (nav.getTipo() == 3) {
                super.pageContext.getOut().println(getComprobacionInstalacionMozilla(nav, appletLocation));
            }
            return EVAL_BODY_INCLUDE;
        } catch (IOException ioe) {
            throw new JspException(ioe.getLocalizedMessage());
        }

    }

    /**
     * A release of 0 picks the *_1_0 package, and a release below 7 other than 0 picks the *_1_x
     * package. The script is returned only when the version is at most 1 and the release is from 0
     * to 6. Example: version 1, release 5, OS type 4 gives secclab-0.0.1-linux.xpi in the script,
     * while release 7 or version 2 returns "". For an OS type other than 1 or 4, appletFirma stays
     * null and the query string reads "null".
     */
    public static String getComprobacionInstalacionMozilla(Navegador nav, String appletLocation) {

        String appletFirma = null;

        // Sistema operativo: 1 = Windows, 4 = Linux
        if (nav.getRelease() == 0) {
            switch (nav.getSistemaOperativo().getTipo()) {
                case 1:
                    appletFirma = MOZ_APP_WIN_1_0;
                    break;
                case 4:
                    appletFirma = MOZ_APP_LIN_1_0;
                    break;
            }
        } else {
            if (nav.getRelease() < 7) {
                switch (nav.getSistemaOperativo().getTipo()) {
                    case 1:
                        appletFirma = MOZ_APP_WIN_1_x;
                        break;
                    case 4:
                        appletFirma = MOZ_APP_LIN_1_x;
                        break;
                }
            }
        }

        if (nav.getVersion() <= 1 &&
                (nav.getRelease() >= 0 && nav.getRelease() < 7)) {
            // The script tries to construct CLABSignString. If that throws, it opens a 320x240
            // window on the install page with the package name as the query string.
            return "<script type=\"text/javascript\">\n" +
                    "  try {\n" +
                    "    new CLABSignString();\n" +
                    "  } catch (ex) {\n" +
                    "    window.open('" + appletLocation + "/mozilla_inst.html?" + appletFirma + "','mozilla_inst','width=320,height=240,location=no,menubar=no,status=no');\n" +
                    "  }\n" +
                    "\n" +
                    "</script>\n" +
                    "\n";
        }
        return "";
    }

    /**
     * Builds, in fixed order, a hidden _finalizado field, the opening APPLET tag chosen by format,
     * the common PARAMs, datos_afirmar, the system and browser PARAMs, the configuration PARAMs
     * with index 0, the closing tag, a script include and two hidden overlay divs. A
     * CarFirmaException comes only from the two-step preparation call.
     */
    public static String getAppletCodigoJava(Navegador nav, String appletLocation, ElementoFirmable elemento,
                                             String campoFirma, SignatureConfiguration objetoConfiguration, int formato)
            throws CarFirmaException {
        String cResul = "";

        // The same _finalizado id is also written by getAppletMultipleCodigoJava.
        cResul += "<input type=\"hidden\" id=\"_finalizado\"   name=\"_finalizado\"   value=\"\" />\n";

        // The format picks the jar list. Only formats 0, 11–14, 20–25 and 40–41 write an opening
        // APPLET tag. The PARAMs and the closing tag are appended for every format.
        if (formato == Formatos.PKCS7) {
            cResul += "<APPLET id=\"appletfirma\" name=\"appletfirma\" CODE=\"org.sydaza.firmapplet.AppletFirma.class\" " +
                    "archive=\"fbouncy.jar,fappletpdf.jar\" " +
                    "codebase=\"" + appletLocation + "\" WIDTH=0 HEIGHT=0 MAYSCRIPT>\n";
        } else if (formato == Formatos.PDF ||
                formato == Formatos.PDF_PKCS7 ||
                formato == Formatos.PDF_CVD ||
                formato == Formatos.PDF_CVD_PKCS7) {
            cResul += "<APPLET id=\"appletfirma\" name=\"appletfirma\" CODE=\"org.sydaza.firmapplet.AppletFirma.class\" " +
                    "archive=\"fbouncy.jar,fvisorpdf.jar,fpdf.jar,fappletpdf.jar\" " +
                    "codebase=\"" + appletLocation + "\" WIDTH=0 HEIGHT=0 MAYSCRIPT>\n";
        } else if (formato >= Formatos.XMLDSIG && formato <= Formatos.XADES_A) {
            cResul += "<APPLET id=\"appletfirma\" name=\"appletfirma\" CODE=\"org.sydaza.firmapplet.AppletFirma.class\" " +
                    "archive=\"fbouncy.jar,fxades.jar,fxmlsec.jar,fappletpdf.jar\" " +
                    "codebase=\"" + appletLocation + "\" WIDTH=0 HEIGHT=0 MAYSCRIPT>\n";
        } else if (formato == Formatos.DOS_PASOS_PDF ||
                formato == Formatos.DOS_PASOS_PDF_PIE) {

            cResul += "<APPLET id=\"appletfirma\" name=\"appletfirma\" CODE=\"org.sydaza.firmapplet.AppletFirma.class\" " +
                    "archive=\"fappletpdf.jar,fbouncy.jar," + jares_firma_2_pasos + "\" codebase=\"" + appletLocation + "\" WIDTH=0 HEIGHT=0 MAYSCRIPT>\n";

        }

        // formato is written as a bare number, and only campoFirma passes through escaping.
        cResul += " 	<PARAM NAME=\"cache_version\" VALUE=\"1.0.0.1\">\n" +
                " 	<PARAM NAME=\"formato\" VALUE=\"" + formato + "\">\n" +
                "   <PARAM NAME=\"mayscript\" VALUE=\"true\">\n" +
                "   <PARAM NAME=\"campoFirma\" VALUE=\"" + escaparAtributo(campoFirma) + "\">\n";
        if (formato == Formatos.PKCS7) {
            try {
                // The URL-encoded value contains only letters, digits, "." "-" "*" "_" "+" and
                // "%", so it needs no attribute escaping. If encoding throws, the stack trace is
                // printed and this PARAM is left out.
                cResul += "   <PARAM NAME=\"datos_afirmar\" VALUE=\"" + URLEncoder.encode(elemento.getDatosAFirmar(), "ISO-8859-1") + "\">\n";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (formato == Formatos.DOS_PASOS_PDF ||
                formato == Formatos.DOS_PASOS_PDF_PIE) {

            // En una primera llamada se envian los datos a la aplicacion para
            // generar el id con el que recuperarlos durante el proceso de firma
            String idFirma2Pasos = null;
            try {

                // Two-step signing. The data goes to the application first, and the applet
                // receives only the returned id. If the call throws, the exception reaches the
                // caller and no page is built.
                idFirma2Pasos = CarFirmaAdaptadorFirma.prepararFirma(formato, elemento, objetoConfiguration);

                // For these formats the applet receives only the returned id as datos_afirmar,
                // never the data itself.
                cResul += "   <PARAM NAME=\"datos_afirmar\" VALUE=\"" + escaparAtributo(idFirma2Pasos) + "\">\n";
            } catch (CarFirmaException e) {
                e.printStackTrace();
                throw e;
            }

        } else {
            // For all other formats the data is escaped as text. A null value is written as
            // "null".
            cResul += "   <PARAM NAME=\"datos_afirmar\" VALUE=\"" + escaparAtributo(elemento.getDatosAFirmar()) + "\">\n";
        }
        // The OS type is used as an index into caracterizacion, so an out-of-range type throws
        // ArrayIndexOutOfBoundsException. The browser type is written as its number.
        cResul += "	<PARAM NAME=\"sistema_operativo\" VALUE=\"" + SistemaOperativo.caracterizacion[nav.getSistemaOperativo().getTipo()] + "\">\n" +
                "	<PARAM NAME=\"navegador\" VALUE=\"" + nav.getTipo() + "\">\n" +
                "	<PARAM NAME=\"java_arguments\" VALUE=\"Xmx128m\">\n";

        // Configuration PARAMs are added only when a configuration is given and its runtime class
        // matches the format family. A PDF format with an XML configuration, or the reverse, adds
        // nothing. The index is always 0 because there is a single element.
        if (objetoConfiguration != null) {
            if (formato == Formatos.PDF ||
                    formato == Formatos.PDF_PKCS7 ||
                    formato == Formatos.PDF_CVD ||
                    formato == Formatos.PDF_CVD_PKCS7) {
                if (objetoConfiguration instanceof PDFSignatureConfiguration) {
                    cResul += volcarPDFSignatureConfiguration((PDFSignatureConfiguration) objetoConfiguration, 0);
                }

            } else if (formato >= Formatos.XMLDSIG && formato <= Formatos.XADES_A) {
                if (objetoConfiguration instanceof XMLSignatureConfiguration) {
                    cResul += volcarXMLSignatureConfiguration((XMLSignatureConfiguration) objetoConfiguration, 0);
                }
            }
        }

        // The closing tag is appended for every format, including formats that wrote no opening
        // tag.
        cResul += "</APPLET>\n\n";


        cResul += "<script type=\"text/javascript\" src=\"" + appletLocation + "/deployJava.js\"></script>\n";

        // Both overlays start hidden with display:none. Their ids, _cargando and _keystore, are
        // the handles that page script can use to show them.
        cResul += "<div id=\"_cargando\" style=\"display:none;filter:alpha(opacity=85);-moz-opacity: 0.85;opacity: 0.85; " +
                "border:1px solid #000;position:absolute;width:310px; height:85px;background: white;\">\n" +
                "  <div style=\"margin: 10px 0 0 10px;font-family: Arial, sans-serif; font-weight: bold;font-size: 18px;white-space: no-wrap;overflow:hidden;\" >Cargando componente de firma...</div>\n" +
                "  <div style=\"margin: 10px 0 0 135px;\">    <img src=\"https://recursos.example/web/base/img/cargando_circulo.gif\">\n  </div>\n</div>\n\n";

        cResul += "<div id=\"_keystore\" style=\"display:none;filter:alpha(opacity=85);-moz-opacity: 0.85;opacity: 0.85; " +
                "border:1px solid #000;position:absolute;width:310px; height:85px;background: white;\">\n" +
                "  <div style=\"margin: 10px 0 0 10px;font-family: Arial, sans-serif; font-weight: bold;font-size: 18px;white-space: no-wrap;overflow:hidden;\" >Cargando certificados...</div>\n" +
                "  <div style=\"margin: 10px 0 0 135px;\">    <img src=\"https://recursos.example/web/base/img/cargando_circulo.gif\">\n  </div>\n</div>\n\n";

        return cResul;

    }

    /**
     * Turns any value into text that can sit inside a quoted HTML attribute, whether single- or
     * double-quoted. A null value becomes the text "null". For example, a"b&c becomes
     * a&quot;b&amp;c, and it's becomes it&#39;s.
     */
    private static String escaparAtributo(Object valor) {
        String cadena = String.valueOf(valor);
        StringBuilder sb = new StringBuilder(cadena.length());
        for (int k = 0; k < cadena.length(); k++) {
            char c = cadena.charAt(k);
            // One pass with one case per character. An "&" in the input is escaped once, and the
            // entities this loop emits are never escaped again.
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces only the double quote with &quot; and copies every other character unchanged,
     * including & < > and '. Example: say "hi" becomes say &quot;hi&quot;. A null input throws
     * NullPointerException at length().
     */
    public static String cadenaHTML(String cadena) {
        StringBuffer cadenaJS = new StringBuffer();
        char c;
        int i, j;
        for (i = 0, j = cadena.length(); i < j; i++) {
            if ((c = cadena.charAt(i)) == '\"')
                cadenaJS.append("&quot;");
            else {
                try {
                    cadenaJS.append(c);
                } catch (Throwable _ex) {
                }
            }
        }
        return cadenaJS.toString();
    }

    /**
     * First writes hidden fields for every element, then one applet tag with nContenidos and the
     * numbered entrada_i, formato_i and PDF PARAMs. An empty vector gives nContenidos 0 and no
     * numbered fields. A null vector throws NullPointerException at size().
     */
    public static String getAppletMultipleCodigoJava(Navegador nav, String appletLocation,
                                                     String campoFirma, GeneradorDatosAFirmarMultiple _elementoMultiple)
            throws CarFirmaException {
        String cResul;
        ElementoFirmableMultiple oElemento;
        Vector<ElementoFirmableMultiple> datosAfirmarMultiple = _elementoMultiple.getElementoMultiple();
        int nContenidos = datosAfirmarMultiple.size();
        // The hidden fields multiple="X" and campoFirma let the form say that several elements are
        // being signed and name the signature field.
        cResul = "<" + "input type=\"hidden\" id=\"multiple\"   name=\"multiple\"   value=\"X\" />\n" +
                "<" + "input type=\"hidden\" id=\"campoFirma\" name=\"campoFirma\" value=\"" + escaparAtributo(campoFirma) + "\" />\n";
        cResul += "<input type=\"hidden\" id=\"_finalizado\"   name=\"_finalizado\"   value=\"\" />\n";
        // Writes three hidden fields per element, two of them empty. Example: campoFirma "firma"
        // with two elements gives formato_0, firma_0, original_firma_0, formato_1, firma_1 and
        // original_firma_1.
        for (int j = nContenidos, d = 0; d < j; d++) {
            oElemento = datosAfirmarMultiple.elementAt(d);
            cResul += "<input type=\"hidden\" id=\"formato_" + d + "\" name=\"formato_" + d + "\" value=\"" + oElemento.getFormato() + "\">\n";
            cResul += "<input type=\"hidden\" id=\"" + escaparAtributo(campoFirma) + "_" + d + "\" name=\"" + escaparAtributo(campoFirma) + "_" + d + "\" value=''>\n";
            cResul += "<input type=\"hidden\" id=\"original_" + escaparAtributo(campoFirma) + "_" + d + "\" name=\"original_" + escaparAtributo(campoFirma) + "_" + d + "\" value=''>\n";
        }
        // One archive list covers the PDF and two-step jars for every entry, whatever the mix of
        // formats. Only PDF configuration is written per entry; this method makes no XML
        // configuration call.
        cResul += "<applet id=\"appletfirma\" name=\"appletfirma\" code=\"org.sydaza.firmapplet.AppletFirma.class\" " +
                "archive=\"fbouncy.jar,fappletpdf.jar,fvisorpdf.jar,fpdf.jar,fcarFirmaApplet.jar,fjackson_core.jar,fjersey_client.jar,fjersey_core.jar,fjersey_json.jar\" " +
                "codebase=\"" + appletLocation + "\" width=\"0\" height=\"0\" mayscript>\n" +
                " 	<param name=\"cache_version\" value=\"1.0.0.1\">\n" +
                "   <param name=\"mayscript\" value=\"true\">\n" +
                "   <param name=\"multiple\" value=\"X\">\n" +
                "   <param name=\"campoFirma\" value='" + escaparAtributo(campoFirma) + "'>\n" +
                "	<param name=\"java_arguments\" value=\"Xmx128m\">\n" +
                "   <param name=\"nContenidos\" value='" + nContenidos + "'>\n";
        // This loop walks the vector in the same order as the hidden-field loop, so index i here
        // matches index d above.
        for (int i = 0; i < nContenidos; i++) {
            oElemento = datosAfirmarMultiple.elementAt(i);
            try {
                // Entries are numbered 0 to nContenidos-1. Formats 40 and 41 send a prepared id,
                // and every other format sends the raw data. If preparation fails, the exception
                // reaches the caller and no page is built.
                cResul += "   <param name=\"entrada_" + i + "\" value=\"" + escaparAtributo(
                        ((oElemento.getFormato() == Formatos.DOS_PASOS_PDF) ||
                                (oElemento.getFormato() == Formatos.DOS_PASOS_PDF_PIE)) ?
                                CarFirmaAdaptadorFirma.prepararFirma(oElemento.getFormato(),
                                        oElemento.getDatosAfirmar(), oElemento.getSignatureConfiguration())
                                :
                                oElemento.getDatosAfirmar().getDatosAFirmar()
                ) + "\">\n";
            } catch (CarFirmaException e) {
                e.printStackTrace();
                throw e;
            }
            // Each entry repeats its own format, so the applet can read entrada_i and formato_i as
            // a pair.
            cResul += "   <param name=\"formato_" + i + "\" value=\"" + oElemento.getFormato() + "\">\n";
            // Configuracion PDF
            if (
                    (oElemento.getSignatureConfiguration() != null) &&
                            ((oElemento.getFormato() == Formatos.PDF ||
                                    oElemento.getFormato() == Formatos.PDF_PKCS7 ||
                                    oElemento.getFormato() == Formatos.PDF_CVD ||
                                    oElemento.getFormato() == Formatos.PDF_CVD_PKCS7))
                    ) {
                if (oElemento.getSignatureConfiguration() instanceof PDFSignatureConfiguration) {
                    cResul += volcarPDFSignatureConfiguration((PDFSignatureConfiguration) oElemento.getSignatureConfiguration(), i);
                }
            }
        }
        // The system and browser PARAMs come once, after every numbered entry.
        cResul += "	<param name=\"sistema_operativo\" value=\"" + SistemaOperativo.caracterizacion[nav.getSistemaOperativo().getTipo()] + "\">\n" +
                "	<param name=\"navegador\" value=\"" + nav.getTipo() + "\">\n";
        //	Acabo el applet
        cResul += "</applet>\n\n";

        cResul += "<script type=\"text/javascript\" src=\"" + appletLocation + "/deployJava.js\"></script>" ;
        cResul += "<div id=\"_cargando\" style=\"display:none;filter:alpha(opacity=85);-moz-opacity: 0.85;opacity: 0.85; " +
                "border:1px solid #000;position:absolute;width:310px; height:85px;background: white;\">\n" +
                "  <div style=\"margin: 10px 0 0 10px;font-family: Arial, sans-serif; font-weight: bold;font-size: 18px;white-space: no-wrap;overflow:hidden;\" >Cargando componente de firma...</div>\n" +
                "  <div style=\"margin: 10px 0 0 135px;\">    <img src=\"https://recursos.example/web/base/img/cargando_circulo.gif\">\n  </div>\n</div>\n\n";

        cResul += "<div id=\"_keystore\" style=\"display:none;filter:alpha(opacity=85);-moz-opacity: 0.85;opacity: 0.85; " +
                "border:1px solid #000;position:absolute;width:310px; height:85px;background: white;\">\n" +
                "  <div style=\"margin: 10px 0 0 10px;font-family: Arial, sans-serif; font-weight: bold;font-size: 18px;white-space: no-wrap;overflow:hidden;\" >Cargando certificados...</div>\n" +
                "  <div style=\"margin: 10px 0 0 135px;\">    <img src=\"https://recursos.example/web/base/img/cargando_circulo.gif\">\n  </div>\n</div>\n\n";


        return cResul;
    }


    /**
     * Sets the base location that doStartTag later reads.
     */
    public void setAppletLocation(String appletLocation) {
        this.appletLocation = appletLocation;
    }

    /**
     * Writes each PARAM name with the suffix _i, so i=2 gives altura_2, anchura_2 and so on.
     * Numbers and booleans are written as they are, text goes through escaparAtributo, and byte
     * data is written as Base64. The field id is written twice, as id_campo_firma_i and
     * idCampoFirma_i.
     */
    public static String volcarPDFSignatureConfiguration(PDFSignatureConfiguration miConf, int i) {
        String cResul = "";
        cResul += "<PARAM NAME=\"altura_" + i + "\" VALUE=\"" + miConf.getAltura() + "\">\n";
        cResul += "<PARAM NAME=\"anchura_" + i + "\" VALUE=\"" + miConf.getAnchura() + "\">\n";
        cResul += "<PARAM NAME=\"coor_x_" + i + "\" VALUE=\"" + miConf.getCoorX() + "\">\n";
        cResul += "<PARAM NAME=\"coor_y_" + i + "\" VALUE=\"" + miConf.getCoorY() + "\">\n";
        cResul += "<PARAM NAME=\"id_campo_firma_" + i + "\" VALUE=\"" + escaparAtributo(miConf.getIdCampoFirma()) + "\">\n";

        if (miConf.getImagenFirma() != null) {
            // The image PARAMs are added only when the bytes are non-null. The Base64 alphabet has
            // no quote, "&" or "<", so the value needs no escaping. BASE64Encoder splits its
            // output into lines.
            cResul += "<PARAM NAME=\"imagen_firma_" + i + "\" VALUE=\"" + (new BASE64Encoder()).encode(miConf.getImagenFirma()) + "\">\n";
        }
        if (miConf.getImagenMarca() != null) {
            cResul += "<PARAM NAME=\"imagen_marca_" + i + "\" VALUE=\"" + (new BASE64Encoder()).encode(miConf.getImagenMarca()) + "\">\n";
        }
        BASE64Encoder oEnc = new BASE64Encoder();
        cResul += "<PARAM NAME=\"razon_" + i + "\" VALUE=\"" + escaparAtributo(miConf.getRazon()) + "\">\n";
        cResul += "<PARAM NAME=\"tamano_texto_" + i + "\" VALUE=\"" + miConf.getTamanoTexto() + "\">\n";
        // getBytes() uses the platform default charset, so the applet must decode the text with
        // the same charset. A null getTextoFirma() throws NullPointerException here.
        cResul += "<PARAM NAME=\"texto_firma_" + i + "\" VALUE=\"" + new String(oEnc.encode(miConf.getTextoFirma().getBytes())) + "\">\n";
        cResul += "<PARAM NAME=\"ubicacion_" + i + "\" VALUE=\"" + escaparAtributo(miConf.getUbicacion()) + "\">\n";
        cResul += "<PARAM NAME=\"idCampoFirma_" + i + "\" VALUE=\"" + escaparAtributo(miConf.getIdCampoFirma()) + "\">\n";
        cResul += "<PARAM NAME=\"marca_" + i + "\" VALUE=\"" + miConf.isMarcaAgua() + "\">\n";
        cResul += "<PARAM NAME=\"visible_" + i + "\" VALUE=\"" + miConf.isFirmaVisible() + "\">\n";
        cResul += "<PARAM NAME=\"certificar_" + i + "\" VALUE=\"" + miConf.isCertificar() + "\">\n";
        cResul += "<PARAM NAME=\"primera_pagina_" + i + "\" VALUE=\"" + miConf.isMarcaPrimeraPagina() + "\">\n";
        cResul += "<PARAM NAME=\"rotacion_" + i + "\" VALUE=\"" + miConf.isRotacion() + "\">\n";
        cResul += "<PARAM NAME=\"contacto_" + i + "\" VALUE=\"" + escaparAtributo(miConf.getContacto()) + "\">\n";

        return cResul;
    }

    /**
     * Writes formato_i and modelo_i. From getAppletCodigoJava i is 0, so formato_0 holds the
     * configuration's format next to the main formato PARAM, and the two values can differ.
     */
    public static String volcarXMLSignatureConfiguration(XMLSignatureConfiguration miConf, int i) {
        String cResul = "";
        cResul += "<PARAM NAME=\"formato_" + i + "\" VALUE=\"" + miConf.getFormato() + "\">\n";
        cResul += "<PARAM NAME=\"modelo_" + i + "\" VALUE=\"" + escaparAtributo(miConf.getModelo()) + "\">\n";
        return cResul;
    }
}
