/*
 * Stand-in for the maker's Viafirma client library (remote mobile signing service, not served): the fields
 * and scripts of a page signed from a mobile, an operation id computed from the format and the text, and the
 * unwrapping of the form in which the service hands back a signature, "VIAFIRMA|<operation id>|<signature>".
 * On a mobile the texts of a multiple signature travel in Base64 (original_campo_i).
 */
package org.sydaza.dgtic.movil.firma;

import es.telneno.firma.ElementoFirmable;
import es.telneno.firma.ElementoFirmableMultiple;
import es.telneno.firma.GeneradorDatosAFirmarMultiple;
import es.telneno.firma.formatos.SignatureConfiguration;

import java.security.MessageDigest;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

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

    public static String prepareFirmaMovil(int formato, ElementoFirmable elemento, SignatureConfiguration configuracion)
            throws ViafirmaException {
        if (elemento == null) {
            throw new ViafirmaException("Nada que firmar");
        }
        return "VF-" + resumen(formato + ":" + elemento.getDatosAFirmar());
    }

    public static String prepareFirmaMovil(GeneradorDatosAFirmarMultiple multiple) throws ViafirmaException {
        if (multiple == null || multiple.getElementoMultiple().isEmpty()) {
            throw new ViafirmaException("Nada que firmar");
        }
        StringBuilder todo = new StringBuilder();
        for (ElementoFirmableMultiple e : multiple.getElementoMultiple()) {
            todo.append(e.getFormato()).append(':').append(e.getDatosAfirmar().getDatosAFirmar()).append('|');
        }
        return "VF-" + resumen(todo.toString());
    }

    public static String getInputMovil(String campo) {
        return "<input type='hidden' id='" + campo + "' name='" + campo + "' />\n";
    }

    public static String getInputMovil(String campo, GeneradorDatosAFirmarMultiple multiple) throws ViafirmaException {
        StringBuilder html = new StringBuilder();
        int i = 0;
        for (ElementoFirmableMultiple e : multiple.getElementoMultiple()) {
            String texto = e.getDatosAfirmar().getDatosAFirmar();
            try {
                texto = Base64.getEncoder().encodeToString(texto.getBytes("UTF-8"));
            } catch (java.io.UnsupportedEncodingException ex) {
                throw new ViafirmaException(ex.getMessage());
            }
            html.append(getInputMovil(campo + "_" + i))
                .append("<input type='hidden' name='formato_").append(i).append("' value='").append(e.getFormato()).append("' />\n")
                .append("<input type='hidden' name='original_").append(campo).append('_').append(i).append("' value='")
                .append(texto).append("' />\n");
            i++;
        }
        return html.toString();
    }

    /** Script that opens the signing on the mobile and polls, every intervalo seconds up to espera, for its result. */
    public static String getScriptFirmaMovil(HttpServletRequest request, String operacion, String campo, int espera, int intervalo) {
        return script("firmaMovil", request, operacion, campo, espera, intervalo);
    }

    public static String getScriptFirmaMultipleMovil(HttpServletRequest request, String operacion, String campo, int espera, int intervalo) {
        return script("firmaMovilMultiple", request, operacion, campo, espera, intervalo);
    }

    public static String getScriptFuncionFirmarMovil() {
        return "function firmar() { return firmaMovil(); }\n";
    }

    private static String script(String funcion, HttpServletRequest request, String operacion, String campo, int espera, int intervalo) {
        return "var operacionMovil = {id: '" + operacion + "', campo: '" + campo + "', espera: " + espera + ", intervalo: " + intervalo
            + ", retorno: '" + request.getContextPath() + "/viafirma/resultado'};\n"
            + "function " + funcion + "() {\n"
            + "  window.location.href = 'viafirma://firmar?operacion=' + operacionMovil.id;\n"
            + "  return true;\n}\n";
    }

    private static String resumen(String texto) throws ViafirmaException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(texto.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new ViafirmaException(e.getMessage());
        }
    }
}
