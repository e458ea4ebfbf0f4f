/*
 * Stand-in for the maker's CarFirma client library (remote itinerant signing service, not served): registers
 * the text to sign as an operation, whose id it computes from the format and the text, and unwraps the
 * signature that the service hands back as "CARFIRMA|<operation id>|<signature>".
 */
package org.sydaza.dgtic.carfirma.adaptadores;

import es.telneno.firma.ElementoFirmable;
import es.telneno.firma.ElementoFirmableMultiple;
import es.telneno.firma.GeneradorDatosAFirmarMultiple;
import es.telneno.firma.formatos.SignatureConfiguration;

import java.security.MessageDigest;

import org.sydaza.dgtic.carfirma.excepciones.CarFirmaException;
import org.sydaza.dgtic.carfirma.util.CarFirmaUtil;

public class CarFirmaAdaptadorFirma {

    /** The id of the operation that signs the element's text in the given format. */
    public static String prepararFirma(int formato, ElementoFirmable elemento, SignatureConfiguration configuracion)
            throws CarFirmaException {
        if (elemento == null) {
            throw new CarFirmaException("Nada que firmar");
        }
        return "CF-" + resumen(formato + ":" + elemento.getDatosAFirmar());
    }

    /** The id of the operation that signs every element of the multiple signature. */
    public static String prepararFirma(GeneradorDatosAFirmarMultiple multiple) throws CarFirmaException {
        if (multiple == null || multiple.getElementoMultiple().isEmpty()) {
            throw new CarFirmaException("Nada que firmar");
        }
        StringBuilder todo = new StringBuilder();
        for (ElementoFirmableMultiple e : multiple.getElementoMultiple()) {
            todo.append(e.getFormato()).append(':').append(e.getDatosAfirmar().getDatosAFirmar()).append('|');
        }
        return "CF-" + resumen(todo.toString());
    }

    private static String resumen(String texto) throws CarFirmaException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(texto.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new CarFirmaException(e.getMessage());
        }
    }

    /** The signature inside the wrapped form, or null when the text is not one. */
    public static String getDocumentoFirmadoString(String envuelta) {
        if (!CarFirmaUtil.isCarFirmaString(envuelta)) {
            return null;
        }
        int separador = envuelta.indexOf('|', CarFirmaUtil.PREFIJO.length());
        return separador < 0 ? null : envuelta.substring(separador + 1);
    }
}
