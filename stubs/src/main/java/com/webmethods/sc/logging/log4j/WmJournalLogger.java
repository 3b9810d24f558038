/* Stand-in for the host integration server's API: a journal logger that formats messages from its resource bundle by key and logs them
 * through log4j2. The newer com.webmethods.sc.logging.log4j2.logger.WmJournalLogger is a subclass, so either can be used where this one is named. */
package com.webmethods.sc.logging.log4j;

import com.webmethods.sc.LocalizedMessage;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WmJournalLogger {
    public static final Level DEBUG = Level.DEBUG;

    protected final Logger log;
    protected final String loggerName, bundleName, componentId;
    protected final ClassLoader loader;

    public WmJournalLogger(String loggerName, String bundleName, String componentId, ClassLoader loader) {
        this.loggerName = loggerName;
        this.bundleName = bundleName;
        this.componentId = componentId;
        this.loader = loader;
        this.log = LogManager.getLogger(loggerName);
    }

    public String getLoggerName() { return loggerName; }
    public String getBundleName() { return bundleName; }
    public ClassLoader getResourceClassLoader() { return loader; }
    public Logger getLog4jLogger() { return log; }
    public Level getLevel() { return log.getLevel(); }
    public boolean isEnabled(Object level) { return log.isEnabled(toLevel(level)); }

    /** A log4j2 level as is; any other level object (e.g. a log4j 1 level) by its name. */
    protected static Level toLevel(Object level) {
        if (level instanceof Level) return (Level) level;
        return level == null ? Level.INFO : Level.toLevel(level.toString().trim(), Level.INFO);
    }

    /** The text of a message: "[component.key] " and the bundle's text formatted with the arguments. */
    public String format(String key, Object[] args) {
        String text = LocalizedMessage.format(key, args, bundleName, loader, null);
        return key == null ? text : "[" + (componentId == null ? "" : componentId + ".") + key + "] " + text;
    }

    public void log(Object level, String key) { log(level, key, (Object[]) null, null); }
    public void log(Object level, String key, Object arg) {
        if (arg instanceof Throwable) log(level, key, new Object[] { arg }, (Throwable) arg);
        else log(level, key, new Object[] { arg }, null);
    }
    public void log(Object level, String key, Object... args) { log(level, key, args, null); }
    public void log(Object level, String key, Object arg, Throwable t) { log(level, key, new Object[] { arg }, t); }
    public void log(Object level, String key, Object[] args, Throwable t) {
        Level l = toLevel(level);
        if (log.isEnabled(l)) log.log(l, format(key, args), t);
    }

    public void logString(Object level, Object text) { logString(level, text, null); }
    public void logString(Object level, Object text, Throwable t) {
        Level l = toLevel(level);
        if (!log.isEnabled(l)) return;
        String s = text instanceof LocalizedMessage ? ((LocalizedMessage) text).getMessage() : String.valueOf(text);
        log.log(l, s, t);
    }

    public boolean isErrorEnabled() { return log.isEnabled(Level.ERROR); }
    public void error(String key) { log(Level.ERROR, key, (Object[]) null, null); }
    public void error(String key, Object arg) { log(Level.ERROR, key, arg); }
    public void error(String key, Object... args) { log(Level.ERROR, key, args, null); }
    public void error(String key, Object arg, Throwable t) { log(Level.ERROR, key, new Object[] { arg }, t); }
    public void error(String key, Object[] args, Throwable t) { log(Level.ERROR, key, args, t); }
    public void errorString(Object text) { logString(Level.ERROR, text, null); }
    public void errorString(Object text, Throwable t) { logString(Level.ERROR, text, t); }

    public boolean isWarnEnabled() { return log.isEnabled(Level.WARN); }
    public void warn(String key) { log(Level.WARN, key, (Object[]) null, null); }
    public void warn(String key, Object arg) { log(Level.WARN, key, arg); }
    public void warn(String key, Object... args) { log(Level.WARN, key, args, null); }
    public void warn(String key, Object arg, Throwable t) { log(Level.WARN, key, new Object[] { arg }, t); }
    public void warn(String key, Object[] args, Throwable t) { log(Level.WARN, key, args, t); }
    public void warnString(Object text) { logString(Level.WARN, text, null); }
    public void warnString(Object text, Throwable t) { logString(Level.WARN, text, t); }

    public boolean isInfoEnabled() { return log.isEnabled(Level.INFO); }
    public void info(String key) { log(Level.INFO, key, (Object[]) null, null); }
    public void info(String key, Object arg) { log(Level.INFO, key, arg); }
    public void info(String key, Object... args) { log(Level.INFO, key, args, null); }
    public void info(String key, Object arg, Throwable t) { log(Level.INFO, key, new Object[] { arg }, t); }
    public void info(String key, Object[] args, Throwable t) { log(Level.INFO, key, args, t); }
    public void infoString(Object text) { logString(Level.INFO, text, null); }
    public void infoString(Object text, Throwable t) { logString(Level.INFO, text, t); }

    public boolean isDebugEnabled() { return log.isEnabled(Level.DEBUG); }
    public void debug(String key) { log(Level.DEBUG, key, (Object[]) null, null); }
    public void debug(String key, Object arg) { log(Level.DEBUG, key, arg); }
    public void debug(String key, Object... args) { log(Level.DEBUG, key, args, null); }
    public void debug(String key, Object arg, Throwable t) { log(Level.DEBUG, key, new Object[] { arg }, t); }
    public void debug(String key, Object[] args, Throwable t) { log(Level.DEBUG, key, args, t); }
    public void debugString(Object text) { logString(Level.DEBUG, text, null); }
    public void debugString(Object text, Throwable t) { logString(Level.DEBUG, text, t); }

    public boolean isTraceEnabled() { return log.isEnabled(Level.TRACE); }
    public void trace(String key) { log(Level.TRACE, key, (Object[]) null, null); }
    public void trace(String key, Object arg) { log(Level.TRACE, key, arg); }
    public void trace(String key, Object... args) { log(Level.TRACE, key, args, null); }
    public void trace(String key, Object arg, Throwable t) { log(Level.TRACE, key, new Object[] { arg }, t); }
    public void trace(String key, Object[] args, Throwable t) { log(Level.TRACE, key, args, t); }
    public void traceString(Object text) { logString(Level.TRACE, text, null); }
    public void traceString(Object text, Throwable t) { logString(Level.TRACE, text, t); }

    public boolean isFatalEnabled() { return log.isEnabled(Level.FATAL); }
    public void fatal(String key) { log(Level.FATAL, key, (Object[]) null, null); }
    public void fatal(String key, Object arg) { log(Level.FATAL, key, arg); }
    public void fatal(String key, Object... args) { log(Level.FATAL, key, args, null); }
    public void fatal(String key, Object arg, Throwable t) { log(Level.FATAL, key, new Object[] { arg }, t); }
    public void fatal(String key, Object[] args, Throwable t) { log(Level.FATAL, key, args, t); }
    public void fatalString(Object text) { logString(Level.FATAL, text, null); }
    public void fatalString(Object text, Throwable t) { logString(Level.FATAL, text, t); }
}
