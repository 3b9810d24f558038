package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.ProxyLoader;
import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.integration.deployment.DeployedVsInfo;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.CacheState;
import com.zallador.pg.pgmen.cache.CacheUpdateState;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.ConsumerApplicationsCache;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.GenericMemberListener;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;
import com.zallador.pg.pgmen.cache.VirtualServicesCache;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Helper class designed to assist the Multiple Instance support enabled by
 * the In Memory Cache.  This class is concerned with startup, moving of
 * State from one cluster member to all cluster members.
 */
public class ClusterStartupDeploymentHelper
{
	/**
	 * Passed as the first log parameter so the startup path messages name this class.
	 */
	private static final String MY_CLASS_NAME = "ClusterStartupDeploymentHelper";

	/**
	 * Hold onto the current instance of the listener until such time as it is
	 * no longer needed.
	 */
	private GenericEntryListener vsEntryListener;

	/**
	 * Hold onto the current instance of the listener until such time as it is
	 * no longer needed.
	 */
	private GenericEntryListener caEntryListener;

	/**
	 * Hold onto the current instance of the listener until such time as it is
	 * no longer needed.
	 */
	private GenericEntryListener csEntryListener;

	/**
	 * Hold onto the current instance of the listener until such time as it is
	 * no longer needed.
	 */
	private GenericEntryListener rcnEntryListener;
	
	/**
	 * Hold onto the current instance of the virtual services cache listener for
	 * maintaining the local cache when updates are received.  This reference
	 * is non-null once the cache entry listeners have been registered.
	 */
	private VirtualServicesCacheListener vsCacheListener = null;

	/**
	 * Hold onto the current instance of the listener until such time as it is
	 * no longer needed.
	 */
	private GenericMemberListener csMemberListener;

	/**
	 * Singleton instance reference.
	 */
	private static ClusterStartupDeploymentHelper inst;
	
	/**
	 * Delegate most of our work to a helper class.
	 */
	private BaseClusterDeploymentHelper helper = new BaseClusterDeploymentHelper();

	/**
	 * Create the singleton instance of the class.
	 */
	private ClusterStartupDeploymentHelper()
	{
	}

	/**
	 * Access the singleton instance of the class.  If is is not already 
	 * created, then go create it.
	 * @return a <code>ClusterStartupDeploymentHelper</code> instance.
	 */
	public static ClusterStartupDeploymentHelper inst()
	{
		// Built lazily. reset() and shutdown() clear the field, so the next call creates a fresh
		// instance with a new helper.
		if (inst == null)
		{
			inst = new ClusterStartupDeploymentHelper();
		}
		return inst;
	}

	/**
	 * Setting inst back to null ensures that a new instance of the class will
	 * be created on subsequent access to inst().
	 */
	public static void reset()
	{
		inst = null;
	}

	/**
	 * If active caches are available, then make sure that non-volatile
	 * storage and active caches match one another.  If active caches are
	 * not available, ensure that the non-volatile storage is loaded into
	 * the running system.
	 */
	public void startup()
	{
		// Get the target name for use during recovery, if necessary
		String targetName = PolicyGateway.getInstance().getTargetName();
		// Logged in both modes, but only the clustered path receives the target name.
		logger().debug("0010.0053", targetName);

		// Determine if we are running as part of a cluster or standalone.
		// this makes a difference when accessing the caches because there
		// is no support in a standalone environment.
		if (helper.inACluster())
		{
			// In a cluster, the cluster status cache decides whether this member fills the caches
			// from disk or takes its state from them.
			clusteredStartup(targetName);
		}
		else
		{
			if (logger().isDebugEnabled())
			{
				Object[] params = {MY_CLASS_NAME, "startup"};
				logger().debug("0010.0090", params);
			}
			// Standalone members use disk as the only source. No cache or listener is touched on
			// this path.
			loadFromDisk();
		}

		// Finally deploy the services into Axis for operation
		deployAxisServices();
	}


