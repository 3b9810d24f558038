package com.zallador.cloudstreams.streaming.api.events.http;

import com.zallador.cloudstreams.streaming.api.client.StringMessage;
import com.zallador.cloudstreams.streaming.api.events.Event;

/**
 * Streaming event representing http response content as a string.
 */
public class HttpResponseContentEvent extends Event<StringMessage> {
	/**
	 * The constructor does not set this; it stays null until setEndpoint is called.
	 */
	String endpoint;

	/**
	 * @param msg : String message
	 * @param subscriber : subscriber name.
	 */
	public HttpResponseContentEvent(StringMessage msg, String subscriber) {
		super(msg, subscriber);
	}
	
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}
	
	public String getEndpoint() {
		return endpoint;
	}
}
