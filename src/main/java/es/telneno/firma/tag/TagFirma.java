/*
 * Renders a JSP tag that writes a hidden field for an electronic signature plus the markup and
 * JavaScript that sign a string in the browser and store the result in that field. doStartTag
 * reads the session context (itinerant session id and PIN flags), the request's Navegador and the
 * numeric format, then picks one of three paths: itinerant session, mobile, or desktop browser.
 * Each path picks the input markup and the string to sign, then appends getScript's output, whose
 * firmaCadena or __firmar functions getScriptFirma chooses from browser type, version, OS and
 * format. The helpers read nav, nFormato, sesionItinerante and cadenaAFirmar as doStartTag leaves
 * them, so it must run first. cadenaJS escapes content before it goes into a JavaScript string
 * literal.
 */
package es.telneno.firma.tag;

import Telneno.Infra.Navegador;
import Telneno.Infra.SesionVirtual;

import es.telneno.firma.ElementoFirmable;
import es.telneno.firma.FirmadorFactory;
import es.telneno.firma.Init;
import es.telneno.firma.formatos.SignatureConfiguration;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.sydaza.agencia.infra.Base;
import org.sydaza.dgtic.carfirma.adaptadores.CarFirmaAdaptadorFirma;
import org.sydaza.dgtic.carfirma.excepciones.CarFirmaException;
import org.sydaza.dgtic.itinerancia.util.ItineranciaUtil;
import org.sydaza.dgtic.movil.firma.ViafirmaException;
import org.sydaza.dgtic.movil.firma.ViafirmaUtil;

/**
 * Fields hold the tag attributes set through the setters before doStartTag, plus state that
 * doStartTag derives and the script and applet helpers then read.
 */
public class TagFirma extends TagSupport {
	private static final long serialVersionUID = 276365511509358332L;

/** Navegador */
  protected Navegador nav;

  /** Atributo appletLocation */
  protected String appletLocation;

  /** Campo donde se introducira la firma */
  protected String campoFirma = "";

  /** Elemento literal a firmar */
  protected ElementoFirmable elemento;

  /** Objeto de configuración */
  protected SignatureConfiguration objetoConfiguracion;

  /** Formato de firma */
  protected int nFormato;

  /** Indica si el navegador está soportado  */
  boolean lNavegadorSoportado = true;

  /** Atributo sesionItinerante que indica el idSesion del usuario en Itinerancia */
  private String sesionItinerante = null;

  /** Atributo sesionSolicitarPin */
  private String sesionSolicitarPin = null;

  /** Atributo sesionAvisarPin */
  private String sesionAvisarPin = null;

  /**
   * Text placed inside the generated script. setElemento fills it with the cadenaJS-escaped
   * content, and the itinerant and mobile paths of doStartTag overwrite it with their own prepared
   * value. An empty value on the desktop path means it must still be computed.
   */
  private String cadenaAFirmar = "";

  /** Atributo formato */
  private String formato = "0";

  /** Atributo actfirma */
  private String actfirma = "true";

  /**
   * Begin Javascript
   */
  protected static final String BEGIN_JAVASCRIPT = "<script type=\"text/javascript\">\n";

