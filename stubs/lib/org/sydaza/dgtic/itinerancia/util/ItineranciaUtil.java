/*
 * Stand-in for the maker's itinerant-signing library (remote signing service, not served): the fields and
 * scripts of a page whose signature a remote signer of the user's itinerant session makes. The remote
 * signer writes "CARFIRMA|<operation id>|<signature>" into the field.
 */
package org.sydaza.dgtic.itinerancia.util;

import es.telneno.firma.ElementoFirmableMultiple;
import es.telneno.firma.GeneradorDatosAFirmarMultiple;

public class ItineranciaUtil {

    public static String getInput(String campo) {
        return "<input type='hidden' id='" + campo + "' name='" + campo + "' />\n";
    }

    /** One field per element (campo_i), with its format (formato_i) and text (original_campo_i). */
    public static String getInput(String campo, GeneradorDatosAFirmarMultiple multiple) {
        StringBuilder html = new StringBuilder();
        int i = 0;
        for (ElementoFirmableMultiple e : multiple.getElementoMultiple()) {
            html.append(getInput(campo + "_" + i))
                .append("<input type='hidden' name='formato_").append(i).append("' value='").append(e.getFormato()).append("' />\n")
                .append("<input type='hidden' name='original_").append(campo).append('_').append(i).append("' value='")
                .append(e.getDatosAfirmar().getDatosAFirmar().replace("'", "&#39;")).append("' />\n");
            i++;
        }
        return html.toString();
    }

    public static String getScriptFirma(String operacion, String campo, String sesion, String solicitarPin, String avisarPin) {
        return script("firmaItinerante", operacion, campo, sesion, solicitarPin, avisarPin);
    }

    public static String getScriptFirmaMultiple(String operacion, String campo, String sesion, String solicitarPin, String avisarPin) {
        return script("firmaItineranteMultiple", operacion, campo, sesion, solicitarPin, avisarPin);
    }

    public static String getScriptFuncionFirmar() {
        return "function firmar() { return firmaItinerante(); }\n";
    }

    private static String script(String funcion, String operacion, String campo, String sesion, String solicitarPin, String avisarPin) {
        return "var operacionItinerante = {id: '" + operacion + "', campo: '" + campo + "', sesion: '" + sesion
            + "', solicitarPin: '" + solicitarPin + "', avisarPin: '" + avisarPin + "'};\n"
            + "function " + funcion + "() {\n"
            + "  window.open('/itinerancia/firmar?sesion=' + operacionItinerante.sesion + '&operacion=' + operacionItinerante.id, 'itinerancia');\n"
            + "  return true;\n}\n";
    }
}
