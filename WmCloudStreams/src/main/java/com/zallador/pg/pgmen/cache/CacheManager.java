package com.zallador.pg.pgmen.cache;

import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.cache.ehcache.EhcacheCacheFactory;
import com.zallador.pg.util.ConfigUtil;

/**
 * A Singleton that returns the configured Cache implementations.
 *
 */
public class CacheManager
{
  public static final String CACHE_BEAN_NAME = "PgMenSharedCacheManager";
  protected static CacheManager _me = null;
  /**
   * Sentinel checked by getLockTimeOutMillis to mean the millisecond value is not computed yet.
   * This is separate from _lockTimeOut below, which holds seconds.
   */
  protected int _lockTimeout = -23;
  
  protected static PGLoggingResources LOG_RES = new PGLoggingResources
    (CacheManager.class, PGLoggingResources.LoggingFacility.MEN_CACHE);
  protected final String BUNDLE_NAME = LOG_RES.bundleName();
  protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
  
  /**
   * Stays null until the first cache or cluster call; getCacheFactory then fills it through
   * lazyInit.
   */
  protected CacheFactory _cacheFactory = null;
  // Default to 30s
  protected int _lockTimeOut = 30;
  // Default to 1 retry
  protected int _retryCount = 1;
  
  /**
   * Called to initialize the instance.
   */
  public void init()
  throws Exception
  {
    LOG_RES.logger().trace("0203.0004", CACHE_BEAN_NAME);
  }
  
  /**
   * Creates and initializes the CacheFactory on first use.
   */
  protected void lazyInit()
  throws PgMenException
  {
    LOG_RES.logger().trace("0203.0004", CACHE_BEAN_NAME);
    
    try
    {
      Clusterable clusterMgr = (Clusterable)ConfigUtil.getInstance().getBean
        ("clusterManager");
      // The factory is assigned only after init() succeeds, so a failure in init() leaves it unset.
      CacheFactory factory = initCacheFactory(clusterMgr);
      factory.init();
      _cacheFactory = factory;
    }
    catch (Throwable t)
    {
      LOG_RES.logger().error("0203.0001", new Object[]{getClass().getName(), t.getMessage()},
        t);
      throw new PgMenException(BUNDLE_NAME, "0203.0001", new Object[]{getClass().getName(), t.getMessage()},
        t, CLASS_LOADER);
    }
  }
  
  /**
   * Initialize the CacheFactory implementation to return.
   * 
   */
  protected CacheFactory initCacheFactory(Clusterable inClusterMgr)
  {
    // The bean registered as "ehCacheFactory" must be an EhcacheCacheFactory, or this cast throws
    // ClassCastException.
    EhcacheCacheFactory returnFactory = (EhcacheCacheFactory)
      ConfigUtil.getInstance().getBean(EhcacheCacheFactory.BEAN_NAME);
    
    // If a factory is defined and we are in a cluster-environment, we
    // register the Cache Replicators
    if (returnFactory != null &&
        isClusterMember())
    {
      // Replicators are registered only on a configured bean, never on the default built below.
      returnFactory.registerCacheReplicators();
    }
    
    // A CacheFactory was not defined, so the implementation 
    //  defaults to Ehcache
    if (returnFactory == null)
    {
      LOG_RES.logger().info("0203.0314");
      // The fallback factory gets this manager as its owner.
      returnFactory = new EhcacheCacheFactory(this);
    }
    
    return returnFactory;
  }
  
  /**
   * Called to tear down the instance.
   */
  public void destroy()
  {
    _cacheFactory = null;
    // Clearing the singleton makes the next inst() build a fresh manager with no factory.
    _me = null;
  }
  
  /**
   * Returns a flag representing if this PGMEN is a member of a PGMEN cluster.
   */
  public static boolean isClusterMember()
  {
    Clusterable clusterMgr = (Clusterable)ConfigUtil.getInstance().getBean("clusterManager");
    return (clusterMgr != null && clusterMgr.isClustered());
  }
  
