/*
 * Stand-in for the JDK 8 class sun.misc.BASE64Decoder, removed in Java 9. Only the member the library calls.
 * Compiled into the module jdk.unsupported with --patch-module (see pom.xml and README).
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    /** Decodes Base64 text, ignoring line breaks and other characters outside the alphabet. */
    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
