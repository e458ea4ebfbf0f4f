package es.telneno.firma.tag;

import Telneno.Infra.Navegador;
import Telneno.Infra.SesionVirtual;

import es.telneno.firma.ElementoFirmable;
import es.telneno.firma.GeneradorDatosAFirmarMultiple;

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
 * <p><strong>TagFirmaMultiple</strong> es <bold>tag</bold> que se utiliza para
 * gestionar firmas múltiples.</p>
 */
public class TagFirmaMultiple extends TagSupport{

	private static final long serialVersionUID = 5817657761066305391L;
	// Identificador de nuestro navegador
	protected Navegador nav;
	// Localizacion desde donde se lanza el applet
	protected String appletLocation;
	// Nombre del campo que obtendra el valor de la firma de la cadena
	protected String campoFirma="";
	// Elemento al que se va a aplicar la firma
	protected ElementoFirmable elemento;
	//Indicador de navegador soportado
	boolean lNavegadorSoportado = true;
	//Sesión itinerante del contexto, si existe
	private String sesionItinerante = null;
	//Flag que indica si hay que solicitar el pin
	private String sesionSolicitarPin = null;	
	//Flag que indica si hay que avisar del pin
	private String sesionAvisarPin = null;
	//ElementoFirmable mútiple
	private GeneradorDatosAFirmarMultiple elementoMultiple=null;
	//Cadena a firmar
	private String cadenaAFirmar ="";
	
	
	protected static final String BEGIN_JAVASCRIPT="<script type=\"text/javascript\">\n";
	
