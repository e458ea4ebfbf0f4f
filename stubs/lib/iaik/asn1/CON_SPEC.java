/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1TaggedObject;

/** A context-specific tagged value. */
public class CON_SPEC extends ASN1Object {

    private final Object value;

    CON_SPEC(ASN1TaggedObject tagged) {
        super(tagged);
        // BouncyCastle reads an implicitly tagged primitive value as an octet string of its contents
        if (!tagged.isExplicit() && tagged.getObject() instanceof ASN1OctetString) {
            value = ((ASN1OctetString) tagged.getObject()).getOctets();
        } else {
            value = create(tagged.getObject());
        }
    }

    /** The inner ASN1Object of an explicit tag, or the content bytes of an implicit primitive one. */
    @Override
    public Object getValue() {
        return value;
    }

    public int getAsnType() {
        return ((ASN1TaggedObject) object).getTagNo();
    }
}
