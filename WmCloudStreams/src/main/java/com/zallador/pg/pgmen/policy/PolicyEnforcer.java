/*
 * Decides per request whether a conditional policy blocks it. It finds the registered action for
 * the policy and collection key, takes that action's accumulator from the metric cache and runs
 * the policy rules over it. A breach records rejection details and returns false; a missing action
 * or accumulator lets the request through.
 */
package com.zallador.pg.pgmen.policy;

import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.pgmen.processors.PolicyRuleContext;
import com.zallador.pg.pgmen.processors.PolicyRuleExecutor;

/**
 * Rejects requests while the rules of a conditional policy are breached by the running interval's
 * accumulator of the policy action for the collection key. An SLA policy only applies to its
 * consumers.
 */
public class PolicyEnforcer implements IPolicyEnforcer {
    protected final ConditionalPolicyInfo _info;
    protected final String _collectionKey;
    /**
     * Reset at the start of each requestCanProceed call, so it only describes the latest call.
     */
    protected RejectionDetails _rejection = null;

    public PolicyEnforcer(ConditionalPolicyInfo inInfo, String inCollectionKey) {
        _info = inInfo;
        // Uses the same fallback as PolicyAction, so the key derived in requestCanProceed matches
        // the one the action was registered under.
        _collectionKey = (inCollectionKey == null || inCollectionKey.isEmpty()) ? inInfo.getServiceName() : inCollectionKey;
    }

    @Override
    public String getPolicyName() { return _info.getName(); }

    @Override
    public RejectionDetails getRejectionDetails() { return _rejection; }

    @Override
    public boolean requestCanProceed(String inConsumer) {
        _rejection = null;
        if (_info instanceof SlaPolicyInfo) {
            SlaPolicyInfo sla = (SlaPolicyInfo) _info;
            // A null or empty consumer list applies the policy to every consumer; otherwise a
            // consumer not in the list passes without evaluation.
            if (sla.getConsumers() != null && !sla.getConsumers().isEmpty() && !sla.getConsumers().contains(inConsumer))
                return true;
        }
        PolicyAction action = CacheManager.inst().getIntervalNotificationCache()
            .getRegisteredAction(new PolicyAction(_info, _collectionKey).getIncCacheKey());
        if (action == null)
            return true;
        // The action's current hash key selects the accumulator for the running interval.
        Accumulator acc = CacheManager.inst().getMetricAccumulatorCache().getAccumulator(_info.getServiceName(), action.getMacHashKey());
        // A missing accumulator, or rules that do not evaluate to true, both allow the request.
        if (acc == null || !new PolicyRuleExecutor(_info, new PolicyRuleContext(acc)).evaluate())
            return true;
        _rejection = new RejectionDetails(_info.getRejectionCode(), _info.getName(), _info.getServiceName(), _collectionKey);
        return false;
    }
}
