/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47 and the JDK.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;

public class SignerInfo {

    private final SignerInformation signer;

    SignerInfo(SignerInformation signer) {
        this.signer = signer;
    }

    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        SignerId id = signer.getSID();
        try {
            return new IssuerAndSerialNumber(new X500Principal(id.getIssuer().getEncoded()), id.getSerialNumber());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The algorithm the signer digested the content with. */
    public AlgorithmID getDigestAlgorithm() {
        return new AlgorithmID(new ObjectID(signer.getDigestAlgOID()));
    }
}
