/* Stand-in for the host integration server's API: unique ids. */
package com.wm.util;

public class UUID {
    /** 32 hex digits. */
    public static String generate() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
