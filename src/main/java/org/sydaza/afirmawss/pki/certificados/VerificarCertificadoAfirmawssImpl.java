package org.sydaza.afirmawss.pki.certificados;

import es.telneno.certificados.DatosUsuario;
import es.telneno.certificados.VerificarCertificadoImpl;
import es.telneno.firma.ExcepcionCriptografica;

import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.rpc.ServiceException;

import org.apache.log4j.Logger;
import org.sydaza.afirmawss.pki.validarcertificado.ClienteValidarCertificado;
import org.sydaza.afirmawss.pki.validarcertificado.xml.ExcepcionCertificado;
import org.sydaza.afirmawss.pki.validarcertificado.xml.InfoMetodoVerificacion;
import org.sydaza.afirmawss.pki.validarcertificado.xml.RespuestaCertificadoXML;
import org.sydaza.afirmawss.pki.xml.PeticionXML;
import org.sydaza.afirmawss.pki.xml.ProcesarXML;
import org.sydaza.agencia.recursos.logging.LoggerFactory;
import org.xml.sax.SAXException;

/**
 *  <p><b>Clase que implementa los métodos de VerificarCertificadoImpl de manera que éstos funcionen
 *  vía un WebService de validación de certificados según el estándar de 
 *  administración electrónica(@ firma).
 *  </p> 
 *  <p><b>GESTIÓN DE ERRORES:</b>
 *  <pre>
 *  Puede capturar las siguientes excepciones:
 *  - java.rmi.RemoteException: error de red o en el servicio
 *  - es.telneno.firma.ExcepcionCriptografica: error criptográfico
 *  - javax.xml.rpc.ServiceException: Excepción en la creación del Stub, típicamente porque no se configuro correctamente el sistema
 *  </pre>
 *  </p>
 *
 */
public class VerificarCertificadoAfirmawssImpl extends VerificarCertificadoImpl {
	
	/**
	 * Reason texts for revocation codes 0 to 6 and 8 to 10, chosen by the switch in
	 * esCertificadoRevocado().
	 */
	private final String MOT_NO_ESP = "Motivo no especificado";  
    private final String CLAVE_COMP = "Clave comprometida";
    private final String CA_COMP = "CA comprometida"; 
    private final String CAMBIO_INF = "Cambios en la informacion del sujeto"; 
    private final String CERTF_REMP = "Certificado reemplazado"; 
    private final String PROP_INVAL = "Proposito original del certificado ya no valido"; 
	private final String CERFT_SUSP = "Certificado suspendido temporalmente"; 
	private final String CRL_PREV = "El certificado debe ser removido de una CRL anterior"; 
	private final String PRIV_RET = "Un privilegio del certificaso ha sido retirado"; 
	private final String AA_COMP = "AA comprometida"; 

	
	
	/** Puntero a mensaje para excepcion: cod 117 */
	private final String TAG_NO_ENCONTRADO = "COD_117";
	protected boolean revocacionConsultada=false;
	
	boolean esCorrecto = false;
	
	boolean esRevocado = false;
	
	boolean esFNMT = false;
	
	
	String codigoRevocado = "";
	InfoMetodoVerificacion infoVerifica = null;
	private DatosUsuario datosUsuario = null;
	ExcepcionCertificado excepcion = null;
	
	/**
	 * All Configuracion getters are static, so calls through this field read the shared static
	 * values.
	 */
	protected Configuracion configuracion = Configuracion.getInstance();
	
	/** Es el atributo que guarda el serial number del certificado */
	BigInteger biSerial = null;
	
    public static final Logger log = LoggerFactory.getLogger("MODULOFIRMA");	
	
	/**
	 * Constructor de la clase VerificarCertificadoAfirmawssImpl.
	 */
	public VerificarCertificadoAfirmawssImpl() {
	}
				
