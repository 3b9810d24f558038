package com.zallador.pg.pgmen.cache;

import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.EventFactory;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.processors.AggregatedEvalProcessor;
import com.zallador.pg.pgmen.processors.AggregatedMonitorProcessor;
import com.zallador.pg.pgmen.util.PolicyActionKey;

/**
 * Listens to the interval notification cache: when a policy action is bumped to its next
 * interval, the controlling node evaluates the interval that ended. Monitor and SLA policies
 * publish monitor events for breached accumulators; performance-data policies publish their
 * metrics.
 */
public class IntervalCacheListener implements EntryListenerCallOut {
    @Override
    public void elementInserted(Object inKey, Object inNewValue) {
    }

    @Override
    public void elementDeleted(Object inKey, Object inOldValue) {
    }

    @Override
    public void elementUpdated(Object inKey, Object inNewValue) {
        if (!(inKey instanceof PolicyActionKey) || !(inNewValue instanceof PolicyAction))
            return;
        if (!CacheManager.inst().isControllingNodeInCluster())
            return;
        PolicyActionKey key = (PolicyActionKey) inKey;
        PolicyType type = ((PolicyAction) inNewValue).getPolicyType();
        if (type == PolicyType.PerformanceData) {
            EventPublisher.inst().publishAsync(new AggregatedEvalProcessor(key) {
                @Override
                public void processAccumulator(Accumulator acc) {
                    acc.closeInterval();
                    EventPublisher.inst().publish(EventFactory.inst().createEvent(acc, EventType.PerformanceData), _policyInfo);
                }
            });
        } else if (type == PolicyType.SlaAlert || type == PolicyType.MonitorAlert) {
            EventPublisher.inst().publishAsync(new AggregatedMonitorProcessor(key));
        }
    }
}
