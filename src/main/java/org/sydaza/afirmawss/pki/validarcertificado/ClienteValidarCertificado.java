package org.sydaza.afirmawss.pki.validarcertificado;

import es.telneno.firma.handlers.BalanceaConfig;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.log4j.Logger;
import org.sydaza.agencia.recursos.logging.LoggerFactory;

/**
 * Provee el cliente que llama al servicio de validaciOn de certificados.
 */
public class ClienteValidarCertificado implements Serializable {
	private static final long serialVersionUID = -2548896081472417775L;
	/**
	 * Built once by the constructor and reused by every call; the cast requires the locator to
	 * return ValidarCertificadoSoapBindingStub.
	 */
	private ValidarCertificadoSoapBindingStub oServ;
	public static final Logger log = LoggerFactory.getLogger("MODULOFIRMA");

	/**
	 * Constructor.
	 * 
	 * @param urlServicio
	 *            la url de servicio de validar certificado.
	 * @throws ServiceException
	 *             si se produce algun error durante la creacion del servicio
	 */
	public ClienteValidarCertificado(String urlServicio) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.debug("Instanciando la clase cliente. Voy a hacer el getServicio '" + urlServicio + "'");
		}
		// Must run before anything else, since validarCertificado and setTimeOut use oServ without
		// a null check.
		getServicio(urlServicio);
		if (log.isDebugEnabled()) {
			log.debug("Acabo de hacer el getServicio");
		}
	}

	/**
	 * invoca al servicio de validar certificado
	 * 
	 * @param cPeticionXML
	 *            El xml con los datos de entrada
	 * @return El xml con la respuesta
	 * @throws RemoteException
	 *             si se produce error de servidor remoto
	 * @throws SocketTimeoutException
	 *             si la peticion excede del tiempo de espera
	 */
	public String validarCertificado(String cPeticionXML) throws RemoteException, SocketTimeoutException {
		if (log.isDebugEnabled()) {
			log.debug("llamando al m\u00e9todo validar certificado petici\u00f3n: " + cPeticionXML);
		}
		return oServ.validarCertificado(cPeticionXML);
	}

	private void getServicio(String urlServicio) throws ServiceException {
		URL endpoint = null;
		try {// puede que no pueda instanciar la URL
			if (log.isDebugEnabled()) {
				log.debug("Dentro de getServicio, antes de instanciar la url del servicio: " + urlServicio);
			}
			// A null or malformed URL throws here; the exception is dropped and endpoint stays
			// null.
			endpoint = new URL(urlServicio);
		} catch (Exception e) {
		}

		if (log.isDebugEnabled()) {
			log.debug("Dentro de getServicio, despu\u00e9s de instanciar la url del servicio: " + urlServicio);
		}

		// Without a usable URL the locator's no-argument port is used, so a bad address does not
		// stop construction.
		if (endpoint == null)
			oServ = (ValidarCertificadoSoapBindingStub) new ValidacionServiceLocator(BalanceaConfig.newFactory("").getClientEngineConfig()).getValidarCertificado();
		else
			oServ = (ValidarCertificadoSoapBindingStub) new ValidacionServiceLocator(BalanceaConfig.newFactory("").getClientEngineConfig()).getValidarCertificado(endpoint);
	}

	/**
	 * permite establecer un tiempo mAximo con el que se va a esperar una
	 * respuesta del servidor
	 * 
	 * @param _timeOut
	 *            tiempo MAXIMO de espera por respuesta, expresado en
	 *            milisegundos
	 */
	public void setTimeOut(int _timeOut) {
		// Zero keeps the stub's current timeout; any other value, negatives included, is passed on
		// as is.
		if (_timeOut != 0)
			oServ.setTimeout(_timeOut);
	}
}
