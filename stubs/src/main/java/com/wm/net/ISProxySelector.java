/* Stand-in for the host integration server's API: whether a host is reached without the proxy.
 * The bypass list is the system property "watt.net.proxySkipList" (comma separated) and "http.nonProxyHosts" ('|' separated); '*' is a wildcard. */
package com.wm.net;

import java.util.ArrayList;
import java.util.List;

public class ISProxySelector {
    public static boolean bypassProxy(String host) {
        if (host == null || host.isEmpty()) return false;
        List<String> patterns = new ArrayList<>();
        for (String p : System.getProperty("watt.net.proxySkipList", "").split(",")) patterns.add(p.trim());
        for (String p : System.getProperty("http.nonProxyHosts", "").split("\\|")) patterns.add(p.trim());
        String h = host.toLowerCase();
        for (String p : patterns) {
            if (p.isEmpty()) continue;
            String re = ("\\Q" + p.toLowerCase() + "\\E").replace("*", "\\E.*\\Q");
            if (h.matches(re)) return true;
        }
        return false;
    }
}
