// Base64: encoding, with MIME line breaks when lineSep is true.
package com.pelletia.util;

public class Base64 {
    /**
     * true gives MIME output: 76-character lines separated by CRLF.
     */
    public static String encodeToString(byte[] bytes, boolean lineSep) {
        if (lineSep) {
            return java.util.Base64.getMimeEncoder().encodeToString(bytes);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
