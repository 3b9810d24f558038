package com.zallador.cloudstreams.streaming.impl.client.http.jetty;

import com.zallador.cloudstreams.config.oauth.RequestInfo;

import org.eclipse.jetty.client.Request;

public class JettyRequestInfo implements RequestInfo {
	
	Request req;
	
	public JettyRequestInfo(Request req) {
		this.req = req;
	}

	@Override
	public String getMethod() {
		return req.getMethod();
	}

	@Override
	public String getRequestUri() {
		return req.getURI().toString();
	}

	@Override
	public String getEntity() {
		Request.Content requestContent = req.getBody();
		// Returns the content object's toString, or "" when no body is set.
		return requestContent != null ? requestContent.toString() : "";
	}

	@Override
	public String getHttpHeaderValue(String headerName) {
		return req.getHeaders().get(headerName);
	}

}
