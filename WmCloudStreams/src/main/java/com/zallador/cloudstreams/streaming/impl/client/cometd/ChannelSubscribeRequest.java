package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.client.request.DefaultChannel;

/**
 * Request that, when invoked, asks the given client to subscribe to its channel.
 */
public class ChannelSubscribeRequest extends AbstractCometRequest implements ICloudStreamsLogger {
	
	public ChannelSubscribeRequest (String subscriber, DefaultChannel channel) {
		 super(subscriber, channel);
	}

	/** Meta events are logged by the meta channel listeners of the client, so logMeta is not kept. */
	public ChannelSubscribeRequest (String subscriber, DefaultChannel channel, boolean logMeta) {
		 this(subscriber, channel);
	}

	@Override
	public void invoke(CometdClient client) {
		client.subscribeToChannel();
	}
}