  /**
   * Comienzo del tag
   * 
   * @throws JspException
   * 
   */
  public int doStartTag() throws JspException {

    // Default codebase when no appletLocation attribute was given; for browser type 4 it is
    // replaced just below by the current server's URL.
    if (appletLocation == null)
      appletLocation = "https://servidor-firma.example/applet";

    HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
    // With no session the itinerant and PIN fields keep their current values (null at first), so
    // the mobile or desktop path is used.
    SesionVirtual oSes = SesionVirtual.getSesion(req);
    if (oSes != null) {
      sesionItinerante = oSes.getContexto().getSesionItinerante();
      sesionSolicitarPin = oSes.getContexto().getSolicitarPIN();
      sesionAvisarPin = oSes.getContexto().getAvisarPIN();
    }

    nav = new Navegador(req);
    // For browser type 4 the codebase is built from the request's own server URL; if that fails
    // the trace is printed and the previous location is kept.
    if (nav.getTipo() == 4) {
      try {
        appletLocation = Base.getUrlServidor(req) + "/applet";
      } catch (Exception _ex) {
        _ex.printStackTrace();
      }
    } // end if

    try {
      // A format that does not parse falls back to 0, e.g. "2" gives 2 but "abc" gives 0. Any
      // value above 0 makes both getScriptFirma and isMostrarAppletJava choose the Java applet.
      nFormato = Integer.parseInt(formato);
    } catch (NumberFormatException eNum) {
      nFormato = 0;
    }

    try {
      // escribir código
      StringBuffer html = new StringBuffer();
      // The itinerant-then-mobile-then-desktop order matches getScriptFirma and getScript, so the
      // input markup and the script always come from the same path.
      if (sesionItinerante != null) {
        html.append(ItineranciaUtil.getInput(campoFirma));
        // The prepared string replaces whatever setElemento stored; a CarFirmaException here is
        // turned into a JspException below.
        cadenaAFirmar = CarFirmaAdaptadorFirma.prepararFirma(nFormato,
                                                             elemento,
                                                             objetoConfiguracion);
      } else if (nav.isMovil()) { 
        html.append(ViafirmaUtil.getInputMovil(campoFirma));
        cadenaAFirmar = ViafirmaUtil.prepareFirmaMovil(nFormato, 
                                                       elemento, 
                                                       objetoConfiguracion);
      } else {
        // The generated __firmar or applet callback writes the signature into this hidden input,
        // found by the id campoFirma; with the default "" both id and name are empty.
        html.append("<input type=\'hidden\' id=\'").append(campoFirma)
            .append("\' name=\'").append(campoFirma).append("\' />\n");
        // Recomputed only when setElemento did not produce a value. Here an IOException reaches
        // the outer handler and becomes a JspException, whereas setElemento swallows it and leaves
        // "".
        if ( cadenaAFirmar == null || "".equals(cadenaAFirmar)) {
        cadenaAFirmar = cadenaJS( FirmadorFactory.getCadenaAFirmar(elemento) );
        }
        // getAppletFirma may return "", in which case only the hidden input comes before the
        // script.
        html.append(getAppletFirma());
      }
      // Markup and script are written together, so the script always follows the input and applet
      // elements it refers to.
      super.pageContext.getOut().write(
                                       html.append(getScript(req)).toString());
      // The tag body is then processed and written after the generated markup.
      return EVAL_BODY_INCLUDE;
    } catch (IOException e) {
      // Each checked failure is rethrown as a JspException carrying only its localized message.
      throw new JspException(e.getLocalizedMessage());
    } catch (ViafirmaException e) {
      throw new JspException(e.getLocalizedMessage());
    } catch (CarFirmaException e) {
      throw new JspException(e.getLocalizedMessage());
    }
  }

  /**
     * Obtiene el script correspondiente al navegador.
     * 
     * @param _request
     *            petición HTTP con la que se invoca el servlet.
     * @return script con el código JS.
     * @throws JspException
     */
  public String getScript(HttpServletRequest _request) throws JspException {
    // Can also be called on its own: nav is rebuilt from the given request and the session values
    // are reloaded only when sesionItinerante is still null. nFormato and cadenaAFirmar are used
    // as they stand, so outside doStartTag the format is whatever was last parsed, 0 at first.
    StringBuffer html = new StringBuffer();

    nav = new Navegador(_request);
    if (sesionItinerante == null) {
      SesionVirtual oSes = SesionVirtual.getSesion(_request);
      if (oSes != null) {
        sesionItinerante = oSes.getContexto().getSesionItinerante();
        sesionSolicitarPin = oSes.getContexto().getSolicitarPIN();
        sesionAvisarPin = oSes.getContexto().getAvisarPIN();
      }
    }
    // The getScriptFirma output lands inside this block. Several helpers close it and open a new
    // one within their text, so the single closing tag added below still ends an open block.
    html.append(BEGIN_JAVASCRIPT);
    html.append(getScriptFirma(_request));
    if (sesionItinerante != null) {
      html.append(ItineranciaUtil.getScriptFuncionFirmar() + "</script>\n");
    } else if (nav.isMovil()) { 
      html.append(ViafirmaUtil.getScriptFuncionFirmarMovil() + "</script>\n");
    } else if (this.isMostrarAppletJava()) {
      html.append(" function __firmar() {\n\n");
      html.append("   if ($('_finalizado').value==''){\n");
      html.append("       setTimeout(\"__firmar()\", 100);\n");
      html.append("   } else{\n        $('_finalizado').value='';\n        chequearApplet(); \n");
      html.append("        throw new Error('ERROR__firmar');\n   } \n }\n");
      html.append("</script>\n");
    } else {
      // Default path: cadenaAFirmar goes inside a double-quoted JavaScript literal, which is why
      // cadenaJS escapes quotes, backslashes, control characters and '<'. __firmar returns false
      // when firmaCadena gives null or empty, otherwise stores the signature in the campoFirma
      // field and returns true.
      html.append("  function __firmar() {\n\n");
      html.append("    var sContenido = \"").append(cadenaAFirmar).append(
                                                                          "\";\n\n");
      html.append("    var sFirma = firmaCadena(sContenido);\n\n");
      html.append("    if( sFirma == null || sFirma == \'\')\n");
      html.append("      return false;\n");
      html.append("    document.getElementById(\'").append(campoFirma).append(
                                                                             "\').value = sFirma;\n\n");
      html.append("    return true;\n").append("  }\n").append("</script>\n");
    }
    return html.toString();
  }

