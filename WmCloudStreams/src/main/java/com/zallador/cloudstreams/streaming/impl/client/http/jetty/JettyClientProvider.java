/*
 * Creates a new, already started Jetty client on every getClient call and gives it the event bus
 * set through setBus, so setBus must come first or the client gets null.
 */
package com.zallador.cloudstreams.streaming.impl.client.http.jetty;

import com.zallador.cloudstreams.streaming.api.ClientProvider;
import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.client.ClientOptions;
import com.zallador.cloudstreams.streaming.api.events.EventBus;

public class JettyClientProvider extends ClientProvider<JettyHttpClient> {

	EventBus bus;

	public void setBus(EventBus bus) {
		this.bus = bus;
	}
	
	@Override
	public ClientType getClientType() {
		return ClientType.HTTP;
	}

	@Override
	public JettyHttpClient getClient(ClientOptions options) {
		final JettyHttpClient client;
		
		client = new JettyHttpClient(options);
		client.setBus(bus);
		
		return client;
	}
	
	

}