	/**
	 * Metodo constructor que asigna un certificado a la clase y permitira realizar todas las demas operaciones que indicamos en el interfaz
	 * @param cert certificado del que se quieren obtener los datos conteniendo una clave publica y a que entidad pertenece
	 * @throws RemoteException
	 * @throws ExcepcionCriptografica
	* @throws ServiceException
	*/
	public VerificarCertificadoAfirmawssImpl(X509Certificate cert) throws RemoteException, ExcepcionCriptografica, ServiceException {
				
		super(cert);
		biSerial = cert.getSerialNumber();

		// Later steps work on an iaik copy. Other implementations are rebuilt from their encoded
		// bytes, and an encoding failure becomes ExcepcionCriptografica.
		if (cert instanceof iaik.x509.X509Certificate)
			certificado = (iaik.x509.X509Certificate)cert;
		else {
			try {
				certificado = new iaik.x509.X509Certificate(cert.getEncoded());
			}
			catch (Exception e) {
				throw new ExcepcionCriptografica ("Certificado no válido - no es instancia de iaik.x509.X509Certificate: " + e.getMessage());
			}
		}
				
		long c = 0;
		
		try {
			
			// Start time for the debug timing of the @firma call.
			c=System.currentTimeMillis();
			
			ClienteValidarCertificado oCli = new ClienteValidarCertificado(this.configuracion.getURLValidarCertificado());
			oCli.setTimeOut(this.configuracion.getTimeOut());
			// The request is built from the encoded bytes of the iaik copy, not of the certificate
			// that was passed in.
			String cRespuestaXML = oCli.validarCertificado(PeticionXML.getPeticionValidarCertificado(certificado.getEncoded()));
						
			if (log.isDebugEnabled()) {
				log.debug("Llamada a @firma en " + (System.currentTimeMillis() - c) + " milisegundos.");
				log.debug("La respuesta de @firma es " + cRespuestaXML);					
			}
						
			RespuestaCertificadoXML respuesta = new RespuestaCertificadoXML();
			
			//Parseo la respuesta y la cargo en un bean
			ProcesarXML.analizarXML(cRespuestaXML,respuesta,false,false);
			infoVerifica = respuesta.getInfoMetodoVerificacion();
			
			datosUsuario = respuesta.getDatosUsuario();
			
			excepcion = respuesta.getExcepcionCertificado(); // error del return si se diera el caso
			// Marked as consulted before the error check, so a response carrying an error code is
			// not queried again.
			setRevocacionConsultada(true);
			// A non-empty error code from the service becomes ExcepcionCriptografica. The first
			// catch logs it and rethrows it.
			if (excepcion.getCODIGOERROR()!=null && !excepcion.getCODIGOERROR().equals("")){
				if (log.isDebugEnabled()){
					log.debug("Respuesta CON ERROR DE  @firma: " + excepcion.getDESCRIPCION() + " - " + excepcion.getCODIGOERROR());
				}
				throw new ExcepcionCriptografica("Error en el certificado: " + excepcion.getCODIGOERROR() + " - " + 	excepcion.getDESCRIPCION());
			}
			
			// ESTADO "0" sets esCorrecto and "1" sets esRevocado. Any other value leaves both
			// false.
			if (infoVerifica.getESTADO().equals("0")){
				if (log.isDebugEnabled()){
					log.debug("Respuesta OK de @firma: " + "\n");
					log.debug("Nombre: " + datosUsuario.getNombre() + " " +  datosUsuario.getApellido1() + " " +  datosUsuario.getApellido2() + "\n");
				}
				esCorrecto = true;
				// Matches "FNMT" anywhere in the issuing organisation.
				if (datosUsuario.getOrganizacionEmisora()!=null && datosUsuario.getOrganizacionEmisora().indexOf("FNMT")!=-1){
					esFNMT = true;
                    if (datosUsuario.getTipo() == DatosUsuario.TIPO_COMPONENTES) { //Algunos certs de persona fis se catalogan como juridicos
                        DatosUsuario miTempDatosUsuario = DatosUsuario.procesarFNMT(cert);
                        if (miTempDatosUsuario.getTipo() == DatosUsuario.TIPO_PERSONA_JURIDICA)
                            datosUsuario.setTipo(DatosUsuario.TIPO_PERSONA_JURIDICA);
                    }
				}
				
			}
			else if (infoVerifica.getESTADO().equals("1")){
				esRevocado = true;
				esCorrecto = false;
				// Kept as text; it is turned into a reason message later, in
				// esCertificadoRevocado().
				codigoRevocado = infoVerifica.getMOTIVO();		
				//Formateamos la fecha 2004-03-03 Wed 11:25:41 CET
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd E HH:mm:ss z", Locale.ENGLISH);
				fechaRevocacion = df.parse(infoVerifica.getFECHAREVOCACION());				
			}	
			
		}catch (ExcepcionCriptografica eCrip) {
			log.fatal("Excepcion criptográfica: ",eCrip);			
			throw eCrip;
		} 
		catch (SAXException sex){
			log.fatal("Excepcion genérica: ",sex);
			throw new ExcepcionCriptografica("Error en el parseo del xml de (@firma): " + sex.getMessage());					
		}
		catch (ParseException pex){
			log.fatal(pex);
			throw new ExcepcionCriptografica("Error en el parseo del xml (@firma): " + pex.getMessage());					
		} 
		catch (CertificateEncodingException cex){
			log.fatal("Excepcion genérica: ",cex);
			throw new ExcepcionCriptografica("Error en el encoding del certificado (@firma): " + cex.getMessage());			
		} 
        catch (ServiceException e) {
           log.fatal("ERROR en verificar certificado, service exception: ",e);
           throw e;
        } 
        catch (RemoteException e) {
           // Only messages containing COD_117 or "SocketTimeoutException" are rethrown.
           if (e.getMessage().indexOf(TAG_NO_ENCONTRADO) != -1) {
              log.fatal("NO SE HA PODIDO FIRMAR LA PETICION VOY AL SERVIDOR DE RESPALDO",e);
              throw e;
           } else if (e.getMessage().indexOf("SocketTimeoutException")!=-1) {
              log.fatal("Error de timeOut. Voy al servidor de respaldo",e);
              throw e;
           } 
           // Any other RemoteException is only printed and the constructor returns normally. User
           // data can stay null, and revocacionConsultada stays false if the call itself failed.
           e.printStackTrace(); 
        }
        catch (java.net.SocketTimeoutException sock){
        	// A timeout thrown directly is turned into ServiceException, the same type as a stub
        	// creation failure.
        	log.fatal("Excepcion de TIMEOUT. Lanzo un service para ir por el secundario",sock);
        	throw new javax.xml.rpc.ServiceException(sock.getMessage());
        }

    }//Fin Constructor
	

    
    /**
	 * <b> Verificación del certificado recibido</b>
	 *
	 * Método que verifica el certificado de un usuario mediante la consulta de su revocación/validación.
	 * El procedimiento es el establecido en la aplicación @firma de administración electrónica.
	 * 
	 * @return	devuelve un TRUE si está revocado, de lo contrario devuelve FALSE
	 * @throws ExcepcionCriptografica en la verificacion a traves de @firma.
	 */
	@Override
	public boolean esCertificadoRevocado() throws ExcepcionCriptografica {
		
		// Queries @firma only when no response has been parsed yet and revocation is not already
		// known. Otherwise the cached fields are used.
		if (!isRevocacionConsultada() && !esRevocado){

			try {

				ClienteValidarCertificado oCli = new ClienteValidarCertificado(this.configuracion.getURLValidarCertificado());
				oCli.setTimeOut(this.configuracion.getTimeOut());
				String cRespuestaXML = oCli.validarCertificado(PeticionXML.getPeticionValidarCertificado(certificado.getEncoded()));
				RespuestaCertificadoXML respuesta = new RespuestaCertificadoXML();
				
				//Parseo la respuesta y la cargo en un bean
				ProcesarXML.analizarXML(cRespuestaXML,respuesta,false,false);
				infoVerifica = respuesta.getInfoMetodoVerificacion();
				
				datosUsuario = respuesta.getDatosUsuario();
				excepcion = respuesta.getExcepcionCertificado(); // error del return si se diera el caso
				// Set before the error check, and cleared again when the query returned an error, so
				// a later call repeats it.
				setRevocacionConsultada(true);
				
				if (excepcion.getCODIGOERROR()!=null && !excepcion.getCODIGOERROR().equals("")){
					setRevocacionConsultada(false);
					throw new ExcepcionCriptografica("Error en el certificado: " + excepcion.getCODIGOERROR() + " - " + 	excepcion.getDESCRIPCION());
				}
				
				if (infoVerifica.getESTADO().equals("0")){
					esCorrecto = true; 
					if (datosUsuario.getOrganizacionEmisora()!=null && datosUsuario.getOrganizacionEmisora().indexOf("FNMT")!=-1){
						esFNMT = true;
					}
				}
				else if (infoVerifica.getESTADO().equals("1")){
					esRevocado = true;
					esCorrecto = false;
					codigoRevocado = infoVerifica.getMOTIVO();
					//Formateamos la fecha 2004-03-03 Wed 11:25:41 CET
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd E HH:mm:ss z", Locale.ENGLISH);
					fechaRevocacion = df.parse(infoVerifica.getFECHAREVOCACION());	
				}	

			}catch (ExcepcionCriptografica eCrip) {
				throw eCrip;
			
			}catch (Exception ex) {
				throw new ExcepcionCriptografica("Error en la validación del certificado (@firma): " + ex.getMessage());			
			}
			
		}
			
		
		// MOTIVO must be numeric. Integer.parseInt runs outside the try above, so a non-numeric
		// value escapes as NumberFormatException. Codes without a case, such as 7, leave
		// motivoRevocacion unchanged.
		if (esRevocado){
			
			//Si se ha obtenido un código de revocación
			if (codigoRevocado!=null && !codigoRevocado.equals("")){
				
				//Parseo el motivo de la revocación
			    switch (Integer.parseInt(codigoRevocado)) {
			    case 0:
			    {
			    	motivoRevocacion = this.MOT_NO_ESP;
			    	break;
			    }
			    case 1:
			    {
			    	motivoRevocacion = this.CLAVE_COMP;
			    	break;
			    }
			    case 2:
			    {
			    	motivoRevocacion = this.CA_COMP;
			    	break;
			    }
			    case 3:
			    {
			    	motivoRevocacion = this.CAMBIO_INF;
			    	break;
			    }
			    case 4:
			    {
			    	motivoRevocacion = this.CERTF_REMP;
			    	break;
			    }
			    case 5:
			    {
			    	motivoRevocacion = this.PROP_INVAL;
			    	break;
			    }
			    case 6:
			    {
			    	motivoRevocacion = this.CERFT_SUSP;
			    	break;
			    }
			    case 8:
			    {
			    	motivoRevocacion = this.CRL_PREV;
			    	break;
			    }
			    case 9:
			    {
			    	motivoRevocacion = this.PRIV_RET;
			    	break;
			    }
			    case 10:
			    {
			    	motivoRevocacion = this.AA_COMP;
			    	break;
			    }
			       
			    }
			    
			}else //El estado es de revocado sin ofrecer ningun fallo de motivo
				esRevocado = true;
			
		}else
			esRevocado = false;
		
		// The else branches above reassign the value it already had, so the result is simply the
		// esRevocado flag.
		return esRevocado;		
				
	}
		
	
	/**
	 * Método que verifica si un certificado estaba revocado en una fecha dada.
	 * 
	 * @param	fecha Parámetro donde se introduce la fecha a comparar para observar si se encontraba revocado por aquel entonces.
	 * @return	devuelve un TRUE si está revocado, de lo contrario devuelve FALSE.
	 * @throws ExcepcionCriptografica cuando hay problemas a traves de @firma.
	 */
	@Override
	public boolean esCertificadoRevocado(Date fecha) throws ExcepcionCriptografica {
		
		if (!esCertificadoRevocado())
			return false;		
		else if (getFechaRevocacion().compareTo(fecha)<1)
			return true;
		else
			return false;
		
	}

	
	/**
	 * Método que devuelve la fecha en la que del certificado fue revocado.
	 * 
	 * @return	La fecha de revocación.
	 * Devuelve un null si el certificado esta válido / no ha sido revocado 
	 */
	@Override
	public Date getFechaRevocacion(){
		
		return fechaRevocacion;
		
	}
	
	
	/**
	 * Método que devuelve el motivo por el cual se revocó el certificado.
	 * El motivo que devuelve como resultado de informar a la CRL es:
	 *	Motivo no especificado		Clave comprometida					CA comprometida
	 * Cambios en la informacion del sujeto		Certificado reemplazado		Proposito original del certificado ya no valido
	 * Certificado suspendido temporalmente	El certificado debe ser removido de una CRL anterior
	 * Un privilegio del certificaso ha sido retirado			AA comprometida
	 * 
	 * @return Si lo hubiese, devolverá una cadena de caracteres con el motivo esta revocación. 
	 * Devuelve un null si el certificado esta válido / no ha sido revocado o no haPodido obtener el motivo
	 */
	@Override
	public String getMotivoRevocacion(){
		return motivoRevocacion;
	}
	