	/**
	 * Perform the appropriate startup for this member of the cluster.  We
	 * take different actions depending on whether we are starting up the
	 * first member of the cluster or a secondary member that is joining the
	 * cluster later.
	 * @param inTargetName - String
	 */
	private void clusteredStartup(String inTargetName)
	{
		// Only the member that wins the switch to INIT runs the primary path. When no cluster
		// status cache is available, this is false and the member takes the secondary path.
		if (changeCacheStateIfInitRequired())
		{
			if (logger().isDebugEnabled())
			{
				Object[] params = {MY_CLASS_NAME, "startup"};
				logger().debug("0010.0091", params);
			}
			try
			{
				// The finally block moves the cluster to RUNNING even if loading throws. Secondary
				// members that registered a status listener only finish their startup when they
				// see RUNNING, so skipping it would leave them waiting.
				primaryMemberStartup(inTargetName);
			}
			finally
			{
				// Ensure that we go to RUNNING
				helper.stateToRunning();
			}
		}
		else
		{
			if (logger().isDebugEnabled())
			{
				Object[] params = {MY_CLASS_NAME, "startup"};
				logger().debug("0010.0089", params);
			}
			// Either INIT is already set by another member or the cluster is running, so state
			// comes from the caches rather than being published to them.
			secondaryMemberStartup(inTargetName);
		}
	}

	/**
	 * Ensure that we remove any cache listeners that were added by this 
	 * instance.
	 */
	public void shutdown()
	{
		logger().debug("0010.0123");
		// Listeners are only ever registered in a cluster, so standalone shutdown never reaches
		// the caches.
		if (helper.inACluster())
		{
			// The virtual services entry listener is detached from the cache before the callout
			// behind it is destroyed.
			removeVsEntryListener();
			stopVsCacheListener();
			removeCaEntryListener();
			removeCsEntryListener();
			removeRcnEntryListener();
			removeCsMemberListener();
		}
		// After this, the object has no helper, so it must not be used again; a later inst()
		// builds a new one.
		inst = null;
		helper = null;
	}

	/**
	 * Safely remove the virtual services cache listener and assign it
	 * to null in the context of the current object.
	 */
	private void removeVsEntryListener()
	{
		// When nothing was registered, for example a secondary member still waiting for RUNNING,
		// the remove methods only log and do nothing else.
		if (vsEntryListener != null)
		{
			logger().debug("0010.0092", vsEntryListener);
			try
			{
				VirtualServicesCache vsCache = 
					CacheManager.inst().getVirtualServicesCache();
				vsCache.removeCacheListener(vsEntryListener);
			}
			catch (Exception e)
			{
				Object[] params = 
					{ "removeVsCacheListener", e.getClass().getName(), e.getLocalizedMessage()};
				// Failures are logged and not rethrown, so shutdown still goes on to remove the
				// remaining listeners.
				logger().error("0010.0142", params, e);
			}
			finally
			{
				// Cleared even when removal failed, so a second call does not try again.
				vsEntryListener = null;
			}
		}
		else
		{
			logger().debug("0010.0092", "null");
		}
	}

	/**
	 * Call the <code>destroy</code> method and assign the reference to null
	 */
	private void stopVsCacheListener()
	{
		if (vsCacheListener != null)
		{
			// The reference is dropped after destroy, so a repeated shutdown does not destroy the
			// listener twice.
			vsCacheListener.destroy();
			vsCacheListener = null;
		}
	}

	/**
	 * Safely remove the Consumer Applications cache listener and assign it
	 * to null in the context of the current object.
	 */
	private void removeCaEntryListener()
	{
		if (caEntryListener != null)
		{
			logger().debug("0010.0093", caEntryListener);
			try
			{
				ConsumerApplicationsCache caCache = 
					CacheManager.inst().getConsumerApplicationsCache();
				caCache.removeCacheListener(caEntryListener);
			}
			catch (Exception e)
			{
				Object[] params = 
					{ "removeCaCacheListener", e.getClass().getName(), e.getLocalizedMessage()};
				logger().error("0010.0142", params, e);
			}
			finally
			{
				caEntryListener = null;
			}
		}
		else
		{
			logger().debug("0010.0093", "null");
		}
	}