  // =============================================================================================
  // = ***************************************** ATRIBUTOS *******************************************
  // =============================================================================================

  /**
     * Sets the appletLocation.
     * 
     * @param _appletLocation
     *            The appletLocation to set
     */
  public void setAppletLocation(String _appletLocation) {
    this.appletLocation = _appletLocation;
  }

  /**
     * Estable el lugar donde se encuentra alojado el applet.
     * 
     * @param _appletLocation
     *            Localización del applet.
     * @param _pageContext
     *            jsp context
     */
  public void setAppletLocation(String _appletLocation,
                                PageContext _pageContext) {
    // Reads nav, so it needs nav already set by doStartTag or getScript. For browser type 4 the
    // given location is replaced by the server URL, as in doStartTag, and any Throwable only
    // prints its trace.
    appletLocation = _appletLocation;
    if (nav.getTipo() == 4) {
      try {
        appletLocation = Base.getUrlServidor(
                                             (HttpServletRequest) _pageContext.
                                             getRequest())
                                             + "/applet";
      } catch (Throwable th) {
        th.printStackTrace();
      }
    } // end if
  }

  /**
     * Sets the campofirma.
     * 
     * @param _campofirma
     *            The campofirma to set
     */
  public void setCampoFirma(String _campofirma) {
    this.campoFirma = _campofirma;
  }

  /**
     * Sets the Objeto firmable.
     * 
     * @param _objeto
     *            Objeto a firmar
     */
  public void setElemento(ElementoFirmable _objeto) {
    // The content is escaped as soon as the element is set. An IOException leaves "", which makes
    // doStartTag compute it again on the desktop path.
    this.elemento = _objeto;
    try {
      cadenaAFirmar = cadenaJS( FirmadorFactory.getCadenaAFirmar(_objeto) );
    } catch (IOException io) {
      cadenaAFirmar = "";
    }
  }

  /**
     * Sets the configuracion.
     * 
     * @param _objetoConfiguracion
     *            the configuracion to set
     */
  public void setObjetoConfiguracion(SignatureConfiguration _objetoConfiguracion) {
    this.objetoConfiguracion = _objetoConfiguracion;
  }

  /**
     * Establece el formato de firma
     * 
     * @param _formato
     */
  public void setFormato(String _formato) {
    // Kept as text and parsed only in doStartTag, so a later change takes effect on the next
    // start.
    formato = _formato;
  }

  /**
     * Si invoca a eTrust ACT Firma
     * 
     * @param _actfirma
     */
  public void setActfirma(String _actfirma) {
    // Read with Boolean.parseBoolean, so only "true" in any letter case enables it; null or any
    // other text disables it. It has an effect only together with Init.getACTActivo.
    actfirma = _actfirma;
  }

  // =============================================================================================
  // = ********************************** SCRIPT DE FIRMA ********************************************
  // =============================================================================================

  private String getScriptFirmaMovil(HttpServletRequest _request) {
    // Delegates to ViafirmaUtil with the current string to sign and target field.
    return ViafirmaUtil.getScriptFirmaMovil(_request, cadenaAFirmar,
                                            campoFirma, 60, 2);
  }

  private String getScriptFirmaItinerante(HttpServletRequest _request) {
    // Passes the itinerant session id and both PIN flags so the helper script can sign on behalf
    // of that session.
    return ItineranciaUtil.getScriptFirma(cadenaAFirmar, campoFirma,
                                          sesionItinerante, sesionSolicitarPin,
                                          sesionAvisarPin);
  }

