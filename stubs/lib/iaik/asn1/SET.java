/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47.
 */
package iaik.asn1;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Primitive;

public class SET extends ASN1Object.Constructed {
    SET(ASN1Primitive object, Enumeration<?> elements) {
        super(object, elements);
    }
}
