/*
 * Maps each subscriber name to the UID of the cluster node that owns it, in an Ehcache cache named
 * "ListenerNodeCache". Adds and removes run under a write lock on the subscriber name, and listing
 * reads each key under a read lock. removeEntries builds on listSubscriberNames, getNodeUID and
 * removeNodeUID to drop every subscriber owned by a given node UID.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ListenerNodeCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

public class EhListenerNodeCache extends EhcacheCacheImplementationBase implements ListenerNodeCache {

    public static final String CACHE_NAME = "ListenerNodeCache";

    /**
     * Ehcache implementation of listener node cache
     * 
     * @param inFacade
     */
    public EhListenerNodeCache(CacheManager inFacade) {
        super(inFacade, CACHE_NAME);
    }

    @Override
    public boolean addNodeUID(final String subscriberName, final String nodeUID) {
        // This holds the result written from inside run(). It is true only when the subscriber had
        // no UID before the call.
        final boolean addedToCache[] = { Boolean.FALSE };
        executeWithWriteLock(new KeyedOperation<String>(subscriberName) {
            public void run() {
                // An existing UID is never replaced. To move a subscriber to another node, remove
                // it first and then add it again.
                if (doGet(subscriberName) == null) {
                    doAdd(subscriberName, nodeUID);
                    addedToCache[0] = Boolean.TRUE;
                }
            }
        });
        return addedToCache[0];
    }

    @Override
    public String getNodeUID(String subscriberName) {
        // This read takes no lock. Unlike the events cache, a NonStopCacheException from the cache
        // is not caught in doGet, so it reaches the caller.
        return doGet(subscriberName);
    }

    @Override
    public String removeNodeUID(final String subscriberName) {
        final String nodeUID[] = { null };
        executeWithWriteLock(new KeyedOperation<String>(subscriberName) {

            @Override
            public void run() {
                // doRemove returns the UID that was removed, or null when the subscriber was not
                // cached.
                nodeUID[0] = doRemove(subscriberName);
            }

        });

        return nodeUID[0];
    }

    @Override
    public Set<String> listNodeUIDs() {
        Set<String> nodeUIDSet = new HashSet<String>();
        List<String> keys = getCache().getKeys();
        if (keys != null && !keys.isEmpty()) {
            final Set<String> finalVsInfos = nodeUIDSet;
            for (Object key : keys) {
                // Each key is read under its own read lock, and entries removed since the key
                // snapshot are skipped. Because the result is a Set, subscribers on the same node
                // collapse together: A→n1, B→n1 and C→n2 give {n1, n2}.
                executeWithReadLock(new KeyedOperation<Serializable>((Serializable) key) {
                    public void run() {
                        String nodeUID = doGet(this.key);
                        if (nodeUID != null)
                            nodeUIDSet.add(nodeUID);
                    }
                });
            }
        }
        return nodeUIDSet;
    }

    @Override
    public void release() {

    }

    protected void doAdd(String subscriberName, String nodeUID) {
        getCache().put(new Element(subscriberName, nodeUID));
    }

    protected String doRemove(String subscriberName) {
        Ehcache myCache = getCache();
        String nodeUID = null;
        // The value is read before removal, so the removed UID is returned. An absent subscriber
        // name returns null.
        if (myCache.isKeyInCache(subscriberName)) {
            Element element = myCache.get(subscriberName);
            nodeUID = getElementValue(element, String.class);
            myCache.remove(subscriberName);
        }
        return nodeUID;
    }

    protected String doGet(Object subscriberName) {
        String nodeUID = null;
        Element elem = getCache().get(subscriberName);
        if (elem != null) {
            nodeUID = getElementValue(elem, String.class);
        }
        return nodeUID;
    }

    @Override
    public List<String> listSubscriberNames() {
        // The keys are copied into a new ArrayList. Callers such as removeEntries can then change
        // the cache while they iterate this list.
        List<String> subscriberNames = new ArrayList<String>();
        if (getCache().getKeys() != null) {
            subscriberNames.addAll(getCache().getKeys());
        }
        return subscriberNames;
    }

    /**
     * Iterates the cached list of local node names Removes the entry (logs an entry if removed)
     *
     * @param localMemberUid
     */
    @Override
    public void removeEntries(String localMemberUid) {
        // The loop walks a copied list, so removing entries inside it does not disturb the
        // iteration. Each lookup and removal takes its own lock. localMemberUid must not be null,
        // because equals is called on it.
        for (String name : listSubscriberNames()) {
            if (localMemberUid.equals(getNodeUID(name))) {
                removeNodeUID(name);
                LOG_RES.logger().info("0010.0343", new String[] { localMemberUid, name });
            }
        }
    }
}
