/* Stand-in for the host integration server's API: the server's outbound proxy aliases. None are configured in the stand-in. */
package com.wm.util;

public class ISProxyManager {
    public static String getDefaultHTTPProxyAlias() { return null; }
    public static String getDefaultHTTPSProxyAlias() { return null; }
    public static boolean aliasExists(String alias) { return false; }
    public static boolean isProxyEnabled(String alias) { return false; }
    public static Values getProxyDetails(String alias) { return null; }
    public static String getProxyHost(String alias) { return null; }
    public static String getProxyPort(String alias) { return null; }
    public static String getProxyUser(String alias) { return null; }
    public static String getPasswordHandle(String alias) { return null; }
    public static String getProxyPassword(String handle) { return null; }
}
