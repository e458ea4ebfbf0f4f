/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.46 and the JDK.
 */
package iaik.pkcs.pkcs7;

import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;

public class SignerInfo {

    private final SignerInformation signer;

    SignerInfo(SignerInformation signer) {
        this.signer = signer;
    }

    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        SignerId id = signer.getSID();
        return new IssuerAndSerialNumber(id.getIssuer(), id.getSerialNumber());
    }
}
