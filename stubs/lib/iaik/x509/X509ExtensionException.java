/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served).
 */
package iaik.x509;

public class X509ExtensionException extends Exception {
    private static final long serialVersionUID = 1L;

    public X509ExtensionException(String message) {
        super(message);
    }
}
