/* Stand-in for the host integration server's API: socket factories by protocol ("https"/"ssl"/"tls": JSSE, else plain TCP). */
package com.wm.net.socket;

import com.wm.ext.jsse.JSSESecureSocketFactory;
import com.wm.util.Values;

public class SocketFactories {
    public static ISocketFactory getFactory(String protocol, Values props) {
        String p = protocol == null ? "" : protocol.toLowerCase();
        if (p.equals("https") || p.equals("ssl") || p.equals("tls")) return new JSSESecureSocketFactory(props);
        return new TCPSocketFactory(props);
    }
}
