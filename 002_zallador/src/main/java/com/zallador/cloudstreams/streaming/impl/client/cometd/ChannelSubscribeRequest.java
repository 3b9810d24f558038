/*
 * Subscribes a CometD client to the request's channel endpoint. invoke builds a
 * ChannelSubscribeEvent for the subscriber and registers a ChannelMessageListener that posts each
 * message on that channel to the client's event bus.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.client.TypedMessage;
import com.zallador.cloudstreams.streaming.api.client.request.DefaultChannel;
import com.zallador.cloudstreams.streaming.api.events.ChannelSubscribeEvent;

import org.cometd.client.BayeuxClient;

/**
 * Represents a channel subscription request.
 */
public class ChannelSubscribeRequest extends AbstractCometRequest implements ICloudStreamsLogger {
	/**
	 * Passed on to the listener; with false, meta messages arriving on the subscribed channel are
	 * not posted to the bus.
	 */
	boolean logMetaEvents = false;

	public ChannelSubscribeRequest(String subscriber, DefaultChannel channel) {
		super(subscriber, channel);
	}

	public ChannelSubscribeRequest(String subscriber, DefaultChannel channel, boolean logMeta) {
		super(subscriber, channel);
		this.logMetaEvents = logMeta;
	}

	/**
	 * @see com.zallador.cloudstreams.streaming.impl.client.cometd.AbstractCometRequest#invoke(com.zallador.cloudstreams.streaming.impl.client.cometd.CometdClient)
	 */
	@Override
	public void invoke(CometdClient client) {
		BayeuxClient bayeuxClient = client.getBayeuxClient();
		ChannelSubscribeEvent<TypedMessage> evt = new ChannelSubscribeEvent<TypedMessage>(getChannel(),
				getSubscriberName());
		evt.setSubscriber(getSubscriberName());

		String channelEndpoint = getChannel().getEndpoint();
		streamingLogger.info("0103.0008", new Object[] { channelEndpoint, getSubscriberName() });
		// The listener reuses the single event object, setting a new message on it before each
		// post.
		bayeuxClient.getChannel(channelEndpoint).subscribe(
		        new ChannelMessageListener(evt, client.getBus(), logMetaEvents));
	}
}
