/*
 * Gives each gateway cache a lazily created ehcache cache, finds the ehcache manager, and wraps
 * work on a key in ehcache's per-key read or write lock with a time-out. Subclasses put an
 * operation in a KeyedOperation, whose key picks the lock, and pass it to executeWithWriteLock or
 * executeWithReadLock. getElementValue turns an element into a typed value or null. Listener
 * call-outs are wrapped in EhEntryListener, whose handle is passed back to removeCacheListener.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.CacheOperations;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.util.ConfigUtil;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

/**
 * Base of the caches kept in an ehcache cache of the cluster manager's cache manager (or the
 * process-wide ehcache manager when there is none). Operations on an entry run under the
 * entry's read or write lock; entry events are passed to listener call-outs.
 */
public abstract class EhcacheCacheImplementationBase implements CacheOperations {
    protected static final PGLoggingResources LOG_RES =
        new PGLoggingResources(EhcacheCacheImplementationBase.class, PGLoggingResources.LoggingFacility.MEN_CACHE);

    protected final CacheManager cacheFacade;
    protected final String cacheName;
    /**
     * Created on the first getCache call and kept from then on; guarded by this instance's
     * monitor.
     */
    private Ehcache cache = null;

    public EhcacheCacheImplementationBase(CacheManager inFacade, String inCacheName) {
        cacheFacade = inFacade;
        cacheName = inCacheName;
    }

    public String getCacheName() { return cacheName; }

    public synchronized Ehcache getCache() {
        if (cache == null)
            cache = ehcacheManager().addCacheIfAbsent(cacheName);
        return cache;
    }

    protected static net.sf.ehcache.CacheManager ehcacheManager() {
        // The clusterManager bean is used only when it is a Clusterable with a default cache
        // manager. Otherwise CacheManager.create returns the process-wide singleton ehcache
        // manager, creating it on first use.
        Object bean = ConfigUtil.getInstance().containsBean("clusterManager")
            ? ConfigUtil.getInstance().getBean("clusterManager") : null;
        if (bean instanceof Clusterable && ((Clusterable) bean).getDefaultCacheManager() != null)
            return ((Clusterable) bean).getDefaultCacheManager();
        return net.sf.ehcache.CacheManager.create();
    }

    @Override
    public void open() {
        // Opening only makes sure the cache exists; close leaves it in place.
        getCache();
    }

    @Override
    public void close() {
    }

    protected long lockTimeoutMillis() {
        int to = (cacheFacade == null) ? CacheManager.inst().getLockTimeOutMillis() : cacheFacade.getLockTimeOutMillis();
        // A timeout of zero or less falls back to 30000 ms; for example, a configured 0 waits 30
        // seconds.
        return to > 0 ? to : 30000L;
    }

    public void executeWithWriteLock(KeyedOperation<?> inOp) {
        Ehcache c = getCache();
        Object key = inOp.getKey();
        try {
            // If the lock is not acquired within the timeout, PgMenException is thrown naming the
            // lock kind and the cache, and the operation does not run.
            if (!c.tryWriteLockOnKey(key, lockTimeoutMillis()))
                throw new PgMenException("0203.0100", new Object[]{"write", cacheName}, LOG_RES.bundleName(), LOG_RES.loader());
        } catch (InterruptedException ie) {
            // The interrupt flag is restored before the throw so that callers can still see it.
            Thread.currentThread().interrupt();
            throw new PgMenException("0203.0100", new Object[]{"write", cacheName}, ie, LOG_RES.bundleName(), LOG_RES.loader());
        }
        // The release is in finally, so an exception from run still frees the key.
        try {
            inOp.run();
        } finally {
            c.releaseWriteLockOnKey(key);
        }
    }

    public void executeWithReadLock(KeyedOperation<?> inOp) {
        Ehcache c = getCache();
        Object key = inOp.getKey();
        try {
            if (!c.tryReadLockOnKey(key, lockTimeoutMillis()))
                throw new PgMenException("0203.0100", new Object[]{"read", cacheName}, LOG_RES.bundleName(), LOG_RES.loader());
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new PgMenException("0203.0100", new Object[]{"read", cacheName}, ie, LOG_RES.bundleName(), LOG_RES.loader());
        }
        try {
            inOp.run();
        } finally {
            c.releaseReadLockOnKey(key);
        }
    }

    /** The element's value when it is of the type, else null. */
    public <T> T getElementValue(Element inElem, Class<T> inType) {
        Object val = (inElem == null) ? null : inElem.getObjectValue();
        // Null elements and values of another type both give null; for example, a String asked for
        // as a Document gives null.
        return inType.isInstance(val) ? inType.cast(val) : null;
    }

    public void addListener(CacheEventListener inListener) {
        getCache().getCacheEventNotificationService().registerListener(inListener);
    }

    public GenericEntryListener addCacheListener(EntryListenerCallOut inCallOut) {
        EhEntryListener listener = new EhEntryListener(inCallOut);
        addListener(listener);
        return listener;
    }

    public void removeCacheListener(GenericEntryListener inListener) {
        // A null handle, or one whose specific listener is not an ehcache listener, is ignored.
        if (inListener != null && inListener.getSpecificListener() instanceof CacheEventListener)
            getCache().getCacheEventNotificationService().unregisterListener((CacheEventListener) inListener.getSpecificListener());
    }

    /** Passes ehcache entry events to a call-out; removals, expiries and evictions are deletions. */
    static class EhEntryListener extends GenericEntryListener implements CacheEventListener {
        EhEntryListener(EntryListenerCallOut inCode) { super(inCode); }
        @Override public Object getSpecificListener() { return this; }
        /**
         * A put of a new key maps to an insert, an update to an update, and a removal, expiry or
         * eviction to a deletion with the old value.
         */
        @Override public void notifyElementPut(Ehcache c, Element e) throws CacheException { listenerCode.elementInserted(e.getObjectKey(), e.getObjectValue()); }
        @Override public void notifyElementUpdated(Ehcache c, Element e) throws CacheException { listenerCode.elementUpdated(e.getObjectKey(), e.getObjectValue()); }
        @Override public void notifyElementRemoved(Ehcache c, Element e) throws CacheException { listenerCode.elementDeleted(e.getObjectKey(), e.getObjectValue()); }
        @Override public void notifyElementExpired(Ehcache c, Element e) { listenerCode.elementDeleted(e.getObjectKey(), e.getObjectValue()); }
        @Override public void notifyElementEvicted(Ehcache c, Element e) { listenerCode.elementDeleted(e.getObjectKey(), e.getObjectValue()); }
        /**
         * Clearing the whole cache sends no call-out, so call-outs hear of no deletions then.
         */
        @Override public void notifyRemoveAll(Ehcache c) { }
        @Override public void dispose() { }
        @Override public Object clone() throws CloneNotSupportedException { return super.clone(); }
    }
}
