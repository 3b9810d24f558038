package com.zallador.pg.pgmen.cache;

import com.zallador.pg.exceptions.DowntimeException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.collectors.Stat;
import com.zallador.pg.pgmen.collectors.StatPool;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.AlertConfig;
import com.zallador.pg.pgmen.policy.config.AlertFrequencyType;
import com.zallador.pg.pgmen.processors.DCProcessor;
import com.zallador.pg.pgmen.processors.ImmediateMonitorProcessor;
import com.zallador.pg.pgmen.processors.PolicyRuleContext;
import com.zallador.pg.pgmen.processors.PolicyRuleExecutor;
import com.zallador.pg.pgmen.readers.DCWorkQueue;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;

import java.util.List;
import java.util.Map;

/**<p>
  Contract for all the methods that a metric accumulator cache
  must fulfill to provide the caching capabilities required by PG MEN
 
 */
public abstract class MetricAccumulatorCache
implements CacheOperations 
{
  /**
   * Static and shared by every subclass, so all accumulator caches log under the MEN_INTERVAL_MGR
   * facility.
   */
  final protected static PGLoggingResources LOG_RES = new PGLoggingResources
    (MetricAccumulatorCache.class, PGLoggingResources.LoggingFacility.MEN_INTERVAL_MGR);
  final protected String BUNDLE_NAME = LOG_RES.bundleName();
  final protected ClassLoader CLASS_LOADER = LOG_RES.loader();

  /**
   * Called to open this cache instance. Performs the following:
   * <ol>
   * <li>
   * Initialize the StatPool required by the Accumulators. 
   * </li>
   * </ol>
   */
  @Override
  public void open()
  {
    // Requires a "CollectionWorkQueue" bean. The pool is sized from that queue's capacity and
    // registered globally. initStatFrom reads it back from there, so open() must run before any
    // Stat is taken.
    DCWorkQueue<DCProcessor> workQueue = (DCWorkQueue)ConfigUtil.getInstance().getBean("CollectionWorkQueue");
    StatPool.registerPool(new StatPool(workQueue.getQueueCapacity(), 500));
  }
  
 /**<p>
   Increment the breach count on the active accumulator for this serviceName.
   -------¶
   @param  serviceName The name of the service
   @param  hashKey Hashtable key used to key the accumulator
   @return The accumulator instance.
  */
  public abstract Accumulator incrementBreachCount
   (String serviceName, MacMapHashkey hashKey)
    throws PgMenException;
  
  /**<p>
   Finds the active accumulator for this consumer in the inserting a 
   new accumulator if one does not exist.
   -------¶
   @param  serviceName The name of the service
   @param  inPolicyAction The PolicyAction instance
   @param  serviceStartInterval The desired interval to find the accumulator for
   @return The accumulator instance.
  */
  public abstract Accumulator getActiveAccumulator
   (String serviceName,
    PolicyAction inPolicyAction,
    int serviceStartInterval)
    throws PgMenException;
  
  /**<p>
   Finds the accumulator for this service service and g passed in  key.  If there
   is none returned a new accumulator is created and stored in the cache and the 
   newly created accumulator is returned.
   -------¶
   @param  serviceName The name of the service
   @param  inKey The key for this accumulator
   @return The accumulator for this operation.
  */
  public abstract Accumulator getAccumulator(String serviceName,
                                             MacMapHashkey inKey) throws PgMenException;
  
  /**<p>
   Identifies if there are any accumulators for the current service.
   -------¶
   @param  serviceName The name of the service
   @return boolean indicating if we have any accumulators for this service.
  */
  public abstract boolean serviceHasAccumulators(String serviceName)
  throws PgMenException;


  /**<p>
   Adds an accumulator for the passed in policy action to the accumulator cache.
   If the key already exists in the cache, no insertion is made.
   @param  inPolicyAction The policy action for this Accumulator
   @param  consumerList The consumers who should receive this Accumulator's
           events as they are added to the cache.
  */
   public abstract void addAccumulator (PolicyAction inPolicyAction, List<String> consumerList)
   throws PgMenException;


  /**<p>
   Removes accumulators for the current service.  
   -------¶
   @param  serviceName The name of the service
   @param  inSlaKey The keys for which the accumulators should be removed
   @param  isActiveAccum indicates if we are removing the active accumulator
            or the recovered accumulators.
   @return The accumulator instances removed for this key.
  */
  public abstract List<Accumulator> removeAccumulators(String serviceName,
                                                       List<MacMapHashkey> inSlaKey, 
                                                       boolean isActiveAccum)
    throws PgMenException;
  
  /**<p>
          Removes accumulators for the current inKey.
          -------¶
          @param  inKey The key of accumulators to remove
          @return List of the accumulator instances removed for this key.
         */
         public abstract List<Accumulator> removeAccumulators(PolicyActionKey inKey)
           throws PgMenException;
  

  /**
   * Add the @see{ServiceInvokeEvent} list provided into the list of
   * @see{Accumulator}s associated with the serviceName
   * 
   * @param inServiceName The service name
   * @param inList A list of @see{ServiceInvokeEvent}
   */
  public abstract void addEventsToAccumulators(String inServiceName, List<ServiceInvokeEvent> inList)
  throws PgMenException;

  /**
   * Find all accumulators that breach the provided (alerted) policy.
   * 
   * @param inHashKey The accumulator hashmap key 
   * @param inPolicyInfo The PolicyInfo instance
   * @param inPolicyAction The policy action. 
   * @param inOrigHashKey The original hashkey 
   * @return List of breached Accumulators
   */
  public abstract List<Accumulator> findAlertedAccumulators
    (MacMapHashkey inHashKey, IPolicyInfo inPolicyInfo ,
     PolicyAction inPolicyAction, PolicyActionKey inOrigHashKey)
    throws PgMenException;



  /**
   * Increases the alerted incident count and stores it in both the accumulator and the cache.
   * 
   * @param inServiceName The service name
   * @param inHashkey The accumulator hashmap key
   * @return The accumulator
   */
  protected abstract Accumulator incrementBreachNoLock (String inServiceName, MacMapHashkey inHashkey)
  throws PgMenException;
  
  
  /**
   * Apply the provided @see{ServiceInvokeEvent} to the accumulator
   * 
   * @param inEvent The @see{ServiceInvokeEvent}
   * @param inStat The @see{Stat} 
   * @param inMacHashkey An accumulator hashmap key
   * @param inAccum An Accumulator
   * @param inPolicies List of @see{IPolicyInfo} instances
   * @param inActions A map of @see{IPolicyInfo} keyedPolicyActions
   */
  protected void applyEventToPolicyAccum
    (ServiceInvokeEvent inEvent, Stat inStat, 
     MacMapHashkey inMacHashkey, Accumulator inAccum,
     List<IPolicyInfo> inPolicies,
     Map<IPolicyInfo, PolicyAction> inActions)
  {
    // A missing accumulator is a hard error. PgMenException is unchecked here, since this method
    // declares no throws.
    if (inAccum == null)
    {
      // No accumulator exists for this key
      LOG_RES.logger().error("0206.0007", new Object [] {inMacHashkey.getCollectionKey()});
      throw new PgMenException(BUNDLE_NAME, "0206.0007", new Object [] {inMacHashkey.getCollectionKey()},
                               CLASS_LOADER);
    }

    // May return null when no policy matches the key's name and type. policyApplies then logs a
    // warning and returns false, so the event is dropped.
    IPolicyInfo policyInfo = findPolicyInfo (inPolicies, inMacHashkey);
    if (policyApplies (policyInfo, inMacHashkey, inEvent))
    {
     
      // The event is added before evaluation so that the snapshot below includes it.
      inAccum.add (inEvent, inStat);

      // Only AlertedPolicyInfo policies publish anything. For other policy types the event is
      // merely accumulated.
      if (needToEvaluate (policyInfo, inAccum, inEvent))
      {
    	  if(policyInfo instanceof AlertedPolicyInfo){
    		  AlertedPolicyInfo alertPolicyInfo = (AlertedPolicyInfo)policyInfo;
        	  
        	  // Queue up a publish processor task. Deep copy the accumulator
              // so the alert represents a snapshot of the accumulator at the
              // time the event was applied.
              Accumulator accCopy = new Accumulator(inAccum);

              // Null if the map has no action for this policy; it is passed through as is.
              PolicyAction policyAction = inActions.get(policyInfo);

              ImmediateMonitorProcessor monProcTask =
                new ImmediateMonitorProcessor(alertPolicyInfo, policyAction, inMacHashkey,
            		  accCopy, inEvent);

              // Parameters are only built when debug logging is enabled.
              if (LOG_RES.logger().isDebugEnabled())
              {
            	  Object [] params = new Object[] {alertPolicyInfo.getName(),
                                                            accCopy, 
                                                            inEvent.getSessionId()};
            	  LOG_RES.logger().debug("0206.0037", params);

              }
              // Processing happens on another thread, which is why the task holds a copy and not
              // the live accumulator.
              EventPublisher.inst().publishAsync(monProcTask);
        }
        
        
      }

      inAccum.getServiceUptime();
    }
  }
  
  /**
   * Service scoped policies apply to every event; otherwise the event's
   * collection key must match the hashkey's.
   */
  private static boolean policyApplies (IPolicyInfo inInfo, MacMapHashkey inMacHashkey,
                                        ServiceInvokeEvent inEvent)
  {
    // A null policy logs a warning and does not apply.
    boolean rc = false;
    if (inInfo == null)
    {
      LOG_RES.logger().warn("0206.0005", new Object [] {inMacHashkey.toString()});
    }
    else if (inInfo.getScope() == PolicyScope.Service)
    {
      rc = true;
    }
    else
    {
      rc = eventMatchesKey (inEvent, inMacHashkey);
    }
    return rc;
  }
  
  private static boolean eventMatchesKey (ServiceInvokeEvent inEvent, MacMapHashkey inMacHashkey)
  {
    // The key's collection key must be non-null. An event with a null or empty collection key and
    // service name "S" matches a key whose collection key is "S".
    String keyCollKey = inMacHashkey.getCollectionKey();
    String eventCollKey = extractCollectionKey (inEvent);
    return keyCollKey.equals(eventCollKey);
  }
  
  /**
   * Returns the event's collection key, falling back to its service name.
   */
  private static String extractCollectionKey (ServiceInvokeEvent inEvent)
  {
    String returnKey = inEvent.getCollectionKey();
    if (CollectionUtils.eitherNullOrEmpty(returnKey))
    {
      returnKey = inEvent.getServiceName();
    }
    return returnKey;
  }
  
  /**
   * Take a Stat from the registered StatPool and initialize it from the event.
   * 
   * @return Stat instance
   */
  protected Stat initStatFrom (ServiceInvokeEvent inEvent)
  {
    Stat returnStat = null;

    // Depends on open() having registered the pool. The Stat is pooled and reused, not freshly
    // allocated.
    StatPool statPool = StatPool.getRegisteredPool();
    returnStat = statPool.getFromPool();
    
    // Timestamp comes from the event's response-out time in milliseconds.
    returnStat.setServiceUp (eventServiceIsUp (inEvent));
    returnStat.setTimestamp (inEvent.getResponseOutMillis());

    return returnStat;
  }

  
  /**
   * Scans the ServiceInvokeEvent for a fault result indicating service downtime.
   * 
   * @param inEvent
   * @return boolean indicating if the service is up as per the event fault indication
   * if one exists.
   */
  protected boolean eventServiceIsUp (ServiceInvokeEvent inEvent)
  {
    // Only a DowntimeException marks the service down. A null fault or any other fault counts as
    // up, since instanceof is false for null.
    return !(inEvent.getFaultReason() instanceof DowntimeException);
  }
  
  /**
   * Looks through the provided policies searching for one that matches the
   * current context.
   *
   * @param inPolicies List of @see{IPolicyInfo}
   * @param inHashKey The accumulator hashmap key 
   * @return The @see{IPolicyInfo} instance that matches
   */
  protected static IPolicyInfo findPolicyInfo (List<IPolicyInfo> inPolicies, 
                                        MacMapHashkey inHashKey)
  {
    IPolicyInfo returnInfo = null;

    String keysPolicyName = inHashKey.getPolicyName();
    PolicyType keysPolicyType = inHashKey.getType();
    
    // A null list yields null. The first policy matching both name and type wins, so later
    // duplicates are never used.
    if (inPolicies != null)
    {
      for (IPolicyInfo p : inPolicies)
      {
        if (policyMatch (p, keysPolicyName, keysPolicyType))
        {
          returnInfo = p;
          break;
        }
      }
    }
    
    return returnInfo;
  }
  
  protected static boolean policyMatch (IPolicyInfo inInfo,
                                        String inPolicyName, PolicyType inType)
  {
    // The type is checked first with ==. inInfo.getName() must be non-null.
    return (inInfo.getPolicyType() == inType) &&
            inInfo.getName().equals(inPolicyName);
  }
  
  protected boolean needToEvaluate (IPolicyInfo inInfo, 
                                    Accumulator inAccum,
                                    ServiceInvokeEvent inEvent)
  {
    // The consumer check runs only for immediately evaluated policies.
    return (inInfo.evaluatePolicyImmediately() &&
            inAccum.isConsumerForAccumulator(inEvent.getConsumer()));
  }
  
  /**
   * Check whether the hashkey matches the provided
   * policy info config instance
   *  
   * @param inHashKey The accumulator hashmap key
   * @param inInfo The PolicyInfo configuration instance
   * @param inPolicyKey The PolicyInfo key. Used for logging
   * @return boolean indicating if the hash key and policy info do match
   */
  protected boolean verifyHashkey (MacMapHashkey inHashKey, IPolicyInfo inInfo,
                                   PolicyActionKey inPolicyKey)
  {
    // Checks run in order and the first failure logs a trace and returns false. An active key is
    // rejected, so only non-active keys pass. inPolicyKey must be non-null because every failure
    // message uses it.
    boolean keyOk = false;
    if (inHashKey == null)
    {
      LOG_RES.logger().trace("0206.0050", new Object [] {
                               inPolicyKey.toString()});
    }
    else if (!inHashKey.getPolicyName().equals (inInfo.getName()))
    {
      LOG_RES.logger().trace("0206.0051", new Object [] {
                               inHashKey, inPolicyKey.toString()});
    }
    else if (inHashKey.getType () != inInfo.getPolicyType())
    {
      LOG_RES.logger().trace("0206.0052", new Object [] {
                               inHashKey, inPolicyKey.toString()});
    }
    else if (!inHashKey.getCollectionKey().equals (inPolicyKey.getCollectionKey()))
    {
      LOG_RES.logger().trace("0206.0053", new Object [] {
                               inHashKey, inPolicyKey.toString()});
    }
    else if (inHashKey.isActiveKey())
    {
      LOG_RES.logger().trace("0206.0054", new Object [] {
                               inHashKey, inPolicyKey.toString()});
    }
    else
    {
      keyOk = true;
    }

    return keyOk;
  }
  
  
  /**
   * inOutAcc is an out-parameter and needs length of at least 1. Slot 0 receives the accumulator
   * returned by incrementBreachNoLock, when called. With a non-null accumulator, a policy that is
   * neither conditional nor alerted counts as breached.
   */
  protected boolean isPolicyBreached (IPolicyInfo inInfo, Accumulator inAccum,
                                      MacMapHashkey inHashKey,
                                      Accumulator [] inOutAcc)
  {
    boolean rc = true;

    if (inAccum == null)
    {
      rc = false;
      LOG_RES.logger().trace("0206.0029", new Object [] {inHashKey});
    }
    else
    {
      // Ruleset policy evaluation
      if (inInfo instanceof ConditionalPolicyInfo)
      {
        // A false ruleset result skips the threshold step below.
        rc = policyBreached ((ConditionalPolicyInfo)inInfo, inAccum);
      }

      // Threshold policy evaluation
      if (rc == true && 
          inInfo instanceof AlertedPolicyInfo && 
          notPerfDataPolicy (inInfo))
      {
        AlertedPolicyInfo alertedPolicy = (AlertedPolicyInfo)inInfo;
        AlertConfig alertConfig = alertedPolicy.getAlertConfig();

        if (alertConfig != null)
        {
          // The count is only raised while below 2. That is all the ONCE rule needs, because it
          // only asks whether the count equals 1.
          if (inAccum != null && inAccum.getBreachCount() < 2)
          {
            // Increment the breach count without publishing an alert; the
            // alert "frequency" rule below decides whether this counts.
            inAccum = incrementBreachNoLock (alertedPolicy.getServiceName(), inHashKey);
            inOutAcc[0] = inAccum;
          }

          // incrementBreachNoLock may return null, which is treated as no breach.
          if (inAccum == null)
          {
            LOG_RES.logger().trace("0206.0029", new Object [] {inHashKey});
            rc = false;
          }
          else if (AlertFrequencyType.ONCE == alertConfig.getFrequency())
          {
            // Only the first breach is reported
            rc = (inAccum.getBreachCount() == 1);
          }
        }
      }
    }

    return rc;
  }
  
  
  protected boolean policyBreached (ConditionalPolicyInfo inInfo,
                                    Accumulator inAccum)
  {
    // A new context and executor are built for each evaluation, so no rule state carries over
    // between calls.
    PolicyRuleContext rulesetContext = new PolicyRuleContext (inAccum);
    PolicyRuleExecutor ruleExec = new PolicyRuleExecutor (inInfo, rulesetContext);
    return ruleExec.evaluate();
  }
  
  protected boolean notPerfDataPolicy (IPolicyInfo inInfo)
  {
    // PerformanceData policies are compared by identity.
    return (inInfo.getPolicyType () != PolicyType.PerformanceData);
  }
}
