package com.zallador.cloudstreams.streaming.impl.client.http.jetty;

import com.zallador.cloudstreams.streaming.api.client.request.DefaultChannel;
import com.zallador.cloudstreams.streaming.impl.client.http.DefaultHttpRequest;

/**
 * Abstract class for Jetty Client Requests.
 *
 */
public abstract class AbstractJettyRequest extends DefaultHttpRequest<DefaultChannel> {
	/**
	 * The constructors are protected, so only subclasses can create requests; this one leaves the
	 * subscriber and channel unset.
	 */
	protected AbstractJettyRequest() {
	}
	
	protected AbstractJettyRequest(String subscriberName, DefaultChannel channel) {
		super(subscriberName, channel);
	}
	
	/**
	 * Invokes the implementation request on the specified client.
	 * @param client
	 */
	public abstract void invoke(JettyHttpClient client);
	
	/**
	 * Stops the request with the cause throwable.
	 * @param ex
	 */
	public abstract void stop(Throwable ex);
	
}
