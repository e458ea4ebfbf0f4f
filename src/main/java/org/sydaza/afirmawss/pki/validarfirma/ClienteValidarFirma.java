/*
 * Sends a signature validation request to a SOAP service and returns its reply. The constructor
 * resolves the endpoint and builds the stub once, then validarFirma forwards the XML request
 * string unchanged and setTimeOut adjusts that same stub.
 */
package org.sydaza.afirmawss.pki.validarfirma;

import es.telneno.firma.handlers.BalanceaConfig;

import java.io.Serializable;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.rpc.ServiceException;

public class ClienteValidarFirma implements Serializable {

	private static final long serialVersionUID = -4563290470174656959L;
	private ValidarFirmaSoapBindingStub oServ;

	public ClienteValidarFirma(String urlServicio) throws ServiceException {
		getServicio(urlServicio);

	}


	public String validarFirma(String cPeticionXML) throws RemoteException {

		return oServ.validarFirma(cPeticionXML);
	}


	private void getServicio(String urlServicio) throws ServiceException {

		URL endpoint = null;
		ResourceBundle oRes = null;

		try{

			// With no URL given, the address comes from key url.validarFirma of the afirmawss
			// bundle; a missing bundle or key is ignored.
			if(urlServicio == null || urlServicio.equals("")){
				try{
					oRes = ResourceBundle.getBundle("es.telneno.firma.properties.afirmawss", Locale.getDefault(), this.getClass().getClassLoader() );
					urlServicio = oRes.getString("url.validarFirma");
				} catch(Exception e){
				}
			}

			endpoint = new URL(urlServicio);
		}catch(Exception e){
			// Sin URL valida se usa la direccion por defecto del localizador
		}
		// The endpoint stays null when the URL is missing or malformed, and then the locator's
		// default address is used.
		if(endpoint == null)
			oServ = (ValidarFirmaSoapBindingStub)
			(new FirmaServiceLocator(BalanceaConfig.newFactory("").getClientEngineConfig())).getValidarFirma();
		else
			oServ = (ValidarFirmaSoapBindingStub)
			(new FirmaServiceLocator(BalanceaConfig.newFactory("").getClientEngineConfig())).getValidarFirma(endpoint);
	}


	public void setTimeOut(int _timeOut){
		// Zero keeps the stub's current timeout.
		if (_timeOut!=0)
			this.oServ.setTimeout(_timeOut);
	}
}