	/**
	 * Redefinicion del metodo <b>doStartTag</b> de <b>TagSupport</b>.
	 * @return Constante predefinida <b>EVAL_BODY_INCLUDE</b>.
	 */
	public int doStartTag() throws JspException {

		//Se utiliza la dirección del applet por defecto.
		if (appletLocation==null) {
			// The default is used only when no attribute was given. For type 4 browsers it is
			// replaced below by the server's own path.
			appletLocation="https://servidor-firma.example/applet";
		}
		//Se verifica si estamos en una sesión itinerante.
		HttpServletRequest req=(HttpServletRequest)pageContext.getRequest();
		// With no session the itinerant and PIN fields stay null, so the output falls through to
		// the mobile or applet branch.
		SesionVirtual oSes =SesionVirtual.getSesion(req);
		if (oSes!=null){			
			sesionItinerante= oSes.getContexto().getSesionItinerante();	
			sesionSolicitarPin=oSes.getContexto().getSolicitarPIN();
			sesionAvisarPin=oSes.getContexto().getAvisarPIN();	
		}
		// Inicializamos el objeto que identifica al navegador
		nav=new Navegador(req);
		// Para este tipo de navegador se usa la ruta del applet en el propio servidor
		if (nav.getTipo()==4){
			try{
				// If the lookup fails, appletLocation keeps the attribute value or the default.
				appletLocation= Base.getUrlServidor(req)+"/applet";
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
		try {
			StringBuffer html=new StringBuffer();

			// Se genera el campo de firma según el modo de firma
         	if (sesionItinerante!=null) {                     	
                // elementoMultiple must be assigned through setElementoMultiple before the tag
                // starts. It is passed on as-is, even when it is null.
                html.append(ItineranciaUtil.getInput(campoFirma,elementoMultiple));
                // cadenaAFirmar must be set here, before getScript runs below, because the
                // itinerant and mobile scripts embed it. In the applet branch it keeps its
                // previous value, "" on a fresh instance.
                cadenaAFirmar=CarFirmaAdaptadorFirma.prepararFirma(elementoMultiple);
            } else if (nav.isMovil()) {
        		html.append(ViafirmaUtil.getInputMovil(campoFirma,elementoMultiple));
                cadenaAFirmar=ViafirmaUtil.prepareFirmaMovil(elementoMultiple);
            } else {
                html.append(getAppletFirmaJava());
			}
			// The script goes after the signature field markup. getScript rebuilds nav from the
			// same request.
			super.pageContext.getOut().write(html.append(getScript(req)).toString());

			return(EVAL_BODY_INCLUDE);
		}
		catch (IOException ioe) {
			// Only the localized message is carried into the JspException.
			throw new JspException(ioe.getLocalizedMessage());
		} catch (ViafirmaException e) {
			throw new JspException(e.getLocalizedMessage());
		} catch (CarFirmaException e) {
			throw new JspException(e.getLocalizedMessage());
		}

	}

	/**
	 * 
	 * Metodo para prepara programáticamente el contexto del tag en función de
	 * la petición de cliente.		
	 * @param _request
	 * @return String que incluye el Script para firmar las peticiones.
	 * @throws JspException
	 */
	public String getScript(HttpServletRequest _request) throws JspException {
		StringBuffer html=new StringBuffer();
		//Inicializamos el objeto que identifica al navegador
		nav=new Navegador(_request);
			
		// getScript can also be called directly, without doStartTag. The session values are loaded
		// here only when doStartTag has not already set them. Fields are never reset, so a reused
		// instance keeps the last session's values.
		if (sesionItinerante==null){
			SesionVirtual oSes =SesionVirtual.getSesion(_request);
			if (oSes!=null){			
				sesionItinerante= oSes.getContexto().getSesionItinerante();	
				sesionSolicitarPin=oSes.getContexto().getSolicitarPIN();
				sesionAvisarPin=oSes.getContexto().getAvisarPIN();
			}
		}
		// The script returned by getScriptFirma must not close the script tag. Every branch below
		// appends the closing tag itself.
		html.append(BEGIN_JAVASCRIPT);
		html.append(getScriptFirma(_request));
		
		// En caso de itinerancia se usa la función de firma itinerante
		if (sesionItinerante!=null){
			html.append(ItineranciaUtil.getScriptFuncionFirmar()).append("</script>\n");
		// Si estamos ante un dispositivo movil, utilizamos la función para la firma con viafirma
		} else if(nav.isMovil()) {
			html.append(ViafirmaUtil.getScriptFuncionFirmarMovil()).append("</script>\n");
		} else {
			// Polls every 100 ms until onLoad marks '_finalizado' with "X", meaning the applet has
			// loaded. Then it clears the mark, shows the applet and throws 'ERROR__firmar'. The
			// throw stops the caller's JavaScript flow, and the window.onerror handler suppresses
			// that error.
			html.append(" function __firmar() {\n\n" + 
					"   if ($('_finalizado').value==''){\n" + 
					"       setTimeout(\"__firmar()\", 100);\n" + 
					"   } else{\n" + 
					"        $('_finalizado').value='';\n" + 
					"        chequearApplet(); \n" + 
					"        throw new Error('ERROR__firmar');\n" + 
					"   } \n" + 
					" }\n" + 
					"</script>\n");
		} 
		return html.toString();
	}
	
	/**
	 * Método para permitir asignar en modo diseño la dirección del applet.
	 * @param appletLocation. Método para sobreescribir el campo 
	 * {@link #appletLocation}.
	 */
	public void setAppletLocation(String appletLocation){
		this.appletLocation=appletLocation;	
	}
	
	/**
	 * @param appletLocation
	 * @param _pageContext
	 */
	public void setAppletLocation(String appletLocation,PageContext _pageContext){
		this.appletLocation=appletLocation;
		// nav is only set by doStartTag or getScript. Calling this overload before either of them
		// throws NullPointerException.
		if (nav.getTipo()==4){
			try{
				// If the server URL cannot be obtained, the value passed in is kept.
				this.appletLocation=Base.getUrlServidor((HttpServletRequest)_pageContext.getRequest())+"/applet";
			}catch(Throwable th){
				th.printStackTrace();
			}
		}
	}
		
	/**
	 * Asigna el elemento que vendra firmado, es el elemento origen que se 
	 * enmarca dentro de la propiedad original del campo oculto .. el elemento 
	 * firmado sera el contenido en la propiedad value
	 * @param campoFirma
	 */
	public void setCampoFirma(String campoFirma){
		this.campoFirma=campoFirma;	
	}
	
	/**
	 * Metodo para definir el elemento a firmar en un formato múltiple.
	 * @param _elementoMultiple
	 */
	public void setElementoMultiple(GeneradorDatosAFirmarMultiple _elementoMultiple){
		this.elementoMultiple=_elementoMultiple;
	}
	
	/**
	 * @return GeneradorDatosAFirmarMultiple El objeto GeneradorDatosAFirmarMultiple utilizado para firmar.
	 */
	public GeneradorDatosAFirmarMultiple getElementoMultiple(){
		return this.elementoMultiple;		
	}
	
	/**
	 * Obtiene el script para la invocación del applet de @Firma
	 * @return Código javascript del invocador del applet.
	 */
	private String getScriptFirmaApplet() {

		StringBuffer html=new StringBuffer();		
		
		html.append(TagFirma.getScriptJavaInstalado());
		
		html.append("   function $(id){\n");
		html.append("	   return document.getElementById(id);\n");
		html.append("	}\n");
		html.append("\n");
		html.append("	function _posicionarMensaje(){\n");
		html.append("	  var data=getWindowData();\n");
		html.append("	  $('_cargando').style.left=data[0]/2+data[2]-parseInt($('_cargando').style.width)/2+'px';\n");
		html.append("	  $('_cargando').style.top=data[1]/2+data[3]-parseInt($('_cargando').style.height)/2+'px';\n");
		html.append("	  $('_keystore').style.left=data[0]/2+data[2]-parseInt($('_keystore').style.width)/2+'px';\n");
		html.append("	  $('_keystore').style.top=data[1]/2+data[3]-parseInt($('_keystore').style.height)/2+'px';\n");
		html.append("   }\n");
		html.append("\n");
		html.append("	function _manejarErrores(msg, url, linenumber){\n");
		html.append("	  if (msg!='ERROR__firmar')\n");
		html.append("	    throw new Error(msg, url, linenumber);\n");
		html.append("	  else \n");
		html.append("	    return true;\n");
		html.append("	}\n");
		html.append("\n");
		// This runs as soon as the script is parsed, so '_cargando' and '_keystore' must already
		// exist in the page with inline width and height styles. Example: a 1000px-wide viewport,
		// no scroll and a 200px box give left = 500 + 0 - 100 = 400px.
		html.append("	var data=getWindowData();\n");
		html.append("	$('_cargando').style.left=data[0]/2+data[2]-parseInt($('_cargando').style.width)/2+'px';\n");
		html.append("	$('_cargando').style.top=data[1]/2+data[3]-parseInt($('_cargando').style.height)/2+'px';\n");
		html.append("	$('_keystore').style.left=data[0]/2+data[2]-parseInt($('_keystore').style.width)/2+'px';\n");
		html.append("	$('_keystore').style.top=data[1]/2+data[3]-parseInt($('_keystore').style.height)/2+'px';\n");
		html.append("\n");
		html.append("\n");
		html.append("function mostrarMensaje(cadena){ \n");
		html.append("    if (cadena=='1') { \n");
		html.append("     $('_keystore').style.display=\"block\"; \n");
		html.append("    } else  \n");
		html.append("     if (cadena=='0') { \n");
		html.append("     $('_keystore').style.display=\"none\"; \n");
		html.append("    }\n");		
		html.append("}\n");
		html.append("\n");
		html.append("function appletCargado(){ \n");
		html.append("  onLoad(); \n");
		html.append("}\n");		
		html.append("\n");
		html.append("function onLoad(){  \n");
		html.append("    $('_finalizado').value=\"X\"; \n");
		html.append("    $('_cargando').style.display=\"none\"; \n");
		html.append("      return true; \n");
		html.append("}\n");		
		html.append("\n");
		html.append("function onSignError (_mensaje){ \n");
		html.append("    alert(_mensaje); \n");
		html.append("}\n");		
		html.append("\n");
		html.append("function onSignCancel (_mensaje){\n");
		html.append("    alert(\"Firma CANCELADA por el usuario: \"+_mensaje) \n");
		html.append("}\n");
		html.append("\n");
		html.append("function chequearApplet () {\n");
		html.append("  var miTimer \n");
		html.append("  if (javaInstalado()) {\n");
		html.append("   try {\n");
		html.append("      document.appletfirma.visualizar();\n");
		html.append("   } catch(e){\n");
		// Retries every 50 ms until the applet exposes visualizar(), which it does not do while it
		// is still loading.
		html.append("      miTimer=window.setTimeout('chequearApplet()',50);\n");
		html.append("   } \n");
		html.append("  }\n");
		html.append(" }\n");
		html.append(" if (javaInstalado()){");
		html.append("   $('_cargando').style.display=\"block\";\n");
		html.append(" try{ \n");
		html.append("	if (window.attachEvent){ \n");
		html.append("		window.attachEvent('onload', function(){_posicionarMensaje()});   \n");
		html.append("		window.attachEvent('onresize', function(){_posicionarMensaje()}); \n");
		html.append("		window.attachEvent('onscroll', function(){_posicionarMensaje()}); \n");
		html.append("	}           \n");
		html.append(" }catch(Err){} \n");
		html.append(" try{ \n");
		html.append("	if (window.addEventListener) { \n");
		html.append("	 window.addEventListener('load', function(){_posicionarMensaje()}, false)   \n");
		html.append("	 window.addEventListener('resize', function(){_posicionarMensaje()}, false) \n");
		html.append("	 window.addEventListener('scroll', function(){_posicionarMensaje()}, false) \n");
		html.append(" 	}\n");
		html.append(" }catch(Err){}\n");
		html.append("	 // Capturar el error para cortar el flujo del firmar\n");
		// Returns true, which suppresses the browser error, only for the 'ERROR__firmar' thrown by
		// __firmar. Any other error is rethrown.
		html.append("	 window.onerror = function(msg, url, linenumber){\n");
		html.append("	 if (msg!='ERROR__firmar')\n");
		html.append("	   throw new Error(msg, url, linenumber);\n");
		html.append("	 else \n");
		html.append("	   return true;\n");
		html.append("	}           \n");
		html.append(" } else {\n");
		html.append("   $('_cargando').style.display=\"none\";\n");
		html.append(" }\n");		
		html.append("\n");		
		html.append("  function getWindowData(){\n");
		html.append("    var widthViewport,heightViewport,xScroll,yScroll,widthTotal,heightTotal;\n");
		html.append("    if (typeof window.innerWidth != 'undefined'){\n");
		html.append("      widthViewport= window.innerWidth;\n");
		html.append("      heightViewport= window.innerHeight;\n");
		html.append("    }else if(typeof document.documentElement != 'undefined' && typeof document.documentElement.clientWidth !='undefined' && document.documentElement.clientWidth != 0){\n");
		html.append("      widthViewport=document.documentElement.clientWidth;\n");
		html.append("      heightViewport=document.documentElement.clientHeight;\n");
		html.append("    }else{\n");
		html.append("      widthViewport= document.getElementsByTagName('body')[0].clientWidth;\n");
		html.append("      heightViewport=document.getElementsByTagName('body')[0].clientHeight;\n");
		html.append("    }\n");
		html.append("    xScroll=self.pageXOffset || (document.documentElement.scrollLeft+document.body.scrollLeft);\n");
		html.append("    yScroll=self.pageYOffset || (document.documentElement.scrollTop+document.body.scrollTop);\n");
		html.append("    widthTotal=Math.max(document.documentElement.scrollWidth,document.body.scrollWidth,widthViewport);\n");
		html.append("    heightTotal=Math.max(document.documentElement.scrollHeight,document.body.scrollHeight,heightViewport);\n");
		html.append("    return [widthViewport,heightViewport,xScroll,yScroll,widthTotal,heightTotal];\n");
		html.append("  }\n");		
		// Writes the signed data into the field named campo and the original data into 'original_'
		// + campo, so both elements must exist. bSumitir goes through eval, so the strings "true"
		// and "false" also work. Only the first form that contains campo is submitted.
		html.append("function firmaMultiple(datos_firmados, campo, datos_a_firmar, bSumitir){ \n");
		html.append("  var hayQueSumitir = false; \n");
		html.append("  hayQueSumitir = bSumitir; \n");
		html.append("  document.getElementById(campo).value = datos_firmados; \n");
		html.append("  document.getElementById('original_' + campo).value = datos_a_firmar; \n");
		html.append("  if (eval(bSumitir)) { \n");
		html.append("    for (i=0;i<document.forms.length;i++){   \n");
		html.append("	   if (eval('document.forms[i].'+campo)) {\n");
		html.append("	      document.forms[i].submit(); \n");
		html.append("	      break; \n");
		html.append("	   } \n");
		html.append("    } \n");
		html.append("  } \n");
		html.append("} \n\n");

		return html.toString();		
	}
	
	/**
	 * Obtiene el script para comunicar que el navegador no está soportado.
	 * @return Código JavaScript para informar que la plataforma de ejecución no está soportado.
	 */
	private String getScriptPlataformaNoSoportada() {
		return "alert('El uso de certificados electr\u00f3nicos no est\u00e1 soportado en el navegador que est\u00e1 utilizando actualmente. Por el momento las plataformas soportadas son:\\n + Netscape Navigator 4.7x o 7.x\\n + Mozilla Firefox 1.x, 2.x, 3.x, 4.x y 5.x bajo Windows o Linux\\n + Microsoft Internet Explorer bajo Windows');\n\n";
	}
	
	/**
	 * Obtiene el script oportuno según el código que opere.
	 * @param _request
	 * @return Código JavaScript para invocar el bloque de firma oportuno según el caso.
	 */
	private String getScriptFirma(HttpServletRequest _request) {
                // The choice here must match the branch taken in doStartTag: itinerant first, then
                // mobile, then applet. Otherwise the page would pair one mode's field with another
                // mode's script.
                if (sesionItinerante != null) {
                    return getScriptFirmaItinerante(_request);
                }else if (nav.isMovil()) {
                    return getScriptFirmaMovil(_request);                                             
                // Combinaciones de tipo, versión y sistema operativo con soporte del applet
                } else if (( (nav.getTipo()==2) && (nav.getVersion().intValue() == 4) )
                    || ( (nav.getTipo()==3) && (nav.getVersion().intValue() == 1) && (nav.getRelease().intValue() > 6) )
                    || ( nav.getVersion().intValue() >= 2 ) 
                    || ( (nav.getTipo()==3) && (nav.getVersion().intValue() == 1) && ( (nav.getSistemaOperativo().getTipo()==1) || (nav.getSistemaOperativo().getTipo()==4) ) ) 
                    || ( nav.getTipo()==1 )
                    || ( ( (nav.getTipo()==4) || (nav.getTipo()==7)) && (nav.getSistemaOperativo().getTipo()==1) )
                   )
                {
                        return getScriptFirmaApplet();                        
                }
                // This is the only place the flag changes, and nothing sets it back to true.
                // getNavegadorSoportado is meaningful only after getScript has run.
                lNavegadorSoportado=false;
		return getScriptPlataformaNoSoportada();
	}
	
	/**
	 * 	Devuelve el script de firma múltiple para dispositivos móviles
	 * @param _request
	 * @return Código JavaScript para la firma múltiple con viafirma.
	 */
	private String getScriptFirmaMovil(HttpServletRequest _request){        
        return ViafirmaUtil.getScriptFirmaMultipleMovil(_request,cadenaAFirmar,campoFirma,60,2);
        
	}
	
	/**
	 * Metodo que devuelve el script de firma múltiple en una sesión itinerante
	 * @param _request
	 * @return Código JavaScript donde se presenta el llamamiento a la utilización del bloque de firma en combinación itinerante
	 */
	private String getScriptFirmaItinerante(HttpServletRequest _request){
	        return ItineranciaUtil.getScriptFirmaMultiple(cadenaAFirmar,campoFirma,sesionItinerante,sesionSolicitarPin,sesionAvisarPin);
		
	}	
	
	/**
	 * Obtiene el Código Java con el que se invocará posteriormente el Applet de firma.
	 * @return Código JavaScript donde se almacena el correspondiente llamamiento Java
	 */
	private String getAppletFirmaJava() throws CarFirmaException {
		return TagInstaladorApplet.getAppletMultipleCodigoJava(nav,appletLocation,campoFirma,elementoMultiple);
	}
	
	/**
	 * 
	 * @return boolean. Si el navegador es soportado, veráz, en otro 
	 * caso falso. 
	 */
	public boolean getNavegadorSoportado() {
		return lNavegadorSoportado;
	}
	
	/**
	 * Método para la transformación de una cadena para su inclusión en una
	 * 	expresion JavaScript
	 * 	@param cadena String original a transformar
	 * 	@return String La cadena transformada para su uso en JavaScript
	 */
	public static String cadenaJS(String cadena) {
		StringBuffer cadenaJS=new StringBuffer();
		char c;
		int i;
		int j=cadena.length();
		for (i=0;i<j;i++) {
			c=cadena.charAt(i);
			if ( (c<32) || (c=='\"') || (c=='\\') ) {
				// Se sustituye cualquier caracter de control, la doble comilla y el backslash por String.fromCharCode
				try {
					// Control characters, double quotes and backslashes become a break out of the
					// literal, for example a"b turns into a" + String.fromCharCode(34) + "b. The
					// result is therefore only valid inside a double-quoted JavaScript string.
					// Other characters, single quotes included, pass through unchanged. A null
					// cadena throws NullPointerException at length().
					cadenaJS.append("\" + String.fromCharCode("+(int)c+") + \"");
				}
				catch (Throwable err) {}
			} else {
				cadenaJS.append(c);	
			}
		}
		return cadenaJS.toString();
	}
	
	
}
