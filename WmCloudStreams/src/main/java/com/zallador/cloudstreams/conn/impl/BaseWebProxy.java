package com.zallador.cloudstreams.conn.impl;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Performs basic operations associated with web proxy loading and creation
 */
public abstract class BaseWebProxy {
	
	/**
	 * Proxy host which contains proxy server details
	 */
	protected HttpHost proxyHost = null;
	
	/**
	 * Holds the user credentials for proxying calls via proxy server
	 */
	protected UsernamePasswordCredentials creds = null;
	
	/**
	 * Authentication scope object defining the scheme & allowable proxy server
	 */
	protected AuthScope authScope = null;
	
	/**
	 * Initialize proxy details 
	 * @param id generic identifier for this carrying a name and residing value in its configuration.  The usage is specific to each proxy type
	 * @return true if proxy details was successfully loaded, otherwise false
	 */
	public abstract boolean loadProxyDetails(String id);
	
	public HttpHost getProxyHost() {
		return proxyHost;
	}
	public UsernamePasswordCredentials getCreds() {
		return creds;
	}
	public AuthScope getAuthScope() {
		return authScope;
	}
	/**
	 * Utility for returning a URL holding the proxy details.
	 * @return URL instance representing the proxy server, or null if no proxy host is set
	 * @throws MalformedURLException
	 */
	public URL getURL() throws MalformedURLException {
		URL url = null;
		// Returns null when no proxy host has been loaded.
		if(proxyHost != null) {
			url = new URL(proxyHost.getSchemeName(), proxyHost.getHostName(), proxyHost.getPort(), "");
		}
		return url;
	}
}
