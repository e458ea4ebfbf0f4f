package es.telneno.firma;

/**
 * Excepción generada cuando el certificado suministrado está caducado
 *
 */
public class ExcepcionCertificadoCaducado extends ExcepcionCertificadoNoValido {
    /**
     * Constructor de la clase
     */
    ExcepcionCertificadoCaducado() {
        // The constructors are package-private, so only es.telneno.firma creates this exception.
        // Callers can catch it as ExcepcionCertificadoNoValido.
        super("El certificado suministrado está caducado");
    }

    /**
     * Constructor de la clase
     *
     * @param desc Descripción del error
     */
    ExcepcionCertificadoCaducado(String desc) {
        super(desc);
    }
}
