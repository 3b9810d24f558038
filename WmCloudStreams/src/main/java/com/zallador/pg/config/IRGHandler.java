package com.zallador.pg.config;

/**
 * Knows the host of the client behind a reverse gateway for the request being processed.
 */
public interface IRGHandler {
	/**
	 * The client host of the current request, or null when the request did not come through a
	 * reverse gateway.
	 */
	public String getClientHost();
}
