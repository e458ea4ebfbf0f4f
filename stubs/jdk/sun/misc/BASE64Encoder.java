/*
 * Stand-in for the JDK 8 class sun.misc.BASE64Encoder, removed in Java 9. Only the member the library calls.
 * Compiled into the module jdk.unsupported with --patch-module (see pom.xml and README).
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {

    /** Bytes encoded on one line: 57 bytes give 76 characters. */
    private static final int BYTES_PER_LINE = 57;

    /**
     * Base64 of the bytes in the JDK 8 layout: lines of 76 characters, each full line followed by
     * line.separator (the last one too); a shorter last line has no separator.
     */
    public String encode(byte[] data) {
        String separator = System.getProperty("line.separator");
        StringBuilder out = new StringBuilder();
        for (int start = 0; start < data.length; start += BYTES_PER_LINE) {
            int length = Math.min(BYTES_PER_LINE, data.length - start);
            byte[] line = new byte[length];
            System.arraycopy(data, start, line, 0, length);
            out.append(Base64.getEncoder().encodeToString(line));
            if (length == BYTES_PER_LINE) {
                out.append(separator);
            }
        }
        return out.toString();
    }
}