  /**
     * Devuelve el código JavaScript para saber si el plugin de firma (ACTFirma)
     * esta instalado, en Internet Explorer.
     * 
     * @return el código JavaScript.
     */
  private String getScriptFirmaExplorerWindows() {
    // Both switches on gives a JavaScript variant that checks two ActiveX objects; otherwise a
    // VBScript variant is returned. Each text opens with a closing script tag that ends the block
    // from getScript. In the JavaScript branch, if both objects are missing the second message is
    // appended to the first and firmaCadena returns nothing.
    if ((Init.getACTActivo())
        && (Boolean.parseBoolean(actfirma))) {
    return "</script>\n"
        + "\n"
        + "<script type=\"text/javascript\">\n"
        + "\n"
        + "function isCapicomInstalado() {\n"
        + "  try {\n"
        + "    var oStore = new ActiveXObject(\"CAPICOM.Signer\");\n"
        + "    return true;\n"
        + "  }catch (err) {\n"
        + "    return false;\n"
        + "  }\n"
        + "}\n"
        + "\n"
        + "function isACTFirmainstalado() {\n"
        + "  try {\n"
        + "    var oFirma  = new ActiveXObject(\"ACTFirma.Firma\");\n"
        + "    return true;\n" 
        + "  }catch (err) {\n"
        + "    return false;\n"
        + "  }\n"
        + "}\n"
        + "\n"              
        + "function firmaCadena( sContent ) {\n"
        + "  var cErr = \"\";\n"
        + "  var miFirma;  \n"
        + "  if (isACTFirmainstalado() == false) {\n"
        + "    cErr = \"Para poder usar certificado digital debe tener instalado el componente de firma de la Administración Ejemplo\";\n"
        + "  } \n"        
        + " if (isCapicomInstalado() == false) {\n"
        + "   if (cErr != \"\") { \n"        
        + "     cErr = cErr + \" y el componente CAPICOM\";\n"       
        + "   } else { \n"
        + "     cErr = \"Para poder usar certificado digital debe tener instalado correctamente el componente CAPICOM\";\n"         
        + "   }\n"
        + " }\n"
        + "if (cErr != \"\") {\n"
        + "  alert (cErr);    \n"
        + "   return; \n"
        + "}\n"
        + "var oFirma  = new ActiveXObject(\"ACTFirma.Firma\");\n"        
        + "miFirma = oFirma.firmaCadena(sContent, cErr); \n"
        + "if (cErr != \"\") { \n"
        + "   alert (cErr); \n"
        + "   return; \n"
        + "} else {   \n"        
        + "   return miFirma;\n"
        + "}\n"
        + "}\n"
        + "\n";
    } else {
    // The VBScript text ends by opening a new plain script block, so the function text getScript
    // appends next stays inside a script block. Unicode2ANSI keeps only the low byte of each
    // character (AscB/ChrB) before the content is signed.
    return "</script>\n" + "\n" + "\n"
        + "<script language=\"VBScript\">\n" + "\n"
        + "Function isCAPICOMinstalado()\n" + "  Dim oStore \n"
        + "  On Error Resume Next \n"
        + "  Set oStore = CreateObject(\"CAPICOM.Signer\") \n"
        + "  If Err.Number <> 0 Then \n"
        + "    isCAPICOMinstalado = False \n" + "    Exit Function\n"
        + "  End If \n" + "  isCAPICOMinstalado = True \n"
        + "  Set oStore = Nothing \n" + "  On Error GoTo 0 \n" + "End Function\n"
        + "\n" + "Function Unicode2ANSI(Ustr)\n" + "\n" + "  dim lngLoop\n"
        + "  dim strChar\n" + "  Unicode2ANSI = \"\"\n"
        + "  for lngLoop = 1 to Len(Ustr)\n"
        + "    strChar = Mid(Ustr, lngLoop, 1)\n"
        + "    Unicode2ANSI = Unicode2ANSI & ChrB(AscB(strChar))\n" + "  next\n"
        + "End Function\n" + "\n"
        + "Function firmaCadena( sContent ) \n" + "  On Error Resume Next\n"
        + "\n" + "  If Not isCAPICOMinstalado Then\n"
        + "    MsgBox \"Para poder usar certificado digital debe tener instalado el objeto CAPICOM\"\n"
        + "    Exit Function\n" + "  End If \n"
        + "  Set oSignedData = CreateObject(\"CAPICOM.SignedData\")\n"
        + "  Set oSigner     = CreateObject(\"CAPICOM.Signer\")\n"
        + "  oSignedData.Content = Unicode2ANSI( sContent  )\n" + "\n"
        + "  firmaCadena = oSignedData.Sign(oSigner,true,0)\n"
        + "End Function\n" + "\n" + "</script>\n" + "\n" + "<script>\n";
    }
  }

  /**
     * Devuelve el applet para firmar electronicamente, que es capaz de ejecutar
     * ACTFirma si está disponible.
     * 
     * @return html con el elemento object.
     * 
     */
  private String getAppletFirmaExplorerWindows() {
    // With both switches on, two object elements are emitted; otherwise only the second one. Each
    // codebase is appletLocation followed by a cab file name.
    if ((Init.getACTActivo())
        && (Boolean.parseBoolean(actfirma)))
      return "<object id=\"Firma\" classid=\"CLSID:9E3EFDCA-FBDB-4CCF-8E6A-BD2452965BB2\"  codebase=\""
              + appletLocation
              + "/ACTFirma2.CAB#version=1,0,0,1\"></object>\n\n"
              + "<object id=\"oCAPICOM\" classid=\"clsid:A996E48C-D3DC-4244-89F7-AFA33EC60679\"  codebase=\""
              + appletLocation
              + "/capicom2.cab#version=2,1,0,2\"></object>\n\n";
    else
    return "<object id=\"oCAPICOM\" classid=\"clsid:A996E48C-D3DC-4244-89F7-AFA33EC60679\"  codebase=\""
        + appletLocation + "/capicom2.cab#version=2,1,0,2\"></object>\n\n";
  }

