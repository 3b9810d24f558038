/* Stand-in for the host integration server's API: where the (older) journal loggers of a factory log. */
package com.webmethods.sc.logging.log4j;

public class LoggerFactoryContext extends com.webmethods.sc.logging.log4j2.logger.LoggerFactoryContext {
    protected LoggerFactoryContext(String id, String eventSourceType, String baseLoggerName) { super(id, eventSourceType, baseLoggerName); }

    public static LoggerFactoryContext getInstance(String id, String eventSourceType, String baseLoggerName) {
        return new LoggerFactoryContext(id, eventSourceType, baseLoggerName);
    }
}