	/**
	 * Safely remove the Cluster Status Cache Listener and assign it
	 * to null in the context of the current object.
	 */
	void removeCsEntryListener()
	{
		// Called once by the secondary startup callout after RUNNING and again at shutdown; the
		// null check makes the second call a no-op.
		if (csEntryListener != null)
		{
			logger().debug("0010.0169", csEntryListener);
			try
			{
				ClusterStatusCache csCache = 
					CacheManager.inst().getClusterStatusCache();
				csCache.removeCacheListener(csEntryListener);
			}
			catch (Exception e)
			{
				Object[] params = 
					{ "removeCsEntryListener", e.getClass().getName(), e.getLocalizedMessage()};
				logger().error("0010.0142", params, e);
			}
			finally
			{
				csEntryListener = null;
			}
		}
		else
		{
			logger().debug("0010.0169", "null");
		}
	}

	/**
	 * Safely remove the registered consumer names cache listener and assign
	 * it to null in the context of the current object.
	 */
	private void removeRcnEntryListener()
	{
		if (rcnEntryListener != null)
		{
			logger().debug("0010.0335", rcnEntryListener);
			try
			{
				RegisteredConsumerNamesCache rcnCache = 
					CacheManager.inst().getRegisteredConsumerNamesCache();
				rcnCache.removeCacheListener(rcnEntryListener);
			}
			catch (Exception e)
			{
				Object[] params = 
					{ "removeRcnCacheListener", e.getClass().getName(), e.getLocalizedMessage()};
				logger().error("0010.0142", params, e);
			}
			finally
			{
				rcnEntryListener = null;
			}
		}
		else
		{
			logger().debug("0010.0335", "null");
		}
	}
	
	/**
	 * Safely remove the Cluster Status Cache member listener and assign it
	 * to null in the context of the current object.
	 */
	private void removeCsMemberListener()
	{
		if (csMemberListener != null)
		{
			logger().debug("0010.0134", csMemberListener);
			try
			{
				ClusterStatusCache csCache = 
					CacheManager.inst().getClusterStatusCache();
				csCache.removeCacheMemberListener(csMemberListener);
			}
			catch (Exception e)
			{
				Object[] params = 
					{ "removeCsMemberListener", e.getClass().getName(), e.getLocalizedMessage()};
				logger().error("0010.0142", params, e);
			}
			finally
			{
				csMemberListener = null;
			}
		}
		else
		{
			logger().debug("0010.0134", "null");
		}
	}

	/**
	 * If possible, change the state of the Cluster Status Cache to INIT and
	 * return a flag that indicates whether or not we successfully changed
	 * the state.
	 * @return - a <code>boolean</code>:
	 * <ul>
	 * <li>true - this was the first member of the cluster and we set the state
	 * to INIT thereby locking other members of the cluster out.</li>
	 * <li>false - this was a later member of the cluster or the state was
	 * already set to INIT.</li>
	 * </ul>
	 */
	private boolean changeCacheStateIfInitRequired()
	{
		boolean rc = false;
		ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache();
		// Without a status cache the result stays false, so the member is treated as secondary.
		if (cache != null)
		{
			rc = cache.stateToInitIfRequired();
		}
		return rc;
	}

