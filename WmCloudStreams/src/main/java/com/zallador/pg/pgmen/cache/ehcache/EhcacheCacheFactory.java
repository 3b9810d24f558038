/*
 * Builds and owns the Ehcache-backed cache implementations. Each getter creates and opens its
 * cache on the first call and keeps it in a field until shutdownCaches closes it and clears the
 * field. The Ehcache manager comes from the "clusterManager" bean, looked up in init or on demand.
 * destroy shuts down the controlling-node indicator, then the caches, then the manager. Member
 * identity is derived from the manager's cluster UUID, and the cluster is looked up through the
 * Terracotta scheme, falling back to NONE.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheFactory;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.ConsumerApplicationsCache;
import com.zallador.pg.pgmen.cache.IntervalNotificationCache;
import com.zallador.pg.pgmen.cache.ListenerEventsCache;
import com.zallador.pg.pgmen.cache.ListenerNodeCache;
import com.zallador.pg.pgmen.cache.MetricAccumulatorCache;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;
import com.zallador.pg.pgmen.cache.VirtualServicesCache;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;

import java.util.Collection;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterScheme;
import net.sf.ehcache.cluster.ClusterSchemeNotAvailableException;
import net.sf.ehcache.event.TerracottaCacheEventReplication;

/**
 * Concrete uses of Ehcache
 */
