package es.telneno.excepciones;

import es.telneno.representacion.html.RepresentacionHtml;

import java.util.Locale;

/**
 * Excepción internacionalizada.
 */
public class ExcepcionInternacionalizada extends Exception
    implements RepresentacionHtml {
    public ExcepcionInternacionalizada() {
        // Uses the default locale, and no message is set.
        this(Locale.getDefault());
    }

    /**
     * Constructor de la clase
     *
     * @param exc Mensaje de la excepción
     */
    public ExcepcionInternacionalizada(String exc) {
        super(exc);
    }

    /**
     * Constructor de la clase
     *
     * @param loc Localización
     */
    public ExcepcionInternacionalizada(Locale loc) {
    }

    public String getHtml() {
        // Throwable's getLocalizedMessage returns getMessage(). It is null when no message is set.
        return super.getLocalizedMessage();
    }
}
