package com.zallador.cloudstreams.deployment.collectionkeys;

import com.zallador.cloudstreams.cache.CloudStreamsCacheManager;
import com.zallador.cloudstreams.config.CloudStreamsConfiguration;
import com.zallador.cloudstreams.config.VSDStyle;
import com.zallador.cloudstreams.config.filters.LocalStyleFilter;
import com.zallador.cloudstreams.deployment.collectionkeys.model.AffectedPolicyInfo;
import com.zallador.cloudstreams.deployment.collectionkeys.model.DeployedServiceInfo;
import com.zallador.cloudstreams.deployment.collectionkeys.model.GenericConnServiceResponse;
import com.zallador.cloudstreams.deployment.collectionkeys.model.ListServicesRequest;
import com.zallador.cloudstreams.deployment.collectionkeys.model.ListServicesResponse;
import com.zallador.cloudstreams.deployment.collectionkeys.model.RegisterConnectorRequest;
import com.zallador.cloudstreams.deployment.collectionkeys.model.RenameConnectorRequest;
import com.zallador.cloudstreams.deployment.collectionkeys.model.UnregisterConnectorRequest;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.config.PGService;
import com.zallador.pg.integration.deployment.ICollectionKeysRegistry;
import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.TimeUnit;
import com.zallador.pg.pgmen.cache.MetricAccumulatorCache;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.policy.IntervalManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.AlertConfig;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionKeysRegistry implements ICollectionKeysRegistry {

	private RuntimePolicyCache policyCache = null;
	
	private CloudStreamsConfiguration clsConfig = null;
	
	private CloudStreamsCacheManager cacheMgr = null;
	
	private Map<String, CollectionKeysManager> keysManagers;
	
	protected CollectionKeysRegistry() {
	}
	
	/**
	 * Must run before any public method: keysManagers is only created here, and every method
	 * iterates it.
	 */
	protected void init() {
		this.cacheMgr = getCacheManager();
		this.policyCache = getPolicyCache();
		this.clsConfig = getConfig();
		// Keyed by connector package name, one manager per package.
		this.keysManagers = new HashMap<String, CollectionKeysManager>();
	}
	
	
	/**
	 * Managers are shut down before the map is dropped. After this, any public call throws a
	 * NullPointerException until init runs again.
	 */
	private void shutdown() {
		shutdownKeysManagers();
		this.keysManagers = null;
		
		this.policyCache = null;
		this.clsConfig = null;
		this.cacheMgr = null;
	}
	
	private void shutdownKeysManagers() {
		Iterator<String> mgrIter = this.keysManagers.keySet().iterator();
		String nextPackage = null;
		CollectionKeysManager nextMgr = null;
		while (mgrIter.hasNext()) {
			nextPackage = mgrIter.next();
			nextMgr = this.keysManagers.get(nextPackage);
			nextMgr.shutdown();
		}
		// Cleared after the loop because removing entries during key iteration would throw a
		// ConcurrentModificationException.
		this.keysManagers.clear();
	}
	
	/**
	 * Get an instance of the ListServicesResponse bean that represents 
	 * the list of deployed services
	 * @param inRequest the list service request
	 * @return an instance of ListServicesResponse
	 */
	public ListServicesResponse listServices(ListServicesRequest inRequest) {
		ListServicesResponse response = null;
		VSDStyle requestedStyle = extractStyle(inRequest);
		try {
			Collection<DeployedServiceInfo> svcInfos = getList(requestedStyle);
			response = new ListServicesResponse();
			for (DeployedServiceInfo nextInfo : svcInfos) 
				response.addServiceInfo(nextInfo);
		} catch (Exception e) {
			// Any failure, including an unknown style string, becomes an unsuccessful response
			// carrying the exception's message. Nothing is thrown to the caller.
			response = new ListServicesResponse(false, e.getLocalizedMessage());
		}
		return response;
	}
	
	
	/*
	 * Extract the style from the request (or default to SOAP)
	 */
	private VSDStyle extractStyle(ListServicesRequest inRequest) {
		String styleString = inRequest.getServiceStyle();
		// A null style defaults to SOAP. Any other string is resolved by VSDStyle.get.
		return (styleString == null) ? VSDStyle.SOAP : VSDStyle.get(styleString);
	}
	
	
	/*
	 * Get a list of the currently deployed services 
	 */
	private Collection<DeployedServiceInfo> getList(VSDStyle inStyle) {
		
		// A set, so equal DeployedServiceInfo entries collapse. The count logged after the loop
		// can therefore be lower than the count logged before it.
		Collection<DeployedServiceInfo> returnSet = new HashSet<DeployedServiceInfo>();
		
		List<PGService> connSvcs = servicesFromConfig(inStyle);
		ICloudStreamsLogger.deployLogger.debug("0102.0039", new Object[] {connSvcs.size()});

		String name = null;
		String desc = null;
		boolean isDefault = false;
		DeployedServiceInfo nextInfo = null;
		for (PGService nextSvc : connSvcs) {
			name = nextSvc.getName();
			desc = nextSvc.getDescription();
			isDefault = checkForDefault(nextSvc);
			nextInfo = new DeployedServiceInfo(name, desc, isDefault);
			returnSet.add(nextInfo);
		}

		ICloudStreamsLogger.deployLogger.debug("0102.0040", new Object[] {returnSet.size()});
		return returnSet;
	}

	
	/*
	 * Get the services from the CLS configuration 
	 */
	private List<PGService> servicesFromConfig(VSDStyle inStyle) {
		
		List<PGService> returnList = new ArrayList<PGService>();
		
		// getConfig also fills clsConfig lazily, so clsConfig is non-null inside this block. If
		// the bean is missing, an empty list is returned.
		if (getConfig() != null) {
			
			// Apply the style filter 
			returnList = clsConfig.apply(new LocalStyleFilter(inStyle));
		}
		return returnList;
	}
	
	
	/*
	 * Check to see if the service is a built-in service
	 */
	private boolean checkForDefault(PGService inService) {
		// Case-sensitive prefix test. For example, "WmCloudStreamsSalesforce" counts as built-in,
		// while "wmCloudStreams" does not.
		return inService.getName().startsWith("WmCloudStreams");
	}

	
	/**
	 * Get the number of collection keys that exist
	 * @return the number of collection keys that exist
	 */
	@Override
	public int collectionKeysCount() {
		int rc = 0;
		CollectionKeys svcKeys = null;
		// Sums over every package. A service with keys in two packages contributes its keys from
		// each.
		for (CollectionKeysManager nextMgr : this.keysManagers.values()) {
			for (String nextSvc : nextMgr.listServiceNames()) {
				svcKeys = nextMgr.lookupCollectionKeys(nextSvc);
				if (svcKeys != null) 
					rc += svcKeys.getCollectionKeys().size();
			}
		}
		return rc;
	}


	/**
	 * Get the number of collection keys that exist for the specified service
	 * @param inSvcName the name of the service
	 * @return the total number of collection keys for the specified service
	 */
	@Override
	public int collectionKeysCount(String inSvcName) {
		int rc = 0;
		for (CollectionKeysManager nextMgr : this.keysManagers.values()) {
			CollectionKeys svcKeys = nextMgr.lookupCollectionKeys(inSvcName);
			if (svcKeys != null) 
				rc += svcKeys.getCollectionKeys().size();
		}
		return rc;
	}


	/**
	 * Get the Set of collections keys defined for the specified service 
	 * @param inSvcName the name of the service
	 * @return the Set of collection keys that are defined for the specified service
	 */
	@Override
	public Set<String> keysForService(String inSvcName) {
		Set<String> returnSet = new HashSet<String>();
		// Union across packages, so the same key string registered under two packages appears
		// once.
		for (CollectionKeysManager nextMgr : this.keysManagers.values()) {
			CollectionKeys svcKeys = nextMgr.lookupCollectionKeys(inSvcName);
			if (svcKeys != null) {
				for (CollectionKeyDetails nextDetails : svcKeys.getCollectionKeys())
					returnSet.add(nextDetails.getCollectionKey());
			}
		}
		return returnSet;
	}


	/**
	 * Get the Set of services that have collection keys
	 * @return the Set of services that have defined collection keys
	 */
	@Override
	public Set<String> servicesWithKeys() {
		Set<String> returnSet = new HashSet<String>();
		for (CollectionKeysManager nextMgr : this.keysManagers.values()) {
			Set<String> svcNames = nextMgr.listServiceNames();
			if (svcNames != null) 
				returnSet.addAll(svcNames);
		}
		return returnSet;
	}


	/**
	 * Get a Map of the collection keys held by all the connector packages
	 * @return a Map of the collection keys that are defined by all the connector packages 
	 */
	public Map<String, Collection<CollectionKeys>> getAllKeys() {
		Map<String, Collection<CollectionKeys>> returnMap = 
			new HashMap<String, Collection<CollectionKeys>>();
		Iterator<String> mgrNames = this.keysManagers.keySet().iterator();
		String nextName = null;
		CollectionKeysManager nextMgr = null;
		while (mgrNames.hasNext()) {
			nextName = mgrNames.next();
			nextMgr = this.keysManagers.get(nextName);
			if (nextMgr != null) {
				// Each entry is a new CollectionKeys built from the manager's object rather than
				// the manager's own instance. The map is keyed by package name.
				Collection<CollectionKeys> mgrKeys = new HashSet<CollectionKeys>();
				CollectionKeys svcKeys = null;
				for (String nextSvcName : nextMgr.listServiceNames()) {
					svcKeys = nextMgr.lookupCollectionKeys(nextSvcName);
					if (svcKeys != null) {
						mgrKeys.add((new CollectionKeys(svcKeys)));
					}
				}
				returnMap.put(nextName, mgrKeys);
			}
		}
		
		return returnMap;
	}


	/**
	 * Get the collection keys for the specified service
	 * @param inSvcName the name of the service
	 * @return a CollectionKeys object that contains all the collection keys for the specified service
	 */
	public CollectionKeys getCollectionKeysForService(String inSvcName) {
		// Always returns a non-null object, with no details when no package has keys for the
		// service.
		CollectionKeys returnKeys = new CollectionKeys(inSvcName);
		for (CollectionKeysManager nextMgr : this.keysManagers.values()) {
			CollectionKeys svcKeys = nextMgr.lookupCollectionKeys(inSvcName);
			if (svcKeys != null) {
				transferDetails(returnKeys, svcKeys);
				for (CollectionKeyDetails nextDetails : svcKeys.getCollectionKeys())
					returnKeys.addCollectionKeyDetails(nextDetails);
			}
		}
		return returnKeys;
	}
	
	/*
	 * Transfer all the details from the source keys to the target keys
	 */
	private void transferDetails(CollectionKeys inTargetKeys, CollectionKeys inSourceKeys) {
		for (CollectionKeyDetails nextDetails : inSourceKeys.getCollectionKeys()) {
			CollectionKeyDetails newDetails = new CollectionKeyDetails(nextDetails);
			inTargetKeys.addCollectionKeyDetails(newDetails);
		}
	}
	


	/**
	 * Register a Connector Service against a collection key associated with a pipeline service
	 * @param inRequest the RegisterConnectorRequest model representation
	 * @return the GenericConnServiceResponse model representation
	 */
	public GenericConnServiceResponse registerConnectorService(RegisterConnectorRequest inRequest) {
		
		GenericConnServiceResponse response = null;
		try {
			String svcName = inRequest.getServiceName();
			String collKey = inRequest.getCollectionKey(); 
			String connSvcName = inRequest.getConnectorServiceName();
			String connSvcPkgName = inRequest.getConnectorServicePackageName();
			Collection<AffectedPolicyInfo> registeredPolicies = 
				registerThis(svcName, collKey, connSvcName, connSvcPkgName);
			response = new GenericConnServiceResponse();
			response.addPolicies(registeredPolicies);
		} catch (Exception e) {	
			// Unlike the other public operations, a failure here is also logged with the operation
			// name before being returned as an unsuccessful response.
			Object[] params = new Object[] { "registerConnectorService", 
					e.getClass().getName(), e.getLocalizedMessage() };
			ICloudStreamsLogger.deployLogger.error("0102.0051", params, e);
			response = new GenericConnServiceResponse(false, e.getLocalizedMessage());
		}
		return response;
	}
	
	
	/*
	 * Register this connector service with the selected collection key
	 */
	private Collection<AffectedPolicyInfo> registerThis(String inSvcName, String inCollKey, 
			                      String inConnSvcName, String inConnSvcPkgName) {
		
		CollectionKeysManager mgr = lookupManager(inConnSvcPkgName);
		CollectionKeys svcKeys = lookupKeys(mgr, inSvcName);
		Collection<IPolicyInfo> affectedInfos = null;
		
		// Have we seen this service before?
		if (svcKeys != null) {
			// Then register the new key (collection, connector name) for the Policy Actions
			CollectionKeyDetails svcDetails = findKeysForPair(svcKeys, inCollKey, inConnSvcName);
			// No detail for this key and connector pair yet. The policy actions are registered
			// before the detail is flagged and added, so a PgMenException leaves the keys
			// untouched and skips the store below.
			if (svcDetails == null) {
				// Register a new set of collection key details for the Policy Actions
				svcDetails = mgr.newDetails(inCollKey, inConnSvcName);
				// Register the collection key details against the service
				affectedInfos = registerPolicyActions(inSvcName, inConnSvcPkgName, svcDetails);
				svcDetails.setPolicyActionsDeployedFlag(true);
				svcKeys.addCollectionKeyDetails(svcDetails);
			} else {
				// Default case; Key + Service already registered
				// Register this pair with the PGMEN
				affectedInfos = keysAlreadyRegistered(inSvcName, inCollKey, inConnSvcName, 
						                              inConnSvcPkgName);
				svcDetails.setPolicyActionsDeployedFlag(true);
			}
		} else {
			// We have not seen this service before, so create a new CollectionKeys object
			svcKeys = new CollectionKeys(inSvcName);
			
			// Register a new set of collection key details for the Policy Actions
			CollectionKeyDetails svcDetails = mgr.newDetails(inCollKey, inConnSvcName);
			// Register the collection key details against the service
			affectedInfos = registerPolicyActions(inSvcName, inConnSvcPkgName, svcDetails);
			svcDetails.setPolicyActionsDeployedFlag(true);
			
			// Register the collection key details against the service
			svcKeys.addCollectionKeyDetails(svcDetails);
			
			// Add the new collection keys to the manager
			mgr.addCollectionKeys(svcKeys);
		}
		// Persists the manager's keys on every successful path, including the already-registered
		// one.
		mgr.storeCollectionKeys();
		
		return policyInfo2AffectedInfo(affectedInfos);
	}
	
	/*
	 * Lookup (and if necessary create) the collection keys manager for this connector package
	 */
	private CollectionKeysManager lookupManager(String inPkgName) {
		// Creates and initialises a manager on first use of a package name, with the keys stored
		// for that package. Every register, unregister and rename call therefore leaves a manager
		// in keysManagers for the package it names.
		CollectionKeysManager returnMgr = this.keysManagers.get(inPkgName);
		if (returnMgr == null) {
			returnMgr = new CollectionKeysManager(inPkgName);
			returnMgr.init();
			returnMgr.loadCollectionKeys();
			this.keysManagers.put(inPkgName, returnMgr);
		}
		return returnMgr;
	}
	
	
	/*
	 * Look up and return the collection keys for this service 
	 */
	private CollectionKeys lookupKeys(CollectionKeysManager inMgr, String inSvcName) {
		CollectionKeys returnKeys = null;
		Collection<CollectionKeys> allKeys = inMgr.getAllCollectionKeys();
		for (CollectionKeys nextKeys : allKeys) {
			// First match on service name wins. A null service name throws a NullPointerException.
			if (inSvcName.equals(nextKeys.getServiceName())) {
				returnKeys = nextKeys;
				break;
			}
		}
		return returnKeys;
	}
	
	
	/*
	 * Locate the collection key that matches the specified collection key and
	 * connector service
	 */
	private CollectionKeyDetails findKeysForPair(CollectionKeys inSvcKeys, 
			         String inCollKey, String inConnSvcName) {
		CollectionKeyDetails returnDetails = null;
		// Every detail for this connector service is compared with the collection key.
		Collection<CollectionKeyDetails> allDetails = 
			lookupConnectorServiceDetails(inSvcKeys, inConnSvcName);
		for (CollectionKeyDetails nextDetails : allDetails) {
			if (inCollKey.equals(nextDetails.getCollectionKey())) {
				returnDetails = nextDetails;
				break;
			}
		}
		return returnDetails;
	}
	
	
	/*
	 * This combination of connector service and collection key has already been 
	 * registered, so ensure that it's registered for Policy Actions and return the corresponding
	 * set of affected policies
	 */
	private Collection<IPolicyInfo> keysAlreadyRegistered(String inSvcName, String inCollKey, 
			       String inConnSvcName, String inConnSvcPkgName) {
		
		Collection<IPolicyInfo> returnInfos = lookupScopedPolicies(inSvcName);
		for (IPolicyInfo nextInfo : returnInfos) { 
			// Check to make sure that this Policy Action has been registered
			if (! actionRegisteredFor(inSvcName, nextInfo, inCollKey)) {
				if (nextInfo instanceof AlertedPolicyInfo) {
					AlertedPolicyInfo apInfo = (AlertedPolicyInfo) nextInfo;
					Schedule sched = extractSchedule(apInfo);
					PgMenFactory.getRegistry().registerPolicyAction(nextInfo, sched, inCollKey);
				} else {
					// Not a policy type that we're interested in
					Object[] params = new Object[] {nextInfo.getClass().getName(),
							                        nextInfo.getName(), nextInfo.getServiceName()};
					ICloudStreamsLogger.deployLogger.info("0102.0050", params);
				}
			} else {
				Object[] params = new Object[] {inSvcName, inCollKey, inConnSvcName, inConnSvcPkgName};
				ICloudStreamsLogger.deployLogger.info("0102.0049", params);
			}
		}
		return returnInfos;
	}
	
	
	/*
	 * Returns true if there is an active Metric Accumulator in the cache that correspond
	 * to the specified service, policy info and collection key 
	 */
	private boolean actionRegisteredFor(String inSvcName, IPolicyInfo inInfo, String inCollKey) {
		PolicyAction polAction = new PolicyAction(inInfo, inCollKey);
		MetricAccumulatorCache macCache = getMacCache();
		Accumulator accum = null;
		// Without a cache manager or MAC cache this returns false, so the caller registers the
		// action again.
		if (macCache != null)
			accum = macCache.getActiveAccumulator(
					inSvcName, polAction, IntervalManager.inst().getCurrentInterval());
		return (accum != null);
	}
	
	
	/*
	 * Get the MAC cache from the Cache Mgr if needed
	 */
	private MetricAccumulatorCache getMacCache() {
		MetricAccumulatorCache returnCache = null;
		CloudStreamsCacheManager cMgr = getCacheManager();
		if (cMgr != null)
			returnCache = cMgr.getMetricAccumulatorCache();
		return returnCache;
	}
	
	
	/*
	 * Returns the connector service details for the specified service name
	 */
	private Collection<CollectionKeyDetails> lookupConnectorServiceDetails(
			                              CollectionKeys svcKeys, String inConnSvcName) {
		// Every detail whose connector name matches is returned, one for each collection key.
		HashSet<CollectionKeyDetails> returnDetails = new HashSet<CollectionKeyDetails>();
		Collection<CollectionKeyDetails> details = svcKeys.getCollectionKeys();
		for (CollectionKeyDetails nextDetails : details) {
			if (inConnSvcName.equals(nextDetails.getConnectorServiceName())) {
				returnDetails.add(nextDetails);
			}
		}
		return returnDetails;
	}
	

	/*
	 * This method takes the specified collection key details, looks for the affected policies
	 * and conditionally registers them with the PGMEN for enforcement
	 */
	private Collection<IPolicyInfo> registerPolicyActions(String inSvcName, 
			                     String inConnSvcPkgName, CollectionKeyDetails inDetails) {
		
		// Only CollectionKey-scoped alert policies come back from the lookup. Each is registered
		// under the detail's collection key, and the whole list is returned as the affected
		// policies.
		Collection<IPolicyInfo> returnPolicies = lookupScopedPolicies(inSvcName);
		for (IPolicyInfo nextInfo : returnPolicies) { 
			if (nextInfo instanceof AlertedPolicyInfo) {
				AlertedPolicyInfo apInfo = (AlertedPolicyInfo) nextInfo;
				Schedule sched = extractSchedule(apInfo);
				// We have an Alert policy, so register it for enforcement
				registerAction(nextInfo, sched, inDetails);
			} else {
				// Not a policy type that we're interested in
				
				Object[] params = new Object[] {nextInfo.getClass().getName(),
						                        nextInfo.getName(), nextInfo.getServiceName()};
				ICloudStreamsLogger.deployLogger.info("0102.0050", params);
			}
		}
		return returnPolicies;
	}
	
	
	/*
	 * Register this policy action with the PGMEN
	 */
	private void registerAction(IPolicyInfo inInfo, Schedule inSched, CollectionKeyDetails inDetails) 
		throws PgMenException {
		PgMenFactory.getRegistry().registerPolicyAction(inInfo, inSched, inDetails.getCollectionKey());
	}
	
	
	/*
	 * Synthesize the schedule for this policy info 
	 */
	private Schedule extractSchedule(AlertedPolicyInfo inInfo) {
		AlertConfig aCfg = inInfo.getAlertConfig();
		Schedule returnSched = new Schedule();
		// The alert interval is read as minutes, and the first run has no delay. For example, an
		// interval of 5 gives a run every 5 minutes starting at once.
		returnSched.setFrequency(aCfg.getInterval());  
		returnSched.setUnit(TimeUnit.Minutes);
		returnSched.setInitialDelay(0);
		return returnSched;
	}
	
	
	/*
	 * Convert a Collection of IPolicyInfo objects to a Collection of AffectedPolicyInfo objects
	 */
	private Collection<AffectedPolicyInfo> policyInfo2AffectedInfo(Collection<IPolicyInfo> inPolicies) {
		Collection<AffectedPolicyInfo> returnPolicies = new HashSet<AffectedPolicyInfo>();
		AffectedPolicyInfo affPolInfo = null;
		// A null or empty input gives an empty set, never null. Duplicate AffectedPolicyInfo
		// values collapse.
		if (CollectionUtils.neitherNullNorEmpty(inPolicies)) {
			for (IPolicyInfo nextInfo : inPolicies) {
				affPolInfo = new AffectedPolicyInfo(nextInfo.getReportName(), 
						                            nextInfo.getPolicyType(), nextInfo.getScope());
				returnPolicies.add(affPolInfo);
			}
		}
		return returnPolicies;
	}
	
	
	/*
	 * Retrieve the runtime policies from the policy cache and filter
	 * all those policies for the specified service and scope
	 */
	private List<IPolicyInfo> lookupScopedPolicies(String inSvcName) {
		List<IPolicyInfo> returnList = new ArrayList<IPolicyInfo>();
		RuntimePolicyCache cache = getPolicyCache();
		// Without a policy cache the result is empty, so no actions are registered or
		// unregistered.
		if (cache != null)  {
			List<IPolicyInfo> allPolicies = cache.getPolicies(inSvcName);
			for (IPolicyInfo nextPolicy : allPolicies)  
				if (policyIsPertinent(nextPolicy)) 
					returnList.add(nextPolicy);
		}
		return returnList;
	}
	
	
	/*
	 * Returns true if this policy's scope is CollectionKey and it's an AlertedPolicyInfo
	 * at this point, we don't care about the AlertType
	 */
	private boolean policyIsPertinent(IPolicyInfo inInfo) {
		// Only CollectionKey scope matters here; the alert type is not checked.
		return ((inInfo.getScope() == PolicyScope.CollectionKey) &&
				(inInfo instanceof AlertedPolicyInfo));
	}

	
	/**
	 * Unregister a Connector Service for the specified service
	 * @param inRequest the UnregisterConnectorRequest model representation
	 * @return the GenericConnServiceResponse model representation
	 */
	public GenericConnServiceResponse unregisterConnectorService(UnregisterConnectorRequest inRequest) {
		GenericConnServiceResponse response = null;
		try {
			String svcName = inRequest.getServiceName(); 
			String connSvcName = inRequest.getConnectorServiceName();
			String connSvcPkgName = inRequest.getConnectorServicePackageName();
			boolean keepCollKey = inRequest.isKeepCollectionKey(); 
			Collection<AffectedPolicyInfo> affectedPolicies = 
				unregisterThis(svcName, connSvcName, connSvcPkgName, keepCollKey);
			response = new GenericConnServiceResponse();
			response.addPolicies(affectedPolicies);
		} catch (Exception e) {
			response = new GenericConnServiceResponse(false, e.getLocalizedMessage());
		}
		return response;
	}
	
	
	/*
	 * Unregister the connector service from the collection keys of the specified service
	 *    1. Unregister the Policy Actions for each matching collection key detail
	 *    2. Either keep the detail (clearing its deployed flag) or remove it
	 *    3. Remove the service's collection keys if none are left, otherwise store them
	 */
	private Collection<AffectedPolicyInfo> unregisterThis(String inSvcName, String inConnSvcName, 
			                                   String inConnSvcPkgName, boolean inKeepCollKey) {
		// Always yields a manager, so unregistering from an unknown package creates, initialises
		// and registers an empty manager before failing with 0102.0041. That manager stays in the
		// map, because only cleanUpKeysAndManager removes managers.
		CollectionKeysManager mgr = lookupManager(inConnSvcPkgName);
		CollectionKeys svcKeys = lookupKeys(mgr, inSvcName);
		Collection<IPolicyInfo> affectedInfos = null;
		
		if (svcKeys != null) {
			Collection<CollectionKeyDetails> svcDetails = 
				lookupConnectorServiceDetails(svcKeys, inConnSvcName);
			// An empty result means the connector service is not bound to this service, which is
			// reported as 0102.0042.
			if (svcDetails.size() != 0) {
				int actionCount = 0;
				// affectedInfos keeps the policies from the last pass only.
				for (CollectionKeyDetails nextPair : svcDetails)  {
					affectedInfos = unregisterPolicyActions(inSvcName, inConnSvcPkgName, nextPair);
					actionCount++;
					// With keepCollKey the detail stays stored with its deployed flag cleared, so
					// a later register of the same pair takes the already-registered path. Without
					// it the detail is dropped.
					if (inKeepCollKey) {
						if (nextPair.hasPolicyActionsDeployed())
							nextPair.setPolicyActionsDeployedFlag(false);
					} else {
						svcKeys.removeCollectionDetails(nextPair);
					}
				}
				// When the last detail is gone, the service's keys are removed and the package's
				// manager may be dropped from the registry. Otherwise the updated keys are stored
				// again.
				if (svcKeys.getCollectionKeys().size() == 0) 
					cleanUpKeysAndManager(mgr, inSvcName, inConnSvcPkgName);
				else {
					mgr.addCollectionKeys(svcKeys);
					mgr.storeCollectionKeys();
				}
				if (actionCount == 0) {
					Object[] params = new Object[] { inConnSvcName, inConnSvcPkgName, inSvcName };
					ICloudStreamsLogger.deployLogger.error("0102.0042", params);
					LocalizedMessage msg = 
						ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0042", params);
					// All IllegalArgumentExceptions thrown here are turned into unsuccessful
					// responses by unregisterConnectorService.
					throw new IllegalArgumentException(msg.getMessage());
				}
			} else {
				Object[] params = new Object[] { inConnSvcName, inConnSvcPkgName, inSvcName };
				ICloudStreamsLogger.deployLogger.error("0102.0042", params);
				LocalizedMessage msg = 
					ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0042", params);
				throw new IllegalArgumentException(msg.getMessage());
			}
		} else {
			Object[] params = new Object[] { inConnSvcName, inConnSvcPkgName, inSvcName };
			ICloudStreamsLogger.deployLogger.error("0102.0041", params);
			LocalizedMessage msg = 
				ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0041", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		return policyInfo2AffectedInfo(affectedInfos);
	}
	
	
	/*
	 * This method takes the specified collection key details, looks for the affected policies
	 * and unregisters the alert policies with the PGMEN
	 */
	private Collection<IPolicyInfo> unregisterPolicyActions(String inSvcName, 
			                     String inConnSvcPkgName, CollectionKeyDetails inDetails) {
		
		Collection<IPolicyInfo> returnPolicies = lookupScopedPolicies(inSvcName);
		for (IPolicyInfo nextInfo : returnPolicies) { 
			if (nextInfo instanceof AlertedPolicyInfo) {
				// We have an Alert policy, so unregister it with the PGMEN
				unregisterAction(nextInfo, inDetails);
			} else {
				// Not a policy type that we're interested in
				Object[] params = new Object[] {nextInfo.getClass().getName(),
						                        nextInfo.getName(), nextInfo.getServiceName()};
				ICloudStreamsLogger.deployLogger.info("0102.0050", params);
			}
		}
		return returnPolicies;
	}
	
	
	/*
	 * Unregister this policy action with the PGMEN
	 */
	private void unregisterAction(IPolicyInfo inInfo, CollectionKeyDetails inDetails) 
		throws PgMenException {
		PgMenFactory.getRegistry().unregisterPolicyAction(inInfo, inDetails.getCollectionKey());
	}
	
	
	/*
	 * Remove the collection key object against this service 
	 */
	private void cleanUpKeysAndManager(CollectionKeysManager inMgr, String inSvcName, String inPkgName) {
		// The removal is stored before the empty check, so the persisted state already reflects
		// it. A dropped manager is not shut down here.
		inMgr.removeCollectionKeys(inSvcName);
		inMgr.storeCollectionKeys();
		if (CollectionUtils.eitherNullOrEmpty(inMgr.getAllCollectionKeys()))
			this.keysManagers.remove(inPkgName);
	}

	
	/**
	 * This method causes the connector instances of the specified target service to be 
	 * notified that the Connector service that they bind to has changed names.
     * 
	 * @param inRequest the RenameConnectorRequest model representation
	 * @return the GenericConnServiceResponse model representation
	 */
	public GenericConnServiceResponse renameConnectorService(RenameConnectorRequest inRequest) {
		GenericConnServiceResponse response = null;
		try {
			String svcName = inRequest.getServiceName(); 
			String oldConnSvcName = inRequest.getOldConnectorServiceName();
			String newConnSvcName = inRequest.getNewConnectorServiceName();
			String connSvcPkgName = inRequest.getConnectorServicePackageName();
			doRename(svcName, oldConnSvcName, newConnSvcName, connSvcPkgName);
			// The affected policies are looked up again after the rename, not taken from the
			// register and unregister calls.
			Collection<IPolicyInfo> policyInfos = lookupScopedPolicies(svcName);
			Collection<AffectedPolicyInfo> affectedPolicies = policyInfo2AffectedInfo(policyInfos);
			response = new GenericConnServiceResponse();
			response.addPolicies(affectedPolicies);
		} catch (Exception e) {
			response = new GenericConnServiceResponse(false, e.getLocalizedMessage());
		}
		return response;
	}
	
	
	/*
	 * 1. Find the collection keys of the service that has <inSvcName> as its name
	 * 2. Replace the details associated with <inOldConnSvcName> with ones for <inNewConnSvcName> 
	 *    
	 */
	private void doRename(String inSvcName, String inOldConnSvcName, 
			               String inNewConnSvcName, String inConnSvcPkgName) {
		
		CollectionKeysManager mgr = lookupManager(inConnSvcPkgName);
		CollectionKeys svcKeys = lookupKeys(mgr, inSvcName);
		CollectionKeyDetails oldDetails = null;
		CollectionKeyDetails newDetails = null;
		
		// Find the collection keys set for the specified service
		if (svcKeys != null) {
			oldDetails = findConnSvcNameDetails(svcKeys, inOldConnSvcName);
			if (oldDetails != null) {
				String collKey = oldDetails.getCollectionKey();
				
				// Unregister the Policy Actions for the old Connector Service
				svcKeys.removeCollectionDetails(oldDetails);
				unregisterPolicyActions(inSvcName, inConnSvcPkgName, oldDetails);
				
				// Register the Policy Actions for the new Connector Service
				newDetails = mgr.newDetails(collKey, inNewConnSvcName);
				svcKeys.addCollectionKeyDetails(newDetails);
				registerPolicyActions(inSvcName, inConnSvcPkgName, newDetails);
				newDetails.setPolicyActionsDeployedFlag(true);
				
				// Store the renamed collection keys
				mgr.addCollectionKeys(svcKeys);
				mgr.storeCollectionKeys();	
			} else {
				// Couldn't find a connector service with the specified name to rename
				Object[] params = new Object[] { inOldConnSvcName, inSvcName };
				ICloudStreamsLogger.deployLogger.error("0102.0043", params);
				LocalizedMessage msg = ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0043", params);
				ICloudStreamsLogger.deployLogger.error(msg.getMessage());
				throw new IllegalArgumentException(msg.getMessage()) ;
			}
		} else {
			// Couldn't find a collection keys set to be modified
			Object[] params = new Object[] { inOldConnSvcName, inSvcName };
			ICloudStreamsLogger.deployLogger.error("0102.0044", params);
			LocalizedMessage msg = ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0044", params);
			throw new IllegalArgumentException(msg.getMessage()) ;
		}
	}


	private CollectionKeyDetails findConnSvcNameDetails(CollectionKeys inKeys, String inConnSvcName) {
		CollectionKeyDetails returnDetails = null;
		for (CollectionKeyDetails nextDetails : inKeys.getCollectionKeys()) {
			// Calls equals on the stored connector name, so a detail with a null connector service
			// name throws a NullPointerException here.
			if (nextDetails.getConnectorServiceName().equals(inConnSvcName)) {
				returnDetails = nextDetails;
				break;
			}
		}
		return returnDetails;
	}
	
	
	/**
	 * Add a new collection keys manager for the specified package to the registry 
	 * @param inPkgName the name of the package being added
	 * @param inMgr the new collection keys manager
	 */
	public void addManager(String inPkgName, CollectionKeysManager inMgr) {
		// Rejects a second manager for the same package, leaving the existing one and its
		// registrations in place.
		if (this.keysManagers.containsKey(inPkgName)) {
			Object[] params = new Object[] { inPkgName };
			ICloudStreamsLogger.deployLogger.error("0102.0052", params);
			LocalizedMessage msg = 
				ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0052", params);
			throw new IllegalArgumentException(msg.getMessage()) ;
		}
		// Contents are registered before the manager is put into the map. If a registration
		// throws, the package stays unregistered and can be added again.
		registerManagerContents(inPkgName, inMgr);
		this.keysManagers.put(inPkgName, inMgr);
	}

	
	/*
	 * Given the manager that corresponds to the specified connector package, register all the 
	 * Policy Actions that are associated with the collections keys that it references.
	 */
	private void registerManagerContents(String inPkgName, CollectionKeysManager inMgr) {
		CollectionKeys keys = null;
		
		for (String nextSvcName : inMgr.listServiceNames()) {
			keys = inMgr.lookupCollectionKeys(nextSvcName);
			// Assumes every name from listServiceNames has non-null keys. A null lookup here
			// throws a NullPointerException.
			for (CollectionKeyDetails nextDetails : keys.getCollectionKeys())
				registerPolicyActions(nextSvcName, inPkgName, nextDetails);
		}
	}


	/**
	 * Remove the collection keys manager for the specified package from the registry
	 * @param inPkgName the name of the package being removed
	 * @return the removed collection keys manager
	 */
	public CollectionKeysManager removeManager(String inPkgName) {
		// The manager leaves the map before its actions are unregistered. If unregistering throws,
		// the package is already gone from the registry.
		CollectionKeysManager returnMgr = this.keysManagers.remove(inPkgName);
		if (returnMgr == null) {
			Object[] params = new Object[] { inPkgName };
			ICloudStreamsLogger.deployLogger.error("0102.0053", params);
			LocalizedMessage msg = 
				ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0053", params);
			throw new IllegalArgumentException(msg.getMessage()) ;
		}
		unregisterManagerContents(inPkgName, returnMgr);
		return returnMgr;
	}


	/*
	 * Given the manager that corresponds to the specified connector package, unregister all the 
	 * Policy Actions that are associated with the collections keys that it references.
	 */
	private void unregisterManagerContents(String inPkgName, CollectionKeysManager inMgr) {

		CollectionKeys keys = null;	
		for (String nextSvcName : inMgr.listServiceNames()) {
			keys = inMgr.lookupCollectionKeys(nextSvcName);
			// Assumes every listed service has non-null keys, as registerManagerContents does.
			for (CollectionKeyDetails nextDetails : keys.getCollectionKeys())
				unregisterPolicyActions(nextSvcName, inPkgName, nextDetails);
		}
	}

	
	/*
	 * Get the PolicyCache from the cache manager
	 */
	private RuntimePolicyCache getPolicyCache() {
		// A null result is not cached, so the lookup is retried on every call until the cache
		// manager yields a control cache.
		if (policyCache == null) {	
			CloudStreamsCacheManager cMgr = getCacheManager();
			if (cMgr != null)
				policyCache = cMgr.getControlCache();
		}
		return policyCache;
	}
	
	
	/*
	 * Get the CacheManager bean from the configuration
	 */
	private CloudStreamsCacheManager getCacheManager() {
		// Resolved lazily by bean name. A null bean is looked up again on the next call.
		if (cacheMgr == null) {
			cacheMgr = (CloudStreamsCacheManager) 
				ConfigUtil.getInstance().getBean("PgMenSharedCacheManager");
		}
		return cacheMgr;
	}
	
	/*
	 * Get the CLS configuration bean from the configuration
	 */
	private CloudStreamsConfiguration getConfig() {
		// Resolved lazily by bean name. A null bean is looked up again on the next call.
		if (clsConfig == null) {
			clsConfig = (CloudStreamsConfiguration) 
				ConfigUtil.getInstance().getBean("pgconfiguration");
		}
		return clsConfig;
	}

}