  /**
     * Devuelve el código JavaScript para firmar para Netscape 4.x
     * 
     * @return el código JavaScript.
     */

  private String getScriptFirmaNetscape4x() {

    // The generated function asks the browser's crypto.signText to sign and returns null when the
    // result contains "error". It shows an empty alert right after signing.
    return "function firmaCadena( sContent ) {\n"
        + "  sPKCS7 = crypto.signText( sContent , 'ask' );\n"
        + "  alert(\'\'); // La funcion anterior se come el primer alert !!! :P\n"
        + "  if( sPKCS7.indexOf( \"error\" ) > -1 )\n" + "    return null;\n"
        + "  return sPKCS7 ;\n" + "}\n" + "\n";
  }

  /**
     * Devuelve el código JavaScript para firmar para Mozilla Firefox 1.7
     * 
     * @return el código JavaScript.
     */
  private String getScriptFirmaMozilla17() {

    // Same signing call as the previous variant without the extra alert; a result containing
    // "error" is turned into null.
    return "function firmaCadena( sContent ) {\n"
        + "  sPKCS7 = crypto.signText( sContent , 'ask' );\n"
        + "  if( sPKCS7.indexOf( \"error\" ) > -1 )\n" + "    return null;\n"
        + "  return sPKCS7 ;\n" + "}\n" + "\n";
  }

  /**
     * Devuelve el código JavaScript para firmar electrónicamente en Mozilla Firefox 1.x
     * 
     * @return el código JavaScript.
     */
  private String getScriptFirmaMozilla1x() {
    // Any exception or non-OK status gives null; otherwise the raw result is passed to
    // String2Base64. The text closes the current block, loads base64.js from appletLocation and
    // reopens a block, so what getScript appends next stays in script.
    return "function firmaCadena( sContent ) {\n"
        + "  var sObject;\n"
        + "  var result;\n"
        + "  try {\n"
        + "      sObject = new CLABSignString();\n"
        + "  } catch(ex) {\n"
        + "    return null;\n"
        + "  }\n"
        + "  if (sObject == undefined) alert('Error no definido, contacte con el administrador');\n"
        + "  var status = {value:0};\n"
        + "  var len = {value:0};\n"
        + "  try {\n"
        + "    result = sObject.signString(window, sContent,sContent.length,status,len);\n"
        + "    if (status.value != sObject.STATUS_OK) {\n"
        + "      return null;\n"
        + "    }\n"
        + "  } catch(ex) {\n"
        + "      return null;\n"
        + "  }\n"
        + "  return String2Base64(result);\n"
        + "\n"
        + "}\n"
        + "</script>\n"
        + "\n"
        + "<script type=\'text/javascript\' src=\'"
        + appletLocation
        + "/base64.js\'></script>\n"
        + "<script type=\"text/javascript\">\n";
  }

  /**
   * Funcion que verifica si el plugin de JAVA está instalado
   * @return el código JavaScript de la función javaInstalado.
   */
  public static String getScriptJavaInstalado() {
    // Generated javaInstalado returns false when no JRE is listed (offering to install one), when
    // Java is disabled, or when the first two dot-separated parts of the last listed version fail
    // major >= 1 and minor >= 6. For example "1.8.0" gives 1 and 8 and passes, while "1.5.0" fails
    // on 5. Any thrown error alerts and returns false.
    return "function javaInstalado(){  \n"
            + "    try{ \n"
            + "      if(deployJava.getJREs()"
            + " == null || deployJava.getJREs().length == 0){  \n"
            + "         if (confirm('Plugin de JAVA"
            + " NO INSTALADO. No podrá utilizar el componente de firma.\\n\\n¿Desea instalar la última versión del plugin de java?')){ \n"
            + "              deployJava.installLatestJRE(); \n"
            + "         } "
            + "        return false; \n"
            + "      } else "
            + "      if (!navigator.javaEnabled()) { \n"
            + "          alert('El plugin de java de su equipo está"
            + " DESACTIVADO. Deberá activarlo para poder utilizar el componente de firma.\\n\\nPara más información visite la página http://www.organismo.example/firma'); \n"
            + "          return false; \n"
            + "      } else { \n"
            + "         jvm_version = deployJava.getJREs()[deployJava.getJREs().length - 1].split(\".\"); \n"
            + "         if (!((jvm_version[0] >= 1) && (jvm_version[1] >= 6))) { \n"
            + "            alert('Para poder utilizar el componente de firma deberá tener instalado la versión 1.6 o posteriores del plugin de java.\\n\\n< Versión detectada '+ jvm_version[0] + '.' + jvm_version[1]+' >'); \n"
            + "            return false;\n" + "         } \n" + "      } \n"
            + "      return true;\n" + "       \n"
            + "    }catch(Err){\n"
            + "      alert('ERROR'+ Err.message);\n" + "      return false;\n"
            + "    }\n" + " }\n";
  }

