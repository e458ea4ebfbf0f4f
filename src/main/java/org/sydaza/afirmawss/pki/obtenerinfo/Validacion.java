/*
 * Remote contract for one call: an XML string goes in and a string comes back.
 */
package org.sydaza.afirmawss.pki.obtenerinfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Validacion extends Remote {
	public String obtenerInfoCertificado(String arg0) throws RemoteException;
}
