/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47.
 */
package iaik.asn1;

public class CodingException extends Exception {
    private static final long serialVersionUID = 1L;

    public CodingException(String message) {
        super(message);
    }
}
