// Stand-in for kobjects' Base64, written for this project from its callers; not the library's code.
package org.kobjects.base64;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Base64 helpers backed by java.util.Base64.
 */
public class Base64 {
    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** Appends the encoding of data[start, start + len) to sb and returns sb. */
    public static StringBuffer encode(byte[] data, int start, int len, StringBuffer sb) {
        return sb.append(encode(Arrays.copyOfRange(data, start, start + len)));
    }

    /** Decodes s (line breaks and other whitespace allowed) into out. */
    public static void decode(String s, OutputStream out) throws IOException {
        out.write(java.util.Base64.getMimeDecoder().decode(s));
    }
}
