package com.zallador.cloudstreams.streaming.impl.client.cometd.handlers;

import com.google.common.eventbus.Subscribe;
import com.zallador.cloudstreams.streaming.api.client.TypedMessage;
import com.zallador.cloudstreams.streaming.api.config.JournalLogDestination;
import com.zallador.cloudstreams.streaming.api.events.AbstractSubscriberEventHandler;
import com.zallador.cloudstreams.streaming.api.events.ChannelSubscribeEvent;
import com.zallador.cloudstreams.streaming.api.events.ConnectionEvent;
import com.zallador.cloudstreams.streaming.api.events.HandshakeEvent;
import com.zallador.cloudstreams.streaming.api.events.MetaSubscriptionEvent;

import org.apache.log4j.Level;
import org.cometd.bayeux.Message;

/**
 * Logging events of the given subscriber to the configured log at 'destination'
 *
 */
public class LoggingEventHandler extends AbstractSubscriberEventHandler{
	private JournalLogDestination destination;
	
	/**
	 * Constructor taking subscriber name, and logDest
	 *
	 * @param subscriber
	 * @param logDest
	 */
	public LoggingEventHandler(String subscriber, JournalLogDestination logDest) 
	{
		super(subscriber);
		this.destination = logDest;
	}

	/**
	 * Calls <code>streamingLogger.log</code> with configured log level; the message template corresponding to <code>msgKey</code> is formatted with the supplied parameters; if err is not null
	 * it is passed to the logger as well; nothing is logged if no level is configured
	 * @param err - the exception being logged (possibly)
	 * @param msgKey
	 * @param args
	 */
	protected void logMessage(Throwable err, String msgKey, Object... args) 
	{
		// The level is read on every call, so a level changed on the destination applies from the
		// next message on.
		JournalLogDestination.Level logLevel = destination.getLevel();
		
		// A null level turns logging off for this destination; nothing is logged, not even errors.
		if (logLevel != null)
		{
			// The journal level is mapped to log4j by name, so the enum names must match log4j
			// level names; log4j's toLevel falls back to DEBUG for a name it does not know.
			streamingLogger.log(Level.toLevel(logLevel.name()), msgKey, args, err);
		}
	}
	
	/**
	 * Calls <code>logMessage(null, msgKey, args)</code>
	 * @param msgKey - the journal code associated with the message being logged
	 * @param args - arguments of a template associated with the msgKey journal code
	 */
	protected void logMessage(String msgKey, Object... args)  
	{
		this.logMessage(null, msgKey, args);
	}
	
	/**
	 * Handle subscribe channel events - channel connection for the subscriber instance
	 * Message will be logged
	 * @param evt
	 */
	@Subscribe
	public void handleChannelSubscribeEvent(ChannelSubscribeEvent<TypedMessage<Message>> evt) {
		String subName = this.getSubscriber();
		// Every handler on the bus receives every event, so only events for this handler's own
		// subscriber are logged.
		if (evt != null && evt.getSubscriber().equals(subName))
		{
			Message message = evt.getMessage().getContent();
			
			logMessage("0103.0001", subName, message);
		}
	}
	
	/**
	 * Handle meta events: handshake meta messages  - subscriber handshakes
	 * Error messages will be logged
	 * @param evt
	 */
	@Subscribe
	public void handleHandshakeEvent(HandshakeEvent<TypedMessage<Message>> evt) {
		TypedMessage<Message> msg = evt.getMessage();
		Message message = msg.getContent();
		String subName = this.getSubscriber();
		if (evt != null && evt.getSubscriber().equals(subName))
		{
			logMessage("0103.0002", subName, message);
			boolean success = message.isSuccessful();
			if (!success) {
			    // A failed reply may carry an "error" string, an "exception", or both; each one is
			    // logged on its own under 0103.0003.
			    String error = (String)message.get("error");
			    if(error != null) {
			    	// The phase name goes in as the first template argument, so the one code
			    	// 0103.0003 covers handshake, connect and subscribe failures.
			    	logMessage("0103.0003", "HANDSHAKE", subName, error);
			    }
			    Exception ex = (Exception)message.get("exception");
			    if(ex != null) {
			    	// The exception is passed as the throwable, so its stack trace is logged along
			    	// with its message.
			    	logMessage(ex, "0103.0003", "HANDSHAKE", subName, ex.getMessage());
			    }
			}
		}
	}
	
	/**
	 * Handle meta events: connect meta messages 
	 * Error messages will be logged
	 * @param evt
	 */
	@Subscribe
	public void handleConnectEvent(ConnectionEvent<TypedMessage<Message>> evt) {
		TypedMessage<Message> msg = evt.getMessage();
		Message message = msg.getContent();
		String subName = this.getSubscriber();
		if (evt != null && evt.getSubscriber().equals(subName))
		{
			logMessage("0103.0004", subName, message);
			boolean success = message.isSuccessful();
			if (!success) {
			    String error = (String)message.get("error");
			    if(error != null) {
			    	logMessage("0103.0003", "CONNECT", subName, error);
			    }
			}
		}
	}
	
	/**
	 * Handle meta events: subscribe meta messages 
     * Error messages will be logged
	 * @param evt
	 */
	@Subscribe
	public void handleMetaSubscribeEvent(MetaSubscriptionEvent<TypedMessage<Message>> evt) {
		TypedMessage<Message> msg = evt.getMessage();
		Message message = msg.getContent();
		String subName = this.getSubscriber();
		if (evt != null && evt.getSubscriber().equals(subName))
		{
			logMessage("0103.0005", subName, message);
			boolean success = message.isSuccessful();
			if (!success) {
			    String error = (String)message.get("error");
			    if(error != null) {
			    	logMessage("0103.0003", "SUBSCRIBE", subName, error);
			    }
			}
		}
	}

}
