/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47.
 */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/** Reads one ASN.1 value from a stream holding DER bytes, or its Base64 (PEM) text. */
public class ASN1 {

    private final ASN1Object object;

    public ASN1(InputStream in) throws IOException, CodingException {
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            read.write(buffer, 0, n);
        }
        byte[] data = read.toByteArray();
        if (data.length > 0 && data[0] != 0x30) {
            data = fromBase64(new String(data, "ISO-8859-1"));
        }
        object = DerCoder.decode(data);
    }

    private static byte[] fromBase64(String text) throws CodingException {
        StringBuilder body = new StringBuilder();
        for (String line : text.split("\\r?\\n")) {
            if (!line.startsWith("-----")) {
                body.append(line.trim());
            }
        }
        try {
            return Base64.getMimeDecoder().decode(body.toString());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Neither DER nor Base64: " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        return object;
    }
}
