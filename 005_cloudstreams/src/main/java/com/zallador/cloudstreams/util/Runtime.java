package com.zallador.cloudstreams.util;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import org.apache.log4j.Level;

/**
 * This utility class provides access to the CloudStreams runtime.
 * 
 * 
 */
public final class Runtime
{
	/**
	 * Private constructor to prevent instantiation.
	 */
	private Runtime()
	{
	}

	/**
	 * This service appends messages to the CloudStreams server log.
	 * @param pipeline.severityLevel - severity level.
	 * @param pipeline.connectorID - ID of the connector attributable to the logged message.
	 * @param pipeline.message - message to be logged.
	 * @param pipeline.throwable - throwable to be logged.
	 */
	public static final void log(IData pipeline)
	{
		//Initialize the severity level.
		String severityName = ValuesEmulator.getString(pipeline, "severityLevel"); //$NON-NLS-1$
		Level severityLevel = null;
		// A missing or blank severityLevel defaults to INFO.
		if (severityName != null && !severityName.trim().isEmpty())
		{
			// log4j maps an unrecognised level name to DEBUG rather than failing.
			severityLevel = Level.toLevel(severityName);
		}
		else
		{
			severityLevel = Level.INFO;
		}
		//Retrieve inputs from pipeline.
		//Initialize the connector ID.
		String connectorID = ValuesEmulator.getString(pipeline, "connectorID"); //$NON-NLS-1$
		//Initialize the message.
		String message = ValuesEmulator.getString(pipeline, "message"); //$NON-NLS-1$
		//Initialize the exception.
		Throwable throwable = null;
		Object obj = ValuesEmulator.get(pipeline, "throwable"); //$NON-NLS-1$
		// A value under "throwable" that is not a Throwable is ignored.
		if (obj instanceof Throwable)
		{
			throwable = (Throwable) obj;
		}
		//Log the output message.
		boolean status = log(severityLevel, connectorID, message, throwable);
		// status is false when connectorID or message is missing, or when the level is ALL or OFF.
		ValuesEmulator.put(pipeline, "status", status); //$NON-NLS-1$
	}

	/**
	 * Appends a log entry of the specified severity level to the CloudStreams log.
	 * @param severityLevel
	 * @param connectorID
	 * @param message
	 * @param throwable
	 * @return true if log was successful, false otherwise.
	 */
	public static final boolean log(Level severityLevel, String connectorID, String message, Throwable throwable)
	{
		if (connectorID != null && message != null)
		{
			// ALL and OFF are thresholds, not message levels, so a request at either one is not
			// logged.
			if (severityLevel != null && severityLevel != Level.ALL && severityLevel != Level.OFF)
			{
				if (throwable != null)
				{
					// connectorID and message fill the parameters of message 0503.9999.
					ICloudStreamsLogger.cloudServiceLogger.log(severityLevel, "0503.9999", new String[] //$NON-NLS-1$
					{ connectorID, message }, throwable);
				}
				else
				{
					ICloudStreamsLogger.cloudServiceLogger.log(severityLevel, "0503.9999", new String[] //$NON-NLS-1$
					{ connectorID, message });
				}
				return true;
			}
		}
		return false;
	}
}
