/*
 * Subscribes and unsubscribes CometD listeners based on their SubscriberConfig. subscribe acts
 * only for enabled configs whose provider type is COMET: it obtains the client through getClient
 * and calls its subscribe. unsubscribe resets the listener's recovery-failed monitor and then
 * delegates to the base class. getRequest builds a ChannelSubscribeRequest from the config's name
 * and channel.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.prometheus.MonitorRegistry;
import com.zallador.cloudstreams.prometheus.listener.ListenerRecoveryFailedMonitor;
import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.config.ProviderConfig;
import com.zallador.cloudstreams.streaming.api.config.SubscriberConfig;
import com.zallador.cloudstreams.streaming.impl.client.AbstractChannelSubscriber;

import java.util.Objects;

public class CometdChannelSubscriber extends AbstractChannelSubscriber<CometdClient, CometdClientProvider> {

	
	public static final String NAME = "cometdChannelSubscriber";
	/**
	 * This suffix forms the monitor registry key; a listener named "orders" looks up
	 * "orders_RECOVERY_FAILED".
	 */
	private static final String RECOVERY_FAILED = "RECOVERY_FAILED";

	@Override
	public void subscribe(SubscriberConfig subscriberCfg) {

		// A disabled config, a missing provider config or a non-COMET type is ignored without
		// logging.
		if (subscriberCfg.isEnabled()) {
			ProviderConfig provCfg = subscriberCfg.getProviderConfig();
			if (provCfg != null) {
				ClientType type = provCfg.getType();
				if(ClientType.COMET == type){
					CometdClient client = getClient(subscriberCfg);
					client.subscribe();
				}
			}
		}


	}

	protected ChannelSubscribeRequest getRequest(SubscriberConfig cfg) {
		return new ChannelSubscribeRequest(cfg.getName(), cfg.getChannel());
	}
	
	@Override
	public void unsubscribe(SubscriberConfig cfg) {
	// Fetching the recovery failed monitor specific to this listener and setting its downtime value to 0.
		String listenerName = cfg.getName();
		Object monitor = MonitorRegistry.getInstance().getMonitor(listenerName.concat("_").concat(RECOVERY_FAILED));
		// Only a registered ListenerRecoveryFailedMonitor is reset to a zero timestamp. A missing
		// monitor, or one of another type, is skipped.
		if (Objects.nonNull(monitor) && monitor instanceof ListenerRecoveryFailedMonitor listenerRecoveryFailedMonitor){
		    listenerRecoveryFailedMonitor.setTimeStamp(0L);
		    streamingLogger.info("9999.9999", "During disable, setting the recovery failed downtime to 0 for " + listenerName);
		}

		// The base unsubscribe runs in every case, after the monitor reset.
		super.unsubscribe(cfg);
	}

}