public class EhcacheCacheFactory extends CacheFactory {
    
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EhcacheCacheFactory.class,
            PGLoggingResources.LoggingFacility.MEN_CACHE);
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
    /** spring bean name for this class */
   public static final String BEAN_NAME = "ehCacheFactory";
    
    public static final String UNKNOWN_CACHE_MGR_NAME = "UNKNOWN";
    
    /**
     * This is created only in init. destroy calls shutdown on it without a null check, so init
     * must run before destroy.
     */
    ControllingNodeIndicator controlIndicator = null;
    
    /**
     * Passed to the constructor of every cache this factory builds.
     */
    protected CacheManager cacheFacade = null;
    Clusterable clusterMgr = null;
    
    /**
     * The name used in log messages. It is rewritten on each getCacheManager call and goes back to
     * UNKNOWN when no manager is found.
     */
    String cacheMgrName = UNKNOWN_CACHE_MGR_NAME;
    
    // Implementation classes
    EhVirtualServicesCache                  vsCache;
    EhRuntimePolicyCacheImpl                policyCache;
    EhRegisteredConsumerNamesCache          rcnCache;
    EhcacheClusterStatusCache               statusCache;
    EhcacheConsumerApplicationsCache        cacCache;
    EhcacheMetricAccumulatorCache           macCache;
    EhcacheIntervalNotificationCache        incCache;
    EhListenerEventsCache                   eventsCache;    
    
    public EhcacheCacheFactory(CacheManager inFacade) {
        super();
        // Only the facade is kept here. init must still run to create the controlling-node
        // indicator.
        cacheFacade = inFacade;
    }
    
    @Override
    public void init() {
        controlIndicator = new ControllingNodeIndicator();
        clusterMgr = (Clusterable)ConfigUtil.getInstance().getBean("clusterManager");
    }

    /**
     * Try to lazily get the cache manager if the factory was not initialized yet
     */
    protected net.sf.ehcache.CacheManager getCacheManager() {
        net.sf.ehcache.CacheManager returnMgr = null;
        
        // If init has not run, or destroy has cleared the field, the bean is looked up again here.
        // If that lookup yields null, the method returns null.
        if (clusterMgr == null) {
            clusterMgr = (Clusterable)ConfigUtil.getInstance().getBean("clusterManager");
        }
        if (clusterMgr != null) {
            returnMgr = clusterMgr.getDefaultCacheManager();
        }
        
        // As a side effect, every call refreshes cacheMgrName.
        cacheMgrName = (returnMgr == null)? UNKNOWN_CACHE_MGR_NAME : returnMgr.getName();
        
        return returnMgr;
    }
    
    /**
     * The caches are closed before the cache manager is shut down. clusterMgr is then cleared, so
     * any later manager access repeats the bean lookup.
     */
    public void destroy() {
        LOG_RES.logger().debug("0203.0050", new Object[] {getManagerName()});
        shutdownControllingNodeIndicator();
        shutdownCaches();
        shutdownCacheManager();
        clusterMgr = null;
    }

    private void shutdownControllingNodeIndicator() {
        controlIndicator.shutdown();
    }
    
    protected void shutdownCaches() {
        LOG_RES.logger().debug("0203.0050", new Object[] {getManagerName()}); 
        // The finally block clears every field even if a close throws, but the caches after the
        // one that threw are not closed.
        try {           
            if (vsCache != null) vsCache.close();
            if (policyCache != null) policyCache.close();
            if (rcnCache != null) rcnCache.close();
            if (statusCache != null) statusCache.close();
            if (cacCache != null) cacCache.close();
            if (macCache != null) macCache.close();
            if (incCache != null) incCache.close();
            if (eventsCache != null) eventsCache.close();
            
        } finally {
            vsCache = null;
            policyCache = null;
            rcnCache = null;
            statusCache = null;
            cacCache = null;
            macCache = null;
            incCache = null;  
            eventsCache = null;
        }
    }


    /**
     * Shuts down the cache manager, if there is one.
     */    
    private void shutdownCacheManager() {
        // This may trigger a bean lookup. When no manager can be found, there is nothing to shut
        // down.
        net.sf.ehcache.CacheManager cMgr = getCacheManager();
        if (cMgr != null) {
            cMgr.shutdown();
        }
    }

    /**
     * This is our term for the unique cluster-wide name for the current JVM
     * instance. The nearest equivalent is the Ehcache Cache Manager Cluster UUID
     * (a GUID).
      * @see com.zallador.pg.pgmen.cache.CacheFactory#getLocalMemberName()
     */
     public String getLocalMemberName() {
        return getLocalMemberUid();
    }

    /**
     * Returns the manager's cluster UUID. When there is no manager, it returns "noManager", which
     * skips the fallback below.
     */
    public String getLocalMemberUid() {
        net.sf.ehcache.CacheManager cMgr = getCacheManager();
        String mgrUuid = (cMgr == null) ? "noManager" 
        			: cMgr.getClusterUUID();
        String returnStr = mgrUuid;
        // Without a cluster UUID, fall back to the GUID of the cluster status cache
        if (CollectionUtils.eitherNullOrEmpty(mgrUuid)) {
        	Ehcache csCache = cMgr.getEhcache(EhcacheClusterStatusCache.CACHE_NAME);
        	// The cluster status cache's GUID stands in for an empty UUID. If that cache is
        	// absent, the result is "unknown".
        	returnStr = (csCache == null) ? "unknown" : csCache.getGuid();
        }
        return returnStr;
    }

    /**
     * Maps a member UID to a hostname. It returns "noCluster" when there is no cluster or no node
     * matches. With an empty node list it returns the local member UID rather than a hostname.
     */
    public String memberUidToName(String inUid) {
        String returnStr = "noCluster";
        
        CacheCluster cl = getCacheCluster();
        if (cl != null) {
            Collection<ClusterNode> nodes = cl.getNodes();
            if (nodes.size() == 0) {
            	// Zero nodes in the cache cluster means this is the first one.
            	returnStr = getLocalMemberName();
            } else {
               // The loop does not stop at the first match, so the last node whose id equals inUid
               // decides the hostname.
               for (ClusterNode nextNode  : nodes) {
                    if (nextNode.getId().equals(inUid)) { 
                        returnStr = nextNode.getHostname();
                    }
                }          
            }
        }
        return returnStr;
    }

    private CacheCluster getCacheCluster () {
        net.sf.ehcache.CacheManager cMgr = getCacheManager();
        return (cMgr == null) ? null : getCacheCluster(cMgr);
    }
    
    /**
     * Try the two cluster schemes PG will work with until we find one that's
     * been plugged in.
     */
    private static CacheCluster getCacheCluster (net.sf.ehcache.CacheManager inMgr) {
        CacheCluster returnCluster = null;
        // Terracotta is tried first. If that scheme is unavailable, an info message is logged and
        // the NONE scheme is used. An exception from the NONE lookup is not caught here.
        try { returnCluster = inMgr.getCluster(ClusterScheme.TERRACOTTA); 
        } catch (ClusterSchemeNotAvailableException csnae) {
            Object[] params = new Object[] {"EhcacheCacheFactory", csnae.getClass().getName()};
            LOG_RES.logger().info("0203.0071", params);
            returnCluster = inMgr.getCluster(ClusterScheme.NONE);
        } 
        return returnCluster;
    }

    public boolean isControllingNodeInCluster() {
        // Before init, there is no indicator and the answer is false.
        return (controlIndicator == null) ? false
                                         : controlIndicator.isControllingNodeInCluster();
    }
    
    public void traceDump() {
        if (LOG_RES.logger().isTraceEnabled()) {
        }
    }    
    
    private String getManagerName() {
        // The manager is looked up only while the name is still UNKNOWN. After that, the stored
        // name is reused.
        if (UNKNOWN_CACHE_MGR_NAME.equals(cacheMgrName)) {
            net.sf.ehcache.CacheManager cMgr = getCacheManager();
            cacheMgrName = (cMgr == null) ? UNKNOWN_CACHE_MGR_NAME : cMgr.getName();   
        } 
        
        return cacheMgrName;
    }
    
    /**
     * Register an object replicator for each cache
     */
    public void registerCacheReplicators () {
        // Each getter call makes sure its field is non-null before addListener runs. Only five
        // caches get a Terracotta replication listener: the policy, metric accumulator and
        // listener events caches do not.
        getVirtualServicesCache();
        vsCache.addListener(new TerracottaCacheEventReplication());
        LOG_RES.logger().debug("0203.0074", new Object[] {"VirtualServicesCache"}); 
        
        getConsumerApplicationsCache();
        cacCache.addListener(new TerracottaCacheEventReplication());
        LOG_RES.logger().debug("0203.0074", new Object[] {"ConsumerApplicationsCache"});       
        
        getRegisteredConsumerNamesCache();
        rcnCache.addListener(new TerracottaCacheEventReplication());
        LOG_RES.logger().debug("0203.0074", new Object[] {"RegisteredConsumerNamesCache"});   
        
        getIntervalNotificationCache();
        incCache.addListener(new TerracottaCacheEventReplication());
        LOG_RES.logger().debug("0203.0074", new Object[] {"IntervalNotificationCache"});       
        
        getClusterStatusCache();
        statusCache.addListener(new TerracottaCacheEventReplication());
        LOG_RES.logger().debug("0203.0074", new Object[] {"ClusterStatusCache"});       
   }

    @Override
    public RegisteredConsumerNamesCache getRegisteredConsumerNamesCache() {
        if (rcnCache == null) {
            rcnCache = initRegisteredConsumerNamesCache();
        }
        return rcnCache;
    }
    
    private EhRegisteredConsumerNamesCache initRegisteredConsumerNamesCache() {
        // The cache is opened before it is returned and stored, so callers of the getter always
        // receive an opened instance.
        EhRegisteredConsumerNamesCache returnCache = new EhRegisteredConsumerNamesCache(cacheFacade);
        returnCache.open();
        return returnCache;
    }
    
    @Override
    public ClusterStatusCache getClusterStatusCache() {
        if (statusCache == null) {
            statusCache = initClusterStatusCache();
        }
        return statusCache;
    }
    
    private EhcacheClusterStatusCache initClusterStatusCache() {
        EhcacheClusterStatusCache returnCache = new EhcacheClusterStatusCache(cacheFacade);
        returnCache.open();
        return returnCache;
    }

    @Override
    public ConsumerApplicationsCache getConsumerApplicationsCache() {
        if (cacCache == null) {
            cacCache = initConsumerApplicationsCache();
        }
        return cacCache;
    }
    
    private EhcacheConsumerApplicationsCache initConsumerApplicationsCache() {
        EhcacheConsumerApplicationsCache returnCache = new EhcacheConsumerApplicationsCache(cacheFacade);
        returnCache.open();
        return returnCache;
    }
    
    @Override
    public VirtualServicesCache getVirtualServicesCache() {
        if (vsCache == null) {
            vsCache = initVirtualServicesCache();
        }        
        return vsCache;
    }
    
    private EhVirtualServicesCache initVirtualServicesCache() {
        EhVirtualServicesCache returnCache = new EhVirtualServicesCache(cacheFacade);
        returnCache.open();
        return returnCache;        
    }
    
    @Override
    public MetricAccumulatorCache getMetricAccumulatorCache() {
        if (macCache == null) {
            macCache = initMetricAccumulatorCache();
        }        
        return macCache;
    }
    
    private EhcacheMetricAccumulatorCache initMetricAccumulatorCache() {
        EhcacheMetricAccumulatorCache returnCache = new EhcacheMetricAccumulatorCache(cacheFacade);
        returnCache.open();
        return returnCache;
    }  
    
    @Override
    public IntervalNotificationCache getIntervalNotificationCache() {
        if (incCache == null) {
            incCache = initIntervalNotificationCache();
        }        
        return incCache;
    }    
    @Override
    public ListenerEventsCache getListenerEventsCache() {
        if (eventsCache == null) {
        	eventsCache = initListenerEventsCache();
        }        
        return eventsCache;
    }    
    
    private EhListenerEventsCache initListenerEventsCache() {
        EhListenerEventsCache returnCache = new EhListenerEventsCache(cacheFacade);
        returnCache.open();
        return returnCache;
    }

    @Override
    public ListenerNodeCache getListenerNodeCache() {
        // Unlike the other getters, this builds and opens a new instance on every call and keeps
        // no field, so shutdownCaches does not close it.
        EhListenerNodeCache returnCache = new EhListenerNodeCache(cacheFacade);
        returnCache.open();
        return returnCache;
    }
    
    private EhcacheIntervalNotificationCache initIntervalNotificationCache() {
        EhcacheIntervalNotificationCache returnCache = new EhcacheIntervalNotificationCache(cacheFacade);  
        returnCache.open();
        return returnCache;
    }    
    
    @Override
    public RuntimePolicyCache getControlCache() {
        if (policyCache == null) {
            policyCache = initRuntimePolicyCache();
        }        
        return policyCache;
    }
    
    private EhRuntimePolicyCacheImpl initRuntimePolicyCache() {
        EhRuntimePolicyCacheImpl returnCache = new EhRuntimePolicyCacheImpl(cacheFacade);
        returnCache.open();
        return returnCache;
    } 
}
