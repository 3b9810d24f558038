/*
 * Keeps the cluster-wide cache lifecycle state as a single CacheUpdateState entry under STATE_KEY,
 * holding a CacheState and the uid of the member that set it. Each transition reads the current
 * entry and writes a new one inside a KeyedOperation on STATE_KEY run by executeWithWriteLock.
 * getCacheState and getCacheUpdatingMember read the entry without that lock. The transitions allow
 * init only when there is no entry, update only from RUNNING, and running from any state. Member
 * listeners are attached to the topology of the cache cluster, Terracotta when available and
 * otherwise the NONE scheme.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.integration.deployment.cluster.ClusterMemberListener;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.CacheState;
import com.zallador.pg.pgmen.cache.CacheUpdateState;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.GenericMemberListener;
import net.sf.ehcache.Element;
import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.ClusterScheme;
import net.sf.ehcache.cluster.ClusterSchemeNotAvailableException;

/** The cluster cache state, one entry under STATE_KEY, changed under its write lock. */
public class EhcacheClusterStatusCache extends EhcacheCacheImplementationBase implements ClusterStatusCache {
    public static final String CACHE_NAME = "ClusterStatusCache";

    public EhcacheClusterStatusCache(CacheManager inFacade) {
        super(inFacade, CACHE_NAME);
    }

    protected CacheUpdateState current() {
        // The null that callers check for means no state has been written yet;
        // stateToInitIfRequired writes only when it sees it.
        return getElementValue(getCache().get(STATE_KEY), CacheUpdateState.class);
    }

    protected String localMember() {
        // Falls back to the CacheManager singleton when constructed without a facade; this uid is
        // stamped into every state written here.
        return (cacheFacade == null ? CacheManager.inst() : cacheFacade).getLocalMemberUid();
    }

    @Override
    public CacheState getCacheState() {
        CacheUpdateState s = current();
        return s == null ? null : s.getState();
    }

    @Override
    public String getCacheUpdatingMember() {
        CacheUpdateState s = current();
        return s == null ? null : s.getMemberUid();
    }

    /** Sets the state when the condition on the current state holds; returns whether it did. */
    protected boolean changeState(java.util.function.Predicate<CacheUpdateState> inCondition, CacheState inNewState) {
        // A one-element array, because the anonymous operation can only capture effectively final
        // locals; run sets it and the method reads it after executeWithWriteLock returns.
        final boolean[] rc = {false};
        executeWithWriteLock(new KeyedOperation<String>(STATE_KEY) {
            public void run() {
                if (inCondition.test(current())) {
                    // The new entry records the local member as the one that made the change,
                    // replacing the previous member.
                    getCache().put(new Element(STATE_KEY, new CacheUpdateState(inNewState, localMember())));
                    rc[0] = true;
                }
            }
        });
        return rc[0];
    }

    @Override
    public boolean stateToInitIfRequired() { return changeState(s -> s == null, CacheState.INITIALIZING); }

    @Override
    public boolean stateToUpdateIfAllowed() { return changeState(s -> s != null && s.getState() == CacheState.RUNNING, CacheState.UPDATING); }

    @Override
    public void stateToRunning() { changeState(s -> true, CacheState.RUNNING); }

    @Override
    public boolean memberToCurrentIfAllowed(String inMemberUid) {
        final boolean[] rc = {false};
        executeWithWriteLock(new KeyedOperation<String>(STATE_KEY) {
            public void run() {
                CacheUpdateState s = current();
                // The state passes to the local member only if the given uid is the member
                // recorded now; the CacheState value is kept as it is.
                if (s != null && inMemberUid != null && inMemberUid.equals(s.getMemberUid())) {
                    getCache().put(new Element(STATE_KEY, new CacheUpdateState(s.getState(), localMember())));
                    rc[0] = true;
                }
            }
        });
        return rc[0];
    }

    @Override
    public GenericEntryListener addListenerIfInitializing(EntryListenerCallOut inListener) {
        // Registers the listener unless the state is already RUNNING, including when no state
        // exists yet; null tells the caller that nothing was added.
        return getCacheState() == CacheState.RUNNING ? null : addCacheListener(inListener);
    }

    protected CacheCluster cluster() {
        try {
            // The Terracotta cluster when that scheme is available; the checked exception falls
            // back to the NONE scheme, and callers still check the result for null.
            return ehcacheManager().getCluster(ClusterScheme.TERRACOTTA);
        } catch (ClusterSchemeNotAvailableException e) {
            return ehcacheManager().getCluster(ClusterScheme.NONE);
        }
    }

    @Override
    public GenericMemberListener addCacheMemberListener(ClusterMemberListener inListener) {
        // The wrapper is returned even when there is no cluster, so the caller can still hand it
        // to removeCacheMemberListener.
        EhcacheMemberListener listener = new EhcacheMemberListener(inListener);
        CacheCluster cl = cluster();
        if (cl != null)
            cl.addTopologyListener(listener);
        return listener;
    }

    @Override
    public void removeCacheMemberListener(GenericMemberListener inListener) {
        CacheCluster cl = cluster();
        // Only wrappers made by addCacheMemberListener are removed; any other listener is ignored.
        if (cl != null && inListener != null && inListener.getSpecificListener() instanceof EhcacheMemberListener)
            cl.removeTopologyListener((EhcacheMemberListener) inListener.getSpecificListener());
    }
}