  /**
     * Devuelve el código JavaScript de control del applet de firma Java.
     * @return el código JavaScript.
     */
  private String getScriptFirmaApplet() {
    // Controller script for the Java applet. Overlays are centred as viewport/2 + scroll - size/2,
    // e.g. a 1000px viewport, no scroll and a 200px-wide _cargando give left 400px. The callbacks
    // set _finalizado to "X" for __firmar to see, and firmaCadena stores the signature and submits
    // the first form with a member named after the field. When javaInstalado succeeds, the loading
    // overlay is shown, load, resize and scroll handlers are added, and window.onerror swallows
    // only ERROR__firmar.
    return getScriptJavaInstalado() + "	function _posicionarMensaje(){\n"
            + "	  var data=getWindowData();\n"
            + "	  $('_cargando').style.left=data[0]/2+data[2]-parseInt($('_cargando').style.width)/2+'px';\n"
            + "	  $('_cargando').style.top=data[1]/2+data[3]-parseInt($('_cargando').style.height)/2+'px';\n"
            + "	  $('_keystore').style.left=data[0]/2+data[2]-parseInt($('_keystore').style.width)/2+'px';\n"
            + "	  $('_keystore').style.top=data[1]/2+data[3]-parseInt($('_keystore').style.height)/2+'px';\n"
            + "   }\n\n"
            + "	function _manejarErrores(msg, url, linenumber){\n"
            + "	  if (msg!='ERROR__firmar')\n"
            + "	    throw new Error(msg, url, linenumber);\n"
            + "	  else \n" + "	    return true;\n" + "	}\n\n"
            + "	var data=getWindowData();\n"
            + "	$('_cargando').style.left=data[0]/2+data[2]-parseInt($('_cargando').style.width)/2+'px';\n"
            + "	$('_cargando').style.top=data[1]/2+data[3]-parseInt($('_cargando').style.height)/2+'px';\n"
            + "	$('_keystore').style.left=data[0]/2+data[2]-parseInt($('_keystore').style.width)/2+'px';\n"
            + "	$('_keystore').style.top=data[1]/2+data[3]-parseInt($('_keystore').style.height)/2+'px';\n"
            + "\n\n" + "function mostrarMensaje(cadena){ \n"
            + "    if (cadena=='1') { \n"
            + "     $('_keystore').style.display=\"block\"; \n"
            + "    } else  \n"
            + "     if (cadena=='0') { \n"
            + "     $('_keystore').style.display=\"none\"; \n"
            + "    }\n" + "}\n\n"
            + "function appletCargado(){ \n" + "  onLoad(); \n"
            + "}\n\n" + "function onLoad(){  \n"
            + "    $('_finalizado').value=\"X\"; \n"
            + "    $('_cargando').style.display=\"none\"; \n"
            + "      return true; \n" + "}\n\n"
            + "function onSignError (_mensaje){ \n"
            + "   $('_finalizado').value=\"X\"; \n"
            + "    alert(_mensaje); \n" + "}\n\n"
            + "function onSignCancel (_mensaje){\n"
            + "   $('_finalizado').value=\"X\"; \n"
            + "    alert(\"Firma CANCELADA por el usuario \"+_mensaje) \n"
            + "}\n\n" + "function chequearApplet () {\n"
            + "  var miTimer \n" + "  if (javaInstalado()) {\n"
            + "   try {\n" + "      document.appletfirma.visualizar();\n"
            + "   } catch(e){\n"
            + "      miTimer=window.setTimeout('chequearApplet()',50);\n"
            + "   } \n" + "  }\n" + " }\n"
            + "function firmaCadena(datos_firmados, _campoFirma){ \n"
            + "  document.getElementById(_campoFirma).value = datos_firmados;  \n"
            + "    for (i=0;i<document.forms.length;i++){   \n"
            + "\t   if (eval('document.forms[i].'+_campoFirma)) {\n"
            + "\t      document.forms[i].submit(); \n"
            + "\t      break; \n"
            + "\t   } \n"
            + "    } \n"
            + "} \n"
            + " if (javaInstalado()){"
            + "   $('_cargando').style.display=\"block\";\n"
            + " try{ \n"
            + "	if (window.attachEvent){ \n"
            + "		window.attachEvent('onload', function(){_posicionarMensaje()});   \n"
            + "		window.attachEvent('onresize', function(){_posicionarMensaje()}); \n"
            + "		window.attachEvent('onscroll', function(){_posicionarMensaje()}); \n"
            + "	}           \n"
            + " }catch(Err){} \n"
            + " try{ \n"
            + "	if (window.addEventListener) { \n"
            + "	 window.addEventListener('load', function(){_posicionarMensaje()}, false)   \n"
            + "	 window.addEventListener('resize', function(){_posicionarMensaje()}, false) \n"
            + "	 window.addEventListener('scroll', function(){_posicionarMensaje()}, false) \n"
            + " 	}\n" + " }catch(Err){}\n"
            + "	 // Capturar el error para cortar el flujo del firmar\n"
            + "	 window.onerror = function(msg, url, linenumber){\n"
            + "	 if (msg!='ERROR__firmar')\n"
            + "	   throw new Error(msg, url, linenumber);\n"
            + "	 else \n" + "	   return true;\n" + "	}           \n"
            + " } else {\n" + "   $('_cargando').style.display=\"none\";\n"
            + " } "

            + "  function getWindowData(){\n"
            + "    var widthViewport,heightViewport,xScroll,yScroll,widthTotal,heightTotal;\n"
            + "    if (typeof window.innerWidth != 'undefined'){\n"
            + "      widthViewport= window.innerWidth;\n"
            + "      heightViewport= window.innerHeight;\n"
            + "    }else if(typeof document.documentElement != 'undefined' && typeof document.documentElement.clientWidth !='undefined' && document.documentElement.clientWidth != 0){\n"
            + "      widthViewport=document.documentElement.clientWidth;\n"
            + "      heightViewport=document.documentElement.clientHeight;\n"
            + "    }else{\n"
            + "      widthViewport= document.getElementsByTagName('body')[0].clientWidth;\n"
            + "      heightViewport=document.getElementsByTagName('body')[0].clientHeight;\n"
            + "    }\n"
            + "    xScroll=self.pageXOffset || (document.documentElement.scrollLeft+document.body.scrollLeft);\n"
            + "    yScroll=self.pageYOffset || (document.documentElement.scrollTop+document.body.scrollTop);\n"
            + "    widthTotal=Math.max(document.documentElement.scrollWidth,document.body.scrollWidth,widthViewport);\n"
            + "    heightTotal=Math.max(document.documentElement.scrollHeight,document.body.scrollHeight,heightViewport);\n"
            + "    return [widthViewport,heightViewport,xScroll,yScroll,widthTotal,heightTotal];\n"
            + "  }\n" + "   function $(id){\n"
            + "	   return document.getElementById(id);\n" + "	}\n\n";
  }
  /**
     * Devuelve el código JavaScript que indica que la plataforma no esta soportada.
     * 
     * @return el código JavaScript.
     */
  private String getScriptPlataformaNoSoportada() {
    // Plain alert returned when no signing method matches the browser; it is only produced after
    // lNavegadorSoportado is set to false.
    return "alert(\'El uso de certificados electrónicos no está soportado en el navegador que está utilizando actualmente. Por el momento las plataformas soportadas son:\\n + Netscape Navigator 4.7x o 7.x\\n + Mozilla Firefox 1.x, 2.x, 3.x, 4.x y 5.x bajo Windows o Linux\\n + Microsoft Internet Explorer bajo Windows\');\n\n";
  }