  /**
   * Retrieve the singleton instance
   */
  public static synchronized CacheManager inst()
  {
    // Created on first call and reused until destroy() clears it.
    if (_me == null)
    {
      _me = new CacheManager();
    }
    
    return _me;
  }
  
  // -----------------------------------------------------------------------
  // Cache retrieval methods
  // -----------------------------------------------------------------------
  /**
   * Get command cache.
   */
  public synchronized RuntimePolicyCache getControlCache()
  {
    // These getters are synchronized so that concurrent first calls through them run lazyInit only
    // once.
    return getCacheFactory().getControlCache();
  }
  
  /**
   * Get the metric accumulator cache.
   * 
   * @return MetricAccumulatorCache object.
   */
  public synchronized MetricAccumulatorCache getMetricAccumulatorCache()
  {
    return getCacheFactory().getMetricAccumulatorCache();
  }
  
  /**
   * Get the IntervalNotificationCache
   * 
   */
  public synchronized IntervalNotificationCache getIntervalNotificationCache()
  {
    return getCacheFactory().getIntervalNotificationCache();
  }
  
  
  /**
   * Get the VirtualServicesCache
   * 
   */
  public synchronized VirtualServicesCache getVirtualServicesCache()
  {
	  return getCacheFactory().getVirtualServicesCache();
  }

  
  /**
   * Get the ListenerEventsCache
   * 
   */
  public synchronized ListenerEventsCache getListenerEventsCache()
  {
	  return getCacheFactory().getListenerEventsCache();
  }

  
  /**
   * Get the ListenerNodeCache
   * 
   */
  public synchronized ListenerNodeCache getListenerNodeCache()
  {
	  return getCacheFactory().getListenerNodeCache();
  }
  
  /**
   * Get the ConsumerApplicationsCache
   * 
   */
  public synchronized ConsumerApplicationsCache getConsumerApplicationsCache()
  {
	  return getCacheFactory().getConsumerApplicationsCache();
  }

  
  /**
   * Get the ClusterStatusCache
   * 
   */
  public synchronized ClusterStatusCache getClusterStatusCache()
  {
	  return getCacheFactory().getClusterStatusCache();
  }

  
  /**
   * Get the RegisteredConsumerNamesCache
   * 
   */
  public synchronized RegisteredConsumerNamesCache getRegisteredConsumerNamesCache()
  {
	  return getCacheFactory().getRegisteredConsumerNamesCache();
  }

  
  /**
   * Lock timeout in seconds.
   */
  public int getLockTimeOut()
  {
    return _lockTimeOut;
  }
  
  public void setLockTimeOut(int timeout)
  {
    _lockTimeOut = timeout;
  }
  
  /**
   * Lock timeout retry count.
   */
  public int getRetryCount()
  {
    return _retryCount;
  }
  
  public void setRetryCount(int count)
  {
    _retryCount = count;
  }

  public int getLockTimeOutMillis()
  {
    if (_lockTimeout == -23)
    {
      // Reads the singleton's setting, not this instance's. For example, 30 s becomes 30000 ms,
      // while zero or negative values are kept unscaled. The result is cached, so a later
      // setLockTimeOut has no effect on it.
      int to = inst().getLockTimeOut();
      if (to > 0)
      {
        to = to * 1000;
      }
      _lockTimeout = to;
    }
    
    return _lockTimeout;
  }
  
  public boolean isControllingNodeInCluster()
  {
    return getCacheFactory().isControllingNodeInCluster();
  }
  
  public String getLocalMemberName()
  {
    return getCacheFactory().getLocalMemberName();
  }
  
  public String getLocalMemberUid()
  {
    return getCacheFactory().getLocalMemberUid();
  }
  
  public String memberUidToName(String inUid)
  {
    return getCacheFactory().memberUidToName(inUid);
  }
  
  public void traceDump()
  {
    getCacheFactory().traceDump();

  }
  
  /**
   * lazyInit throws PgMenException although this method declares nothing, so that exception is
   * unchecked. Every delegating method below can therefore throw it on first use.
   */
  private synchronized CacheFactory getCacheFactory()
  {
    if (_cacheFactory == null)
    {
      lazyInit();
    }
    
    return _cacheFactory;
  }
}
