/* Stand-in for the host integration server's API: Base64 of bytes. */
package com.webmethods.sc.codec;

public class Base64 {
    /** @param lineBreaks true to break the output into 76-character lines */
    public static byte[] encode(byte[] data, boolean lineBreaks) {
        return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
    }
    public static byte[] encode(byte[] data) { return encode(data, false); }
    public static byte[] decode(byte[] data) { return java.util.Base64.getMimeDecoder().decode(data); }
}
