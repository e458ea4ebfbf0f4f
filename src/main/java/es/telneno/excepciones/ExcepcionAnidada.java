package es.telneno.excepciones;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Excepción capaz de manejar una excepción original
 */
public class ExcepcionAnidada extends ExcepcionInternacionalizada {
    /**
     * Excepción original
     */
    protected Throwable excepcionAnidada;

    /**
     * Constructor de la clase.
     */
    public ExcepcionAnidada() {
    }

    /**
     * Constructor de la clase.
     * @param exc Mensaje de la excepción
     */
    public ExcepcionAnidada(String exc) {
        super(exc);
    }

    /**
     * Constructor de la clase.
     *
     * @param loc Localización
     */
    public ExcepcionAnidada(Locale loc) {
        super(loc);
    }

    /**
     * Constructor de la clase.
     *
     * @param loc Localización
     * @param e   Excepción raiz
     */
    public ExcepcionAnidada(Locale loc, Throwable e) {
        super(loc);
        excepcionAnidada = e;
    }

    /**
     * Constructor de la clase.
     *
     * @param e Excepción raiz
     */
    public ExcepcionAnidada(Throwable e) {
        // The implicit no-argument superclass constructor leaves the message null, so getMessage
        // and getLocalizedMessage return the nested exception's message.
        setExcepcionAnidada(e);
    }

    /**
     * Devuelve la excepción raíz
     *
     * @return Excepción raíz
     */
    public Throwable getExcepcionAnidada() {
        return excepcionAnidada;
    }

    /**
     * Asigna la excepción raíz
     * @param e Excepción raiz
     */
    public void setExcepcionAnidada(Throwable e) {
        excepcionAnidada = e;
    }

    /**
     * Imprime el stack por la salida de error
     */
    public void printStackTrace() {
        // Goes through the PrintStream overload so the nested trace is printed after this one.
        printStackTrace(System.err);
    }

    /**
     * Imprime el stack en la salida indicada. Imprime el stack completo de la
     * excepción original.
     *
     * @param writer Salida donde imprimir
     */
    public void printStackTrace(PrintWriter writer) {
        // Prints this exception's own trace first, then a separator and the nested trace. The
        // nested exception is kept in its own field and is never passed to initCause here, so the
        // standard trace would not show it.
        super.printStackTrace(writer);
        if (excepcionAnidada != null) {
            writer.println("Excepcion original ---------------------------------");
            excepcionAnidada.printStackTrace(writer);
        }
    }

    /**
     * Imprime el stack en la salida indicada. Imprime el stack completo de la
     * excepción original.
     *
     * @param out Salida donde imprimir
     */
    public void printStackTrace(PrintStream out) {
        super.printStackTrace(out);
        if (excepcionAnidada != null) {
            out.println("Excepcion original ---------------------------------");
            excepcionAnidada.printStackTrace(out);
        }
    }

    /**
     * Devuelve el mensaje de error localizado
     *
     * @return Mensaje de la excepción localizado
     */
    public String getLocalizedMessage() {
        // This exception's own message wins. The nested message is used only when the own one is
        // null, and null is returned when both are null.
        if (super.getLocalizedMessage() == null && excepcionAnidada != null) {
            return excepcionAnidada.getLocalizedMessage();
        }

        return super.getLocalizedMessage();
    }

    /**
     * Devuelve el mensaje de error.
     *
     * @return Mensaje de la excepción
     */
    public String getMessage() {
        // Same rule as getLocalizedMessage: fall back to the nested message only when the own
        // message is null.
        if (super.getMessage() == null && excepcionAnidada != null) {
            return excepcionAnidada.getMessage();
        }

        return super.getMessage();
    }
}
