/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

/** Any ASN.1 character string (PrintableString, UTF8String, IA5String, ...). */
public class ASN1String extends ASN1Object {
    private final String text;

    ASN1String(ASN1Primitive object, String text) {
        super(object);
        this.text = text;
    }

    /** The text, as String. */
    @Override
    public Object getValue() {
        return text;
    }
}
