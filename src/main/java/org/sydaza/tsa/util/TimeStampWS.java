/*
 * Builds SOAP requests from two XML templates read once from the classpath, sends them through a
 * JAX-WS Dispatch to a create-timestamp or a verify-timestamp port, and checks the result code in
 * the reply. Both public operations follow the same path: a random decimal nonce and a UTC
 * creation time feed a SHA1 password digest, then placeholders in the template are replaced with
 * the user, digest, encoded nonce, time and a Base64 hash of the caller's data. invokeService
 * turns the filled text into a SOAPMessage and sends it whole, and the reply is searched for its
 * ResultMajor element in any namespace. Creation returns the serialized Timestamp element, while
 * verification returns nothing and reports failure only by exception. The templates, services and
 * port names are static and shared by all instances.
 */
package org.sydaza.tsa.util;

import com.sun.org.apache.xml.internal.security.exceptions.Base64DecodingException;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

import org.sydaza.tsa.Configuracion;
import org.sydaza.tsa.excepciones.TSAGenerationException;
import org.sydaza.tsa.excepciones.TSAValidationException;
import org.sydaza.tsa.impl.TSAAfirmaWSImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sun.misc.BASE64Encoder;

public class TimeStampWS {
	//crear el servicio
	private static Service serviceCrearTimeStamp = new CrearServicioWebTS(CrearServicioWebTS.CREAR_TIMESTAMP);
	private static Service serviceVerifyTimeStamp = new CrearServicioWebTS(CrearServicioWebTS.VERIFICAR_TIMESTAMP);
	//localizador del puerto
	private static final QName portQNameCrearTimeStamp = new QName("http://www.map.es/TSA/V1/TSA.wsdl", "CreateTimeStampWSPort");
	private static final QName portQNameVerifyTimeStamp = new QName("http://www.map.es/TSA/V1/TSA.wsdl", "VerifyTimeStampWSPort");
	
	/**
	 * Filled by the static block at class load; each request works on a copy, and since
	 * String.replace returns a new string, the shared template keeps its placeholders.
	 */
	private static String peticionCrearTimeStampWS  = "";
	private static String peticionVerifyTimeStampWS = "";

	/**
	 * Tested with indexOf rather than equals, so a ResultMajor text passes when it occurs anywhere
	 * inside this URN.
	 */
	private final String RESPUESTA_CORRECTA   = "urn:oasis:names:tc:dss:1.0:resultmajor:Success";
	private final String RESPUESTA_ERROR   = "urn:oasis:names:tc:dss:1.0:resultmajor:RequesterError";
	/**
	 * Local names only; every lookup uses the wildcard namespace, so any prefix or namespace in
	 * the reply matches.
	 */
	private final String ID_NODO_RESPUESTA = "ResultMajor";
	private final String ID_NODO_MENSAJE_ERROR = "ResultMessage";
	private int time_out = 1000;
	
