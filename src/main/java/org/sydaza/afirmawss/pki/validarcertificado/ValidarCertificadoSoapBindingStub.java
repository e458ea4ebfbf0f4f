package org.sydaza.afirmawss.pki.validarcertificado;

import java.net.URL;
import java.rmi.RemoteException;

import org.apache.axis.AxisFault;
import org.sydaza.afirmawss.pki.StubAfirma;

/**
 * Stub Axis del servicio ValidarCertificado de @firma: envía el XML de la petición y devuelve el XML
 * de la respuesta.
 */
public class ValidarCertificadoSoapBindingStub extends StubAfirma implements Validacion {

	public ValidarCertificadoSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		super(endpointURL, service);
	}

	public String validarCertificado(String peticionXML) throws RemoteException {
		return invocar("ValidarCertificado", peticionXML);
	}
}
