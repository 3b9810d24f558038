/*
 * Base for CometD requests carrying a subscriber name and channel; CometdClient.send passes itself
 * to invoke, where each subclass performs its Bayeux action.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.streaming.api.client.request.DefaultChannel;
import com.zallador.cloudstreams.streaming.impl.client.http.DefaultHttpRequest;

/**
 * Abstract Cometd Request
 */
public abstract class AbstractCometRequest extends DefaultHttpRequest<DefaultChannel> {

	protected AbstractCometRequest() {
	}

	protected AbstractCometRequest(String subscriberName, DefaultChannel channel) {
		super(subscriberName, channel);
	}

	public abstract void invoke(CometdClient client);
}
