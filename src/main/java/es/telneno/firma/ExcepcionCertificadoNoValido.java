package es.telneno.firma;

/**
 * Excepción genérica lanzada cuando el certificado suministrado a una función
 * del módulo firmador no es válido
 *
 */
public class ExcepcionCertificadoNoValido extends Exception {
    /**
     * Constructor de la clase
     */
    public ExcepcionCertificadoNoValido() {
        // A plain checked Exception, not an ExcepcionAnidada, so it carries no nested exception.
        // This is the default message.
        super("El certificado suministrado no es válido");
    }

    /**
     * Constructor de la clase
     *
     * @param s Descripción del error
     */
    public ExcepcionCertificadoNoValido(String s) {
        super(s);
    }
}