	/**
	 * This method represents the steps to be performed by the first member
	 * of a cluster to startup.  Its primary role is to form an accurate
	 * picture of what is active in the permanent storage area, register
	 * those elements in the caches making them available to other members
	 * of the cluster.
	 * @param inTargetName - a <code>String</code> to locate the cluster in
	 * the cluster status cache.
	 */
	private void primaryMemberStartup(String inTargetName)
	{
		// Keep an eye on members that are joining the cluster.
		registerCacheMemberListener();
		
		// We are first, so ensure that all of the permanent storage areas
		// are loaded.
		loadFromDisk();

		// In addition we want to ensure that the appropriate elements are
		// placed into the caches.
		helper.loadServicesIntoCache();
		helper.loadConsumersIntoCache();
		// Entry listeners are registered only after all three caches are filled, so the fills are
		// not reported back to this member as change events.
		helper.loadRegisteredConsumerNamesIntoCache();

		// Now that the caches have their content we can register entry
		// listeners that will watch those caches for changes and then
		// maintain the persistent storage areas on our local machine.
		registerCacheEntryListeners();
	}

	/**
	 * Ensure that all of the disk storage areas are loaded.
	 */
	private void loadFromDisk()
	{
		loadProxies();
		loadConsumers();
		loadRegisteredConsumerNames();
	}

	/**
	 * Load all of the Proxies into the running system based on the disk
	 * contents, unless services are already loaded.
	 */
	private void loadProxies()
	{
		// A missing bean is skipped without logging, and the same holds for the consumer and names
		// managers below.
		ProxyLoader loader = (ProxyLoader)ConfigUtil.getInstance().getBean(ProxyLoader.BEAN_NAME);
		if (null != loader)
		{
			// Proxies load only when none are loaded yet, so a repeated call does not load them
			// twice. Consumers and names have no such guard.
			if (0 == loader.getServicesLoadedCount())
			{
				logger().debug("0010.0129", loader.getProxyLocation());
				loader.loadProxies();
			}
		}
	}

	/**
	 * Load all of the Consumers into the running system based on the disk
	 * contents.
	 */
	private void loadConsumers()
	{
		ConsumerManager cMgr = (ConsumerManager)ConfigUtil.getInstance().getBean(ConsumerManager.DEFAULT_NAME);
		if (null != cMgr)
		{
			logger().debug("0010.0130");
			cMgr.loadConsumers();
		}
	}

	/**
	 * Load all of the Registered Names of consumers into the running system
	 * based on the disk contents.
	 */
	private void loadRegisteredConsumerNames()
	{
		RegisteredConsumerNamesManager rcnMgr = 
			(RegisteredConsumerNamesManager)ConfigUtil.getInstance().getBean(RegisteredConsumerNamesManager.DEFAULT_NAME);
		if (null != rcnMgr)
		{
			logger().debug("0010.0131");
			rcnMgr.loadRegisteredNames();			
		}
	}

	/**
	 * Ensure that the virtual services that we are managing are active in
	 * Axis and running from a functional perspective.
	 */
	private void deployAxisServices()
	{
		try
		{
			logger().debug("0010.0059");
			// Failures are logged as fatal but not rethrown, Errors included, so startup returns
			// normally even when no service is deployed.
			PolicyGateway.getInstance().deployServicesFromPGRepository();
		}
		catch (PGException pge)
		{
			Object params[] = { "deployAxisServices", pge.getClass().getName(), pge.getLocalizedMessage()};
			logger().fatal("0010.0142", params, pge);
		}
		catch (Throwable t)
		{
			Object params[] = { "deployAxisServices", t.getClass().getName(), t.getLocalizedMessage()};
			logger().fatal("0010.0142", params, t);
		}
	}

