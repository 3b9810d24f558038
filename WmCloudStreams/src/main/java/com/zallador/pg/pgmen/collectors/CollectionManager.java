/*
 * Hands each collected invocation to an asynchronous DataCollectionProcessor and answers
 * current-metrics queries for performance-data collection keys. It also creates and removes the
 * accumulators of policy actions in the metric accumulator cache. It is a lazily created
 * singleton, and it fetches the cache from CacheManager on each call.
 */
package com.zallador.pg.pgmen.collectors;

import com.zallador.pg.pgmen.IMetricQueue;
import com.zallador.pg.pgmen.IMetricReporter;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.MetricAccumulatorCache;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.pgmen.processors.DataCollectionProcessor;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import java.util.List;

/**
 * Entry of collected invocations (each is processed asynchronously by a data-collection
 * processor), reporter of current metrics and keeper of the accumulators of policy actions.
 */
public class CollectionManager implements IMetricQueue, IMetricReporter {
    private static CollectionManager _me = null;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized CollectionManager inst() {
        if (_me == null)
            _me = new CollectionManager();
        return _me;
    }

    @Override
    public void publish(ServiceInvokeEvent inEvent) throws PgMenException {
        // A null event is dropped; otherwise the call returns before processing takes place.
        if (inEvent != null)
            EventPublisher.inst().publishAsync(new DataCollectionProcessor(inEvent));
    }

    /** The metrics of the running interval of the performance-data action for the collection key. */
    @Override
    public PerfDataEvent getCurrentMetricsInfo(String inCollectionKey) throws PgMenException {
        // Scans the interval actions in order and answers from the first performance-data action
        // with this key; a null key gives null.
        for (PolicyAction action : CacheManager.inst().getIntervalNotificationCache().getPolicyActions()) {
            if (action != null && action.getPolicyType() == PolicyType.PerformanceData
                && inCollectionKey != null && inCollectionKey.equals(action.getCollectionKey())) {
                Accumulator acc = macCache().getAccumulator(action.getServiceName(), action.getMacHashKey());
                // The copy is taken under the accumulator's lock, so later invocations do not
                // change the returned event.
                return acc == null ? null : new PerfDataEvent(new Accumulator(acc));
            }
        }
        return null;
    }

    /** Starts the accumulator of an action's current interval. */
    public void initAccumulator(PolicyAction inAction) {
        if (inAction == null)
            return;
        List<String> consumers = null;
        // Only SLA policies supply a consumer list; other types, or no policy found, leave it
        // null, which in the ehcache cache makes an accumulator that accepts every consumer.
        IPolicyInfo info = PgMenPolicyManager.inst().getPolicyInfo(inAction.getIncCacheKey());
        if (info instanceof SlaPolicyInfo)
            consumers = ((SlaPolicyInfo) info).getConsumers();
        macCache().addAccumulator(inAction, consumers);
    }

    public void removeAccumulator(PolicyActionKey inKey) {
        // Removes every accumulator whose key matches the type, policy, service and collection key
        // of inKey.
        macCache().removeAccumulators(inKey);
    }

    protected MetricAccumulatorCache macCache() {
        return CacheManager.inst().getMetricAccumulatorCache();
    }
}
