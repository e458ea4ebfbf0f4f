/*
 * Service contract that hands out the validation port, either at its own address or at a given
 * URL.
 */
package org.sydaza.afirmawss.pki.validarfirma;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface FirmaService extends Service {

	public String getValidarFirmaAddress();
	
	public Firma getValidarFirma() throws ServiceException;
	
	public Firma getValidarFirma(URL portAddress) throws ServiceException;
}
