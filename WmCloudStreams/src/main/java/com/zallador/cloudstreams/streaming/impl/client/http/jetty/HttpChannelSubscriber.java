/*
 * Subscribes and unsubscribes HTTP channels by keeping one Jetty request per subscriber name.
 * subscribe builds a ChannelRequest and sends it through the configured client, and unsubscribe
 * aborts the stored request before the base class cleanup runs.
 */
package com.zallador.cloudstreams.streaming.impl.client.http.jetty;

import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.config.ProviderConfig;
import com.zallador.cloudstreams.streaming.api.config.SubscriberConfig;
import com.zallador.cloudstreams.streaming.api.exceptions.EmptyException;
import com.zallador.cloudstreams.streaming.impl.client.AbstractChannelSubscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
* Bean provided to the streaming API, this bean subscribes all HTTP channels.
*/
public class HttpChannelSubscriber extends AbstractChannelSubscriber<JettyHttpClient, JettyClientProvider> {
       
    public static final String NAME = "httpChannelSubscriber";

    /**
     * Concurrent map from subscriber name to its request; put replaces any earlier entry with the
     * same name.
     */
    private Map<String, AbstractJettyRequest> subscriberRequests = new ConcurrentHashMap<>();
    
    /*
    * Subscribe an HTTP channel.
    */
    @Override
    public void subscribe(SubscriberConfig cfg) {
    	// Disabled configs, configs without a provider config and non-HTTP provider types are
    	// ignored without any error.
    	if(cfg.isEnabled()) {
			ProviderConfig provCfg = cfg.getProviderConfig();
			if(provCfg!=null) {
				ClientType type = provCfg.getType();
				if(ClientType.HTTP==type) {
					AbstractJettyRequest request = getRequest(cfg);
					// Stored before sending, so unsubscribe can find the request while a
					// synchronous send is still running.
					subscriberRequests.put(cfg.getName(), request); 
					getClient(cfg).send(request);
					
				}
			}
    	}	
	}

    /*
    * unsubscribe an HTTP channel.
    */
	@Override
	public void unsubscribe(SubscriberConfig cfg) {
		if ( cfg != null) {
			String cfgName = cfg.getName();
			if (subscriberRequests.containsKey(cfgName)) {
				// remove returns the stored request, which is then aborted with an EmptyException.
				subscriberRequests.remove(cfgName).stop(new EmptyException());
			}
		}
		// The base cleanup runs on every call, including for a null config or a name that has no
		// stored request.
		super.unsubscribe(cfg);
	}

	/*
    * Create channel request.
    */	
	protected AbstractJettyRequest getRequest(SubscriberConfig cfg) {
		return new ChannelRequest(cfg.getName(), cfg.getChannel());
    }
}
