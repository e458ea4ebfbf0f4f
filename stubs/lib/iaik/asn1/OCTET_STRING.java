/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1OctetString;

public class OCTET_STRING extends ASN1Object {
    OCTET_STRING(ASN1OctetString octets) {
        super(octets);
    }

    /** The octets, as byte[]. */
    @Override
    public Object getValue() {
        return ((ASN1OctetString) object).getOctets();
    }
}
