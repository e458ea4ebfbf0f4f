/*
 * Stand-in for the IAIK JCE provider class (commercial, not served). The other IAIK stand-ins call
 * BouncyCastle directly, so this provider registers no algorithms of its own: inserted at position 2
 * by FirmadorFactory, it leaves the JDK's algorithms as they were.
 */
package iaik.security.provider;

import java.security.Provider;

public class IAIK extends Provider {
    private static final long serialVersionUID = 1L;

    public IAIK() {
        super("IAIK", 1.0, "Stand-in of the IAIK provider");
    }
}
