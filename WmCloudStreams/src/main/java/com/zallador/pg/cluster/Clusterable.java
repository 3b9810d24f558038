package com.zallador.pg.cluster;

import net.sf.ehcache.CacheManager;

/**
 * The cluster the gateway runs in: whether the server is part of one, and the cache manager
 * whose caches the nodes share.
 */
public interface Clusterable {
	public boolean isClustered();

	public CacheManager getDefaultCacheManager();
}
