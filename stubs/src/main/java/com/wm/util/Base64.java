/* Stand-in for the host integration server's API: Base64 coding. */
package com.wm.util;

import java.nio.charset.StandardCharsets;

public class Base64 {
    public static byte[] encode(byte[] data) {
        return encode(data, false);
    }

    /** With lineBreaks, lines of 76 characters. */
    public static byte[] encode(byte[] data, boolean lineBreaks) {
        return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
    }

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    public static String decodeUTF8(String s) {
        return s == null ? null : new String(decode(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    public static String encodeUTF8(String s) {
        return s == null ? null : new String(encode(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
    }
}
