package org.sydaza.afirmawss.pki.certificados;

import es.telneno.certificados.DatosUsuario;
import es.telneno.firma.ExcepcionCriptografica;

import iaik.x509.X509Certificate;

import java.util.Date;

import org.sydaza.afirmawss.pki.validarcertificado.ClienteValidarCertificado;
import org.sydaza.afirmawss.pki.validarcertificado.xml.ExcepcionCertificado;
import org.sydaza.afirmawss.pki.validarcertificado.xml.InfoMetodoVerificacion;
import org.sydaza.afirmawss.pki.validarcertificado.xml.RespuestaCertificadoXML;
import org.sydaza.afirmawss.pki.xml.PeticionXML;
import org.sydaza.afirmawss.pki.xml.ProcesarXML;

/**
 * <p><b>Clase que implementa lo imprescindible para validar vía @firma que un certificado está en vigor y extraer datos de él.</b>
 * </p>
 */
public class VerificarCertificadoSimple { 

	/**
	 * Always an iaik certificate. The constructor converts other implementations.
	 */
	protected X509Certificate certificado; 
	ExcepcionCertificado excepcion = null;
	DatosUsuario datosUsuario = null;

	//Esto es devuelto por la verificación
	InfoMetodoVerificacion infoVerifica = null;
	String tipo = "";
	boolean esFNMT = false;
	boolean esACA = false;
	boolean esDNIE = false;
	
	boolean esCorrecto = false;

	
	/**
	 * Constructor de la clase VerificarCertificadoSimple
	 * 
	 * @param	cert certificado del que se quieren obtener datos
	 * @throws ExcepcionCriptografica
	 */

	public VerificarCertificadoSimple(java.security.cert.X509Certificate cert) throws ExcepcionCriptografica {
		
		if (cert instanceof X509Certificate)
			certificado = (X509Certificate)cert;
		else {
			try {
				// Rebuilt from the encoded bytes. Any failure is reported as
				// ExcepcionCriptografica.
				certificado = new X509Certificate(cert.getEncoded());
			}
			catch (Exception e) {
				throw new ExcepcionCriptografica ("Certificado no válido - no es instancia de iaik.x509.X509Certificate: " + e.getMessage());
			}
		}
				
		
		try {
			System.currentTimeMillis();
			
			// Reads the shared static configuration directly.
			ClienteValidarCertificado oCli = new ClienteValidarCertificado(Configuracion.getURLValidarCertificado());
			oCli.setTimeOut(Configuracion.getTimeOut());
			String cRespuestaXML = oCli.validarCertificado(PeticionXML.getPeticionValidarCertificado(certificado.getEncoded()));
			RespuestaCertificadoXML respuesta = new RespuestaCertificadoXML();
							
			//Parseo la respuesta y la cargo en un bean
			ProcesarXML.analizarXML(cRespuestaXML,respuesta,false,false);
							
			datosUsuario = respuesta.getDatosUsuario();
			infoVerifica = respuesta.getInfoMetodoVerificacion();
			excepcion = respuesta.getExcepcionCertificado(); // error del return si se diera el caso
			
			// A non-empty error code from the service aborts construction.
			if (excepcion.getCODIGOERROR()!=null && !excepcion.getCODIGOERROR().equals(""))
				throw new ExcepcionCriptografica("Error en el certificado: " + excepcion.getCODIGOERROR() + " - " + 	excepcion.getDESCRIPCION());
			
			// Only ESTADO "0" sets esCorrecto and the issuer flags. A revoked result leaves all of
			// them false and throws nothing.
			if (infoVerifica.getESTADO().equals("0")){
				esCorrecto = true; 
				// Tested in order FNMT, DNI, ACA, and the first substring found wins, so at most
				// one flag is true.
				if (datosUsuario.getOrganizacionEmisora()!=null && datosUsuario.getOrganizacionEmisora().indexOf("FNMT")!=-1){
					esFNMT = true;
				}
				else if (datosUsuario.getOrganizacionEmisora()!=null  && datosUsuario.getOrganizacionEmisora().indexOf("DNI")!=-1){
					esDNIE = true;
				}
				else if (datosUsuario.getOrganizacionEmisora()!=null  && datosUsuario.getOrganizacionEmisora().indexOf("ACA")!=-1){
					esACA = true;
				}
			}
			
		}catch (ExcepcionCriptografica eCrip) {
			throw eCrip;
			
		}catch (Exception ex) {
			throw new ExcepcionCriptografica("Error en la validación del certificado (@firma): " + ex.getMessage());			
		}

	}


	/**
	 * Método que devuelve VERDADERO si el certificado es de la FNMT
	 * @return TRUE/FALSE
	 */
	public boolean esCertificadoFNMT() {
		return esFNMT;
	}

	/**
	 * Método que devuelve VERDADERO si el certificado es de la ACA
	 * @return TRUE/FALSE
	 */
	public boolean esCertificadoACA() {
		return esACA;
	}
	
	/**
	 * Método que devuelve VERDADERO si el certificado es un DNIE
	 * @return TRUE/FALSE
	 */
	public boolean esCertificadoDNIE() {
		return esDNIE;
	}
	
	/**
	 * Método que comprueba si un certificado está caducado o no en una fecha dada.
	 *
	 * @param	tiempo Fecha en la que se comprueba la validez. 
	 * @see	java.util.Calendar Date today = Calendar.getInstance().getTime();.
	 * @return	devuelve un TRUE si está caducado, de lo contrario devuelve FALSE.
	 */
	public boolean esCertificadoCaducado(Date tiempo) {
	
		try {
			// Throws when tiempo is before notBefore or after notAfter. Both cases count as
			// expired here.
			certificado.checkValidity(tiempo);
			return false;
			
		} catch (Exception e) {
			return true;
		}
	
	}

	/**
	 * Método que comprueba si un certificado está caducado o no a día de hoy.
	 *
	 * @return	devuelve un TRUE si está caducado, de lo contrario devuelve FALSE.
	 */
	public boolean esCertificadoCaducado() {
	
		try {
			// Same check against the current time, so a certificate that is not yet valid also
			// reports true.
			certificado.checkValidity();
			return false;
			
		} catch (Exception e) {
			return true;
		}
	
	}

	
	
	/**
	 * Método que devuelve los datos personales del usuario perteneciente al certificado.
	 * Junto con el objeto DatosUsuario -> sus atributos y métodos devolverá el valor del dato que necesitamos de él.
     * Sus métodos correspondientes para obtener cada dato es get + atributo i.e: getNombre()	
	 *  
	 * @return DatosUsuario en un objeto de la clase DatosUsuario.
	 * @throws ExcepcionCriptografica si no se han podido obtener los datos del usuario.
	 */
	public DatosUsuario getDatosUsuario() throws ExcepcionCriptografica {
		
		if (datosUsuario!=null)
			return datosUsuario;
		else
			throw new ExcepcionCriptografica("No se ha podido inicializar los datos del usuario correctamente");
			
	}
	
	
	
}
