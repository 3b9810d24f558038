package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.integration.deployment.RegisteredConsumerNamesDeployer;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;

/**
 * Changes the consumer names registered for services on this cluster member and records the
 * registrations left in the cache the members share.
 */
public class ClusteredRegisteredConsumerNamesDeployer extends RegisteredConsumerNamesDeployer {

	@Override
	protected void namesChanged(RegisteredConsumerNames inNames, boolean inRemoval) {
		RegisteredConsumerNamesCache cache = CacheManager.inst().getRegisteredConsumerNamesCache();
		if (cache != null) {
			cache.addRegisteredConsumers(inNames);
		}
	}
}
