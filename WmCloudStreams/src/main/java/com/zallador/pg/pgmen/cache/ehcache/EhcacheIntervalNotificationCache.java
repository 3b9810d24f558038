package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.IntervalCacheListener;
import com.zallador.pg.pgmen.cache.IntervalNotificationCache;
import com.zallador.pg.pgmen.collectors.CollectionManager;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.webmethods.sc.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * Provides facade logic on the {@linkplain IntervalNotificationCache} cache
 * for Ehcache implementations.  For a deeper discussion of this structure,
 * refer to the {@linkplain IntervalNotificationCache} class docs.
 *
 *
 * This class attaches to {@linkplain Ehcache} underlying storage object for
 * tracking / storing / retrieving {@linkplain PolicyAction} objects.
 *
 *
 */
public class EhcacheIntervalNotificationCache extends EhcacheCacheImplementationBase implements IntervalNotificationCache {
    /** MEN logging resources */
    protected final static PGLoggingResources LOG_RES = new PGLoggingResources(EhcacheIntervalNotificationCache.class, PGLoggingResources.LoggingFacility.MEN_INTERVAL_MGR);

    /** Bundle name used for this class */
    protected final String BUNDLE_NAME = LOG_RES.bundleName();

    /** ClassLoader used for this class */
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    public static final String CACHE_NAME = "IntervalNotificationCache";

    /**
     * Listener registered on the cache to receive entry events.
     */
    protected GenericEntryListener eventCallback = null;


    /**
     * Opening here registers the entry listener, so each new instance is already listening when
     * construction returns.
     */
    public EhcacheIntervalNotificationCache (CacheManager inFacade) {
        super (inFacade, CACHE_NAME);
        open();
    }


    @Override
    public void registerAction (PolicyAction inAction, Schedule inSchedule) throws PgMenException {

        if (inAction == null) {
            LOG_RES.logger().debug("0204.0100", "registerAction", "policyAction", inAction);
            return;
        }

        if (inSchedule == null) {
            LOG_RES.logger().debug("0204.0100", "registerAction", "runSchedule", inSchedule);
            return;
        }


        // set the frequency with which the tick interval must be counted before anything is
        // done with this PolicyAction

        int tickInterval = ConfigManager.inst().getConfigurationBean().getTickInterval();
        // The schedule turns the configured tick interval into a count of ticks. The action stores
        // that count, so it must be set before the action is cached.
        int runInterval = inSchedule.calculateRunIntervalFrequency (tickInterval);
        inAction.setTickIntervalFrequency (runInterval);

        PolicyActionKey policyKey = inAction.getIncCacheKey();

        // The write lock is taken per key, so changes to one action are serialised without
        // blocking other keys.
        executeWithWriteLock( new KeyedOperation<PolicyActionKey>(policyKey){

            @Override
            public void run () {
                doAdd (policyKey, inAction);
            }
        });

    }   // end method


    /**
     * This must be called within a write-lock-protected method.
     * @param inKey The key to store the action under.
     * @param inAction The action to store.
     */
    protected void doAdd (PolicyActionKey inKey, PolicyAction inAction) {

        // A second registration under the same key replaces the first rather than failing. The
        // replacement is logged as a warning.
        Ehcache myCache = getCache();
        PolicyAction existingAction = retrieveAction (myCache, inKey);
        if (existingAction != null) {
            LOG_RES.logger().warn("0204.0004", inKey);
            // The old entry is removed before the new one is put, so the new element is a fresh
            // entry rather than an update of the old one.
            myCache.remove (inKey);
        }

        myCache.put (new Element (inKey, inAction));

    }

    /**
     * Acquires an ehcache, and delegates to
     * {@linkplain #retrieveAction(Ehcache, PolicyActionKey)}.
     * @param inKey  The key to use for retrieving the action, never <code>null</code>.
     * @return The retrieved object, or <code>null</code> if not found.
     */
    protected PolicyAction retrieveAction (PolicyActionKey inKey) {
        return retrieveAction (getCache(), inKey);
    }

