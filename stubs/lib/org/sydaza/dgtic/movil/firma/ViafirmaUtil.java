/*
 * Stand-in for the maker's Viafirma client library (remote mobile signing service, not served): recognises
 * and unwraps the form in which the service hands back a signature, "VIAFIRMA|<operation id>|<signature>".
 */
package org.sydaza.dgtic.movil.firma;

public class ViafirmaUtil {

    public static final String PREFIJO = "VIAFIRMA|";

    public static boolean isViaFirmaString(String firma) {
        return firma != null && firma.startsWith(PREFIJO);
    }

    /** The signature inside the wrapped form, or null when the text is not one. */
    public static String getDocumentoFirmadoString(String envuelta) {
        if (!isViaFirmaString(envuelta)) {
            return null;
        }
        int separador = envuelta.indexOf('|', PREFIJO.length());
        return separador < 0 ? null : envuelta.substring(separador + 1);
    }
}
