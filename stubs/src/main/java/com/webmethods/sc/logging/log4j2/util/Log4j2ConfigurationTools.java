/* Stand-in for the host integration server's API: changes to the running log4j2 configuration. */
package com.webmethods.sc.logging.log4j2.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class Log4j2ConfigurationTools {
    public static LoggerContext getLoggerContext(boolean currentContext) {
        return (LoggerContext) LogManager.getContext(currentContext);
    }

    /** The logger's own configuration entry; made (inheriting its parent's level) when it has none and create is set. */
    private static LoggerConfig loggerConfig(String name, boolean create, LoggerContext ctx) {
        LoggerConfig lc = ctx.getConfiguration().getLoggerConfig(name);
        if (create && !lc.getName().equals(name)) {
            LoggerConfig own = new LoggerConfig(name, lc.getLevel(), true);
            own.setParent(lc);
            ctx.getConfiguration().addLogger(name, own);
            return own;
        }
        return lc;
    }

    public static void setLoggerLevel(String name, Level level, boolean create) {
        setLoggerLevel(name, level, create, getLoggerContext(false));
    }

    public static void setLoggerLevel(String name, Level level, boolean create, LoggerContext ctx) {
        if (ctx == null) ctx = getLoggerContext(false);
        loggerConfig(name, create, ctx).setLevel(level);
        ctx.updateLoggers();
    }

    public static void addAppender(Logger logger, Appender appender, Level level, LoggerContext ctx) {
        if (ctx == null) ctx = getLoggerContext(false);
        LoggerConfig lc = loggerConfig(logger.getName(), true, ctx);
        if (!lc.getAppenders().containsKey(appender.getName())) lc.addAppender(appender, level, null);
        ctx.updateLoggers();
    }
}
