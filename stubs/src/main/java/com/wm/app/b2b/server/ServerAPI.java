/* Stand-in for the host integration server's API: server-wide helpers for services (error log). */
package com.wm.app.b2b.server;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerAPI {
    private static final Logger LOG = LogManager.getLogger("com.wm.app.b2b.server.ServerAPI");

    public static void logError(Throwable t) {
        if (t != null) LOG.error(t.getMessage() != null ? t.getMessage() : t.toString(), t);
    }
}
