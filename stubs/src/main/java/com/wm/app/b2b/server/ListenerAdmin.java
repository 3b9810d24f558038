/* Stand-in for the host integration server's API: the server's ports; one primary HTTP port (system property watt.server.port, 5555 if unset). */
package com.wm.app.b2b.server;

import com.wm.util.Values;

public class ListenerAdmin {
    private static final class Listener implements ServerListenerIf {
        private final String protocol;
        private final int port;
        Listener(String protocol, int port) { this.protocol = protocol; this.port = port; }
        public String getKey() { return protocol.toUpperCase() + "Listener@" + port; }
        public int getPort() { return port; }
        public String getProtocol() { return protocol; }
        public boolean isEnabled() { return true; }
        public Values getProperties() {
            Values v = new Values();
            v.put("protocol", protocol); v.put("port", String.valueOf(port)); v.put("key", getKey()); v.put("enabled", "true");
            return v;
        }
    }

    private static final ServerListenerIf PRIMARY = new Listener("HTTP", Integer.getInteger("watt.server.port", 5555));

    public static ServerListenerIf getPrimaryListener() { return PRIMARY; }
    public static ServerListenerIf[] listListeners() { return new ServerListenerIf[] {PRIMARY}; }
}
