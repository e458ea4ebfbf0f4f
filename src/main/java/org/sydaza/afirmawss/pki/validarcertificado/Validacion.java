package org.sydaza.afirmawss.pki.validarcertificado;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface con los servicios de validaciOn
 */
public interface Validacion extends Remote {
	/**
	 * Valida un certificado
	 * 
	 * @param peticionXML
	 *            Un xml con los datos del certificado a validar
	 * @return Un xml con el resultado de la validacion
	 * @throws RemoteException
	 */
	public String validarCertificado(String peticionXML) throws RemoteException;
}
