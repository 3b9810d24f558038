/*
 * Forwards each message, at levels from trace to fatal, to the COMMON facility's journal logger
 * under key "0100.0002", with the logging code and message as arguments and any Throwable passed
 * along.
 */
package com.zallador.cloudstreams.ext.logger;

import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

public class Logger {

    /**
     * Each Logger builds its own LoggingResources. The null class makes it register
     * LoggingResources itself under COMMON, whose facility code is "0100".
     */
    private final LoggingResources COMMON_LOG_RES = new LoggingResources(null, LoggingResources.LoggingFacility.COMMON);
    /**
     * Field initializers run before the constructor body, so this logger exists before loggingCode
     * is set.
     */
    private final WmJournalLogger commonLogger = COMMON_LOG_RES.logger();
    private String loggingCode = null;
    
    /**
     * loggingCode is not checked, so null is passed through as the first message argument.
     */
    public Logger(String loggingCode) {
        this.loggingCode = loggingCode;
    }

    public void trace(String message) {
    	commonLogger.trace("0100.0002", new Object[] {loggingCode, message });
    }

    public void debug(String message) {
        commonLogger.debug("0100.0002", new Object[] {loggingCode, message });
    }

    public void info(String message) {
        commonLogger.info("0100.0002", new Object[] {loggingCode, message });
    }

    public void warn(String message) {
        commonLogger.warn("0100.0002", new Object[] {loggingCode, message });
    }

    public void warn(String message, Throwable t) {
        commonLogger.warn("0100.0002", new Object[] {loggingCode, message }, t );
    }

    public void error(String message) {
        commonLogger.error("0100.0002", new Object[] {loggingCode, message });
    }

    public void error(String message, Throwable t) {
        commonLogger.error("0100.0002", new Object[] {loggingCode, message }, t );
    }

    public void fatal(String message) {
        commonLogger.fatal("0100.0002", new Object[] {loggingCode, message });
    }

    public void fatal(String message, Throwable t) {
        commonLogger.fatal("0100.0002", new Object[] {loggingCode, message }, t );
    }
}
