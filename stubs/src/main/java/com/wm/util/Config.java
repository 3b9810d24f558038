/* Stand-in for the host integration server's API: server settings (watt.* properties), read from the system properties. */
package com.wm.util;

public class Config {
    public static String getProperty(String def, String key) {
        return System.getProperty(key, def);
    }

    public static boolean getBooleanProperty(boolean def, String key) {
        String v = System.getProperty(key);
        return v == null || v.trim().isEmpty() ? def : Boolean.parseBoolean(v.trim());
    }

    public static int getPositiveIntProperty(int def, String key) {
        try {
            int v = Integer.parseInt(System.getProperty(key, "").trim());
            return v > 0 ? v : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
