/* Stand-in for the host integration server's API: the server journal, logged through log4j2. */
package com.wm.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JournalLogger {
    private static final Logger LOG = LogManager.getLogger("com.wm.util.JournalLogger");

    public static void registerComponent(String id, String name, String description) {
        LOG.debug("component {} {} {}", id, name, description);
    }

    public static void logDebugPlus(int level, int facility, int message, String text) {
        LOG.debug("[{}.{}.{}] {}", level, facility, message, text);
    }
}
