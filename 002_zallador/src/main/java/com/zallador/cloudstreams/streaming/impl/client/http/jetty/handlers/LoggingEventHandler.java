package com.zallador.cloudstreams.streaming.impl.client.http.jetty.handlers;

import com.google.common.eventbus.Subscribe;
import com.zallador.cloudstreams.streaming.api.client.StringMessage;
import com.zallador.cloudstreams.streaming.api.config.JournalLogDestination;
import com.zallador.cloudstreams.streaming.api.events.AbstractSubscriberEventHandler;
import com.zallador.cloudstreams.streaming.api.events.http.HttpClientErrorEvent;
import com.zallador.cloudstreams.streaming.api.events.http.HttpConnectionErrorEvent;
import com.zallador.cloudstreams.streaming.api.events.http.HttpResponseContentEvent;
import com.zallador.cloudstreams.streaming.api.events.http.HttpResponseStatusEvent;

import org.apache.log4j.Level;

/**
 * Intercepts http events in the event bus for this subscriber and logs them at the level
 * configured for the subscriber's log destination.
 *
 */
public class LoggingEventHandler extends AbstractSubscriberEventHandler {
	
	/**
	 * Dereferenced on every log call, so it must not be null.
	 */
	private JournalLogDestination destination;
	
	/**
	 * Constructor
	 * @param subscriber - subscriber name
	 * @param destination - subscriber log configuration
	 */
	public LoggingEventHandler(String subscriber, JournalLogDestination destination) 
	{
		super(subscriber);
		this.destination = destination;
		
	}
	
	/**
	 * Logs the message specified by msgKey at the log level configured for this destination. If no level
	 * is configured, the message is not logged. If there is a throwable, it is logged along with
	 * the message.
	 * @param err
	 * @param msgKey
	 * @param args
	 */
	protected void logMessage(Throwable err, String msgKey, Object...args) {
		
		// A null level turns logging off for this subscriber.
		JournalLogDestination.Level level = destination.getLevel();
		
		if (level!=null) {
			
			// The destination level maps to log4j by name; Level.toLevel falls back to DEBUG for a
			// name log4j does not know.
			streamingLogger.log(Level.toLevel(level.name()), msgKey, args, err);

		}				
	}

	/**
	 * Logs the message without a throwable. This calls the above method, which
	 * first checks the log level.
	 * @param msgKey
	 * @param args
	 */
	protected void logMessage(String msgKey, Object...args) {	
		logMessage(null, msgKey, args);
	}

	/**
	 * Guava delivers every posted event of this type to each registered handler, so each method
	 * logs only events for its own subscriber.
	 */
	@Subscribe
	public void handleHttpResponseStatusEvent(HttpResponseStatusEvent evt) {
		HttpResponseStatusEvent.StatusMessage msg = evt.getMessage();
		String subName  = this.getSubscriber();
		
		if ((evt!=null) && (evt.getSubscriber().equals(subName))) {
			logMessage("0103.0063", evt.getSubscriber(), msg.toString());
		}
	}
	
	@Subscribe
	public void handleHttpResponseContentEvent(HttpResponseContentEvent evt) {
		StringMessage msg = evt.getMessage();
		String subName  = this.getSubscriber();
		
		if ((evt!=null) && (evt.getSubscriber().equals(subName))) {
			// Null content is logged as an empty string.
			logMessage("0103.0064", evt.getSubscriber(), (msg!=null) ? msg.getContent() : "");
		}
	}
	
	@Subscribe
	public void handleHttpConnectionErrorEvent(HttpConnectionErrorEvent evt) {
	
		Throwable err = evt.getError();
		String subName  = this.getSubscriber();
		
		if ((evt!=null) && (evt.getSubscriber().equals(subName))) {
			// A null error is logged with placeholder text instead of a message.
			logMessage("0103.0065", evt.getSubscriber(), (err!=null) ? err.getMessage() : "Null error!");
		}
	}
	
	@Subscribe
	public void handleHttpClientErrorEvent(HttpClientErrorEvent evt) {
		Throwable err = evt.getError();
		String subName  = this.getSubscriber();
		
		if ((evt!=null) && (evt.getSubscriber().equals(subName))) {
			
			logMessage("0103.0066", evt.getSubscriber(), (err!=null) ? err.getMessage() : "Null error!");
		}
	}
	
	

}
