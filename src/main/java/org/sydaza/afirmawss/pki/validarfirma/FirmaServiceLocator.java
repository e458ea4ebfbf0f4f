package org.sydaza.afirmawss.pki.validarfirma;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.sydaza.afirmawss.pki.certificados.Configuracion;

/**
 * Localizador Axis del puerto ValidarFirma de @firma. La dirección por defecto es la
 * configurada en afirmawss.properties (url.validarFirma).
 */
public class FirmaServiceLocator extends Service implements FirmaService {

	/**
	 * Los stubs creados por este localizador usan la configuración Axis dada.
	 */
	public FirmaServiceLocator(EngineConfiguration config) {
		super(config);
	}

	public String getValidarFirmaAddress() {
		return Configuracion.getURLValidarFirma();
	}

	public Firma getValidarFirma() throws ServiceException {
		try {
			return getValidarFirma(new URL(getValidarFirmaAddress()));
		} catch (MalformedURLException e) {
			throw new ServiceException(e);
		}
	}

	public Firma getValidarFirma(URL portAddress) throws ServiceException {
		try {
			ValidarFirmaSoapBindingStub _stub = new ValidarFirmaSoapBindingStub(portAddress, this);
			_stub.setPortName("ValidarFirma");
			return _stub;
		} catch (AxisFault e) {
			throw new ServiceException(e);
		}
	}
}
