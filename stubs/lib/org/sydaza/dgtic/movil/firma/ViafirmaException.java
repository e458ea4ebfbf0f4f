/*
 * Stand-in for the maker's Viafirma client library (remote mobile signing service, not served).
 */
package org.sydaza.dgtic.movil.firma;

public class ViafirmaException extends Exception {
    private static final long serialVersionUID = 1L;

    public ViafirmaException(String message) {
        super(message);
    }
}
