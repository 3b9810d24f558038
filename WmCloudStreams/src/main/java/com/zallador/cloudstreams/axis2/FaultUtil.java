package com.zallador.cloudstreams.axis2;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.text.MessageFormat;

import org.apache.axis2.AxisFault;

/**
 * Simple util class to create AxisFaults, and fetch fault messages from a resource bundle.
 * 
 * 
 */
public class FaultUtil implements ICloudStreamsLogger {
	
	/**
	 * Create axis fault from the message under the given key, filled in with any needed parameters.
	 * 
	 * @param msgKey key of message to look up
	 * @param params any parameters needed to fill in placeholders of retrieved message
	 * @return newly created AxisFault
	 */
	public static AxisFault makeFault(final String msgKey, final Object... params) {
		return new AxisFault( getMessage(msgKey, params) );
	}

	/**
	 * Creates an AxisFault wrapping given Throwable. Any needed parameters are plugged into the key you provide.
	 * 
	 * @param t Throwable to be wrapped by AxisFault
	 * @param reason resource bundle key to message key
	 * @param parameters parameters to be plugged into message found under key <code>reason</code>
	 * @return Newly created AxisFault
	 */
	public static AxisFault makeFault(final Throwable t, final String reason, final Object... parameters) {
		return new AxisFault( getMessage(reason, parameters), t );
	}

	/**
	 * Look up and return the value of the given key in the resource bundle. Any parameters will be
	 * placed into the corresponding placeholders or the template message retrieved from the bundle.
	 * 
	 * @param key The key to the resource bundle entry
	 * @param params Parameters to "plug in" to the message
	 * @return Formatted message
	 */
	public static String getMessage(final String key, final Object... params) {
		// Stays null until the lookup succeeds; if the key is missing, the key itself is returned.
		String msg = null;
		try {
			msg = CORE_LOG_RES.bundle().getString(key);
			// Varargs pass an empty array, not null, when no params are given, so formatting still
			// runs. MessageFormat then turns '' into ' and leaves an unfilled {0} as text.
			if (params != null) {
				msg = MessageFormat.format(msg, params);
			}
		} catch (Exception e) {
			// If formatting fails, the raw template is returned, because msg was already assigned.
			e.printStackTrace();
			if (msg == null) {
				msg = key;
			}
		}
		
		return msg;
	}
}
