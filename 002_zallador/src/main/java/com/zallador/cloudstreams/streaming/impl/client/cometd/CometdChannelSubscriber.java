/*
 * Subscriber for CometD providers: subscribe acts only on an enabled config whose provider type is
 * COMET. It gets or creates the cached client for the subscriber and performs the handshake. The
 * listener registered for the handshake meta channel then sends the channel subscription request.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.config.ProviderConfig;
import com.zallador.cloudstreams.streaming.api.config.SubscriberConfig;
import com.zallador.cloudstreams.streaming.impl.client.AbstractChannelSubscriber;

/**
 * Stream data from a de/regisered channel.
 */
public class CometdChannelSubscriber extends AbstractChannelSubscriber<CometdClient, CometdClientProvider> {
	/**
	 * Subscriber name.
	 */
	public static final String NAME = "cometdChannelSubscriber";

	/**
	 * @see com.zallador.cloudstreams.streaming.api.client.IChannelSubscriber#subscribe(com.zallador.cloudstreams.streaming.api.config.SubscriberConfig)
	 */
	@Override
	public void subscribe(SubscriberConfig subscriberCfg) {
		if (subscriberCfg.isEnabled()) {
			ProviderConfig provCfg = subscriberCfg.getProviderConfig();
			if (provCfg != null) {
				ClientType type = provCfg.getType();
				if (ClientType.COMET == type) {
					CometdClient client = getClient(subscriberCfg);

					// Throws ConnectionException if the client does not reach the connected state
					// within the connect timeout; the client stays cached under the subscriber
					// name.
					client.handshake();
				}
			}
		}
	}

	/**
	 * @param cfg
	 * @return request
	 */
	protected ChannelSubscribeRequest getRequest(SubscriberConfig cfg) {
		return new ChannelSubscribeRequest(cfg.getName(), cfg.getChannel());
	}
}
