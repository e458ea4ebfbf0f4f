package org.sydaza.afirmawss.pki;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.XMLType;

/**
 * Base de los stubs Axis de los servicios de @firma: cada operación envía el XML de la petición
 * y devuelve el XML de la respuesta (RPC/encoded, un parámetro in0 de tipo xsd:string).
 */
public abstract class StubAfirma extends Stub {

	protected StubAfirma(URL endpointURL, javax.xml.rpc.Service service) {
		super.service = (service == null) ? new org.apache.axis.client.Service() : service;
		super.cachedEndpoint = endpointURL;
	}

	/**
	 * Llama a la operación del servicio, que tiene el mismo nombre que él
	 * (espacio de nombres http://afirmaws/services/ + servicio).
	 */
	protected String invocar(String servicio, String peticionXML) throws RemoteException {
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
		call.setOperationName(new QName("http://afirmaws/services/" + servicio, servicio));
		call.addParameter("in0", XMLType.XSD_STRING, ParameterMode.IN);
		call.setReturnType(XMLType.XSD_STRING);
		return (String) call.invoke(new Object[] { peticionXML });
	}
}
