/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47.
 */
package iaik.asn1;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/** An ASN.1 value: a BouncyCastle object seen through the IAIK types. */
public class ASN1Object {

    final ASN1Primitive object;

    ASN1Object(ASN1Primitive object) {
        this.object = object;
    }

    /** Number of components of a constructed value; 0 for others. */
    public int countComponents() {
        return 0;
    }

    public ASN1Object getComponentAt(int index) {
        throw new IndexOutOfBoundsException("Not a constructed ASN.1 value");
    }

    public Object getValue() {
        return object;
    }

    /** DER encoding of this value. */
    public byte[] toByteArray() throws IOException {
        return object.getEncoded("DER");
    }

    /** The IAIK type for a BouncyCastle object. */
    static ASN1Object create(ASN1Encodable encodable) {
        ASN1Primitive o = encodable.toASN1Primitive();
        if (o instanceof ASN1Sequence) {
            return new SEQUENCE(o, ((ASN1Sequence) o).getObjects());
        } else if (o instanceof ASN1Set) {
            return new SET(o, ((ASN1Set) o).getObjects());
        } else if (o instanceof ASN1TaggedObject) {
            return new CON_SPEC((ASN1TaggedObject) o);
        } else if (o instanceof ASN1ObjectIdentifier) {
            return new ObjectID(((ASN1ObjectIdentifier) o).getId());
        } else if (o instanceof ASN1OctetString) {
            return new OCTET_STRING((ASN1OctetString) o);
        } else if (o instanceof org.bouncycastle.asn1.ASN1String) {
            return new ASN1String(o, ((org.bouncycastle.asn1.ASN1String) o).getString());
        }
        return new ASN1Object(o);
    }

    /** Base of SEQUENCE and SET: the components in encoding order. */
    static class Constructed extends ASN1Object {
        private final java.util.List<ASN1Object> components = new java.util.ArrayList<ASN1Object>();

        Constructed(ASN1Primitive object, Enumeration<?> elements) {
            super(object);
            while (elements.hasMoreElements()) {
                components.add(create((ASN1Encodable) elements.nextElement()));
            }
        }

        @Override
        public int countComponents() {
            return components.size();
        }

        @Override
        public ASN1Object getComponentAt(int index) {
            return components.get(index);
        }
    }
}
