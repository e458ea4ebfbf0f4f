/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectID extends ASN1Object {

    public static final ObjectID pkcs7_signedData = new ObjectID("1.2.840.113549.1.7.2");

    private final String id;

    public ObjectID(String id) {
        super(new ASN1ObjectIdentifier(id));
        this.id = id;
    }

    public static ObjectID getObjectID(String id) {
        return new ObjectID(id);
    }

    /** The dotted form, e.g. "2.5.29.31". */
    public String getID() {
        return id;
    }

    @Override
    public Object getValue() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectID && id.equals(((ObjectID) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
