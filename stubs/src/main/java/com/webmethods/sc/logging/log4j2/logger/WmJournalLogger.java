/* Stand-in for the host integration server's API: the journal logger; it formats messages from its resource bundle by key and logs
 * them through log4j2 (the work is done in the older com.webmethods.sc.logging.log4j.WmJournalLogger, which this extends). */
package com.webmethods.sc.logging.log4j2.logger;

public class WmJournalLogger extends com.webmethods.sc.logging.log4j.WmJournalLogger {
    public WmJournalLogger(String loggerName, String bundleName, String componentId, ClassLoader loader) {
        super(loggerName, bundleName, componentId, loader);
    }
}
