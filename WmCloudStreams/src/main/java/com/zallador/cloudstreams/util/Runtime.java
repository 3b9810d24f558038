/*
 * Reads a log request from the pipeline's severityLevel, connectorID, message and throwable
 * entries, logs it through the cloud service logger under message key 0503.9999, and writes
 * whether anything was logged to the pipeline's status entry.
 */
package com.zallador.cloudstreams.util;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import org.apache.logging.log4j.Level;

public final class Runtime {

    private Runtime() {

    }

    public static final void log(IData pipeline) {
        String severityName = ValuesEmulator.getString(pipeline, "severityLevel");
        Level severityLevel = null;
        // A missing or blank severity becomes INFO; a name log4j cannot convert, such as "loud",
        // falls back to DEBUG.
        if (severityName == null || severityName.trim().isEmpty()) {
            severityLevel = Level.INFO;
        } else {
            severityLevel = Level.toLevel(severityName);
        }
        String connectorID = ValuesEmulator.getString(pipeline, "connectorID");
        String message = ValuesEmulator.getString(pipeline, "message");
        Throwable throwable = null;
        // A throwable entry that is not a Throwable is ignored, and the message is logged without
        // a stack trace.
        Object obj = ValuesEmulator.get(pipeline, "throwable");
        if (obj instanceof Throwable)
            throwable = (Throwable) obj;
        boolean status = log(severityLevel, connectorID, message, throwable);
        ValuesEmulator.put(pipeline, "status", status);
    }

    public static final boolean log(Level severityLevel, String connectorID, String message, Throwable throwable) {
        // Nothing is logged and false is returned when either text argument is null.
        if (connectorID == null || message == null)
            return false;

        // ALL and OFF are thresholds rather than message levels, so they are refused.
        if (severityLevel == null || severityLevel == Level.ALL || severityLevel == Level.OFF)
            return false;

        if (throwable != null)
            ICloudStreamsLogger.cloudServiceLogger.log(severityLevel, "0503.9999", new String[] { connectorID, message }, throwable);
        else
            ICloudStreamsLogger.cloudServiceLogger.log(severityLevel, "0503.9999", new String[]{connectorID, message});
        return true;
    }
}
