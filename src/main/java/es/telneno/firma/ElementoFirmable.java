package es.telneno.firma;

import java.io.Serializable;

/**
 * Interface a implementar por los documentos firmables
 *
 */
public interface ElementoFirmable extends Serializable {
    /**
     * Devuelve los datos a firmar
     */
    public String getDatosAFirmar();
}
