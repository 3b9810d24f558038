/* Stand-in for the host integration server's API: a port the server listens on. */
package com.wm.app.b2b.server;

import com.wm.util.Values;

public interface ServerListenerIf {
    String getKey();
    int getPort();
    String getProtocol();
    boolean isEnabled();
    Values getProperties();
}
