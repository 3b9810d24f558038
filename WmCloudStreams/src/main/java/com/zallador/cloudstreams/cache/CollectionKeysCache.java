package com.zallador.cloudstreams.cache;

import com.zallador.cloudstreams.deployment.collectionkeys.CollectionKeys;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;

import java.util.Collection;

/**
 * Cache interface for Collection keys
 * 
 * 
 */
public interface CollectionKeysCache {
	/** Name of cache that corresponds to this */
	public static final String CACHE_NAME = "CollectionKeysCache";

	
	/**
	 * Gets a CollectionKeys object from the cache.
	 * 
	 * @param svcName Name of service corresponding to the keys to be retrieved
	 * @return The retrieved CollectionKeys object, or null if svcName is
	 * null/empty, or doesn't name a CollectionKeys stored in the cache
	 */
	public CollectionKeys getKeys(String svcName);
	
	/**
	 * Stores a CollectionKeys object in the cache.
	 * 
	 * @param keys The CollectionKeys object to be saved in the cache. If null, 
	 * nothing happens
	 */
	public void saveCollectionKeys(CollectionKeys keys);
	
	/**
	 * Lists all the names of collections for which keys are stored.
	 *
	 * @return A Collection with all the names of collections for which keys are stored
	 */
	public Collection<String> listServiceNames();
	
	/**
	 * Removes the collection keys corresponding to <code>keys</code> from the cache if it exists
	 * (no error is thrown). 
	 * 
	 * @param keys CollectionKeys to be removed if it is present in the cache
	 */
	public void removeCollectionKeys(CollectionKeys keys);
	
	/**
	 * Removes the CollectionKeys object corresponding to svcName from the cache, if it exists.
	 * 
	 * @param svcName Name of service whose keys will be removed
	 */
	public void removeCollectionKeys(String svcName);
	
	
	/**
	 * ClsEhcacheCacheFactory opens the cache when it creates it, so its callers need not call
	 * this.
	 */
	public void open();
	
	
	/**
	 * ClsEhcacheCacheFactory.shutdownCaches calls this. Afterwards the factory drops its reference
	 * and builds and opens a new cache on the next request.
	 */
	public void close();
	
	
	/**
	 * Keep the returned listener; it is the handle removeCacheListener expects.
	 */
	public GenericEntryListener addCacheListener(EntryListenerCallOut listener);
	
	
	public void removeCacheListener(GenericEntryListener gel);
}
