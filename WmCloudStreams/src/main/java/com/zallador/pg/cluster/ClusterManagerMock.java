package com.zallador.pg.cluster;

import com.zallador.pg.pgmen.cache.ehcache.EhcacheCacheFactory;
import com.zallador.pg.util.CollectionUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.CacheManager;

/**
 * Keeps CacheManagers in a plain HashMap keyed by manager name; the clustered and active flags are
 * only stored.
 */
public class ClusterManagerMock implements Clusterable {
	public static final String DEFAULT_CACHE_URL = "/resources/conf/Caching/ehcache.xml";

	protected boolean clustered = false;
	protected boolean active = false;
	protected boolean cachesUsingEhcache = true;
	protected Map<String,CacheManager> managerMap = new HashMap<String,CacheManager>();


	public ClassLoader getServerClassLoader() {
		return getClass().getClassLoader();
	}
	
	public boolean isClustered() {
		return clustered;
	}
	public void setClustered(boolean flag) {
		clustered = flag;
	}
	
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean flag) {
		active = flag;
	}

	/**
	 * The key is the name the configuration gives the manager, so a later configuration with the
	 * same name replaces the earlier entry without shutting it down.
	 */
	public void addEhcacheConfiguration(String inUrl) {
		CacheManager cacheManager = createCacheManager(inUrl);
		
		if( cacheManager != null ) {
			managerMap.put(cacheManager.getName(), cacheManager);
		}
	}

	/**
	 * Returns the registered CacheManager with the given name, loading the default
	 * configuration first if the default CacheManager is not yet registered.
	 * 
	 * @param inName	name of the CacheManager to be obtained
	 * 
	 * @return CacheManager registered under the given name
	 * @throws IllegalArgumentException if the name is null/empty or no such manager is registered
	 */
	public CacheManager getCacheManager(String inName) {
		CacheManager returnMgr = null;
		
		if( CollectionUtils.eitherNullOrEmpty(inName) ) {
			throw new IllegalArgumentException("Null/empty cache manager name is unacceptable");
		}
		// Loads the default configuration on first use. If that file's manager is not named
		// "ZallaDor.IS.CloudStreams", it is loaded again on every call.
		if( ! managerMap.containsKey("ZallaDor.IS.CloudStreams") ) {
			addEhcacheConfiguration(DEFAULT_CACHE_URL);
		}
		
		returnMgr = managerMap.get(inName);
		if( returnMgr == null ) {
			throw new IllegalArgumentException("ClusterManagerMock has no manager named "+inName+" registered");
		}
		
		return returnMgr;
	}
	
	/**
	 * Get the default CacheManager.
	 * 
	 * @return	default CacheManager to be used
	 */
	public CacheManager getDefaultCacheManager() {
		return getCacheManager("ZallaDor.IS.CloudStreams");
	}


	private CacheManager createCacheManager(String inUrl) {
		// The path is resolved through EhcacheCacheFactory's class; the leading "/" makes it
		// relative to the classpath root.
		URL resourceUrl = EhcacheCacheFactory.class.getResource(inUrl);
		System.err.println("mock getting cache mgr using ("+resourceUrl+")");
		CacheManager cmgr = new CacheManager(resourceUrl);
		System.err.println("mock("+this+") got this cache mgr: ("+cmgr+"), hash("+cmgr.hashCode()+"), status("+cmgr.getStatus()+")");

		return cmgr;
	}

	/**
	 * Unknown names throw. A successful shutdown also removes the entry, so the same name cannot
	 * be shut down twice.
	 */
	public void shutdownCacheManager(String inManagerName) {
		if( CollectionUtils.eitherNullOrEmpty(inManagerName) ) {
			throw new IllegalArgumentException("Null/empty cache manager name is unacceptable");
		}

		if( managerMap.containsKey(inManagerName) ) {
			CacheManager mgr = managerMap.get(inManagerName);

			if( mgr != null ) {
				mgr.shutdown();
				managerMap.remove(inManagerName);
			}
		} else {
			throw new IllegalArgumentException("ClusterManagerMock has no manager named "+inManagerName+" registered");
		}
	}

	/**
	 * Fails here if the default configuration does not register the default manager name.
	 */
	public void init() throws Exception {
		//check to see if main cache manager is ready
		getDefaultCacheManager();
	}

	private void shutdown() {
		for( String nextName : managerMap.keySet() ) {
			CacheManager nextMgr = managerMap.get(nextName);

			nextMgr.shutdown();
		}
		managerMap.clear();
	}	

}
