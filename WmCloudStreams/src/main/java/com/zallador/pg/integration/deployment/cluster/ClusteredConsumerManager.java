/*
 * Each override first lets ConsumerApplicationManager apply the request on this member. The shared
 * cache changes only when the response carries STATUS_PASS_CODE, so a null or failed response
 * leaves it as it was. Update caches the consumer under the request's name, and remove drops the
 * entry for that name.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.integration.deployment.ConsumerApplicationManager;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveResponse;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateResponse;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ConsumerApplicationsCache;

/**
 * Updates and removes consumer applications on this cluster member and records the change in
 * the consumer applications cache the members share.
 */
public class ClusteredConsumerManager extends ConsumerApplicationManager {

	@Override
	public ConsumerApplicationUpdateResponse update(ConsumerApplicationUpdateInput inRequest) {
		ConsumerApplicationUpdateResponse response = super.update(inRequest);
		if (response != null && STATUS_PASS_CODE.equals(response.getStatusCode())) {
			// The consumer is read back from ConsumerManager after super.update, so the cache gets
			// the stored consumer rather than the raw request.
			Consumer consumer = ConsumerManager.getInstance().getConsumer(inRequest.getName());
			ConsumerApplicationsCache cache = CacheManager.inst().getConsumerApplicationsCache();
			// If the consumer is not found or no cache exists, the cache step is skipped but the
			// response still reports success.
			if (consumer != null && cache != null) {
				cache.add(consumer);
			}
		}
		return response;
	}

	@Override
	public ConsumerApplicationRemoveResponse remove(ConsumerApplicationRemoveInput inRequest) {
		ConsumerApplicationRemoveResponse response = super.remove(inRequest);
		if (response != null && STATUS_PASS_CODE.equals(response.getStatusCode())) {
			ConsumerApplicationsCache cache = CacheManager.inst().getConsumerApplicationsCache();
			// The entry is removed by name, so a request that gives only a key leaves the cache
			// unchanged.
			if (cache != null && inRequest.getName() != null) {
				cache.remove(inRequest.getName());
			}
		}
		return response;
	}
}
