package com.zallador.pg.pgmen.events.locallog;

import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.LogLevelType;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * Base of the formatters that turn events into local-log messages.
 */
public abstract class LocalLogBaseFormatter extends BaseEventFormatter {
    protected static final String NL = System.getProperty("line.separator");
    protected static final String UNK_LITERAL = "unknown";

    public LocalLogBaseFormatter(EventType inEventType) {
        super(DestinationConfigType.LOCALLOG, inEventType);
    }

    /** The destination's log level; INFO when none is configured. */
    protected LogLevelType extractLevel(DestinationConfig inCfg) {
        return (inCfg == null || inCfg.getLogLevel() == null) ? LogLevelType.INFO : inCfg.getLogLevel();
    }

    protected LocalLogMessage initMessage(String inKey, LogLevelType inLevel) {
        return new LocalLogMessage(inKey, inLevel.name());
    }

    /** The event time in the default date format; the current time when the event has none. */
    protected String extractDate(MonitorEvent inEvent) {
        Calendar tm = inEvent.getTimestamp();
        return DateFormat.getInstance().format(tm == null ? new java.util.Date() : tm.getTime());
    }

    /** "unknown" for null or empty text, else the trimmed text. */
    protected static String normalizeForLog(String inStr) {
        return nullOrEmpty(inStr) ? UNK_LITERAL : inStr.trim();
    }

    protected static boolean nullOrEmpty(String inStr) {
        return inStr == null || inStr.length() == 0;
    }
}