  /**
     * Obtiene el script JavaScript para firmar.
     * 
     * @param _request
     *            petición HTTP con la que se invoca el servlet.
     * @return script JavaScript.
     */
  private String getScriptFirma(HttpServletRequest _request) {
    // The first matching rule wins. For example, browser type 3 version 40 takes the applet rule
    // before the version >= 2 rule. Type 3 version 1 release 7 takes getScriptFirmaMozilla17, and
    // version 1 release 5 on OS type 1 or 4 takes getScriptFirmaMozilla1x.
    if (sesionItinerante != null)
      return getScriptFirmaItinerante(_request);
    if (nav.isMovil())
      return getScriptFirmaMovil(_request);
    // Any format above 0 selects the applet for every browser once the itinerant and mobile cases
    // are ruled out.
    if (nFormato > 0
        || (nav.getTipo() == 3 && nav.getVersion()
            .intValue() >= 33)) {
      return getScriptFirmaApplet();
    } else if (nav.getTipo() == 2
        && nav.getVersion().intValue() == 4) {
      // Soporta Netscape 4.x
      return getScriptFirmaNetscape4x();
    } else if (nav.getTipo() == 3
        && ((nav.getVersion().intValue() == 1 && nav.getRelease().intValue() > 6) || nav
            .getVersion().intValue() >= 2)) {
      // Soporta Mozilla 1.7
      return getScriptFirmaMozilla17();
    } else if (nav.getTipo() == 3
        && nav.getVersion().intValue() == 1
        && (nav.getSistemaOperativo().getTipo() == 1 || nav
            .getSistemaOperativo().getTipo() == 4)) {
      // Soporta firma con applet en Mozilla 1.n (el original)
      return getScriptFirmaMozilla1x();
    } else if (nav.getTipo() == 1
        && nav.getSistemaOperativo().getTipo() == 1) {
      return getScriptFirmaExplorerWindows();
    } else {
      // isMostrarAppletJava also accepts other combinations, such as OS type 2 with a browser
      // other than type 3, so those still get the applet script here.
      if (isMostrarAppletJava()) {
        return getScriptFirmaApplet();
      } else {
        // This is where the flag read by getNavegadorSoportado is set to false.
        lNavegadorSoportado = false;
        return getScriptPlataformaNoSoportada();
      }
    }
  }