	/**
	 * Método que devuelve los datos personales del usuario perteneciente al certificado.
	 * Junto con el objeto DatosUsuario -> sus atributos y métodos devolverá el valor del dato que necesitamos de él.
     * Sus métodos correspondientes para obtener cada dato es get + atributo i.e: getNombre()	
	 *  
	 * @return DatosUsuario en un objeto de la clase DatosUsuario.
	 * @throws ExcepcionCriptografica si no se han podido obtener los datos del usuario.
	 */
	@Override
	public DatosUsuario getDatosUsuario() throws ExcepcionCriptografica {
		
		if (datosUsuario!=null)
			return datosUsuario;
		else
			throw new ExcepcionCriptografica("No se ha podido inicializar los datos del usuario correctamente");
			
	}


	//Metodo que devuelve la informacion de verificacion de @firma para uso interno
	public InfoMetodoVerificacion getInfoVerificacion() throws ExcepcionCriptografica {
		
		// The guard tests datosUsuario, not infoVerifica, so the returned value is whatever
		// infoVerifica holds once user data exists.
		if (datosUsuario!=null)
			return infoVerifica;
		else
			throw new ExcepcionCriptografica("No se ha podido inicializar la informacion de verificación correctamente");
			
	}
	

	/**
	 * @return the revocacionConsultada
	 */
	public boolean isRevocacionConsultada() {
		return revocacionConsultada;
	}


	/**
	 * @param revocacionConsultada the revocacionConsultada to set
	 */
	public void setRevocacionConsultada(boolean revocacionConsultada) {
		// Setting it to true makes esCertificadoRevocado() skip the @firma query and rely on the
		// current fields.
		this.revocacionConsultada = revocacionConsultada;
	}

}//Fin de clase
