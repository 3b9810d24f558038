package com.zallador.cloudstreams.conn.impl;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

/**
 * Turns an HCConnectionConfiguration into an Apache HttpClientBuilder. The request and client
 * builders are prepared at construction, and the connection manager only when a client is built.
 */
public class HCHttpClientBuilder {

	//Builder for the RequestConfig object
	private RequestConfig.Builder requestConfigBuilder = null;
	
	//Builder for the HttpClient object
	private HttpClientBuilder httpClientBuilder = null;
	
	//HTTPClient connection manager
	private HttpClientConnectionManager httpClientConnectionManager = null;
	
	//HTTPClient configuration 
	private HCConnectionConfiguration hcConnectionConfig = null;
	
	//Socket Factories
	private Registry<ConnectionSocketFactory> socketFactoryRegistry = null; 

	
	/**
	 * Builder for the HttpClient
	 * @param hcConnectionConfig HCConnectionConfiguration object containing all configuration parameters
	 * @param socketFactoryRegistry registry of the socket factories used by the connection manager
	 */
	HCHttpClientBuilder(HCConnectionConfiguration hcConnectionConfig, 
			Registry<ConnectionSocketFactory> socketFactoryRegistry){
		this.hcConnectionConfig = hcConnectionConfig;
		this.socketFactoryRegistry = socketFactoryRegistry;
		// The request config builder must exist before initHttpClientBuilder runs, because that
		// method builds the default RequestConfig from it.
		initRequestConfigBuilder(hcConnectionConfig);
		initHttpClientBuilder(hcConnectionConfig);
	}
	
	/**
	 * Get HttpClient object
	 * @return CloseableHttpClient object
	 */
	CloseableHttpClient buildHttpClient(){
		// Every call creates a new pooling connection manager, so each built client gets its own
		// pool. getHttpClientConnectionManager returns the pool from the latest call only.
		initClientConnectionManager(hcConnectionConfig, socketFactoryRegistry);
		httpClientBuilder.setConnectionManager(httpClientConnectionManager);
		// handleProxy and the interceptor methods change the shared builder, so they only affect
		// clients built after they are called.
		return httpClientBuilder.build();
	}
	
	/**
	 * Sets Socket configuration values, if present
	 * @return SocketConfig.Builder
	 */
	private SocketConfig.Builder buildSocketConfig(ConnectionConfig connConfig){
		SocketConfig.Builder socketConfigBuilder = 
				SocketConfig.custom();
		
		// Without a connection configuration, the library's SocketConfig defaults are kept.
		if(connConfig!=null){
			socketConfigBuilder.setTcpNoDelay(connConfig.isUseTcpNoDelay());
			socketConfigBuilder.setSoLinger(connConfig.getLinger());
			socketConfigBuilder.setSoReuseAddress(connConfig.isReuseAddr());
		}
		
		return socketConfigBuilder;
	}
	
	/**
	 * Handles proxy configurations if present in the configurations
	 * @param proxyHost HttpHost
	 */
	void handleProxy(HttpHost proxyHost){
		
		HttpRoutePlanner routePlanner = null;
		
		// The default RequestConfig is rebuilt here because the one set during construction did
		// not hold the proxy. A null proxyHost clears the proxy.
		requestConfigBuilder.setProxy(proxyHost);
		httpClientBuilder.setDefaultRequestConfig(requestConfigBuilder.build());
		
		// Each call replaces the route planner set by an earlier call, so a null proxy switches
		// back to direct routing.
		if (proxyHost != null){
			routePlanner = new DefaultProxyRoutePlanner(proxyHost);
			httpClientBuilder.setRoutePlanner(routePlanner);
		}
		else {
	         routePlanner = new DefaultRoutePlanner(
	                 new DefaultSchemePortResolver());
			httpClientBuilder.setRoutePlanner(routePlanner);
		}
	}
	
	/**
	 * Generates the HTTPClient connection manager based on the user configuration values.
	 * @param hcConnectionConfig The connection configuration of HTTPClient
	 * @param socketFactoryRegistry registry of the socket factories used by the connection manager
	 */
	private void initClientConnectionManager(HCConnectionConfiguration hcConnectionConfig, 
			Registry<ConnectionSocketFactory> socketFactoryRegistry){
		
		PoolingHttpClientConnectionManager connectionManager =
				new PoolingHttpClientConnectionManager(socketFactoryRegistry);

		//read common parameters from configuration
		ConnectionConfig connConfig = 
				hcConnectionConfig.getConnConfig();
		// The same maximum is used per route and in total, so one host may take the whole pool.
		// For example, a maximum of 20 allows 20 connections to one host and 20 across all hosts.
		// Without a connection configuration the pool keeps the library's limits.
		if(connConfig!=null){
			int maxPoolSize = connConfig.getMaxPoolConnections();
			connectionManager.setValidateAfterInactivity(connConfig.getValidateAfterInactivity());
			connectionManager.setDefaultMaxPerRoute(maxPoolSize);
			connectionManager.setMaxTotal(maxPoolSize);
		}
		
		httpClientConnectionManager = connectionManager;
	}
	
