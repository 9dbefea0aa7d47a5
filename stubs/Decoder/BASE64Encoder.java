/*
 * Stand-in for Decoder.BASE64Encoder (a small base64 library not served by any registry here).
 * encodeBuffer gives MIME base64 as the JDK's old sun.misc.BASE64Encoder did: 57 bytes to a line
 * of 76 characters, every line, the last too, ending with the line separator.
 */
package Decoder;

import android.util.Base64;

public class BASE64Encoder {
    private static final int BYTES_PER_LINE = 57;

    public String encodeBuffer(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (int offset = 0; offset < data.length; offset += BYTES_PER_LINE) {
            builder.append(Base64.encodeToString(data, offset, Math.min(BYTES_PER_LINE, data.length - offset), Base64.NO_WRAP));
            builder.append(System.lineSeparator());
        }
        return builder.toString();
    }
}
