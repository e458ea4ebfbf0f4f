package org.sydaza.afirmawss.pki.obtenerinfo;

import java.net.URL;
import java.rmi.RemoteException;

import org.apache.axis.AxisFault;
import org.sydaza.afirmawss.pki.StubAfirma;

/**
 * Stub Axis del servicio ObtenerInfoCertificado de @firma: envía el XML de la petición y devuelve el XML
 * de la respuesta.
 */
public class ObtenerInfoCertificadoSoapBindingStub extends StubAfirma implements Validacion {

	public ObtenerInfoCertificadoSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		super(endpointURL, service);
	}

	public String obtenerInfoCertificado(String peticionXML) throws RemoteException {
		return invocar("ObtenerInfoCertificado", peticionXML);
	}
}
