/* Stand-in for the host integration server's API: maps encoding names to Java charset names. */
package com.wm.util;

import java.nio.charset.Charset;

public class EncodingNames {
    /** The Java name of an encoding; null for none or "AutoDetect" (left to the parser). */
    public static String getJavaName(String name) {
        if (name == null || name.isEmpty() || name.equalsIgnoreCase("AutoDetect")) return null;
        try {
            return Charset.forName(name).name();
        } catch (RuntimeException e) {
            return name;
        }
    }
}
