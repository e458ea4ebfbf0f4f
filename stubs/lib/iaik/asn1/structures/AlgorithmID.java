/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47 and the JDK.
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class AlgorithmID {

    public static final AlgorithmID sha1 = new AlgorithmID(new ObjectID("1.3.14.3.2.26"));

    private final ObjectID algorithm;

    public AlgorithmID(ObjectID algorithm) {
        this.algorithm = algorithm;
    }

    public ObjectID getAlgorithm() {
        return algorithm;
    }
}
