/*
 * Logs HTTP streaming events from a Guava EventBus to the streaming logger, at the level set on a
 * journal destination. Each @Subscribe method receives one event type and ignores events posted
 * for other subscribers. It then passes a message key, the subscriber and a detail string to
 * logMessage, which decides the level.
 */
package com.zallador.cloudstreams.streaming.impl.client.http.jetty.handlers;

import com.google.common.eventbus.Subscribe;
import com.zallador.cloudstreams.streaming.api.client.StringMessage;
import com.zallador.cloudstreams.streaming.api.config.JournalLogDestination;
import com.zallador.cloudstreams.streaming.api.events.AbstractSubscriberEventHandler;
import com.zallador.cloudstreams.streaming.api.events.http.HttpClientErrorEvent;
import com.zallador.cloudstreams.streaming.api.events.http.HttpConnectionErrorEvent;
import com.zallador.cloudstreams.streaming.api.events.http.HttpResponseContentEvent;
import com.zallador.cloudstreams.streaming.api.events.http.HttpResponseStatusEvent;

import org.apache.logging.log4j.Level;

public class LoggingEventHandler extends AbstractSubscriberEventHandler {

	private JournalLogDestination destination;

	public LoggingEventHandler(String subscriber,JournalLogDestination destination) {
		super(subscriber);
		this.destination = destination;
	}

	protected void logMessage(Throwable err, String msgKey, Object... args) {
		// Nothing is logged when the destination has no level. Otherwise the level's enum name is
		// converted by name to a log4j Level.
		JournalLogDestination.Level level = destination.getLevel();
		if (level != null)
			streamingLogger.log(Level.toLevel(level.name()), msgKey, args, err);
	}
	
	protected void logMessage(String msgKey, Object ... args) {
   	 	// Delegates with a null throwable, so no stack trace is attached.
   	 	logMessage(null,msgKey,args);
    }
	
	@Subscribe
	public void handleHttpResponseStatusEvent(HttpResponseStatusEvent evt) {
		HttpResponseStatusEvent.StatusMessage msg = evt.getMessage();
		String subName = getSubscriber();
		// Events are matched by exact subscriber name, so handlers for other subscribers on the
		// same bus skip this event.
		if (evt != null && evt.getSubscriber().equals(subName))
			logMessage("0103.0063", evt.getSubscriber(), msg.toString());
	}
	
	@Subscribe
	public void handleHttpResponseContentEvent(HttpResponseContentEvent evt) {
		StringMessage msg = evt.getMessage();
		String subName = getSubscriber();
		// A content event without a message is logged with empty content.
		if (evt != null && evt.getSubscriber().equals(subName))
			logMessage("0103.0064", evt.getSubscriber(),
					msg != null ? msg.getContent() : "");
	}
	
	@Subscribe
	public void handleHttpConnectionErrorEvent(HttpConnectionErrorEvent evt) {
		Throwable err = evt.getError();
		String subName = getSubscriber();
		// An event without an error is logged with the text "Null error!" instead of failing on
		// the null.
		if (evt != null && evt.getSubscriber().equals(subName))
			logMessage("0103.0065", evt.getSubscriber(),
					err != null ? err.getMessage() : "Null error!");
	}
	
	@Subscribe
	public void handleHttpClientErrorEvent(HttpClientErrorEvent evt) {
		Throwable err = evt.getError();
		String subName = getSubscriber();
		if (evt != null && evt.getSubscriber().equals(subName))
			logMessage("0103.0066", evt.getSubscriber(),
					err != null ? err.getMessage() : "Null error!");
	}
}
