/*
 * Carries a built client together with the context holding its timeouts and proxy settings, so
 * both are returned as one value and used together.
 */
package com.zallador.cloudstreams.config.oauth;

import com.webmethods.util.Pair;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;

public class HttpClientAndHCContexPair extends Pair<CloseableHttpClient, HttpClientContext>{

	public HttpClientAndHCContexPair(CloseableHttpClient first, HttpClientContext second) {
		super(first, second);
	}
	
	public CloseableHttpClient getHttpClient() {
		return this.getFirst();
	}
	
	public HttpClientContext getHttpClientContext() {
		return this.getSecond();
	}
}
