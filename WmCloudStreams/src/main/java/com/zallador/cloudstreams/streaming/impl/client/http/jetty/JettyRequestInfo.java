/*
 * Adapts a Jetty request to the RequestInfo interface so an authentication provider can read its
 * method, URI, body and headers. Each getter reads the wrapped request at call time, so the result
 * depends on what was set before the call; ChannelRequest builds it after setting method, URI,
 * Content-Type and body.
 */
package com.zallador.cloudstreams.streaming.impl.client.http.jetty;

import com.zallador.cloudstreams.config.oauth.RequestInfo;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.client.ByteBufferRequestContent;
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
		// Returns the body's bytes decoded as UTF-8, or "" when no body is set or it cannot be
		// read without consuming it.
		if (!(requestContent instanceof ByteBufferRequestContent)) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (ByteBuffer buffer : ((ByteBufferRequestContent) requestContent).getByteBuffers()) {
			// Reads a duplicate so the original buffer's position stays unchanged and the body can
			// still be sent afterwards.
			ByteBuffer copy = buffer.duplicate();
			byte[] bytes = new byte[copy.remaining()];
			copy.get(bytes);
			out.write(bytes, 0, bytes.length);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Override
	public String getHttpHeaderValue(String headerName) {
		return req.getHeaders().get(headerName);
	}

}