    /**
     * Retrieve a {@linkplain PolicyAction} from the ehcache, given
     * the inKey.
     * @param inCache The Ehcache to interrogate, never <code>null</code>.
     * @param inKey The key to use for retrieving the action, never <code>null</code>.
     * @return The retrieved object, or <code>null</code> if not found.
     */
    protected PolicyAction retrieveAction (Ehcache inCache, PolicyActionKey inKey) {
        PolicyAction returnAction = null;
        // Callers get null when the key is absent. The cast assumes this cache only ever holds
        // PolicyAction values.
        Element elem = inCache.get (inKey);
        if (elem != null) {
            returnAction = (PolicyAction) elem.getValue();
        }
        return returnAction;
    }   // end method


    /**
     * Removes a previously-registered {@linkplain PolicyAction} from this cache.
     * The {@linkplain CollectionManager Collection Manager} is called
     * to remove the accumulated collection object data for the notification.
     */
    @Override
    public void unregisterAction (PolicyAction policyAction) throws PgMenException {

        if (policyAction == null) {
            LOG_RES.logger().debug("0204.0100", "unregisterAction", "policyAction", policyAction);
            return;
        }

        PolicyActionKey policyKey = policyAction.getIncCacheKey();

        // Only the cache entry is removed under the lock.
        executeWithWriteLock( new KeyedOperation<PolicyActionKey>(policyKey){

            @Override
            public void run () {
                doRemove (policyKey);
            }
        });


        // remove the collection object runtime data cache
        CollectionManager.inst().removeAccumulator(policyKey);

    }   // end method


    /**
     * This must be called within a write-lock-protected method.
     * @param inKey The key of the action to remove.
     */
    protected void doRemove (PolicyActionKey inKey) {

        // remove the data only
        Object oldAction = getCache().remove(inKey);

        if (oldAction == null) {
            // nothing was stored under this key
            LOG_RES.logger().warn("0204.0005", inKey);

        }

    }   // end method


    @Override
    public PolicyAction getRegisteredAction (PolicyActionKey inKey) {
        PolicyAction existingAction = null;

        if (inKey == null) {
            LOG_RES.logger().debug("0204.0100", "getRegisteredAction", "policyActionKey", inKey);
        } else {
            existingAction = retrieveAction(inKey);
        }

        return existingAction;
    }   // end method


    @Override
        public int removePolicyActions (String serviceName) throws PgMenException {
            int actionCount = 0;
            // A null or empty service name removes nothing and returns 0.
            if (StringUtils.isEmpty(serviceName)) {
                LOG_RES.logger().debug("0204.0100", "removePolicyActions", "serviceName", serviceName);
            } else {
                PolicyActionKey incCacheKey = null;
                PolicyAction policyAction = null;
                Ehcache myCache = getCache();

                /*
                 * Ehcache keys don't have a designed predicate - must search
                 * the keys for the possible removals.  If a key is removed
                 * by someone else before it is reached, the lookup yields
                 * null and the unregister call just logs and returns.
                 */
                Iterator<PolicyActionKey> it = myCache.getKeys().iterator();
                while (it.hasNext()) {
                    incCacheKey = it.next();
                    // A key whose service name is null never matches, because equals is called on
                    // the non-empty argument.
                    if (serviceName.equals(incCacheKey.getServiceName())) {
                        // The count covers every matching key, even one already removed by another
                        // thread. Such a key yields a null action, and its accumulator is left in
                        // place.
                        ++actionCount;
                        policyAction = retrieveAction (myCache, incCacheKey);
                        // Each removal takes and releases its own write lock. The scan itself is
                        // not done under any lock.
                        unregisterAction (policyAction);
                    }
                }
            }
            return actionCount;
        }

