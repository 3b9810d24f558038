/*
 * Opens one HTTP request for each enabled subscriber whose provider type is HTTP, and keeps it by
 * subscriber name so unsubscribe can abort it.
 */
package com.zallador.cloudstreams.streaming.impl.client.http.jetty;

import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.config.ProviderConfig;
import com.zallador.cloudstreams.streaming.api.config.SubscriberConfig;
import com.zallador.cloudstreams.streaming.impl.client.AbstractChannelSubscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link AbstractChannelSubscriber} implementation using the basic HTTP/REST client on the Jetty implementation.
 * An HTTP Request is opened and processed for each channel subscription.
 *
 */
public class HttpChannelSubscriber extends AbstractChannelSubscriber<JettyHttpClient, JettyClientProvider> 
{
	public final static String NAME = "httpChannelSubscriber";
	
	/**
	 * Keyed by subscriber name; subscribing again under the same name replaces the stored request.
	 */
	private Map<String, AbstractJettyRequest> subscriberRequests = new ConcurrentHashMap<String, AbstractJettyRequest>();
	
	@Override
	public void subscribe(SubscriberConfig cfg) {
		if (cfg.isEnabled()) {
			ProviderConfig provCfg = cfg.getProviderConfig();
			if (provCfg != null) {
				ClientType type = provCfg.getType();
				
				if (ClientType.HTTP == type) {
					AbstractJettyRequest request = getRequest(cfg);
					// Stored before sending, so the entry exists even if the send throws.
					subscriberRequests.put(cfg.getName(), request);
					getClient(cfg).send(request);
				}
			}
		}
	}
	
	@Override
	public void unsubscribe(SubscriberConfig cfg) 
	{
		if (cfg != null)
		{
			String cfgName = cfg.getName();
			// Aborts and removes only a request this class opened; the parent's unsubscribe runs
			// in every case, including a null config.
			if (subscriberRequests.containsKey(cfgName))
				subscriberRequests.remove(cfgName).stop(new Exception());
		}

		super.unsubscribe(cfg);
	}

	protected AbstractJettyRequest getRequest(SubscriberConfig cfg) 
	{
		return new ChannelRequest(cfg.getName(), cfg.getChannel());
	}
}
