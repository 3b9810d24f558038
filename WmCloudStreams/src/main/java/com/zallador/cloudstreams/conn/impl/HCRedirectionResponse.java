package com.zallador.cloudstreams.conn.impl;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Class representing a redirection response.
 *
 */
public class HCRedirectionResponse extends HCResponse{
	
	/**
	 * Constructs an HCRedirectionResponse object (wrapper)
	 * @param uriRequest HttpUriRequest object.
	 * @param httpResponse HttpResponse object.
	 * @throws IOException
	 */
	HCRedirectionResponse(HttpUriRequest uriRequest, HttpResponse httpResponse) throws IOException{
		// Wraps the response exactly as HCResponse does; the separate type lets callers tell
		// redirections apart.
		super(uriRequest, httpResponse);
	}
}