    @Override
    public Collection<PolicyAction> getPolicyActions () {
        Collection<PolicyAction> policies = new ArrayList<PolicyAction>();
        Ehcache myCache = getCache();
        // walk all keys and look up each action
        Iterator<PolicyActionKey> it = myCache.getKeys().iterator();
        PolicyActionKey policyKey = null;
        PolicyAction policyAction = null;
        while (it.hasNext()) {
            policyKey = it.next();
            // A key removed between getKeys and this lookup yields null, so the result may contain
            // null entries.
            policyAction = retrieveAction (myCache, policyKey);
            policies.add(policyAction);
        }
        return policies;
    }

    @Override
    public Collection<PolicyActionKey> getPolicyActionKeys () {
        Collection<PolicyActionKey> policyKeys = new ArrayList<PolicyActionKey>();

        // The keys are copied into a new list, so callers may change the result without touching
        // the cache.
        Iterator<PolicyActionKey> it = getCache().getKeys().iterator();
        PolicyActionKey policyKey = null;
        while (it.hasNext()) {
            policyKey = it.next();
            policyKeys.add(policyKey);
        }
        return policyKeys;
    }

    @Override
    public void bumpPolicyAction (PolicyAction policyAction) throws PgMenException {

        if (policyAction == null) {
            LOG_RES.logger().debug("0204.0100", "bumpPolicyAction", "policyAction", policyAction);
            return;
        }

        final PolicyActionKey incCacheKey = policyAction.getIncCacheKey ();

        executeWithWriteLock( new KeyedOperation<PolicyActionKey>(incCacheKey){

            @Override
            public void run () {
                // Look-up, copy and store all happen under one write lock, so two concurrent bumps
                // of the same key do not both start from the same stored action.
                doBump (incCacheKey);
            }
        });

    }   // end method

    protected void doBump (PolicyActionKey inKey) {

        Ehcache myCache = getCache();
        PolicyAction policyAction = retrieveAction (myCache, inKey);

        PolicyAction tickledPolicyAction = bumpAction (policyAction);


        // WARNING difference between replace and put methods!
        // Replace will raise an event to all listeners when the object is replaced!!!

        // reset the runtime data
        CollectionManager.inst().initAccumulator(tickledPolicyAction);

        // Replace stores only if the key is still present. An action unregistered meanwhile is not
        // brought back.
        myCache.replace (new Element (inKey, tickledPolicyAction));

    }   // end method


    /**
     * Returns a bumped copy, or null when given null. The input action is never modified.
     */
    PolicyAction bumpAction (PolicyAction policyAction) {
        PolicyAction tickledPolicyAction = null;

        if (policyAction == null) {
            LOG_RES.logger().debug("0204.0100", "bumpAction", "policyAction", policyAction);
        } else {

            MacMapHashkey oldHashKey = policyAction.getMacHashKey();

            // advance the hashkey but use a new object so no other thread that sees the
            // original object is influenced by the modified key
            tickledPolicyAction = new PolicyAction (policyAction);
            MacMapHashkey newHashKey = tickledPolicyAction.bumpMACHashkey();
            if (LOG_RES.logger().isDebugEnabled()) {
                LOG_RES.logger().debug("0206.0044", oldHashKey, newHashKey);
            }
        }

        return tickledPolicyAction;
    }


    @Override
    public void close () {
        // The listener reference is cleared even if removal throws, so a later open registers a
        // new listener.
        if (eventCallback != null) {
            try {
                removeCacheListener (eventCallback);
            } finally {
                eventCallback = null;
            }
        }
    }


    @Override
    public void open () {
        // Open does nothing while a listener is held, so repeated calls never attach a second
        // listener.
        if (eventCallback == null) {
            IntervalCacheListener listener = new IntervalCacheListener ();
            LOG_RES.logger().debug("0203.0013", eventCallback, getCacheName());
            eventCallback = addCacheListener (listener);
        }

    }


}   // end class
