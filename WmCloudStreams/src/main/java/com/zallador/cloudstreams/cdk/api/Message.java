package com.zallador.cloudstreams.cdk.api;

/**
 * The message an interaction handler receives and returns: a holder of one payload, such as the
 * REST or SOAP dispatcher metadata or a pipeline.
 *
 * @param <T> the payload type
 */
public class Message<T> {

	private T payload;

	public Message() {
	}

	public Message(T payload) {
		this.payload = payload;
	}

	public T get() {
		return payload;
	}

	public void set(T payload) {
		this.payload = payload;
	}
}