	/**
	 * Startup steps for a member that joins a cluster which is already
	 * initialized or initializing.  If the cluster is still initializing,
	 * a listener on the Cluster Status Cache waits for the RUNNING state;
	 * otherwise the local storage is synchronized with the caches right away.
	 * @param inTargetName
	 */
	private void secondaryMemberStartup(String inTargetName)
	{
		// Keep an eye on members that are joining the cluster.
		registerCacheMemberListener();

		// Load proxies and consumers into the running system from disk.
		loadProxies();
		loadConsumers();

		// Add an entry listener on the cluster status cache if the cluster
		// is still initializing.  If the helper method returns null then
		// initialization is already over.  If it returns an instance, the
		// listener will react once the state changes.
		ClusterStatusCache cache = 
			CacheManager.inst().getClusterStatusCache();
		EntryListenerCallOut callout = new SecondaryMemberStartupCallout();
		// A null result means the cluster is past INIT, so synchronization happens right away. A
		// non-null result defers it to SecondaryMemberStartupCallout.
		csEntryListener = cache.addListenerIfInitializing(callout);

		// The handle is kept so the callout, or shutdown, can remove it.
		if (csEntryListener != null)
		{
			logger().debug("0010.0098");
		}
		else
		{
			logger().debug("0010.0099");
			csEntryListener = null;
			
			// We can synchronize all of the caches.
			synchWithCaches();
			
			// Once the caches are synchronized we can register entry listeners
			// so that we can manage changes to the persistent storage areas.
			registerCacheEntryListeners();
		}

	}

	/**
	 * Compare the in memory cache contents to the non-volatile contents
	 * and get them synchronized.
	 */
	private void synchWithCaches()
	{
		synchServicesWithCache();
		// Consumers are synchronized before registered consumer names.
		synchConsumersWithCache();
		synchRegisteredConsumerNamesWithCache();
	}

	/**
	 * Join the cluster.  This means that I am going to register cache
	 * listeners for the Virtual Service Cache, the Consumer Application Cache
	 * and the Registered Consumer Names Cache.
	 */
	private void registerCacheEntryListeners()
	{
		VirtualServicesCache vsCache =
			CacheManager.inst().getVirtualServicesCache();
		// This callout is kept in a field, unlike the other two, because it needs init here and
		// destroy at shutdown.
		vsCacheListener = new VirtualServicesCacheListener();
		vsEntryListener = vsCache.addCacheListener(vsCacheListener);
		logger().debug("0010.0096", vsEntryListener);
		vsCacheListener.init();

		ConsumerApplicationsCache caCache =
			CacheManager.inst().getConsumerApplicationsCache();
		ConsumerApplicationsCacheListener caCacheListener = new ConsumerApplicationsCacheListener();
		caEntryListener = caCache.addCacheListener(caCacheListener);
		logger().debug("0010.0097", caEntryListener);

		RegisteredConsumerNamesCache rcnCache =
			CacheManager.inst().getRegisteredConsumerNamesCache();
		RegisteredConsumerNamesCacheListener rcnCacheListener = new RegisteredConsumerNamesCacheListener();
		rcnEntryListener = rcnCache.addCacheListener(rcnCacheListener);
		logger().debug("0010.0336", rcnEntryListener);
	}

	/**
	 * Register a member listener on the Cluster Status Cache.
	 */
	private void registerCacheMemberListener()
	{
		ClusterStatusCache csCache =
			CacheManager.inst().getClusterStatusCache();
		// The member listener is given this instance.
		ClusterMemberListener memberListener = new ClusterMemberListener(this);
		csMemberListener = csCache.addCacheMemberListener(memberListener);
		logger().debug("0010.0133", csMemberListener);
	}

