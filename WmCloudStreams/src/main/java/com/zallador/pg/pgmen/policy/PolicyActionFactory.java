/*
 * Implements the policy-action registry by routing each call to one of three places: the policy
 * manager for policy definitions, the interval notification cache for scheduled actions, and the
 * collection manager for their accumulators. Deploying a service adds its performance-data policy
 * unless the configuration turns collection off. Undeploying removes the service's actions and,
 * except during shutdown, its policies as well.
 */
package com.zallador.pg.pgmen.policy;

import com.zallador.pg.pgmen.IPolicyActionRegistry;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.IntervalNotificationCache;
import com.zallador.pg.pgmen.collectors.CollectionManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.processors.PerformanceDataDeployer;

/**
 * Registers policies and their scheduled actions, and adds or removes a service's
 * performance-data policy when the service is deployed or undeployed.
 */
public class PolicyActionFactory implements IPolicyActionRegistry {
    /**
     * May be null, in which case deploymentProcessing treats performance-data collection as
     * enabled.
     */
    protected final PgMenConfiguration _config;

    public PolicyActionFactory(PgMenConfiguration inConfig) {
        _config = inConfig;
    }

    /**
     * Looked up on every call, so no cache reference is kept between calls.
     */
    protected IntervalNotificationCache inc() { return CacheManager.inst().getIntervalNotificationCache(); }

    @Override
    public void deploymentProcessing(String inServiceName, String inServiceKey, PolicyScope inScope) throws PgMenException {
        if (_config == null || _config.isPdCollectionEnabled())
            PerformanceDataDeployer.addPerfDataPolicy(inServiceName, inServiceKey, inScope);
    }

    @Override
    public void undeploymentProcessing(String inServiceName) throws PgMenException {
        undeploymentProcessing(inServiceName, false);
    }

    /** Removes the service's actions, accumulators and policies. */
    @Override
    public void undeploymentProcessing(String inServiceName, boolean inShuttingDown) throws PgMenException {
        // Actions are removed first, and policy definitions are removed only when not shutting
        // down.
        inc().removePolicyActions(inServiceName);
        if (!inShuttingDown)
            PgMenPolicyManager.inst().removePolicies(inServiceName);
    }

    @Override
    public void registerPolicy(IPolicyInfo inInfo) throws PgMenException {
        PgMenPolicyManager.inst().registerPolicy(inInfo);
    }

    @Override
    public void registerPolicyAction(IPolicyInfo inInfo, Schedule inSchedule, String inCollectionKey) {
        // The action is registered with its schedule before its accumulator is initialised; a null
        // or empty collection key falls back to the service name inside PolicyAction.
        PolicyAction action = new PolicyAction(inInfo, inCollectionKey);
        inc().registerAction(action, inSchedule);
        CollectionManager.inst().initAccumulator(action);
    }

    @Override
    public void registerPolicyAction(IPolicyInfo inInfo, Schedule inSchedule) throws PgMenException {
        // Keys the single action by the service name, which is the same key a null collection key
        // would produce.
        registerPolicyAction(inInfo, inSchedule, inInfo.getServiceName());
    }

    @Override
    public void unregisterPolicy(IPolicyInfo inInfo) throws PgMenException {
        PgMenPolicyManager.inst().unregisterPolicy(inInfo);
    }

    @Override
    public void unregisterPolicyAction(IPolicyInfo inInfo, String inCollectionKey) throws PgMenException {
        // A temporary action is built only to derive the lookup key, so it gets the same
        // collection-key fallback as registration. The registered instance found under that key is
        // then unregistered, and an unknown action is ignored.
        PolicyAction action = inc().getRegisteredAction(new PolicyAction(inInfo, inCollectionKey).getIncCacheKey());
        if (action != null)
            inc().unregisterAction(action);
    }

    @Override
    public boolean isPolicyRegistered(IPolicyInfo inInfo) throws PgMenException {
        return PgMenPolicyManager.inst().isPolicyRegistered(inInfo);
    }
}
