/*
 * Exposes a Jetty request's method, URI, body and headers through RequestInfo, so an
 * authentication provider can read the request when it builds its Authorization header.
 */
package com.zallador.cloudstreams.streaming.impl.client.http.jetty;

import com.zallador.cloudstreams.config.oauth.RequestInfo;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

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
		// A request with no body gives "". Otherwise the result is the provider's bytes
		// decoded as UTF-8.
		if (requestContent == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (ByteBuffer buffer : requestContent) {
			// Reading from a duplicate leaves each buffer's position unchanged, so the body is
			// still there when Jetty sends it.
			ByteBuffer copy = buffer.duplicate();
			byte[] bytes = new byte[copy.remaining()];
			copy.get(bytes);
			out.write(bytes, 0, bytes.length);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Override
	public String getHttpHeaderValue(String headerName) {
		// Jetty returns the first value of that header, or null when it is absent.
		return req.getHeaders().get(headerName);
	}

}
