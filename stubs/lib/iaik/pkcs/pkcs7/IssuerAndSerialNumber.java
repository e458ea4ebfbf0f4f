/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47 and the JDK.
 */
package iaik.pkcs.pkcs7;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

public class IssuerAndSerialNumber {

    private final X500Principal issuer;
    private final BigInteger serial;

    IssuerAndSerialNumber(X500Principal issuer, BigInteger serial) {
        this.issuer = issuer;
        this.serial = serial;
    }

    public IssuerAndSerialNumber(java.security.cert.X509Certificate certificate) {
        this(certificate.getIssuerX500Principal(), certificate.getSerialNumber());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof IssuerAndSerialNumber)) {
            return false;
        }
        IssuerAndSerialNumber that = (IssuerAndSerialNumber) other;
        return issuer.equals(that.issuer) && serial.equals(that.serial);
    }

    @Override
    public int hashCode() {
        return issuer.hashCode() ^ serial.hashCode();
    }
}
