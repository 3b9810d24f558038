/*
 * Owns the Apache HttpClient for one connection configuration. Construction loads an SSL socket
 * factory, builds a socket factory registry and a client builder from it, then builds the client.
 * For each request, createHttpClientContext copies the credential, OAuth, protocol and connection
 * settings into a fresh context as attributes. Once registered, the adapter listens for keystore
 * and truststore refresh events and rebuilds the SSL factory and client when the refreshed alias
 * is the one this configuration uses. release closes both, and getHttpClient then builds a client
 * again on demand.
 */
package com.zallador.cloudstreams.conn.impl;

import com.google.common.eventbus.Subscribe;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.events.ConnectionFactoryEvent;
import com.zallador.cloudstreams.conn.events.ConnectionFactoryEventSink;
import com.zallador.cloudstreams.conn.events.ConnectionFactoryEventType;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;

public class HCClientAdapter 
implements ConnectionFieldConstants
{
	
	/**
	 * Null after release until getHttpClient or buildHttpClient creates a new client.
	 */
	private CloseableHttpClient httpClient = null;
	private HCConnectionConfiguration hcConnCfg = null;
	private HCHttpClientBuilder hcHttpClientBuilder = null;

	/**
	 * Records whether the adapter is subscribed to refresh events. release reads it to decide
	 * whether to unsubscribe, and notify reads it to decide whether to subscribe again after a
	 * rebuild.
	 */
	private boolean registered = false;
	
	private BaseSSLFactoryLoader sslFactoryLoader = null;
	
	HCClientAdapter(HCConnectionConfiguration connCfg)
		throws ConnectionFactoryException
	{
		hcConnCfg = connCfg;
		this.init();
	}
	
	
	/**
	 * Changes the proxy on the shared builder and then rebuilds the client, so later requests use
	 * the new proxy.
	 */
	void handleProxy(HttpHost proxyHost) {
		hcHttpClientBuilder.handleProxy(proxyHost);
		this.buildHttpClient();
	}
	
	

	/**
	 * Build custom socket factory using the prior configured SSL factory
	 */
	private Registry<ConnectionSocketFactory> buildSocketFactoryRegistry() 
	{
		// Plain sockets serve "http" and the loaded SSL factory serves "https", so
		// sslFactoryLoader must already be set when this runs.
		RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create(); 
		registryBuilder.register("http", new PlainConnectionSocketFactory());
		registryBuilder.register("https", sslFactoryLoader.getSocketFactory());
		return registryBuilder.build();
	}
	
	
	HCClientConnection getClientConnection() throws ConnectionFactoryException
	{
		HCClientConnection hcClientConnection = new HCClientConnection(this);
		return hcClientConnection;
	}
	
	HCConnectionConfiguration getHCConnCfg()	{
		return hcConnCfg;
	}
	
	CloseableHttpClient getHttpClient() {
		if (this.httpClient == null) this.buildHttpClient();
		return this.httpClient;
	}
	
	HttpClientContext createHttpClientContext()
	{
		// Each call gets its own cookie store and credentials provider, so cookies and credentials
		// gathered in one context are not seen in another.
		HttpClientContext httpClientContext = HttpClientContext.create();
		httpClientContext.setCookieStore(new BasicCookieStore());
		httpClientContext.setCredentialsProvider(new BasicCredentialsProvider());
		
		// Set config attributes for use by the request interceptors.
		httpClientContext.setAttribute(ContextPropertyConstants.CF_CONN_CONFIG_ALIAS, hcConnCfg.getAlias());
		
		// Set all attributes relevant to specific groups/configuration panels
		// Handle Credentials
		CredentialsConfig credConfig = hcConnCfg.getCredConfig();
		if (credConfig != null) {
			httpClientContext.setAttribute(CR_AUTH_SCHEME_TYPE, credConfig.getAuthType());
			httpClientContext.setAttribute(CR_PREEMPTIVE_AUTH, credConfig.isPreemptive());
		}
		
		// Handle OAuth
		String oauthAliasKey = null;
 		// The first matching branch wins: the general OAuth group supplies its own alias key,
 		// while each specific OAuth, JWT and OAuth 2.1 group uses the connection alias. Example:
 		// if the OAuth group is present with an empty key, the later branches are skipped and no
 		// OA_ALIAS_KEY attribute is set.
 		if (hcConnCfg.getOauthConfig()!=null) {
			oauthAliasKey = hcConnCfg.getOauthConfig().getOauthAliasKey();
		} else if (hcConnCfg.getOauthV10Config()!=null || hcConnCfg.getOauthV20Config()!=null || hcConnCfg.getAuthCodeOAuthV20Config()!=null) {
			oauthAliasKey = hcConnCfg.getAlias();
		} else if (hcConnCfg.getJWTOAuthV20DetailsConfig() != null) {
			oauthAliasKey = hcConnCfg.getAlias();
		} else if (hcConnCfg.getOAuthV20JWTClientAssertionDetailsConfig() != null) {
			oauthAliasKey = hcConnCfg.getAlias();
		} else if (hcConnCfg.getOAuthV21DetailsConfig() != null) {
			oauthAliasKey = hcConnCfg.getAlias();
		}
		
 		if (oauthAliasKey!=null && !oauthAliasKey.isEmpty()) {
 			httpClientContext.setAttribute(OA_ALIAS_KEY, oauthAliasKey);
 		}
		
		// Handle Protocol
 		ProtocolConfig protocolConfig = hcConnCfg.getProtConfig();
 		if (protocolConfig != null) {
			httpClientContext.setAttribute(PR_PROTOCOL_VERSION, protocolConfig.getHCProtocolVersion());
			httpClientContext.setAttribute(PR_USE_CHUNKING, protocolConfig.isUseChunking());
 		}
		
		// Handle additional connection configuration
 		ConnectionConfig connectionConfig = hcConnCfg.getConnConfig();
 		if (connectionConfig != null) {
			// store the connectionConfig fields in the http client context as well
			// so that they can be used elsewhere
			httpClientContext.setAttribute(CN_TRUSTSTORE_ALIAS, connectionConfig.getTruststoreAlas());
			httpClientContext.setAttribute(CN_HOSTNAME_VERIFIER, connectionConfig.getHostnameVerifier());
			httpClientContext.setAttribute(CN_CLIENTKEY_ALIAS, connectionConfig.getClientKeyAlias());
			httpClientContext.setAttribute(CN_KEYSTORE_ALIAS, connectionConfig.getKeystoreAlias());
			
			// The SNI server name is set even when SNI is disabled.
			if (!connectionConfig.isEnableSNI()) {
				// This warning is written every time a context is created while SNI is off, not
				// once per connection.
				ConnectionFactoryLogger.getInstance().getLogger().warn("9999.9999","SNI is currently disabled, BUT, SNI ServerName is being set by default = " + connectionConfig.getSniServerName());
			}
			
			httpClientContext.setAttribute(CN_SNI_SERVER_NAME, connectionConfig.getSniServerName());
			
			httpClientContext.setAttribute(CN_KEEP_ALIVE_INTERVAL, connectionConfig.getKeepAliveInterval());
			httpClientContext.setAttribute(CN_IDLE_TIMEOUT, connectionConfig.getIdleTimeout());
 		}
		
		return httpClientContext;
	}
	
	private void init() {
		
		// The order matters: the registry needs the loaded SSL socket factory, and the builder
		// needs the registry before it can build the client.
		loadSSLFactory();
		this.hcHttpClientBuilder = new HCHttpClientBuilder(hcConnCfg, buildSocketFactoryRegistry());
		this.buildHttpClient();	
	}
	
	void buildHttpClient() {
		this.httpClient = hcHttpClientBuilder.buildHttpClient();
	}
	
	boolean isRegistered() {
		return this.registered;
	}
	
	private void loadSSLFactory()
	{
		try {
			// switch to default implementation, if specified.
			String boolValue = System.getProperty("cls.connfactory.useApacheFactory");
			// Boolean.parseBoolean treats an unset property as false, so only the value "true", in
			// any letter case, switches to the default Apache factory and skips init.
			if (Boolean.parseBoolean(boolValue)) {
				sslFactoryLoader = SSLUtils.getDefaultApacheSSLFactory();
				ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0085", new Object[]{});
			} else {
				sslFactoryLoader = hcConnCfg.getSslFactory();
				sslFactoryLoader.init();
			}
		} catch (ConnectionFactoryException cfe) {
			Throwable cause = cfe.getCause();
			// If we encounter a security manager exception, switch to default implementation
			if (cause instanceof SecurityException) {
				sslFactoryLoader = SSLUtils.getDefaultApacheSSLFactory();
				try {
					ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0080", new Object[]{cause.getMessage()}, cfe);
				} catch (Exception e) {
					sslFactoryLoader = null;
					throw cfe;
				}
			} else {
				throw cfe;
			}
		}
	}

	
	@Subscribe
	public void notify(Object event) {
		
		ConnectionFactoryEvent connEvent = ConnectionFactoryEventSink.getEvent(event);
		// Logged before any filtering, with an empty description when getEvent returns null.
		ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0087", new Object[]{hcConnCfg.getAlias(), (connEvent==null? "": connEvent.toString())});
		if (connEvent!=null && !connEvent.isReceived()) {
			// Set processed flag to prevent duplicate processing of the event
			connEvent.setReceived(true);
			ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0071", 
					new Object[]{hcConnCfg.getAlias(), connEvent.getEventType(), connEvent.getEventValue()});
			boolean need_to_refresh = false;
			String alias = null;
			// A refresh matters only when the alias in the event equals this configuration's
			// non-empty truststore or keystore alias, and without a connection group nothing is
			// rebuilt. Example: a Truststore_Refreshed event for "ts1" rebuilds only adapters
			// whose truststore alias is "ts1".
			if (connEvent.getEventType() == ConnectionFactoryEventType.Truststore_Refreshed) {
				alias = hcConnCfg.getConnConfig() == null ? null : hcConnCfg.getConnConfig().getTruststoreAlas();
				need_to_refresh = StringUtils.isNotEmpty(alias) && alias.equals(connEvent.getEventValue());
			} else if (connEvent.getEventType() == ConnectionFactoryEventType.Keystore_Refreshed) {
				alias = hcConnCfg.getConnConfig() == null ? null : hcConnCfg.getConnConfig().getKeystoreAlias();
				need_to_refresh = StringUtils.isNotEmpty(alias) && alias.equals(connEvent.getEventValue());
			} else {
				// Any other event type is reported through raiseExceptionAndLog, with the type as
				// its argument.
				ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0070", new Object[]{connEvent.getEventType()});
			}
			if (need_to_refresh) {
			    // Release the prior http client and recreate it, then subscribe again if release unsubscribed.
			    boolean resubscribe = this.httpClient != null && this.isRegistered();
			    this.release();
		        this.init();				
		        if (resubscribe) {
		        	this.setRegistered(true);
		        }
			}
		}

	}

	// dispose of the CloseableHttpClient and SSL factory initialized for this connection.
	void release()
	{
		// With no client, nothing is unsubscribed here even if the flag is set, but the SSL
		// factory below is still cleaned up.
		if (this.httpClient != null) {
			try {
				this.httpClient.close();
				if (this.isRegistered()) {
					ConnectionFactoryEventSink.getInstance().unregisterListener(ConnectionFactoryEventType.Keystore_Refreshed, this);
					ConnectionFactoryEventSink.getInstance().unregisterListener(ConnectionFactoryEventType.Truststore_Refreshed, this);
					ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0092", new Object[]{hcConnCfg.getAlias()});
				}
			} catch (IOException e) {
				// A failure to close is not propagated; the stack trace is only printed.
				e.printStackTrace();
			} finally {
				// Cleared even when close fails, so a later getHttpClient builds a fresh client.
				this.httpClient = null;
			}
		}
		
		if (sslFactoryLoader != null) {
			sslFactoryLoader.cleanup();
			sslFactoryLoader = null;
		}
		
	}	
	
	public void setHttpClient(CloseableHttpClient httpClient) {
		this.httpClient = httpClient;
	}
	
	void setRegistered(boolean registered) {
		// Passing false only clears the flag, because unsubscribing happens in release.
		if (registered) {
			ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0086", new Object[]{hcConnCfg.getAlias()});
			ConnectionFactoryEventSink.getInstance().registerListener(ConnectionFactoryEventType.Keystore_Refreshed, this);
			ConnectionFactoryEventSink.getInstance().registerListener(ConnectionFactoryEventType.Truststore_Refreshed, this);
		}
		this.registered = registered;
	}
	
	public HCHttpClientBuilder getHCHttpClientBuilder() {
		return hcHttpClientBuilder;
	}
}