	/**
	 * Use the contents of the Virtual Services Cache to synchronize the
	 * services of this machine with what is up and running in the system.
	 */
	private void synchServicesWithCache()
	{
		VirtualServicesCache cache =
			CacheManager.inst().getVirtualServicesCache();
		Set<DeployedVsInfo> cachedSvcs = cache.listEntries();
		PGConfiguration pgCfg = (PGConfiguration)ConfigUtil.getInstance().getBean("pgconfiguration");
		String[] localNames = pgCfg.listPGServiceNames();

		int loadedCount   = 0;
		int unloadedCount = 0;
		DeployedVsInfo svcInfo = null;

		// For each service that we know about locally we want to find them
		// within the cache contents.  If they aren't there, then they need
		// to get undeployed.  If they are there, then they get loaded from
		// the cache.
		for (String nextSvcName : localNames)
		{
			// For each local name the cache version wins. Example: local {A, B}, cache {B, C}: A
			// is undeployed, B is loaded from the cache, and the second loop loads C, giving
			// loaded 2 and unloaded 1.
			svcInfo = findServiceInfo(nextSvcName, cachedSvcs);
			if (svcInfo == null)
			{
				helper.undeployService(nextSvcName, pgCfg);
				unloadedCount++;
			}
			else
			{
				helper.loadServiceFromCache(svcInfo);
				loadedCount++;
			}
		}

		// Remaining cache entries that aren't in the local file area still
		// have to be loaded as well.
		for (DeployedVsInfo nextInfo : cachedSvcs)
		{
			// Only cache entries whose name is not local are loaded here, so names present in both
			// are loaded once, by the first loop.
			if (! findServiceName(nextInfo, localNames))
			{
				helper.loadServiceFromCache(nextInfo);
				loadedCount++;
			}
		}

		if (logger().isDebugEnabled())
		{
			Object params[] = {loadedCount, unloadedCount};
			logger().debug("0010.0100", params);
		}
	}

	/**
	 * Find a service by name in the contents of the cache.
	 * @param inSvcName - a <code>String</code> representing a service name.
	 * @param inInfos - a Set of <code>DeployedVsInfo</code> objects as returned
	 * from the Virtual Services Cache.
	 * @return a <code>DeployedVsInfo</code> object if the entry is located
	 * in the inInfos parameter or null if no entry with name inSvcName is
	 * listed.
	 */
	private DeployedVsInfo findServiceInfo(String inSvcName, 
		Set<DeployedVsInfo> inInfos)
	{
		DeployedVsInfo returnInfo = null;

		// A null name finds nothing, so the caller undeploys that service.
		if (inSvcName != null)
		{
			Iterator iterator = inInfos.iterator();
			DeployedVsInfo nextInfo;
			while (iterator.hasNext())
			{
				nextInfo = (DeployedVsInfo)iterator.next();
				// The first entry with a matching name wins; later entries with the same name are
				// ignored.
				if (inSvcName.equals(nextInfo.getServiceName()))
				{
					returnInfo = nextInfo;
					break;
				}
			}
		}
		return returnInfo;
	}

	/**
	 * Searches the array provided by inNames looking for an entry that matches
	 * the service name provided in the DeployedVsInfo provided.
	 * @param inInfo - a <code>DeployedVsInfo</code> derived from the Virtual
	 * Services Cache.
	 * @param inNames - a <code>String</code> array containing the names of
	 * local Virtual Services.
	 * @return a <code>boolean</code> value indicating:
	 * <ul>
	 * <li>true - inNames contains the service name found in inInfo</li>
	 * <li>false - inNames does not contain the service name found in inInfo</li>
	 * </ul>
	 */
	private boolean findServiceName(DeployedVsInfo inInfo, String[] inNames)
	{
		boolean rc = false;
		if (inInfo != null)
		{
			String infoSvcName = inInfo.getServiceName();
			// A cache entry with a null name never matches, so it is loaded in the second loop.
			if (infoSvcName != null)
			{
				// Implement a simple linear search using the equals method.
				for (String nextName : inNames)
				{
					if (infoSvcName.equals(nextName))
					{
						rc = true;
						break;
					}
				}
			}
		}
		return rc;
	}

