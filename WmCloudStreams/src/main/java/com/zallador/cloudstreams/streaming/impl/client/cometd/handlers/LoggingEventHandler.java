/*
 * Guava event-bus subscriber that writes CometD handshake, connect, subscribe and
 * channel-subscribe events to the streaming log. Each handler acts only on events whose subscriber
 * equals the name given at construction. It logs the message, and for a failed meta message it
 * also logs its error field under key 0103.0003, tagged with the phase name. All output goes
 * through logMessage, so the destination's level decides whether anything is written.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd.handlers;

import com.google.common.eventbus.Subscribe;
import com.zallador.cloudstreams.streaming.api.client.TypedMessage;
import com.zallador.cloudstreams.streaming.api.config.JournalLogDestination;
import com.zallador.cloudstreams.streaming.api.events.AbstractSubscriberEventHandler;
import com.zallador.cloudstreams.streaming.api.events.ChannelSubscribeEvent;
import com.zallador.cloudstreams.streaming.api.events.ConnectionEvent;
import com.zallador.cloudstreams.streaming.api.events.HandshakeEvent;
import com.zallador.cloudstreams.streaming.api.events.MetaSubscriptionEvent;

import org.apache.logging.log4j.Level;
import org.cometd.bayeux.Message;
import org.cometd.common.JettyJSONContextClient;

public class LoggingEventHandler extends AbstractSubscriberEventHandler
{
	/**
	 * Holds the log level. It is read on every call, so a level change on this object applies to
	 * later events.
	 */
	private JournalLogDestination destination;

	public LoggingEventHandler(String subscriber, JournalLogDestination destination)
	{
		super(subscriber);
		this.destination = destination;
	}

	/**
	 * Maps the destination's level to a log4j level by its enum name. A null level turns all
	 * logging from this handler off. err is passed last so its stack trace goes with the entry.
	 */
	protected void logMessage(Throwable err, String msgKey, Object... args)
	{
		JournalLogDestination.Level level = destination.getLevel();
		if (level != null)
		{
			streamingLogger.log(Level.toLevel(level.name()), msgKey, args, err);
		}
	}

	protected void logMessage(String msgKey, Object... args)
	{
		logMessage(null, msgKey, args);
	}

	@Subscribe
	public void handleChannelSubscribeEvent(ChannelSubscribeEvent<TypedMessage<Message>> evt)
	{
		String subName = getSubscriber();

		// Filters out events meant for other subscribers on the same bus.
		if (evt != null && evt.getSubscriber().equals(subName))
		{
			TypedMessage<Message> msg = evt.getMessage();
			Message message = msg.getContent();
			// Serializes the message to JSON text, whereas the other handlers pass the Message
			// object itself.
			logMessage("0103.0001", subName, new JettyJSONContextClient().getGenerator().generate(message)); //$NON-NLS-1$
		}
	}

	@Subscribe
	public void handleHandshakeEvent(HandshakeEvent<TypedMessage<Message>> evt)
	{
		TypedMessage<Message> msg = evt.getMessage();
		Message message = msg.getContent();
		String subName = getSubscriber();

		if (evt != null && evt.getSubscriber().equals(subName))
		{
			logMessage("0103.0002", subName, message); //$NON-NLS-1$
			boolean success = message.isSuccessful();
			if (!success)
			{
				String error = (String) message.get("error"); //$NON-NLS-1$
				if (error != null)
				{
					logMessage("0103.0003", "HANDSHAKE", subName, error); //$NON-NLS-1$
				}
				// A handshake failure can carry both an error string and an exception, so it may
				// log two entries. The exception is also passed as the throwable.
				Exception ex = (Exception) message.get("exception"); //$NON-NLS-1$
				if (ex != null)
				{
					logMessage(ex, "0103.0003", "HANDSHAKE", subName, ex.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}

	@Subscribe
	public void handleConnectEvent(ConnectionEvent<TypedMessage<Message>> evt)
	{
		TypedMessage<Message> msg = evt.getMessage();
		Message message = msg.getContent();
		String subName = getSubscriber();

		if (evt != null && evt.getSubscriber().equals(subName))
		{
			logMessage("0103.0004", subName, message); //$NON-NLS-1$
			boolean success = message.isSuccessful();
			// Unlike the handshake handler, connect and subscribe failures report only the error
			// field.
			if (!success)
			{
				String error = (String) message.get("error"); //$NON-NLS-1$
				if (error != null)
				{
					logMessage("0103.0003", "CONNECT", subName, error); //$NON-NLS-1$
				}
			}
		}
	}

	@Subscribe
	public void handleMetaSubscribeEvent(MetaSubscriptionEvent<TypedMessage<Message>> evt)
	{
		TypedMessage<Message> msg = evt.getMessage();
		Message message = msg.getContent();
		String subName = getSubscriber();

		if (evt != null && evt.getSubscriber().equals(subName))
		{
			logMessage("0103.0005", subName, message); //$NON-NLS-1$
			boolean success = message.isSuccessful();
			if (!success)
			{
				String error = (String) message.get("error"); //$NON-NLS-1$
				if (error != null)
				{
					logMessage("0103.0003", "SUBSCRIBE", subName, error); //$NON-NLS-1$
				}
			}
		}
	}
}
