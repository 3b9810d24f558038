package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.client.TypedMessage;
import com.zallador.cloudstreams.streaming.api.events.Event;
import com.zallador.cloudstreams.streaming.api.events.EventBus;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

/**
 * Listens to incoming data/messages from a de/registered channel.
 */
public class ChannelMessageListener implements ClientSessionChannel.MessageListener, ICloudStreamsLogger {
	// Streaming event for which we are listening.
	Event<TypedMessage> event;
	EventBus bus;
	boolean logMetaEvents = false;

	CometdClient client = null;

	public ChannelMessageListener(Event<TypedMessage> evt, EventBus bus, boolean logMeta) {
		this(evt, bus, null, logMeta);
	}

	public ChannelMessageListener(Event<TypedMessage> evt, EventBus bus, CometdClient client, boolean logMeta) {
		this.event = evt;
		this.bus = bus;
		this.client = client;
		this.logMetaEvents = logMeta;
	}

	/**
	 * Post incoming events on to the local bus.
	 * 
	 * @see org.cometd.bayeux.client.ClientSessionChannel.MessageListener#onMessage(org.cometd.bayeux.client.ClientSessionChannel,
	 *      org.cometd.bayeux.Message)
	 */
	@Override
	public void onMessage(ClientSessionChannel channel, Message message) {
		// Non-meta messages are always posted; meta messages only when logMetaEvents is set. The
		// same event object is reused, and its message is replaced on each call.
		if (message.isMeta() && logMetaEvents || !message.isMeta()) {
			TypedMessage<Message> msg = new TypedMessage<Message>(message);
			event.setMessage(msg);
			bus.post(event);
		}
		// re-subscribe to the client's channel by sending a new subscribe
		// request.
		if (client != null && client.getClientOpts() != null) {
			// Only listeners built with a client do this, which CometdClient does for the
			// handshake channel. Each handshake reply then subscribes to the configured channel
			// again.
			ChannelSubscribeRequest subRequest = new ChannelSubscribeRequest(client.getClientOpts()
					.getSubscriberName(), client.getClientOpts().getChannel(), logMetaEvents);
			client.send(subRequest);
		}
	}
}
