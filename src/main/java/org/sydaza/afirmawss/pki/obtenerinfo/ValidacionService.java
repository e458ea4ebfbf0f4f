/*
 * Service contract that hands out Validacion ports, either at the default address or at a URL the
 * caller supplies.
 */
package org.sydaza.afirmawss.pki.obtenerinfo;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface ValidacionService extends Service {
	public String getObtenerInfoCertificadoAddress();

	public Validacion getObtenerInfoCertificado() throws ServiceException;

	public Validacion getObtenerInfoCertificado(URL portAddress) throws ServiceException;
}