	static {
		//cargar el fichero plantilla con la peticion soap
		byte[] datos = null;
		InputStream stream = null;
		try {
			// Resolved relative to this class's package; the whole resource is read into one
			// buffer sized by available().
			stream = TimeStampWS.class.getResourceAsStream("peticionCreateTimeStampWS.xml");
			datos = new byte[stream.available()];
			stream.read(datos);
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Decoded with the platform default charset.
		peticionCrearTimeStampWS = new String(datos);
		
		//cargar el fichero plantilla con la peticion soap
		try {
			stream = TimeStampWS.class.getResourceAsStream("peticionVerifyTimeStampWS.xml");
			datos = new byte[stream.available()];
			stream.read(datos);
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		peticionVerifyTimeStampWS = new String(datos);

	}
	
	
	/**
	 * Returns the reply's Timestamp element as an XML string; SOAP, DOM, Base64 and
	 * digest-algorithm failures are rethrown as TSAGenerationException with a prefixed message,
	 * and a non-success result code ends in the same exception.
	 */
	public String getCreateTimeStampXML(byte[] _datos) throws TSAGenerationException {
		String nonceString  = getNonceString();
		String created      = getGmtTimestamp();
		String idAplicacion = "";
		
		String usuario      = Configuracion.getUsuario();
		String password     = Configuracion.getPassword();
		String xmlPeticion  = peticionCrearTimeStampWS;

		xmlPeticion = xmlPeticion.replace("$$$USER$$$", usuario);
		// Must run before the nonce is overwritten on the next line: calcularPasswordDigest
		// decodes the raw decimal nonce itself, so passing the encoded one would decode it twice.
		password = calcularPasswordDigest(nonceString, created, password);
		// Reads the digits as hex pairs. Example: "123456789" gives the chars 0x12, 0x34, 0x56 and
		// 0x78, and the odd last digit is dropped; the digest applied the same decoding, so the
		// two stay in step.
		nonceString = hexEncode(nonceString);
		// Base64 of the decoded chars' bytes in the platform default charset, the same bytes the
		// password digest hashed.
		nonceString = Base64.encode(nonceString.getBytes());

		xmlPeticion = xmlPeticion.replace("$$$PASSWORD$$$", password);
		xmlPeticion = xmlPeticion.replace("$$$NONCE$$$"   , nonceString);
		xmlPeticion = xmlPeticion.replace("$$$CREATED$$$" , created);
		xmlPeticion = xmlPeticion.replace("$$$ID_APLICACION$$$", idAplicacion);
		//insertar el hash
		try {
			// The digest that TSAAfirmaWSImpl.getSHA1 returns for the caller's data is
			// Base64-encoded and goes into the DISGESTVALUE placeholder, spelled as in the
			// template.
			xmlPeticion = xmlPeticion.replace("$$$DISGESTVALUE$$$", new BASE64Encoder().encode(TSAAfirmaWSImpl.getSHA1(_datos)));
			SOAPMessage mensaje = invokeService(serviceCrearTimeStamp, xmlPeticion.getBytes(), portQNameCrearTimeStamp);
			return procesarRespuestaCreateTimeStamp(mensaje);
		} catch (Base64DecodingException e) {
			throw new TSAGenerationException("Error en el BASE64 decoding: ".concat(e.getMessage()));
		} catch (DOMException e) {
			throw new TSAGenerationException("Error DOM: ".concat(e.getMessage()));
		} catch (SOAPException e) {
			throw new TSAGenerationException("Error SOAP: ".concat(e.getMessage()));
		} catch (NoSuchAlgorithmException e) {
			throw new TSAGenerationException("Algoritmo no encontrado: ".concat(e.getMessage()));
		}
	}
	
	private String procesarRespuestaCreateTimeStamp(SOAPMessage _mensaje) throws TSAGenerationException{
		Node nodoRespuesta = null;
		String cRespuesta = "";
		
		// item(0) gives null when no ResultMajor element exists, which the next check turns into
		// an exception; only the first match is read.
		nodoRespuesta = _mensaje.getSOAPPart().getElementsByTagNameNS("*", ID_NODO_RESPUESTA).item(0);
		if ( nodoRespuesta == null ) {
			throw new TSAGenerationException("Error en la generaci" + (char)243 + "n del TSA. No se ha localizado respuesta.");
		}
		
		// Example: the text urn:oasis:names:tc:dss:1.0:resultmajor:Success is found at index 0 and
		// passes, while the RequesterError URN is not inside it and goes to the error branch.
		if (RESPUESTA_CORRECTA.indexOf(nodoRespuesta.getTextContent()) != -1 ) {
			// Only the first Timestamp element, in any namespace, is serialized and returned.
			NodeList lNodes = _mensaje.getSOAPPart().getElementsByTagNameNS("*", "Timestamp");
			if (lNodes != null && lNodes.getLength() > 0) 
				cRespuesta = nodeToString(lNodes.item(0));
			
			else 
				throw new TSAGenerationException("No se ha podido extraer el nodo Timestamp de la respuesta.");
		} else {
			// The first ResultMessage element's text becomes the error detail.
			String nodeError = _mensaje.getSOAPPart().getElementsByTagNameNS("*",ID_NODO_MENSAJE_ERROR).item(0).getTextContent();

			throw new TSAGenerationException("Error en la generaci" + (char)243 + "n del TSA: " + nodeError);
			
		}
		
		return cRespuesta;
	}
	/**
	 * Comprueba que la respuesta de validacion es correcta: cualquier otro resultado es un error.
	 * 
	 * @param _mensaje
	 * @throws TSAValidationException
	 */
	private void procesarRespuestaVerifyTimeStamp(SOAPMessage _mensaje) throws TSAValidationException{
		Node nodoRespuesta = null;
		
		nodoRespuesta = _mensaje.getSOAPPart().getElementsByTagNameNS("*", ID_NODO_RESPUESTA).item(0);
		if ( nodoRespuesta == null ) {
			throw new TSAValidationException("Error en la validaci" + (char)243 + "n del TSA. No se ha localizado respuesta.");
		}
		// The same containment test as for creation, inverted: any code that does not occur in the
		// success URN becomes a TSAValidationException carrying the ResultMessage text.
		if ( RESPUESTA_CORRECTA.indexOf(nodoRespuesta.getTextContent()) == -1 ) {
			String nodeError = _mensaje.getSOAPPart().getElementsByTagNameNS("*",ID_NODO_MENSAJE_ERROR).item(0).getTextContent();

			throw new TSAValidationException("Error en la generaci" + (char)243 + "n del TSA: " + nodeError);
			
		}
	}
	
	/**
	 * Serializes the node and its subtree with an identity Transformer and no XML declaration; on
	 * a TransformerException the trace is printed and whatever was written so far, possibly
	 * nothing, is returned.
	 */
	private static String nodeToString(Node node) {
        StringWriter sw = new StringWriter();
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.METHOD, "xml");
            t.transform(new DOMSource(node), new StreamResult(sw));
        } catch (TransformerException te) {
            te.printStackTrace();
        }
        return sw.toString();
    }

	
	/**
	 * Returns normally only when the service reports success, and any other outcome throws
	 * TSAValidationException.
	 */
	public void getVerifyTimeStampXML(byte[] _datos, String _TokenBase64) throws TSAValidationException {
		String nonceString  = getNonceString();
		String created      = getGmtTimestamp();
		String idAplicacion = "";
		String usuario      = Configuracion.getUsuario();
		String password     = Configuracion.getPassword();
		String xmlPeticion  = peticionVerifyTimeStampWS;
		// Set by each catch; the finally block throws when it is non-empty, while a
		// TSAValidationException from the response check passes through unchanged because this
		// stays empty.
		String cMensajeError = "";
		
		try {
			xmlPeticion = xmlPeticion.replace("$$$USER$$$", usuario);
			password = calcularPasswordDigest(nonceString, created, password);
			nonceString = hexEncode(nonceString);
			nonceString = Base64.encode(nonceString.getBytes());

			xmlPeticion = xmlPeticion.replace("$$$PASSWORD$$$", password);
			xmlPeticion = xmlPeticion.replace("$$$NONCE$$$"   , nonceString);
			xmlPeticion = xmlPeticion.replace("$$$CREATED$$$" , created);
			xmlPeticion = xmlPeticion.replace("$$$ID_APLICACION$$$", idAplicacion);
			//insertar el hash
			xmlPeticion = xmlPeticion.replace("$$$DISGESTVALUE$$$", new BASE64Encoder().encode(TSAAfirmaWSImpl.getSHA1(_datos)));
			// Insertamos el nodo TimeStamp
			xmlPeticion = xmlPeticion.replace("$$$TIMESTAMP$$$", _TokenBase64);
			// The caller's token is inserted verbatim into the TIMESTAMP placeholder, so it must
			// already be Base64; the call blocks until the verify port replies.
			SOAPMessage respuesta = invokeService(serviceVerifyTimeStamp, xmlPeticion.getBytes(), portQNameVerifyTimeStamp);
			procesarRespuestaVerifyTimeStamp(respuesta);
			
		} catch (NoSuchAlgorithmException noEx) {
			cMensajeError = "ERROR Algoritmo SHA-1 no encontrado: ".concat(noEx.getMessage());
		} catch (SOAPException soEx) {
			cMensajeError = "ERROR SOAP: ".concat(soEx.getMessage());
		} catch (Base64DecodingException baEx) {
			cMensajeError = "ERROR encoding base64: ".concat(baEx.getMessage());
		} catch (DOMException doEx) {
			cMensajeError = "ERROR DOM: ".concat(doEx.getMessage());
		} finally {
			if (!"".equals(cMensajeError)) {
				throw new TSAValidationException(cMensajeError);
			}
		}
	}
	
