/*
 * Declares the checks run on one certificate: expiry at a given date or now, revocation status
 * with its date and reason, extraction of the holder's data, and deprecated tests of which CA
 * issued it.
 */
package es.telneno.certificados;

import es.telneno.firma.ExcepcionCriptografica;

import java.util.Date;

public interface VerificarCertificado {

	public Date getFechaRevocacion();
	public String getMotivoRevocacion();

	public boolean esCertificadoCaducado(Date fecha);
	public boolean esCertificadoCaducado();

	public boolean esCertificadoRevocado(Date fecha) throws ExcepcionCriptografica;
	public boolean esCertificadoRevocado() throws ExcepcionCriptografica;

	public DatosUsuario getDatosUsuario()throws ExcepcionCriptografica;

	@Deprecated
	public boolean esCertificadoFNMT();
	@Deprecated
	public boolean esCertificadoACA();
	@Deprecated
	public boolean esCertificadoDNIE();
	@Deprecated
	public boolean esCertificadoFNMT_RCM();

}
