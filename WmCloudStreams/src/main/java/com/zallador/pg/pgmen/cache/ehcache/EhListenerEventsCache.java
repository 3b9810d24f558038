/*
 * Stores JSON message strings in an Ehcache cache named "ListenerEventsCache", keyed by id, using
 * the lock helpers and cache access of its base class. add and remove each run inside a write lock
 * on the key. get reads without a lock. listEntries takes a snapshot of the keys and reads each
 * entry under its own read lock. All reads go through doGet, which logs a NonStopCacheException
 * and reports a miss instead of throwing it.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ListenerEventsCache;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.concurrent.LockType;
import net.sf.ehcache.constructs.nonstop.NonStopCacheException;

public class EhListenerEventsCache extends EhcacheCacheImplementationBase implements ListenerEventsCache {
	public static final String CACHE_NAME = "ListenerEventsCache";
 
    public EhListenerEventsCache (CacheManager inFacade) {        
        super(inFacade, CACHE_NAME);               
    }

	@Override
    public boolean add(final String id, final String messageAsJSON) { 
    	// An anonymous class can only capture effectively final locals, so run() hands its result
    	// back through this one-element array.
    	final boolean addedToCache[] = {Boolean.FALSE};
        // The check and the put both happen under the key's write lock. When two callers add the
        // same id at once, only the first stores its message. The second gets false, and the
        // stored value is left alone.
        executeWithWriteLock (new KeyedOperation<String>(id) { public void run () {
            if (doGet(id) == null) {
                doAdd(id, messageAsJSON);
                addedToCache[0] = Boolean.TRUE;
            }            
        }}); 
        return addedToCache[0];
    }

	@Override
    public String get(String id) { 
	    // There is no lock here. The result is null when the id is absent or when the nonstop
	    // exception is caught in doGet.
	    return doGet( id);
    }

	/**
	 * A put replaces any element already under the id. The insert-if-absent rule is kept only by
	 * add.
	 */
	protected void doAdd(String id, String messageAsJSON) {
		getCache().put(new Element(id, messageAsJSON));
	}

	@Override
    public String remove(final String id) {
		final String messageAsJSON[] = {null};
		executeWithWriteLock(new KeyedOperation<String>(id) {

			@Override
            public void run() {
 	          messageAsJSON[0] = doRemove(id);
            }
			
		});
	            
		return messageAsJSON[0];
    }

	protected String doRemove(String id) {
	    Ehcache myCache = getCache();
	    String messageAsJSON = null;
	    // The value is read before the element is removed, so the caller gets the message that was
	    // removed. An absent id returns null.
	    if (myCache.isKeyInCache(id)) {
            Element element = myCache.get(id);
            messageAsJSON = getElementValue(element , String.class);
            myCache.remove(id);
        }
	    return messageAsJSON;
    }

	@Override
    public Set<String> listEntries()  {
	    Set<String> messagesAsJSON = new HashSet<String>();
        // Entries can be removed between this key snapshot and the read of each key, which is why
        // a null from doGet is skipped.
        List<String> keys = getCache().getKeys();
        if (keys != null && !keys.isEmpty()) {
            final Set<String> finalVsInfos = messagesAsJSON;
            for (Object key : keys) {
	            executeWithReadLock(new KeyedOperation<Serializable>((Serializable) key) {
	                public void run() {
	                    String messageAsJSON = doGet(this.key);
	                    // The result is a Set, so equal message strings stored under different ids
	                    // appear only once.
	                    if (messageAsJSON != null) messagesAsJSON.add(messageAsJSON);                    
	                }
	            });
            }
        }
        return messagesAsJSON;	    
    }

	protected String doGet(Object id) {
		String messageAsJSON  = null;
        try {
            Element elem = getCache().get(id);        
            if (elem != null) {
                messageAsJSON = getElementValue(elem, String.class);
            }
        } catch (NonStopCacheException nsce) {
            LOG_RES.logger().warn("0203.0100", new Object[] { LockType.READ, getCache().getName() }, nsce);
        }
	    return messageAsJSON;
    }

	@Override
    public void release()  {
    }

}
