/*
 * Stand-in for the maker's date type (org.sydaza.agencia.tipos.Fecha), which is not served:
 * a date with a default output pattern.
 */
package org.sydaza.agencia.tipos;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Fecha implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date value = new Date();
    private String formatoDefecto = "dd/MM/yyyy HH:mm:ss";

    /** Sets the date to now. */
    public void setValue() {
        value = new Date();
    }

    public void setValue(Date date) {
        value = new Date(date.getTime());
    }

    public Date getValue() {
        return new Date(value.getTime());
    }

    public void setFormatoDefecto(String pattern) {
        formatoDefecto = pattern;
    }

    public String toString(String pattern) {
        return new SimpleDateFormat(pattern).format(value);
    }

    @Override
    public String toString() {
        return toString(formatoDefecto);
    }
}