	/**
	 * Initializes builders required for instantiating the HTTPClient.
	 * @param hcConnectionConfig HTTPClient Connection Configuration
	 */
	private void initHttpClientBuilder(HCConnectionConfiguration hcConnectionConfig){
		
		httpClientBuilder = HttpClients.custom();
		
		//Setting the Redirection strategy.
		CloudStreamsRedirectStrategy redirectStrategy = new CloudStreamsRedirectStrategy();
		httpClientBuilder.setRedirectStrategy(redirectStrategy);
		
		//read common parameters from connection configuration
		ConnectionConfig connectionConfiguration = 
			hcConnectionConfig.getConnConfig();
		
		//Socket Configuration
		SocketConfig socketConfig = this.buildSocketConfig(connectionConfiguration).build();
		
		//Connection configuration
		org.apache.http.config.ConnectionConfig.Builder connectionConfigBuilder = 
				org.apache.http.config.ConnectionConfig.custom();
		
		//Retry Handler
		int retryCount=0;
		boolean retryEvenIfRequestIsSent = false;
		// The retry handler is only installed when a connection configuration exists. Otherwise
		// the builder's default applies and getRetryHandler returns null.
		if(connectionConfiguration!=null){
			connectionConfigBuilder.setBufferSize(connectionConfiguration.getBufferSize());
			retryCount = connectionConfiguration.getRetryCount();
			retryEvenIfRequestIsSent = connectionConfiguration.isRetryOnResponseFailure();
			// When retryEvenIfRequestIsSent is true, requests that were already fully sent may be
			// retried as well.
			retryHandler = new DefaultHttpRequestRetryHandler(retryCount, retryEvenIfRequestIsSent);
			httpClientBuilder.setRetryHandler(retryHandler);
		}
		
		//read protocol parameters from configuration
		ProtocolConfig protConfig = hcConnectionConfig.getProtConfig();
		if(protConfig!=null){
			// Charset.forName throws for an unknown or illegal name, which aborts construction of
			// this builder.
			if(!StringUtils.isEmpty(protConfig.getContentCharSet())) {
				connectionConfigBuilder.setCharset(Charset.forName(protConfig.getContentCharSet()));
			}
			if(!StringUtils.isEmpty(protConfig.getUserAgent())) {
				httpClientBuilder.setUserAgent(protConfig.getUserAgent());				
			}
		}
		
		// Built after the buffer size and charset are set, because the built ConnectionConfig
		// cannot be changed later.
		httpClientBuilder.setDefaultConnectionConfig(connectionConfigBuilder.build());
		
		//Setting socket configurations
		httpClientBuilder.setDefaultSocketConfig(socketConfig);
								
		//Setting request configurations.
		httpClientBuilder.setDefaultRequestConfig(requestConfigBuilder.build());
		
		//Keep-alive strategy
		connectionKeepAliveStrategy=new CloudStreamsConnectionKeepAliveStrategy();
		httpClientBuilder.setKeepAliveStrategy(connectionKeepAliveStrategy);
		
		//disable content compression
		httpClientBuilder.disableContentCompression();
				
	}
		
	
	/**
	 * Initializes RequestConfig builder object for constructing RequestConfig object to be used for HttpClient
	 * @param hcConnectionConfig HTTPClient Connection Configuration
	 */
	private void initRequestConfigBuilder(HCConnectionConfiguration hcConnectionConfig){
		
		requestConfigBuilder = RequestConfig.custom();
		
		//Connection paramters
		ConnectionConfig connectionConfig = hcConnectionConfig.getConnConfig();
		
		//Protocol Parameters
		ProtocolConfig protocolConfig = hcConnectionConfig.getProtConfig();
		
		// Without a connection configuration no timeouts are set, and the RequestConfig defaults
		// apply.
		if(connectionConfig!=null){
			
			//set connect timeout
			requestConfigBuilder.setConnectTimeout(connectionConfig.getConnectTimeout());

			//set connection request and socket timeouts
			
			requestConfigBuilder.setConnectionRequestTimeout(connectionConfig.getConnectTimeout());
			// The read timeout becomes the socket timeout, which is the longest wait for data on
			// an open connection.
			requestConfigBuilder.setSocketTimeout(connectionConfig.getReadTimeout());			
		}
		
		
		if(protocolConfig!=null){
			
			requestConfigBuilder.setExpectContinueEnabled(protocolConfig.isUseExpectContinue());
			
			requestConfigBuilder.setRedirectsEnabled(protocolConfig.isFollowServerRedirects());
			
			requestConfigBuilder.setMaxRedirects(protocolConfig.getServerRedirectMax());
			
			requestConfigBuilder.setExpectContinueEnabled(protocolConfig.isUseExpectContinue());
			
			requestConfigBuilder.setRedirectsEnabled(protocolConfig.isFollowServerRedirects());
			
			requestConfigBuilder.setMaxRedirects(protocolConfig.getServerRedirectMax());
			
			requestConfigBuilder.setCircularRedirectsAllowed(protocolConfig.isAllowCircularRedirects());			
		}
		else{
			// A new ProtocolConfig supplies the default redirect and expect-continue settings when
			// none is configured.
			ProtocolConfig protocolConfigObj = new ProtocolConfig();
			requestConfigBuilder.setExpectContinueEnabled(protocolConfigObj.isUseExpectContinue());
			
			requestConfigBuilder.setRedirectsEnabled(protocolConfigObj.isFollowServerRedirects());
			
			requestConfigBuilder.setMaxRedirects(protocolConfigObj.getServerRedirectMax());
			
			requestConfigBuilder.setExpectContinueEnabled(protocolConfigObj.isUseExpectContinue());
			
			requestConfigBuilder.setRedirectsEnabled(protocolConfigObj.isFollowServerRedirects());
			
			requestConfigBuilder.setMaxRedirects(protocolConfigObj.getServerRedirectMax());
			
			requestConfigBuilder.setCircularRedirectsAllowed(protocolConfigObj.isAllowCircularRedirects());
		}
		
		//Setting the authentication scheme precedence
		requestConfigBuilder.setTargetPreferredAuthSchemes(Arrays.asList(new String[]{"Basic", "NTLM"}));
		// Basic is preferred over NTLM for both target and proxy when a server offers both.
		requestConfigBuilder.setProxyPreferredAuthSchemes(Arrays.asList(new String[]{"Basic", "NTLM"}));

		//set useNormalization - false
		requestConfigBuilder.setNormalizeUri(false);
	}
		
	
	
