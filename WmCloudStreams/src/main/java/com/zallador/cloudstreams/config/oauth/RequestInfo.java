package com.zallador.cloudstreams.config.oauth;

/**
 * This interface exposes information about an HTTP request.
 */
public interface RequestInfo {
	public String getMethod ();
	public String getRequestUri ();
    public String getEntity ();
	/**
	 * This returns the value of the HTTP header named by the key.
	 */
	public String getHttpHeaderValue (final String inKey);
}
