package com.zallador.pg.pgmen.cache;

/**
 * Defines a contract for returning caches
 */
public abstract class CacheFactory 
{
  /**
   * Return the singleton instance of @see{MetricAccumulatorCache}
   * 
   * @return @see{MetricAccumulatorCache}
   */
  public abstract MetricAccumulatorCache getMetricAccumulatorCache();

  /**
   * Return the singleton of @see{IntervalNotificationCache}
   * 
   * @return @see{IntervalNotificationCache}
   */
  public abstract IntervalNotificationCache getIntervalNotificationCache();

  /**
   * Return the singleton instance of @see{RuntimePolicyCache}
   * 
   * @return @see{RuntimePolicyCache}
   */
  public abstract RuntimePolicyCache getControlCache();

  /**
   * Return the singleton instance of @see{RegisteredConsumerNamesCache}
   * 
   * @return @see{RegisteredConsumerNamesCache}
   */
  public abstract RegisteredConsumerNamesCache getRegisteredConsumerNamesCache();

  /**
   * Return the singleton instance of @see{ClusterStatusCache}
   * 
   * @return @see{ClusterStatusCache}
   */
  public abstract ClusterStatusCache getClusterStatusCache();

  /**
   * Return the singleton instance of @see{ConsumerApplicationsCache}
   * 
   * @return @see{ConsumerApplicationsCache}
   */
  public abstract ConsumerApplicationsCache getConsumerApplicationsCache();

  /**
   * Return the singleton instance of @see{VirtualServicesCache}
   * 
   * @return @see{VirtualServicesCache}
   */
  public abstract VirtualServicesCache getVirtualServicesCache();

  /**
   * Return the singleton instance of @see{ListenerEventsCache}
   * 
   * @return @see{ListenerEventsCache}
   */
  public abstract ListenerEventsCache getListenerEventsCache();
  
  /**
   * Return the singleton instance of @see{ListenerNodeCache}
   * 
   * @return @see{ListenerNodeCache}
   */
  public abstract ListenerNodeCache getListenerNodeCache();
  
  /**
   * Returns an indication if this (controlling) node is
   * part of the cluster
   */
  public abstract boolean isControllingNodeInCluster();
  
  /**
   * Returns the cluster member's name
   */
  public abstract String getLocalMemberName();
  
  /**
   * Returns the cluster member's UID
   */
  public abstract String getLocalMemberUid();
  
  /**
   * Given the UID of a cluster member, return its name
   */
  public abstract String memberUidToName(String inUid);
  
  /**
   * Called by CacheManager right after the factory is assigned, before any cache is handed out;
   * any Throwable it raises is logged and rethrown as a PgMenException.
   */
  public abstract void init();
  
  /**
   * Teardown counterpart of init.
   */
  public abstract void destroy();
  
  /**
   * CacheManager.traceDump forwards here, creating and initializing the factory first if none
   * exists yet.
   */
  public abstract void traceDump();
}
