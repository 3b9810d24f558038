/*
 * Base for processors that evaluate one registered policy action against aggregated metrics. exec
 * first runs preEvalChecks, which looks up the action and policy info for the key, checks them and
 * stores them in fields. It then asks the metric accumulator cache for the alerted accumulators
 * under the previous, inactive hash key and hands each one to the subclass's processAccumulator.
 * The fields are shared state between the two steps, so they are only valid after preEvalChecks
 * has run, and the order matters.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.webmethods.sc.LocalizedMessage;

import java.util.List;

public abstract class AggregatedEvalProcessor extends DCProcessor {

    /**
     * Helper to handle resource bundle based logging
     */
    protected static PGLoggingResources LOG_RES = new PGLoggingResources(
            AggregatedEvalProcessor.class,
            PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
    /**
     * Easier access to the bundle
     */
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    /**
     * Easier access to the classLoader
     */
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    /**
     * Identifies the action to evaluate; it is set once in the constructor and is never null after
     * that.
     */
    protected PolicyActionKey _actionKey = null;
    /**
     * Set by preEvalChecks to the key before the action's current one. It can be null or still
     * active; in that case only a warning is logged.
     */
    protected MacMapHashkey _hashKey = null;
    protected PolicyAction _policyAction = null;
    protected IPolicyInfo _policyInfo = null; // either MonitorPolicyInfo or
    // SlaPolicyInfo

    public AggregatedEvalProcessor(PolicyActionKey inActionKey)
            throws IllegalArgumentException {
        super();
        // A null key is logged and rejected before any field is set, so the processor is never
        // built without a key.
        if (inActionKey == null) {
            LOG_RES.logger().error("0206.0016");
            LocalizedMessage msg = LOG_RES.newMessage("0206.0016");
            throw new IllegalArgumentException(msg.getMessage());
        }
        _actionKey = inActionKey;
    }

    /**
     * @param acc - an Accumulator to process
     */
    abstract public void processAccumulator(Accumulator acc);

    /*
     * (non-Javadoc)
     *
     * @see com.zallador.pg.pgmen.processors.DCProcessor#exec()
     */
    @Override
    protected void exec() throws Exception {
        // When preEvalChecks returns false (no policy info, or no action for a non-aggregate
        // policy) nothing is processed. Invalid setups throw instead.
        if (preEvalChecks()) {
            // _hashKey, _policyInfo, _policyAction and _actionKey were filled in by preEvalChecks
            // just above, and this lookup depends on them.
            List<Accumulator> accsToSend = CacheManager.inst()
                    .getMetricAccumulatorCache()
                    .findAlertedAccumulators(_hashKey, _policyInfo,
                            _policyAction, _actionKey);
            if (LOG_RES.logger().isTraceEnabled()) {
                LOG_RES.logger().trace("0206.0032", new Object[]{accsToSend});
            }
            Accumulator acc = null;
            // Accumulators are processed one at a time in list order. An exception from
            // processAccumulator stops the remaining ones.
            for (int idx = 0; idx < accsToSend.size(); idx++) {
                acc = accsToSend.get(idx);
                processAccumulator(acc);
            }
        }
    }

    /**
     * @return true if further processing of the key is warranted
     */
    public boolean preEvalChecks() {
        // Both lookups run on every call, so the fields always reflect the caches as they are now
        // and not a value from an earlier run.
        _policyAction = lookupAction(_actionKey);
        _policyInfo = lookupInfo(_actionKey);
        if (_policyInfo == null) {
            LOG_RES.logger().debug("0206.0004", new Object[]{_actionKey});
            return false;
        }
        // Decision table: info null gives false; action null with an aggregate policy throws;
        // action null with a non-aggregate policy gives false; both present goes on.
        if (badCombination(_policyAction, _policyInfo)) {
            Object[] params = {_actionKey};
            LOG_RES.logger().error("0206.0003", params);
            throw new PgMenException(BUNDLE_NAME, "0206.0003", params, CLASS_LOADER);
        }
        if (_policyAction == null) {
            return false;
        }
        // Throws PgMenException if the action's service has no accumulators, so exec never queries
        // a service with no metrics.
        checkAccumulatorForServiceName(_policyAction.getServiceName());
        _hashKey = getInactiveHashKey(_policyAction);
        return true;
    }

    private static PolicyAction lookupAction(PolicyActionKey inKey) {
        return CacheManager.inst().getIntervalNotificationCache()
                .getRegisteredAction(inKey);
    }

    private static IPolicyInfo lookupInfo(PolicyActionKey inKey) {
        return PgMenPolicyManager.inst().getPolicyInfo(inKey);
    }

    /**
     * True only when there is no registered action but the policy is aggregate, a case that
     * preEvalChecks treats as a configuration error.
     */
    private static boolean badCombination(PolicyAction inAction,
                                          IPolicyInfo inInfo) {
        return inAction == null && inInfo != null
                && inInfo.isAggregatePolicy();
    }

    private void checkAccumulatorForServiceName(String inName) {
        boolean hasAccum = CacheManager.inst().getMetricAccumulatorCache()
                .serviceHasAccumulators(inName);
        if (!hasAccum) {
            Object[] params = {inName};
            LOG_RES.logger().error("0206.0006", params);
            throw new PgMenException(BUNDLE_NAME, "0206.0006", params, CLASS_LOADER);
        }
    }

    private MacMapHashkey getInactiveHashKey(PolicyAction inAction) {
        MacMapHashkey returnKey = inAction.getMacHashKey();
        // Moves from the action's current key to the one before it.
        returnKey = MacMapHashkey.getPreviousInactiveKey(returnKey);
        // The warning records the inc cache key, the MAC hash key and whether the result was
        // active. The key is still returned unchanged.
        if (returnKey == null || returnKey.isActiveKey()) {
            boolean isActive = (returnKey == null ? false : returnKey
                    .isActiveKey());
            LOG_RES.logger().warn(
                    "0206.0036",
                    new Object[]{inAction.getIncCacheKey(), inAction.getMacHashKey(),
                            Boolean.valueOf(isActive)});
        }
        return returnKey;
    }
}