	/**
	 * Synchronize the Consumers known to the Consumer Manager with the
	 * contents of the consumer cache.  Consumers that are in the cache are
	 * (re)added, consumers that are not in the cache are removed, and
	 * cached consumers missing from the manager are added.  If anything
	 * changed, the consumers are stored.
	 */
	private void synchConsumersWithCache()
	{
		ConsumerApplicationsCache cache = 
			CacheManager.inst().getConsumerApplicationsCache();
		Set<Consumer> cachedConsumers = cache.listEntries();

		int loadedCount = 0;
		int unloadedCount = 0;
		ConsumerManager cMgr = ConsumerManager.getInstance();
		
		// The loop works on an array copy, so the add and remove calls on cMgr do not change what
		// is being iterated.
		Collection<Consumer> fromMgr = cMgr.getAllConsumers();

		// Convert the collection into an array.
		Consumer[] consumerArray = fromMgr.toArray(new Consumer[fromMgr.size()]);
		
		// Look at all of the consumers known to the manager....
		for (Consumer nextConsumer : consumerArray)
		{
			// Matching relies on Consumer equality. Example: manager {A, B}, cache {B, C}: A is
			// removed, B is re-added, and C is added below, giving loaded 2 and unloaded 1.
			if (cachedConsumers.contains(nextConsumer))
			{
				cMgr.addConsumer(nextConsumer);
				loadedCount++;
			}
			else
			{
				cMgr.removeConsumer(nextConsumer);
				unloadedCount++;
			}
		}
		
		// Now look for consumers that didn't get into memory yet.
		for (Consumer nextConsumer : cachedConsumers)
		{
			// fromMgr is the collection taken before the first loop, so the check is against what
			// the manager held at the start.
			if (! fromMgr.contains(nextConsumer))
			{
				cMgr.addConsumer(nextConsumer);
				loadedCount++;
			}
		}

		// If things happened then lets save them!
		if ((loadedCount + unloadedCount) > 0)
		{
			// Re-adds also count as loaded, so this store runs whenever either side has a
			// consumer. Only when both are empty is nothing written.
			cMgr.storeConsumers();
		}
		
		if (logger().isDebugEnabled())
		{
			Object params[] = {loadedCount, unloadedCount};
			logger().debug("0010.0101", params);
		}
	}

	/**
	 * The synchronization of registered consumer names is similar
	 * to the consumer synchronization methodology.
	 */
	private void synchRegisteredConsumerNamesWithCache()
	{
		RegisteredConsumerNamesCache cache = 
			CacheManager.inst().getRegisteredConsumerNamesCache();
		Collection<String> cachedNames = cache.listServiceNames();

		int loadedCount = 0;
		int unloadedCount = 0;
		RegisteredConsumerNamesManager rcnMgr = 
			RegisteredConsumerNamesManager.getInstance();

		Collection<RegisteredConsumerNames> fromMgr = rcnMgr.getAllRegisteredNames();
		
		// Convert to an array.
		RegisteredConsumerNames[] namesArray = fromMgr.toArray(new RegisteredConsumerNames[fromMgr.size()]);
		for (RegisteredConsumerNames nextNames : namesArray)
		{
			// Matching here is by service name string, not by object equality as for consumers.
			if (cachedNames.contains(nextNames.getServiceName()))
			{
				rcnMgr.addRegisteredConsumerNames(nextNames);
				loadedCount++;
			}
			else
			{
				rcnMgr.removeRegisteredConsumerNames(nextNames);
				unloadedCount++;
			}
		}
		
		// Now look for consumer names that didn't get into memory yet.
		RegisteredConsumerNames newNames;
		for (String nextSvcName : cachedNames)
		{
			// The search uses the snapshot taken before the first loop, so names removed above
			// still count as present and are not added back.
			RegisteredConsumerNames nextNames = searchArrayFor(nextSvcName, namesArray);
			if (nextNames == null)
			{
				// The full entry is fetched from the cache only for names the manager did not
				// have.
				newNames = cache.get(nextSvcName);
				rcnMgr.addRegisteredConsumerNames(newNames);
				loadedCount++;
			}
		}

		// If things happened then lets save them!
		if ((loadedCount + unloadedCount) > 0)
		{
			rcnMgr.storeRegisteredNames();
		}
		
		if (logger().isDebugEnabled())
		{
			Object params[] = {loadedCount, unloadedCount};
			logger().debug("0010.0337", params);
		}
	}

