/*
 * Factory for CometD clients: each getClient call builds a new CometdClient and hands it the bus
 * set earlier. setBus must run before getClient, since the bus is copied into the client at
 * creation and its listeners post events there.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.streaming.api.ClientProvider;
import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.client.ClientOptions;
import com.zallador.cloudstreams.streaming.api.events.EventBus;

/**
 * 
 * Produces Cometd streaming client(s)
 * 
 */
public class CometdClientProvider extends ClientProvider<CometdClient> {
	// Event Bus
	EventBus bus;

	/**
	 * @see com.zallador.cloudstreams.streaming.api.ClientProvider#getClientType()
	 */
	@Override
	public ClientType getClientType() {
		return ClientType.COMET;
	}

	/**
	 * @see com.zallador.cloudstreams.streaming.api.ClientProvider#getClient(com.zallador.cloudstreams.streaming.api.client.ClientOptions)
	 */
	@Override
	public CometdClient getClient(ClientOptions options) {
		CometdClient client = new CometdClient(options);
		client.setBus(bus);
		return client;
	}

	/**
	 * Set the bus.
	 * 
	 * @param bus
	 *            - must be non-null.
	 */
	public void setBus(EventBus bus) {
		this.bus = bus;
	}

}
