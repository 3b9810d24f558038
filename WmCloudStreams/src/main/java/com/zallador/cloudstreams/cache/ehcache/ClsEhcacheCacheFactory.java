package com.zallador.cloudstreams.cache.ehcache;

import com.zallador.cloudstreams.cache.CloudStreamsCacheFactory;
import com.zallador.cloudstreams.cache.CloudStreamsCacheManager;
import com.zallador.cloudstreams.cache.CollectionKeysCache;
import com.zallador.pg.pgmen.cache.ehcache.EhcacheCacheFactory;

/**
 * 
 *	Extension to <code>EhcacheCacheFactory</code> to allow for cluster-enabled caches.
 * 
 *  Make sure that if any cluster-enabled caches are added here, they are also 
 *  added to the <code>shutdownCaches()</code> method implemented below.
 * 
 * 
 */
public class ClsEhcacheCacheFactory extends EhcacheCacheFactory implements CloudStreamsCacheFactory {
	/**
	 * Null until first requested and again after shutdownCaches. Read it through
	 * getCollectionKeysCache, which recreates it.
	 */
	EhcacheCollectionKeysCache collKeyCache;
	
    /**
     * Constructor for this class.
     * @param facade facade/associated manager class for this cache class
     */
    public ClsEhcacheCacheFactory(final CloudStreamsCacheManager facade) {
    	super(facade);
    }
    
	/**
	 * This method closes all shared caches.
	 * PRE-CONDITION: caches must be open.
	 */
	@Override
	protected void shutdownCaches() {
		super.shutdownCaches();

		try {
			if (this.collKeyCache != null) {
				this.collKeyCache.close();
			}		
		}
		finally {
			// Reset in finally, so a failed close still lets the next request create a fresh
			// cache.
			this.collKeyCache = null;
		}
	}
	
    /**
     * Registers Ehcache Replicators for all the caches.
     */
    @Override
	public void registerCacheReplicators() {			
		super.registerCacheReplicators();

		// Creates collKeyCache if needed; without this call the next line could dereference null.
		this.getCollectionKeysCache();
		this.collKeyCache.addReplicationListener();
		LOG_RES.logger().debug("0101.0059", new Object[]{CollectionKeysCache.CACHE_NAME});
	}

	@Override
	public CollectionKeysCache getCollectionKeysCache() {
        if (this.collKeyCache == null) {
            this.collKeyCache = this.initCollectionKeysCache();
        }
        return this.collKeyCache;
	}

	/**
	 * Creates and opens a new instance of <code>EhcacheCollectionKeysCache</code>.
	 * 
	 * @return newly-minted EhcacheCollectionKeysCache object
	 */
    private EhcacheCollectionKeysCache initCollectionKeysCache() {
    	EhcacheCollectionKeysCache returnCache = new EhcacheCollectionKeysCache( this.cacheFacade );
        // Opened here, so every cache this factory hands out is already open.
        returnCache.open();
        return returnCache;
	}
}
