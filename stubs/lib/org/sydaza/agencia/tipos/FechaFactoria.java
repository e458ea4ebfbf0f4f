/*
 * Stand-in for the maker's date factory (org.sydaza.agencia.tipos.FechaFactoria), which is not served.
 */
package org.sydaza.agencia.tipos;

public class FechaFactoria {

    /** A new date set to now. */
    public static Fecha getInstance() {
        return new Fecha();
    }
}
