/* Stand-in for the host integration server's API: the server's licence key. This stand-in has no key: it is expired and names no product. */
package com.wm.app.b2b.server.lic;

public class KeyInfo {
    public static boolean isExpired() { return true; }
    public static String getISProductCode() { return null; }
}
