package com.zallador.cloudstreams.streaming.impl.client;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.client.ClientOptions;
import com.zallador.cloudstreams.streaming.api.client.IStreamingClient;
import com.zallador.cloudstreams.streaming.api.client.request.IStreamingRequest;
import com.zallador.cloudstreams.streaming.api.events.EventBus;
import com.zallador.cloudstreams.streaming.api.exceptions.ConnectionException;
import com.zallador.cloudstreams.streaming.api.exceptions.StreamingException;

/**
 * Abstract client that serves as a base for all Streaming client subclasses.
 */
public abstract class AbstractClient<T extends IStreamingRequest> implements IStreamingClient<T>, ICloudStreamsLogger {
	protected ClientOptions clientOpts;
	/**
	 * Stays null until setBus is called; listeners built by subclasses pick up whatever value it
	 * holds at that point.
	 */
	protected EventBus bus;

	protected AbstractClient(ClientOptions opts) {
		// Null options become defaults, so clientOpts is never null after construction.
		this.clientOpts = opts == null ? new ClientOptions() : opts;
	}

	/**
	 * @see com.zallador.cloudstreams.streaming.api.client.IStreamingClient#send(IStreamingRequest)
	 */
	@Override
	public abstract void send(T request) throws ConnectionException, StreamingException;

	/**
	 * @return options
	 */
	public ClientOptions getClientOpts() {
		return clientOpts;
	}

	/**
	 * Get the event bus.
	 *
	 * @return bus
	 */
	public EventBus getBus() {
		return bus;
	}

	/**
	 * Set the event bus.
	 *
	 * @param bus
	 *            must be non-null
	 */
	public void setBus(EventBus bus) {
		this.bus = bus;
	}
}
