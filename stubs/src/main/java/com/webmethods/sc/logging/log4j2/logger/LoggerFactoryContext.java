/* Stand-in for the host integration server's API: where the journal loggers of a factory log. */
package com.webmethods.sc.logging.log4j2.logger;

public class LoggerFactoryContext {
    private final String id, eventSourceType, baseLoggerName;

    protected LoggerFactoryContext(String id, String eventSourceType, String baseLoggerName) {
        this.id = id;
        this.eventSourceType = eventSourceType;
        this.baseLoggerName = baseLoggerName;
    }

    public static LoggerFactoryContext getInstance(String id, String eventSourceType, String baseLoggerName) {
        return new LoggerFactoryContext(id, eventSourceType, baseLoggerName);
    }

    public String getId() { return id; }
    public String getEventSourceType() { return eventSourceType; }
    public String getBaseLoggerName() { return baseLoggerName; }
    public String getLogDirectoryName() { return System.getProperty("watt.logs.dir", "logs"); }
    public String toString() { return "LoggerFactoryContext[" + id + ", " + eventSourceType + ", " + baseLoggerName + "]"; }
}
