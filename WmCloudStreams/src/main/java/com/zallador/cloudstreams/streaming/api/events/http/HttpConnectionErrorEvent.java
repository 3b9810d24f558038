/*
 * Error event for an HTTP connection failure, holding the subscriber name and the Throwable; the
 * two-argument constructor leaves the message null.
 */
package com.zallador.cloudstreams.streaming.api.events.http;

import com.zallador.cloudstreams.streaming.api.client.Message;
import com.zallador.cloudstreams.streaming.api.events.AbstractErrorEvent;

/** 
 * Event to be raised for Http connection errors.
 */
public class HttpConnectionErrorEvent extends AbstractErrorEvent<Message, Throwable> {
	
	public HttpConnectionErrorEvent(String subscriber, Throwable error) {
		this(null, subscriber, error);
	}
	
	public HttpConnectionErrorEvent(Message msg, String subscriber, Throwable error) {
		super(msg, subscriber, error);
	}
	
}
