/*
 * Wraps a SOAP client stub for the certificate-information call. The constructor resolves an
 * endpoint and builds the stub once. obtenerInfo then sends a request XML string through that stub
 * and returns the reply string unchanged. setTimeOut adjusts the same stub.
 */
package org.sydaza.afirmawss.pki.obtenerinfo;

import es.telneno.firma.handlers.BalanceaConfig;

import java.io.Serializable;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.rpc.ServiceException;

public class ClienteObtenerInfo  implements Serializable {

	private static final long serialVersionUID = -1253334185952532765L;
	/**
	 * Built only by the constructor through getServicio; obtenerInfo and setTimeOut both use it.
	 */
	private ObtenerInfoCertificadoSoapBindingStub oServ;
	
	public ClienteObtenerInfo(String urlServicio) throws ServiceException {
		super();
		getServicio(urlServicio);
	}
	
	public String obtenerInfo(String cPeticionXML) throws RemoteException {
		return oServ.obtenerInfoCertificado(cPeticionXML);
	}


	/**
	 * Uses the given URL, or else the bundle key. If neither yields a valid URL, it calls the
	 * no-argument getter, which uses the locator's built-in default address. Both branches build
	 * the locator with the client engine configuration from BalanceaConfig.
	 */
	private void getServicio(String urlServicio) throws ServiceException {
		URL endpoint = null;
		ResourceBundle oRes = null;

		try {
			
			
			// nos traemos la URL del servicio de peticion
			if (urlServicio == null || urlServicio.equals("") ) {
				// With no URL given, the address comes from the url.obtenerInfo key. Any
				// failure, such as a missing bundle or a malformed URL, leaves endpoint null.
				oRes = ResourceBundle.getBundle("es.telneno.firma.properties.afirmawss",Locale.getDefault(),this.getClass().getClassLoader());
				urlServicio = oRes.getString("url.obtenerInfo");
			} 
			endpoint = new URL(urlServicio);
		}
		catch (Exception ex) {}
		
		if (endpoint == null) {
			oServ = (ObtenerInfoCertificadoSoapBindingStub) new ValidacionServiceLocator(BalanceaConfig.newFactory("").getClientEngineConfig()).getObtenerInfoCertificado();
		}else {
			oServ = (ObtenerInfoCertificadoSoapBindingStub) new ValidacionServiceLocator(BalanceaConfig.newFactory("").getClientEngineConfig()).getObtenerInfoCertificado(endpoint);
		}
	}
	
	public void setTimeOut(int _timeOut)
	{
		// A zero timeout is ignored, which leaves the stub's current timeout in place.
		if(_timeOut!=0)
		{
			oServ.setTimeout(_timeOut);
		}
	}
	
}