	/**
	 * Calcula la cadena de numeros aleatoria para el valor nonce.
	 */
	public String getNonceString() {
		int salt = 0;
		Random generator = new Random();
		// Gives 0 to 999999998, so the string has one to nine decimal digits with no leading
		// zeros; each call makes a fresh Random.
		salt = generator.nextInt(999999999);
		return String.valueOf(salt);
	}
	
	
	/**
	 * The bytes must form a whole SOAP envelope: they become the SOAPPart content, and in
	 * Service.Mode.MESSAGE the Dispatch sends the message as built and returns the reply from the
	 * synchronous invoke. A new Dispatch is created on every call.
	 */
	public SOAPMessage invokeService(Service _miServicio, byte[] _datos, QName _portName) throws SOAPException, Base64DecodingException, DOMException {
		MessageFactory msgFactory = MessageFactory.newInstance();
		SOAPMessage message = msgFactory.createMessage();
		SOAPPart soapPart = message.getSOAPPart();

		ByteArrayInputStream stream = new ByteArrayInputStream(_datos);

		StreamSource source = new StreamSource(stream);
		soapPart.setContent(source);
		Dispatch<SOAPMessage> smDispatch = null;
		smDispatch = _miServicio.createDispatch(_portName, SOAPMessage.class, Service.Mode.MESSAGE);
		return smDispatch.invoke(message); 

	}

