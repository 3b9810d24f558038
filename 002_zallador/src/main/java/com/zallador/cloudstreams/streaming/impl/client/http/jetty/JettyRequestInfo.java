package com.zallador.cloudstreams.streaming.impl.client.http.jetty;

import com.zallador.cloudstreams.config.oauth.RequestInfo;

import org.eclipse.jetty.client.api.ContentProvider;
import org.eclipse.jetty.client.api.Request;

/**
 * Implements Jetty version of {@link RequestInfo}
 *
 */
public class JettyRequestInfo implements RequestInfo {
	Request req;
	
	@Override
	public String getMethod() {
		return req.getMethod();
	}

	public JettyRequestInfo(Request req) {
		this.req = req;
	}

	@Override
	public String getRequestUri() {
		return req.getURI().toString();
	}

	@Override
	public String getEntity() {
		ContentProvider requestContent = req.getContent();
		// A request with no body gives "". Otherwise the result is whatever the provider's
		// toString returns, not the bytes that are read.
		return requestContent != null ? requestContent.toString() : "";
	}

	@Override
	public String getHttpHeaderValue(String headerName) {
		// This returns the first value of the header, or null if the header is absent.
		return req.getHeaders().get(headerName);
	}

}
