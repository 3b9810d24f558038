package com.zallador.pg.config.endpoints;

/**
 * Timeouts, in seconds, that routing endpoints use when their definition sets none. The bean
 * configured in the Spring file becomes the instance that get_instance returns; null means
 * not set.
 */
public class RoutingEPConfiguration {

	private static volatile RoutingEPConfiguration instance;

	private volatile String readTimeOut;
	private volatile String connectionTimeOut;

	public RoutingEPConfiguration() {
		instance = this;
	}

	public static RoutingEPConfiguration get_instance() {
		RoutingEPConfiguration cfg = instance;
		if (cfg == null) {
			synchronized (RoutingEPConfiguration.class) {
				cfg = (instance != null) ? instance : new RoutingEPConfiguration();
			}
		}
		return cfg;
	}

	public String getReadTimeOut() {
		return readTimeOut;
	}

	public void setReadTimeOut(String readTimeOut) {
		this.readTimeOut = empty(readTimeOut) ? null : readTimeOut.trim();
	}

	public String getConnectionTimeOut() {
		return connectionTimeOut;
	}

	public void setConnectionTimeOut(String connectionTimeOut) {
		this.connectionTimeOut = empty(connectionTimeOut) ? null : connectionTimeOut.trim();
	}

	private static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
