/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47 and the JDK.
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AlgorithmID {

    private final ObjectID algorithm;

    public AlgorithmID(ObjectID algorithm) {
        this.algorithm = algorithm;
    }

    public ObjectID getAlgorithm() {
        return algorithm;
    }

    /** A digest of this algorithm, which the JDK's providers know by its object identifier. */
    public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm.getID());
    }
}
