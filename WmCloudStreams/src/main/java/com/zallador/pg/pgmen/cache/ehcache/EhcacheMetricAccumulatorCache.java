/*
 * Stores metric accumulators in an ehcache cache keyed by MacMapHashkey, through an anonymous
 * EhcacheCacheImplementationBase held as store. Each read-modify-write of an entry runs in a
 * KeyedOperation under the store's write lock for that key, and the changed accumulator is put
 * back so the cache holds the new value. getOrCreate creates accumulators on first access. They
 * are removed by an explicit key list, by matching a PolicyActionKey, or when
 * findAlertedAccumulators evaluates an ended interval. open registers the StatPool, unless the
 * superclass does the setup, and opens the store.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.MetricAccumulatorCache;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.collectors.Stat;
import com.zallador.pg.pgmen.collectors.StatPool;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.zallador.pg.util.ConfigUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.sf.ehcache.Element;

/**
 * The metric accumulators, in an ehcache cache keyed by MacMapHashkey. The active accumulators of
 * a service are those under the current keys of its registered policy actions.
 */
public class EhcacheMetricAccumulatorCache extends MetricAccumulatorCache {
    public static final String CACHE_NAME = "MetricAccumulatorCache";
    protected final EhcacheCacheImplementationBase store;

    public EhcacheMetricAccumulatorCache(CacheManager inFacade) {
        // The empty anonymous subclass gives this class the base's cache access and keyed locking
        // for this cache name.
        store = new EhcacheCacheImplementationBase(inFacade, CACHE_NAME) { };
    }

    @Override
    public void open() {
        // With a CollectionWorkQueue bean configured, the superclass open does the setup;
        // otherwise a pool of capacity 1000 with 500 Stats pre-filled is registered here. The
        // store is opened in both cases.
        if (ConfigUtil.getInstance().containsBean("CollectionWorkQueue"))
            super.open();
        else
            StatPool.registerPool(new StatPool(1000, 500));
        store.open();
    }

    @Override
    public void close() {
        store.close();
    }

    protected Accumulator get(MacMapHashkey inKey) {
        // A null key gives null without reading the cache.
        return inKey == null ? null : store.getElementValue(store.getCache().get(inKey), Accumulator.class);
    }

    protected void put(MacMapHashkey inKey, Accumulator inAcc) {
        // Callers that change an accumulator call this afterwards, so the cache holds the change
        // and not only the local object.
        store.getCache().put(new Element(inKey, inAcc));
    }

    /**
     * The caller must hold the key's write lock, since the get and the put of a new accumulator
     * are separate steps. An existing accumulator keeps its consumer list, and inConsumers applies
     * only on creation.
     */
    protected Accumulator getOrCreate(MacMapHashkey inKey, List<String> inConsumers) {
        Accumulator acc = get(inKey);
        if (acc == null) {
            acc = new Accumulator(inKey, inConsumers);
            put(inKey, acc);
        }
        return acc;
    }

    @Override
    public Accumulator incrementBreachCount(String serviceName, MacMapHashkey hashKey) throws PgMenException {
        final Accumulator[] acc = {null};
        store.executeWithWriteLock(new KeyedOperation<MacMapHashkey>(hashKey) {
            // Runs the unlocked variant inside the key's write lock.
            public void run() { acc[0] = incrementBreachNoLock(serviceName, key); }
        });
        return acc[0];
    }

    @Override
    protected Accumulator incrementBreachNoLock(String inServiceName, MacMapHashkey inHashkey) throws PgMenException {
        Accumulator acc = get(inHashkey);
        // A missing accumulator is not created: the result is null and no breach is counted.
        if (acc != null) {
            acc.incrementBreachCount();
            put(inHashkey, acc);
        }
        return acc;
    }

    @Override
    public Accumulator getActiveAccumulator(String serviceName, PolicyAction inPolicyAction, int serviceStartInterval)
        throws PgMenException {
        final Accumulator[] acc = {null};
        // Locks on the action's MacMapHashkey and creates the accumulator with no consumer list if
        // absent; serviceName and serviceStartInterval take no part.
        store.executeWithWriteLock(new KeyedOperation<MacMapHashkey>(inPolicyAction.getMacHashKey()) {
            public void run() { acc[0] = getOrCreate(key, null); }
        });
        return acc[0];
    }

    @Override
    public Accumulator getAccumulator(String serviceName, MacMapHashkey inKey) throws PgMenException {
        final Accumulator[] acc = {null};
        store.executeWithWriteLock(new KeyedOperation<MacMapHashkey>(inKey) {
            // The same create-if-absent lookup as getActiveAccumulator, by key instead of by
            // action.
            public void run() { acc[0] = getOrCreate(key, null); }
        });
        return acc[0];
    }

    @Override
    public boolean serviceHasAccumulators(String serviceName) throws PgMenException {
        // Scans all keys without locking; a null serviceName always gives false.
        for (Object key : store.getCache().getKeys())
            if (key instanceof MacMapHashkey && serviceName != null && serviceName.equals(((MacMapHashkey) key).getServiceName()))
                return true;
        return false;
    }

    @Override
    public void addAccumulator(PolicyAction inPolicyAction, List<String> consumerList) throws PgMenException {
        store.executeWithWriteLock(new KeyedOperation<MacMapHashkey>(inPolicyAction.getMacHashKey()) {
            // An accumulator already under the key is kept as it is, so consumerList takes effect
            // only on creation.
            public void run() { getOrCreate(key, consumerList); }
        });
    }

