/*
 * Observer that switches wire logging on the connection factory logger bean when it is notified
 * with a Properties set. It acts only if the wire log key is present and non-empty. The value is
 * read with Boolean.parseBoolean, so any text other than "true" (in any letter case) turns logging
 * off.
 */
package com.zallador.cloudstreams.ui;

import com.zallador.cloudstreams.conn.api.IConnectionFactoryLogger;
import com.zallador.pg.util.ConfigUtil;

import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class ConnectionFactoryUpdater implements Observer {
	public static final String ENABLE_WIRE_LOGGER_KEY = "wst.connfactory.wirelogEnabled";

	public void update(Observable o, Object arg) {
		if (arg instanceof Properties) {
			Properties props = (Properties)arg;
			String val = props.getProperty(ENABLE_WIRE_LOGGER_KEY);
			if (StringUtils.isNotEmpty(val)) {
				IConnectionFactoryLogger connfactoryLogger = (IConnectionFactoryLogger)ConfigUtil.getInstance().getBean("connFactoryLogger");
				// The bean lookup may return null, and then the setting is ignored without a
				// message.
				if (connfactoryLogger != null) {
					connfactoryLogger.setWireLoggingEnabled(Boolean.parseBoolean(val));
				}
			}
		}
	}

}
