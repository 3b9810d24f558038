/*
 * Customizes Apache's DefaultHttpClient so that target authentication uses
 * HCTargetAuthenticationHandler and request retries are configured from the client's HttpParams.
 * It also exposes the protected default context creation.
 */
package com.zallador.cloudstreams.conn.impl;

import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class HCDefaultHttpClient extends DefaultHttpClient implements ConnectionFieldConstants {

	public HCDefaultHttpClient(ClientConnectionManager conman, HttpParams params) {
		super(conman, params);
	}

	/**
	 * Exposes the protected createHttpContext so callers can get the context the client would
	 * build by default.
	 */
	public HttpContext getDefaultHttpContext() {
		return createHttpContext();
	}

	@Override
	protected AuthenticationHandler createTargetAuthenticationHandler() {
		return new HCTargetAuthenticationHandler();
	}
	
	@Override
	protected HttpRequestRetryHandler createHttpRequestRetryHandler() {
         // Retry settings are read from the params given to the constructor. Missing keys give
         // zero retries and no retry of requests already sent, so by default a failed request is
         // not repeated.
         int retryCount = getParams().getIntParameter(CN_RETRY_COUNT, 0);
         boolean retryEvenIfRequestIsSent = getParams().getBooleanParameter(CN_RETRY_IF_REQUEST_SENT_OK, false);
		 return new DefaultHttpRequestRetryHandler(retryCount, retryEvenIfRequestIsSent);
        }

}
