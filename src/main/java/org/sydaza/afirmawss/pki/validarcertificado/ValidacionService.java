/*
 * Service contract that yields the validation port, either at its default address, which it also
 * reports, or at a given URL.
 */
package org.sydaza.afirmawss.pki.validarcertificado;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface ValidacionService extends Service {
    public String getValidarCertificadoAddress();
    public Validacion getValidarCertificado() throws ServiceException;
    public Validacion getValidarCertificado(URL portAddress) throws ServiceException;
}
