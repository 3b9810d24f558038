/* Stand-in for the host integration server's API: unique ids. */
package com.wm.util.text;

public class UUID {
    /** 32 hex digits. */
    public static String generate2() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
