/*
 * Stand-in for the maker's CarFirma client library (remote signing service, not served): unwraps the
 * signature that the service hands back as "CARFIRMA|<operation id>|<signature>".
 */
package org.sydaza.dgtic.carfirma.adaptadores;

import org.sydaza.dgtic.carfirma.util.CarFirmaUtil;

public class CarFirmaAdaptadorFirma {

    /** The signature inside the wrapped form, or null when the text is not one. */
    public static String getDocumentoFirmadoString(String envuelta) {
        if (!CarFirmaUtil.isCarFirmaString(envuelta)) {
            return null;
        }
        int separador = envuelta.indexOf('|', CarFirmaUtil.PREFIJO.length());
        return separador < 0 ? null : envuelta.substring(separador + 1);
    }
}