	/**
	 * Calcula el hash de la password para incluirla en la cabecera del mensaje xml.
	 */
	public static String calcularPasswordDigest(String nonce, String created, String password) {
		String encoded = null;

		try {
			// Concatenates the decoded nonce, then created, then the password; callers pass the
			// raw decimal nonce.
			String pass = hexEncode(nonce) + created + password;

			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(pass.getBytes());
			byte[] encodedPassword = md.digest();

			// If the SHA1 algorithm is missing, only the stack trace is printed and null is
			// returned.
			encoded = Base64.encode(encodedPassword);

		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}

		return encoded;
	}
	
	public static String hexEncode(String in) {
		StringBuilder sb = new StringBuilder("");
		char chr;
		// Steps two chars at a time and stops before a lone trailing char, so odd-length input
		// loses its last char. Example: "4142" gives "AB", and a non-hex pair throws
		// NumberFormatException.
		for (int i=0;i<in.length()-1;i+=2) {
		    int c = Integer.parseInt(in.substring(i,i+2),16);
		    chr = (char) c;
		    sb.append(chr);
		}
		return sb.toString();
	}
	
	/**
	 * Obtentdra la fecha actual en UTC (Universal Time Coordinated) formato 
	 * GMT (Greenwich Mean Time) en formato YYYY-MM-DDTHH:MM:SSZ 
	 */
	public static String getGmtTimestamp() {
		Calendar c = GregorianCalendar.getInstance();
		// Seconds precision; 'T' and 'Z' are literals, and the UTC zone set next makes the
		// trailing Z hold whatever the JVM's default zone is.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(c.getTime());
	}
	
	public void setTimeOut(int _milisegundos) {
		time_out = _milisegundos;
	}
}
