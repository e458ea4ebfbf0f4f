package es.telneno.firma;

/**
 * Excepción generada cuando el certificado suministrado ha sido revocado
 *
 */
public class ExcepcionCertificadoRevocado
    extends ExcepcionCertificadoNoValido {
    /**
     * Constructor de la clase
     */
    ExcepcionCertificadoRevocado() {
        // The constructors are package-private, so only es.telneno.firma creates this exception.
        // Callers can catch it as ExcepcionCertificadoNoValido.
        super(
                "El certificado suministrado ha sido revocado por la entidad emisora");
    }

    /**
     * Constructor de la clase
     *
     * @param desc Descripción del error
     */
    ExcepcionCertificadoRevocado(String desc) {
        super(desc);
    }
}
