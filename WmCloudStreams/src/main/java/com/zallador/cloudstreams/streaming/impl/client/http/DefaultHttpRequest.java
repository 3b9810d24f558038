/*
 * Holds the subscriber name and the typed channel a request belongs to; the no-argument
 * constructor leaves both null until the setters fill them.
 */
package com.zallador.cloudstreams.streaming.impl.client.http;

import com.zallador.cloudstreams.streaming.api.client.request.IChannel;
import com.zallador.cloudstreams.streaming.api.client.request.IStreamingRequest;

/**
 * Basic implementation of request classes for the HTTP/REST scenario
 *
 */
public class DefaultHttpRequest<T extends IChannel> implements IStreamingRequest {
	
	String subscriberName;

	/**
	 * The type parameter lets subclasses get their own channel type back from getChannel without a
	 * cast.
	 */
	T channel;

	public DefaultHttpRequest() {}

	public DefaultHttpRequest(String subscriberName, T channel) {
		this.subscriberName = subscriberName;
		this.channel = channel;
	}
	
	@Override
	public String getSubscriberName() {
		return subscriberName;
	}

	public void setSubscriberName(String subscriberName) {
		this.subscriberName = subscriberName;
	}

	@Override
	public T getChannel() {
		return channel;
	}

	public void setChannel(T channel) {
		this.channel = channel;
	}
}
