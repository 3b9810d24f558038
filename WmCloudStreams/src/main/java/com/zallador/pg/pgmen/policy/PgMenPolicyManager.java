/*
 * Looks up, adds and removes a service's policies through the runtime policy cache that the cache
 * manager returns on each call. A policy is identified by its name, type and service together, and
 * lookups scan the service's policy list in order.
 */
package com.zallador.pg.pgmen.policy;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import java.util.List;

/**
 * The registry of the policies of each service, kept in the (cluster-shared) runtime policy cache.
 */
public class PgMenPolicyManager {
    /**
     * Created eagerly when the class loads, so inst() needs no locking.
     */
    private static final PgMenPolicyManager _me = new PgMenPolicyManager();

    public static PgMenPolicyManager inst() { return _me; }

    /**
     * Fetched again on every call rather than held in a field, so each call uses whatever control
     * cache the cache manager returns at that moment.
     */
    protected RuntimePolicyCache cache() { return CacheManager.inst().getControlCache(); }

    /** The policies of a service; empty, never null. */
    public List<IPolicyInfo> getPolicies(String inServiceName) {
        return cache().getPolicies(inServiceName);
    }

    public IPolicyInfo getPolicyInfo(PolicyActionKey inKey) {
        // A null key returns null without any lookup.
        return inKey == null ? null : getPolicyInfo(inKey.getPolicyName(), inKey.getType(), inKey.getServiceName());
    }

    public IPolicyInfo getPolicyInfo(String inName, PolicyType inType, String inServiceName) {
        // Returns the first policy whose type is the same constant and whose name is equal; e.g. a
        // Transaction policy named "logInvocation" is not found when asked for MonitorAlert with
        // that name, and a null inName matches nothing.
        for (IPolicyInfo info : getPolicies(inServiceName)) {
            if (info.getPolicyType() == inType && info.getName().equals(inName))
                return info;
        }
        return null;
    }

    public void registerPolicy(IPolicyInfo inInfo) { cache().addPolicy(inInfo); }
    public void unregisterPolicy(IPolicyInfo inInfo) { cache().removePolicy(inInfo); }
    public void removePolicies(String inServiceName) { cache().removePolicies(inServiceName); }

    public boolean isPolicyRegistered(IPolicyInfo inInfo) {
        // Registered means any policy with the same name, type and service is present, not this
        // same object; inInfo must not be null.
        return getPolicyInfo(inInfo.getName(), inInfo.getPolicyType(), inInfo.getServiceName()) != null;
    }
}
