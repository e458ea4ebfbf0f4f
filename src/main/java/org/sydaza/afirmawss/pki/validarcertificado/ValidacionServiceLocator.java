package org.sydaza.afirmawss.pki.validarcertificado;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.sydaza.afirmawss.pki.certificados.Configuracion;

/**
 * Localizador Axis del puerto ValidarCertificado de @firma. La dirección por defecto es la
 * configurada en afirmawss.properties (url.validarCertificado).
 */
public class ValidacionServiceLocator extends Service implements ValidacionService {

	/**
	 * Los stubs creados por este localizador usan la configuración Axis dada.
	 */
	public ValidacionServiceLocator(EngineConfiguration config) {
		super(config);
	}

	public String getValidarCertificadoAddress() {
		return Configuracion.getURLValidarCertificado();
	}

	public Validacion getValidarCertificado() throws ServiceException {
		try {
			return getValidarCertificado(new URL(getValidarCertificadoAddress()));
		} catch (MalformedURLException e) {
			throw new ServiceException(e);
		}
	}

	public Validacion getValidarCertificado(URL portAddress) throws ServiceException {
		try {
			ValidarCertificadoSoapBindingStub _stub = new ValidarCertificadoSoapBindingStub(portAddress, this);
			_stub.setPortName("ValidarCertificado");
			return _stub;
		} catch (AxisFault e) {
			throw new ServiceException(e);
		}
	}
}
