package org.sydaza.afirmawss.pki.validarfirma;

import java.net.URL;
import java.rmi.RemoteException;

import org.apache.axis.AxisFault;
import org.sydaza.afirmawss.pki.StubAfirma;

/**
 * Stub Axis del servicio ValidarFirma de @firma: envía el XML de la petición y devuelve el XML
 * de la respuesta.
 */
public class ValidarFirmaSoapBindingStub extends StubAfirma implements Firma {

	public ValidarFirmaSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		super(endpointURL, service);
	}

	public String validarFirma(String peticionXML) throws RemoteException {
		return invocar("ValidarFirma", peticionXML);
	}
}
