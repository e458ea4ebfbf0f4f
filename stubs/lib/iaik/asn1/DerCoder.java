/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47.
 */
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerCoder {

    /** Decodes one DER-encoded value. */
    public static ASN1Object decode(byte[] encoded) throws CodingException {
        if (encoded == null) {
            throw new CodingException("Nothing to decode");
        }
        try {
            ASN1Primitive object = new ASN1InputStream(encoded).readObject();
            if (object == null) {
                throw new CodingException("Empty encoding");
            }
            return ASN1Object.create(object);
        } catch (IOException e) {
            throw new CodingException(e.getMessage());
        } catch (RuntimeException e) {
            throw new CodingException(String.valueOf(e.getMessage()));
        }
    }
}