  /**
     * Obtiene el applet para firmar.
     * 
     * @return applet.
     */
  public String getAppletFirma() throws CarFirmaException {
    // Markup counterpart of getScriptFirma: mobile gets nothing, applet cases get the Java applet,
    // browser type 1 on OS type 1 gets object elements, and any other type 3 gets the install
    // check. Anything else gets "". Itinerant sessions are not checked because doStartTag calls
    // this only on the desktop path.
    if (nav.isMovil())
      return "";
    else if (isMostrarAppletJava())
      return getAppletFirmaJava();
    else if (nav.getTipo() == 1
        && nav.getSistemaOperativo().getTipo() == 1) {
      return getAppletFirmaExplorerWindows();
    } else if (nav.getTipo() == 3) {
      return getAppletFirmaMozilla();
    }
    return "";
  }

  /**
   * Indica si debe usarse el applet Java de firma para el navegador actual.
   * 
   * @return true si se muestra el applet Java.
   */
  public boolean isMostrarAppletJava() {
    // True only for non-mobile requests where the format is above 0, or OS type 1 with a browser
    // other than types 1 and 3, or browser type 3 at version 33 or more, or OS type 2 with a
    // browser other than type 3. For example, type 3 version 20 on OS type 1 gives false.
    if (!nav.isMovil()){
      if (nFormato > 0
              || (nav.getSistemaOperativo().getTipo() == 1
                      && nav.getTipo() != 1 && nav.getTipo() != 3)
                      || (nav.getTipo() == 3 && nav.getVersion().intValue() >= 33)
                      || (nav.getSistemaOperativo().getTipo() == 2 && nav
                              .getTipo() != 3)) {
        return true;
      }
    }
    return false;
  }
  /**
     * Obtiene el applet para firmar electronicamente.
     * 
     * @return applet.
     */
  private String getAppletFirmaJava() throws CarFirmaException {
    // Passes the element, configuration and parsed format so the applet markup matches the chosen
    // format; a CarFirmaException reaches doStartTag and becomes a JspException.
    return TagInstaladorApplet.getAppletCodigoJava(nav, appletLocation,
                                                   this.elemento, campoFirma,
                                                   objetoConfiguracion, nFormato);
  }

  private String getAppletFirmaMozilla() {
    // Passes the browser descriptor and codebase so the install check can point at appletLocation.
    return TagInstaladorApplet.getComprobacionInstalacionMozilla(nav,
                                                                 appletLocation);
  }

  /**
   * Indica si el navegador está soportado.
   * 
   * @return true si el navegador está soportado.
   */
  public boolean getNavegadorSoportado() {
    // Only meaningful after getScriptFirma has run, through doStartTag or getScript; until then it
    // is true.
    return lNavegadorSoportado;
  }
  
  
  /**
   * Cadena para pasar a codigo Javascript
   * 
   * @param cadena
   * @return cadena cambiada a caracteres javascript
   */
  public static String cadenaJS(String cadena)
  {
    // Each character below 32, a double quote, a backslash or '<' closes the literal and adds
    // String.fromCharCode(code). For example, a"b becomes a" + String.fromCharCode(34) + "b, which
    // inside "..." evaluates back to a"b. Other characters, including single quotes, are copied as
    // they are, so the output must go inside a double-quoted literal.
    StringBuffer cadenaJS = new StringBuffer();
    // cadena must not be null; its length is read before any character is checked.
    int j=cadena.length();
     for (int i = 0; i < j ; i++)
     {
     char c = cadena.charAt(i);
     // '<' se codifica para que el contenido no pueda cerrar el bloque <script>
     if( (c<32) || (c=='\"') || (c=='\\') || (c=='<'))
     {
    cadenaJS.append("\" + String.fromCharCode(").append((int)c).append(") + \"");
     }
     else
     {
     try
     {
       cadenaJS.append(c);
     }
     catch (Throwable th)
     {
     }
     }
     }
     return cadenaJS.toString();
  }
}
