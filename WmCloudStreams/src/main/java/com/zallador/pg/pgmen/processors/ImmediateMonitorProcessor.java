/*
 * Runs one immediate policy check after a single invocation. For conditional policies it first
 * evaluates the rules against the accumulator, then it increments the breach count in the metric
 * accumulator cache. When the alert frequency allows, it builds a monitor event from the
 * accumulator and invocation and publishes it for the policy.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.AlertConfig;
import com.zallador.pg.pgmen.policy.config.AlertFrequencyType;
import com.zallador.pg.pgmen.util.MacMapHashkey;

/**
 * Evaluates an alerted policy right after an invocation was added to its accumulator, and
 * publishes a monitor event for that invocation when the policy is breached. An alert raised
 * once per interval is published only for the interval's first breach.
 */
public class ImmediateMonitorProcessor extends DCProcessor {
    protected final AlertedPolicyInfo _info;
    protected final PolicyAction _action;
    protected final MacMapHashkey _hashKey;
    protected final Accumulator _acc;
    protected final ServiceInvokeEvent _sie;

    public ImmediateMonitorProcessor(AlertedPolicyInfo inInfo, PolicyAction inAction, MacMapHashkey inKey,
                                     Accumulator inAcc, ServiceInvokeEvent inSie) {
        _info = inInfo;
        _action = inAction;
        _hashKey = inKey;
        _acc = inAcc;
        _sie = inSie;
    }

    @Override
    protected void exec() throws Exception {
        // Only conditional policies are gated by rules; any other alerted policy counts as
        // breached on every call, and a rule naming an unknown metric makes exec throw.
        if (_info instanceof ConditionalPolicyInfo
            && !new PolicyRuleExecutor((ConditionalPolicyInfo) _info, new PolicyRuleContext(_acc)).evaluate())
            return;
        // The count is incremented before the frequency check, so suppressed breaches are still
        // counted.
        Accumulator breached = CacheManager.inst().getMetricAccumulatorCache()
            .incrementBreachCount(_info.getServiceName(), _hashKey);
        AlertConfig alert = _info.getAlertConfig();
        // With ONCE, only the breach that brings the count to 1 publishes; count 3 returns here,
        // and a null accumulator from the cache still publishes.
        if (alert != null && alert.getFrequency() == AlertFrequencyType.ONCE
            && breached != null && breached.getBreachCount() != 1)
            return;
        MonitorEvent evt = new MonitorEvent(_acc, _sie);
        // Without an action the policy attributes are added with a null cache key.
        evt.addPolicyAttributes(_info, _action == null ? null : _action.getIncCacheKey());
        EventPublisher.inst().publish(evt, _info);
    }
}