	/**
	 * Search for a <code>RegisteredConsumerNames</code> entry inside an
	 * array as opposed to a Collection or Set object.
	 * @param inSvcName - A <code>String</code> representing the name of the 
	 * service name of which the caller is attempting to locate the <code>RegisteredConsumerNames</code>
	 * object.
	 * @param inNamesArray - A <code>RegisteredConsumerNames</code> array into
	 * which the search should be performed.
	 * @return A <code>RegisteredConsumerNames</code> entry if one is found or
	 * <code>null</code> if one is not found.
	 */
	private RegisteredConsumerNames searchArrayFor(String inSvcName,
			RegisteredConsumerNames[] inNamesArray)
	{
		RegisteredConsumerNames returnNames = null;
		
		for (RegisteredConsumerNames nextNames : inNamesArray)
		{
			// inSvcName comes from the cache's service name list, and the first array entry with
			// that name is returned.
			if (inSvcName.equals(nextNames.getServiceName()))
			{
				returnNames = nextNames;
				break;
			}
		}
		return returnNames;
	}
	
	/**
	 * Small package level convenience method.
	 * @return a <code>WmJournalLogger</code>.
	 */
	WmJournalLogger logger()
	{
		// All cluster deployment classes log through the same resource.
		return BaseClusterDeploymentHelper.LOG_RES.logger();
	}
	
	/**
	 * A standard callout to manage the activities of a secondary cluster
	 * member that is joining.  When the Cluster Status Cache moves from INIT
	 * to RUNNING, the cache entry listeners are registered and the local
	 * storage is synchronized with the caches.
	 */
	class SecondaryMemberStartupCallout implements EntryListenerCallOut
	{
		// Deletions are only logged.
		@Override
		public void elementDeleted(Object inKey, Object inOldValue)
		{
			logger().debug("0010.0102", inKey);
		}

		// Insertions are only logged.
		@Override
		public void elementInserted(Object inKey, Object inNewValue)
		{
			logger().debug("0010.0103", inKey);
		}

		// This is really the place where all of the logic needs to happen. 
		@Override
		public void elementUpdated(Object inKey, Object inNewValue)
		{
			logger().debug("0010.0104", inKey);
			// Only an update of the state key acts on the state. Inserts and deletes on the status
			// cache are only logged.
			if (isStateKey(inKey))
			{
				CacheUpdateState stateValue = (CacheUpdateState)inNewValue;
				// A null value or any state other than RUNNING leaves the listener in place to
				// wait for a later update.
				if ((stateValue != null) &&
						(CacheState.RUNNING == stateValue.getState()))
				{
					// Entry listeners are registered before the synch so that cache changes during
					// it are still delivered. The status listener is then removed, so a later
					// update to RUNNING does not register a second set.
					logger().debug("0010.0106");
					
					// Register all of the cache entry listeners we need to ensure
					// that we get messages if caches change.
					registerCacheEntryListeners();
					
					// Bring the local storage in line with the caches.
					synchWithCaches();

					// Now we can disconnect from the cluster status cache.
					removeCsEntryListener();
				}
			}
			else
			{
				logger().debug("0010.0105");
			}
		}

		/**
		 * Utility test to see if we are keying in on the state entry within
		 * the cache.
		 * @param inObj - an <code>Object</code> that is the key being updated.
		 * @return a <code>boolean</code> value.
		 * <ul>
		 * <li>true - the key points to the state of the cache</li>
		 * <li>false - the key doesn't exist or it doesn't point to the cache
		 * state object.</li>
		 * </ul>
		 */
		private boolean isStateKey(Object inObj)
		{
			boolean rc = false;
			if (inObj instanceof String)
			{
				// A non-String key, null included, is never treated as the state key.
				rc = "sag.mediator.pgmen.cache.state".equals(inObj);
			}
			return rc;
		}
		
	}

	/*
	 * Provide a setter so that a helper can be injected.
	 */
	public void setHelper(BaseClusterDeploymentHelper helper)
	{
		// The injected helper replaces the one created with the instance, and shutdown later sets
		// it to null.
		this.helper = helper;
	}
}
