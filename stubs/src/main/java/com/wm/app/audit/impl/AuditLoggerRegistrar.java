/* Stand-in for the host integration server's API: maps audit record types to the names of their loggers. */
package com.wm.app.audit.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuditLoggerRegistrar {
	private static final Map<String, String> LOGGERS = new ConcurrentHashMap<String, String>();

	public static void register(String recordType, String loggerName) { LOGGERS.put(recordType, loggerName); }

	/** The registered logger of the record type, else the record type itself. */
	public static String getLoggerName(String recordType) {
		if (recordType == null) return null;
		String name = LOGGERS.get(recordType);
		return name != null ? name : recordType;
	}
}
