package es.telneno.certificados;

import es.telneno.firma.ExcepcionCriptografica;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Esta clase contiene los m&eacute;todos necesarios para saber el tipo de un certificado
 *
 */
public class VerificarCertificadoSimple {

	protected X509Certificate certificado;
	protected Configuracion configuracion;
	/**
	 * Empty until setTipo is called; nothing in this class sets it.
	 */
	String	tipo="";

	/**
	 * @param certificado    Certificado del cual se quiere obtener datos
	 * @throws ExcepcionCriptografica
	 */
	public VerificarCertificadoSimple(X509Certificate certificado)throws ExcepcionCriptografica{
		this.configuracion = Configuracion.getInstance();
		// A null certificate makes every type check return false and every expiry check return
		// true.
		this.certificado = certificado;
	}


	/**
	 * Devuelve true si el certificado es de la clase FNMT.
	 *
	 * @return
	 */
	public boolean esCertificadoFNMT(){
		try{
			// Only checks that the signature verifies with this CA's public key, meaning it was
			// issued directly by it; dates and revocation are not checked. Any failure, including
			// a CA missing from pubCA, gives false.
			certificado.verify(((X509Certificate)(configuracion.getPubCA().get(Configuracion.FNMT))).getPublicKey() );
			return true;
		}
		catch(Exception e){
			return false;
		}
	}


	/**
	 * Devuelve true si el certificado es de la clase ACA.
	 *
	 * @return
	 */
	public boolean esCertificadoACA(){
		try{
			certificado.verify(((X509Certificate)(configuracion.getPubCA().get(Configuracion.ACA))).getPublicKey() );
			return true;
		}
		catch(Exception e){
			return false;
		}
	}



	/**
	 * Devuelve true si el certificado es de la clase DNIE.
	 *
	 * @return
	 */
	public boolean esCertificadoDNIE(){		
		// Tries the DNIe root and intermediate CAs in turn and returns true as soon as one
		// verifies.
		try{
			certificado.verify(((X509Certificate)(configuracion.getPubCA().get(Configuracion.DRAIZ1))).getPublicKey() );
		}
		catch(Exception e){
			try{
				certificado.verify(((X509Certificate)(configuracion.getPubCA().get(Configuracion.DRAIZ2))).getPublicKey() );
			}
			catch(Exception ee){
				try{
					certificado.verify(((X509Certificate)(configuracion.getPubCA().get(Configuracion.D0011))).getPublicKey() );
				}
				catch(Exception eee){
					try{
						certificado.verify(((X509Certificate)(configuracion.getPubCA().get(Configuracion.D0012))).getPublicKey() );
					}
					catch(Exception eeee){
						try{
							certificado.verify(((X509Certificate)(configuracion.getPubCA().get(Configuracion.D0021))).getPublicKey() );
						}
						catch(Exception eeeee){
							try{
								certificado.verify(((X509Certificate)(configuracion.getPubCA().get(Configuracion.D0022))).getPublicKey() );
							}
							catch(Exception eeeeee){
								try{
									certificado.verify(((X509Certificate)(configuracion.getPubCA().get(Configuracion.D0031))).getPublicKey() );
								}
								catch(Exception eeeeeee){
									try{
										certificado.verify(((X509Certificate)(configuracion.getPubCA().get(Configuracion.D0032))).getPublicKey() );
									}
									catch(Exception eeeeeeee){
										return false;
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}



	/**
	 * Devuelve true si el certificado est&aacute; caducado
	 * en la fecha especificada, false en caso contrario.
	 *
	 * @param fecha
	 * @return
	 */
	public boolean esCertificadoCaducado(Date fecha){
		try{
			// Also throws when the date is before the start of validity, so a not-yet-valid
			// certificate counts as expired.
			certificado.checkValidity(fecha);
			return false;
		}
		catch(Exception e){
			return true;
		}
	}


	/**
	 * Devuelve true si el certificado est&aacute; caducado
	 * en la fecha actual.
	 *
	 * @return
	 */
	public boolean esCertificadoCaducado(){
		try{
			certificado.checkValidity();
			return false;
		}
		catch(Exception e){
			return true;
		}
	}


	/**
	 * Asigna el tipo del certificado.
	 *
	 *@param _tipo tipo del certificado
	 */
	public void setTipo(String _tipo) {
		tipo = _tipo;
	}

	/*
	 * Devuelve el tipo del certificado.
	 */
	public String getTipo() {
		return tipo;
	}

}
