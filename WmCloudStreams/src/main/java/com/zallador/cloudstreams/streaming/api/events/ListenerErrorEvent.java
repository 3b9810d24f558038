package com.zallador.cloudstreams.streaming.api.events;

import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.config.listener.errorhandler.HTTPListenerErrorData;

/**
 * Posted when a listener's connection to its provider fails and its error handler is enabled. The
 * message carries the error data: CometDListenerErrorData for COMET clients, HTTPListenerErrorData
 * for HTTP clients.
 */
public class ListenerErrorEvent extends Event<HTTPListenerErrorData> {

	private final ClientType type;

	public ListenerErrorEvent(String subscriber, ClientType type, HTTPListenerErrorData errorData) {
		super(errorData, subscriber);
		this.type = type;
	}

	public ClientType getType() {
		return type;
	}
}
