/* Stand-in for the host integration server's API: the log of the dynamic variables framework. */
package com.zallador.is.dynamicvariables;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynamicVariablesLogger {
	private static final Logger LOG = LogManager.getLogger("DynamicVariables");

	/** Levels: 1 error, 2 warning, 3 info, 4 debug, higher trace. */
	public static void log(int messageId, int level, Object[] args) {
		Level l = level <= 1 ? Level.ERROR : level == 2 ? Level.WARN : level == 3 ? Level.INFO : level == 4 ? Level.DEBUG : Level.TRACE;
		if (!LOG.isEnabled(l)) return;
		StringBuilder sb = new StringBuilder("[").append(messageId).append(']');
		if (args != null) for (Object a : args) sb.append(' ').append(a);
		LOG.log(l, sb.toString());
	}
}
