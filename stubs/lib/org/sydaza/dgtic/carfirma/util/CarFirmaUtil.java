/*
 * Stand-in for the maker's CarFirma client library (remote signing service, not served): recognises the
 * wrapped form in which the service hands back a signature, "CARFIRMA|<operation id>|<signature>".
 */
package org.sydaza.dgtic.carfirma.util;

public class CarFirmaUtil {

    public static final String PREFIJO = "CARFIRMA|";

    public static boolean isCarFirmaString(String firma) {
        return firma != null && firma.startsWith(PREFIJO);
    }
}
