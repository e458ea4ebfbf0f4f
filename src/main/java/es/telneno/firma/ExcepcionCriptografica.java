package es.telneno.firma;

import es.telneno.excepciones.ExcepcionAnidada;

/**
 * Excepción lanzada cuando ocurre cualquier error en las operaciones criptográficas
 *
 */
public class ExcepcionCriptografica
extends ExcepcionAnidada {

    /**
     * Constructor de la clase
     *
     * @param arg0 Descripción del error
     */
    public ExcepcionCriptografica(String arg0) {
        // Message only, with no nested exception.
        super(arg0);
    }

    /**
     * Constructor de la clase
     *
     * @param t Excepción original
     */
    public ExcepcionCriptografica(Throwable t) {
        // Keeps t as the nested exception. The message stays null, so getMessage returns t's
        // message.
        super(t);
    }
}
