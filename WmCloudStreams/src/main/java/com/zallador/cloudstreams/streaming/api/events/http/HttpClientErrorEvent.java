package com.zallador.cloudstreams.streaming.api.events.http;

import com.zallador.cloudstreams.streaming.api.client.Message;
import com.zallador.cloudstreams.streaming.api.events.AbstractErrorEvent;

/** 
 * Event to be raised for Http client connection errors on per message basis.
 */
public class HttpClientErrorEvent extends AbstractErrorEvent<Message, Throwable> {
	
	/**
	 * Use when no single message is involved; the event's message is then null.
	 */
	public HttpClientErrorEvent(String subscriber, Throwable error) {
		this(null, subscriber, error);
	}
	
	/**
	 * The message whose send failed, passed to the base event together with subscriber and error.
	 */
	public HttpClientErrorEvent(Message msg, String subscriber, Throwable error) {
		super(msg, subscriber, error);
	}
	
}
