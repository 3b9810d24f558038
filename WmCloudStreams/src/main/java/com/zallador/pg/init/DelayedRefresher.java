package com.zallador.pg.init;

/**
 * Start work that has to wait until the server is up: deploying the virtual services and
 * starting the service reader.
 */
public interface DelayedRefresher {
	public void refresh();
}
