package org.sydaza.afirmawss.pki.validarcertificado;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.XMLType;

/**
 * Stub Axis del servicio ValidarCertificado de @firma: envía el XML de la petición y devuelve el XML
 * de la respuesta.
 */
public class ValidarCertificadoSoapBindingStub extends Stub implements Validacion {

	public ValidarCertificadoSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		super.service = (service == null) ? new org.apache.axis.client.Service() : service;
		super.cachedEndpoint = endpointURL;
	}

	public String validarCertificado(String peticionXML) throws RemoteException {
		Call call;
		try {
			call = super._createCall();
		} catch (javax.xml.rpc.ServiceException e) {
			throw new AxisFault("Error al crear la llamada al servicio", e);
		}
		call.setTargetEndpointAddress(super.cachedEndpoint);
		if (super.cachedTimeout != null) {
			call.setTimeout(super.cachedTimeout);
		}
		call.setOperationName(new QName("http://afirmaws/services/ValidarCertificado", "ValidarCertificado"));
		call.addParameter("in0", XMLType.XSD_STRING, ParameterMode.IN);
		call.setReturnType(XMLType.XSD_STRING);
		return (String) call.invoke(new Object[] { peticionXML });
	}
}