	/**
	 * Custom Keep-Alive strategy class
	 *
	 */
	final class CloudStreamsConnectionKeepAliveStrategy implements ConnectionKeepAliveStrategy{

		/**
		 * Returns milliseconds. The "timeout" parameter of the Keep-Alive header is in seconds, so
		 * "timeout=5" gives 5000. Names match ignoring case, and unparsable values are skipped in
		 * favour of later elements.
		 */
		@Override
		public long getKeepAliveDuration(HttpResponse response,
				HttpContext httpClientContext) {
			Args.notNull(response, "HTTP response");
			
	        HeaderElementIterator it = new BasicHeaderElementIterator(
	        		response.headerIterator(HTTP.CONN_KEEP_ALIVE));
	        
	        while(it.hasNext()){
	        	HeaderElement he = it.nextElement();
	        	String param = he.getName();
	        	String value = he.getValue();
	        	
	        	if(value!=null && param.equalsIgnoreCase("timeout")){
	        		try {
	        			return Long.parseLong(value) * 1000;
	        		}
	        		catch(NumberFormatException ignore){}
	        		
	        		
	        	}
	        }

			// Without a usable header value, the context must hold a Long under
			// "cn.keepAliveInterval"; it is returned as the duration.
			return ((Long) httpClientContext.getAttribute("cn.keepAliveInterval"));
		}
		
	}
	
	//Retry handler
	private DefaultHttpRequestRetryHandler retryHandler = null;
	
	/**
	 * Set during construction; one instance is shared by all clients built here.
	 */
	CloudStreamsConnectionKeepAliveStrategy connectionKeepAliveStrategy = null; 
	
	/**
	 * Adds an interceptor in HTTPClient
	 * @param requestInterceptor interceptor added last to the request chain
	 */
	void addRequestInterceptor(HttpRequestInterceptor requestInterceptor){
		// Request interceptors run after those already registered, in the order they are added.
		httpClientBuilder.addInterceptorLast(requestInterceptor);
	}
	
	/**
	 * Adds an interceptor in HTTPClient
	 * @param responseInterceptor interceptor added first to the response chain
	 */
	void addResponseInterceptor(HttpResponseInterceptor responseInterceptor){
		// Each response interceptor goes ahead of those already registered, so the one added last
		// runs first.
		httpClientBuilder.addInterceptorFirst(responseInterceptor);
	}

	/**
	 * Returns the Retry handler
	 * @return the retry handler, or null if no connection configuration was given
	 */
	DefaultHttpRequestRetryHandler getRetryHandler(){
		return this.retryHandler;
	}
	
	/**
	 * Returns the connection manager
	 * @return the connection manager
	 */
	HttpClientConnectionManager getHttpClientConnectionManager(){
		return this.httpClientConnectionManager;
	}

	/**
	 * Returns the Keep Alive Strategy
	 * @return the keep-alive strategy
	 */
	CloudStreamsConnectionKeepAliveStrategy getConnectionKeepAliveStrategy(){
		return this.connectionKeepAliveStrategy;
	}

	
}
