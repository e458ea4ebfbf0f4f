/*
 * Remote contract for one call: an XML request string goes in and the reply string comes out.
 */
package org.sydaza.afirmawss.pki.validarfirma;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Firma extends Remote {
		
	    public String validarFirma(String cPeticionXML) throws RemoteException;
}
