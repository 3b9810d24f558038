package com.zallador.cloudstreams.cache;

/**
 * Factory for caching class(es) specific to C11M. This must be implemented by CacheManager classes if 
 * necessary.
 * 
 * 
 */
public interface CloudStreamsCacheFactory {
	/**
	 * @return CollectionKeysCache
	 */
	public CollectionKeysCache getCollectionKeysCache();
}
