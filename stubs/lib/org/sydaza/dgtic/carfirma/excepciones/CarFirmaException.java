/*
 * Stand-in for the maker's CarFirma client library (remote signing service, not served).
 */
package org.sydaza.dgtic.carfirma.excepciones;

public class CarFirmaException extends Exception {
    private static final long serialVersionUID = 1L;

    public CarFirmaException(String message) {
        super(message);
    }
}