    @Override
    public List<Accumulator> removeAccumulators(String serviceName, List<MacMapHashkey> inSlaKey, boolean isActiveAccum)
        throws PgMenException {
        List<Accumulator> removed = new ArrayList<Accumulator>();
        // A null key list returns an empty list; serviceName and isActiveAccum take no part.
        if (inSlaKey != null) {
            for (MacMapHashkey key : inSlaKey) {
                // Each key is locked and removed on its own, so the whole list is not removed in
                // one locked step.
                store.executeWithWriteLock(new KeyedOperation<MacMapHashkey>(key) {
                    public void run() {
                        Accumulator acc = get(key);
                        if (acc != null) {
                            store.getCache().remove(key);
                            removed.add(acc);
                        }
                    }
                });
            }
        }
        return removed;
    }

    @Override
    public List<Accumulator> removeAccumulators(PolicyActionKey inKey) throws PgMenException {
        // Keys are collected first and then removed through the per-key path, which checks
        // presence again under the lock, so a key removed in between is skipped.
        List<MacMapHashkey> keys = new ArrayList<MacMapHashkey>();
        for (Object key : store.getCache().getKeys()) {
            if (key instanceof MacMapHashkey && matches((MacMapHashkey) key, inKey))
                keys.add((MacMapHashkey) key);
        }
        return removeAccumulators(inKey.getServiceName(), keys, false);
    }

    private static boolean matches(MacMapHashkey inMac, PolicyActionKey inKey) {
        // All four parts must match: the type compared with ==, and the strings compared with
        // null-safe equality.
        return inMac.getType() == inKey.getType() && eq(inMac.getPolicyName(), inKey.getPolicyName())
            && eq(inMac.getServiceName(), inKey.getServiceName()) && eq(inMac.getCollectionKey(), inKey.getCollectionKey());
    }

    private static boolean eq(String a, String b) { return a == null ? b == null : a.equals(b); }

    /** Applies the invocations to the active accumulators of every policy action of the service. */
    @Override
    public void addEventsToAccumulators(String inServiceName, List<ServiceInvokeEvent> inList) throws PgMenException {
        List<IPolicyInfo> policies = PgMenPolicyManager.inst().getPolicies(inServiceName);
        // Maps each policy of the service to its matching action for applyEventToPolicyAccum; a
        // later matching action replaces an earlier one for the same policy.
        Map<IPolicyInfo, PolicyAction> actions = new HashMap<IPolicyInfo, PolicyAction>();
        List<PolicyAction> svcActions = new ArrayList<PolicyAction>();
        for (PolicyAction action : CacheManager.inst().getIntervalNotificationCache().getPolicyActions()) {
            // Keeps only actions of this service; inServiceName must not be null.
            if (action == null || !inServiceName.equals(action.getServiceName()))
                continue;
            svcActions.add(action);
            for (IPolicyInfo info : policies)
                if (policyMatch(info, action.getPolicyName(), action.getPolicyType()))
                    actions.put(info, action);
        }
        // The pool open registered, or a default one created on demand.
        StatPool pool = StatPool.getRegisteredPool();
        for (PolicyAction action : svcActions) {
            // Every event is applied to the accumulator of every action, with one lock per action;
            // for example, 3 actions and 10 events give 3 locks and 30 applications.
            store.executeWithWriteLock(new KeyedOperation<MacMapHashkey>(action.getMacHashKey()) {
                public void run() {
                    Accumulator acc = getOrCreate(key, null);
                    for (ServiceInvokeEvent sie : inList) {
                        // The Stat goes back to the pool in finally, so an application that throws
                        // still returns it.
                        Stat stat = initStatFrom(sie);
                        try {
                            applyEventToPolicyAccum(sie, stat, key, acc, policies, actions);
                        } finally {
                            pool.returnToPool(stat);
                        }
                    }
                    // Written back once after the whole batch, so the cache holds the updated
                    // accumulator.
                    put(key, acc);
                }
            });
        }
    }

    /**
     * The accumulator of an ended interval when its policy is breached (performance-data
     * policies always report). The ended interval's accumulator is removed.
     */
    @Override
    public List<Accumulator> findAlertedAccumulators(MacMapHashkey inHashKey, IPolicyInfo inPolicyInfo,
                                                     PolicyAction inPolicyAction, PolicyActionKey inOrigHashKey)
        throws PgMenException {
        List<Accumulator> alerted = new ArrayList<Accumulator>();
        // A key that fails verification against the policy and the original action key gives an
        // empty list and removes nothing.
        if (!verifyHashkey(inHashKey, inPolicyInfo, inOrigHashKey))
            return alerted;
        store.executeWithWriteLock(new KeyedOperation<MacMapHashkey>(inHashKey) {
            public void run() {
                // isPolicyBreached receives this array and may set out[0]; the list gets whatever
                // out[0] holds afterwards, if it is not null.
                Accumulator[] out = {get(key)};
                if (isPolicyBreached(inPolicyInfo, out[0], key, out) && out[0] != null)
                    alerted.add(out[0]);
                // Removed whether or not it breached, so the next access through getOrCreate
                // starts a new accumulator for the key.
                store.getCache().remove(key);
            }
        });
        return alerted;
    }
}
