/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served).
 */
package iaik.x509;

import iaik.asn1.ObjectID;

/** A certificate extension. */
public class V3Extension {

    private final ObjectID oid;
    private final byte[] value;

    public V3Extension(ObjectID oid, byte[] value) {
        this.oid = oid;
        this.value = value;
    }

    public ObjectID getObjectID() {
        return oid;
    }

    /** The DER encoding of the extension's value (the contents of extnValue). */
    public byte[] getValue() {
        return value.clone();
    }
}
