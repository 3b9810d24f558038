package com.zallador.cloudstreams.cache;

import com.zallador.cloudstreams.cache.ehcache.ClsEhcacheCacheFactory;
import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.pgmen.cache.CacheFactory;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.util.ConfigUtil;

/** Singleton class that sits in front of cache factories and other cache managers */
public class CloudStreamsCacheManager extends CacheManager {
	
	/**
	 * Singleton convention
	 */
	protected static CloudStreamsCacheManager _me = null;

	/** 
     * Called to destroy the class and start over if desired.
     * Most users won't have to worry about calling this in normal production scenarios. 
     */
    @Override
    public void destroy() {
    	super.destroy();
    	// Clearing the singleton after super.destroy() makes the next inst() build a fresh
    	// manager.
    	_me = null;
    }
    
	/**
	 * Convention to get instance of cloudstreams cache manager.
	 * 
	 * @return single instance of CloudStreamsCacheManager
	 */
    public static CloudStreamsCacheManager inst() {
        if (_me == null) {
            _me = new CloudStreamsCacheManager();
        }
        return _me;
    }
       
    /**
     * Retrieve the <code>CollectionKeysCache</code> instance, instantiating it if 
     * necessary.
     *  
     * @return The CollectionKeysCache instance
     */
    public synchronized CollectionKeysCache getCollectionKeysCache() {
        // Synchronized on this manager, so concurrent first callers share one factory
        // initialisation and one keys cache.
        return this.getCacheFactory().getCollectionKeysCache();
    }
    
    /**
     * Use this method instead of checking the class variable for null.
     * @return the shared CloudStreamsCacheFactory, which will be initialized if necessary.
     */
    private CloudStreamsCacheFactory getCacheFactory() {
        // Always go through this method, because _cacheFactory stays null until lazyInit runs.
        if (_cacheFactory == null) {
            this.lazyInit();
        }
        // The cast relies on the factory being the ClsEhcacheCacheFactory that initCacheFactory
        // returns.
        return (CloudStreamsCacheFactory)_cacheFactory;
    }
    
    /**
     * Initializes the CacheFactory, which handles caching for many objects in this project.
     * Precondition: must only be invoked if the CacheFactory doesn't yet exist.
     * 
     * @param inClusterMgr cluster manager of this node
     * @return newly minted CacheFactory
     */
    @Override
    protected CacheFactory initCacheFactory( Clusterable inClusterMgr ){
        // The factory comes from the configured bean named ehCacheFactory. The cast throws
        // ClassCastException if that bean has another type.
        ClsEhcacheCacheFactory returnFactory = (ClsEhcacheCacheFactory)ConfigUtil.getInstance().getBean("ehCacheFactory");
        
        // A null bean is returned as is. Replication listeners are added only on cluster members.
        if ((returnFactory != null) && CacheManager.isClusterMember()) {
        	/**
        	 * The replicators are registered only if the
        	 * system is configured to operate in the cluster mode
        	 */
        	returnFactory.registerCacheReplicators();
        }

        return returnFactory;
    }
}
