/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47 and the JDK.
 */
package iaik.pkcs;

public class PKCSException extends Exception {
    private static final long serialVersionUID = 1L;

    public PKCSException(String message) {
        super(message);
    }
}
