/*
 * Adds or removes the built-in performance-data policy named _PerfDataPolicy_ for every service
 * that a service deployer holds. exec walks the deployer's services and calls addPerfDataPolicy or
 * removePerfDataPolicy according to the constructor flag. Adding creates the policy only when the
 * policy manager has none for the service. It sets the policy's destination through the
 * PerfDataDestConfigurator bean or a local fallback, then registers the policy and a scheduled
 * action, either per collection key or under the service name. Removing unregisters the policy and
 * its actions for each collection key and for the service name.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.config.IPGServiceDeployer;
import com.zallador.pg.config.PGService;
import com.zallador.pg.integration.deployment.ICollectionKeysRegistry;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.TimeUnit;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.IntervalNotificationCache;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigurator;
import com.zallador.pg.pgmen.policy.config.JdbcConfig;
import com.zallador.pg.pgmen.policy.config.MetricsConfig;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.zallador.pg.pgmen.policy.config.PerformancePolicyInfo;
import com.zallador.pg.pgmen.policy.config.PolicyInfo;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.ProductUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public class PerformanceDataDeployer extends DCProcessor {

	protected static PGLoggingResources LOG_RES =
            new PGLoggingResources(PerformanceDataDeployer.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
        protected final String BUNDLE_NAME = LOG_RES.bundleName();
        protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	/**
	 * Set once at construction: true makes exec add the policy for each service, and false makes
	 * it remove the policy.
	 */
	protected boolean _addPolicy = false;
	protected IPGServiceDeployer _serviceDeployer = null;

	public PerformanceDataDeployer(IPGServiceDeployer serviceDeployer, boolean addPolicy) {
		_addPolicy = addPolicy;
		_serviceDeployer = serviceDeployer;
	}

	@Override
	protected void exec() throws Exception {

		Iterator<PGService> serviceIt = this._serviceDeployer.getServices().values().iterator();
		PGService pgService = null;

		while (serviceIt.hasNext()) {
			pgService = serviceIt.next();
			String serviceName = pgService.getName();
			// The service key comes from the service's CS_SERVICE_KEY parameter and is used only
			// when a new policy is created.
			String serviceKey = (String) pgService.getParameter(IPolicyInfo.CS_SERVICE_KEY);
			if (_addPolicy)
				addPerfDataPolicy(serviceName, serviceKey, pgService.getDefaultPolicyScope());
			else
				removePerfDataPolicy(serviceName);
		}
	}

	public static void addPerfDataPolicy(String serviceName, String serviceKey, PolicyScope scope) throws PgMenException {
		IPolicyInfo policyInfo = lookupPolicyInfo(serviceName);
		// Nothing is done when the policy already exists, so repeated calls register the policy
		// and its actions only once; collection keys that appear after that get no action from
		// this method.
		if (policyInfo == null) {
			policyInfo = createPerfDataPolicy(serviceName, serviceKey);
			PgMenFactory.getRegistry().registerPolicy(policyInfo);
			Schedule schedule = createPerfDataSchedule();			
			// With CollectionKey scope, one action is registered per collection key, each with a
			// new Schedule. Any other scope registers a single action keyed by the service name,
			// using the schedule built above.
			if (PolicyScope.CollectionKey == scope) {
				Set<String> svcCollKeys = lookupServiceCollectionKeys(serviceName);
				for (String nextCollKey : svcCollKeys) {
                    if (notAlreadyRegistered(serviceName, nextCollKey)) {
                    	schedule = createPerfDataSchedule();
                    	PgMenFactory.getRegistry().registerPolicyAction(policyInfo, schedule, nextCollKey);
                    }
				}
			} else {
	            PgMenFactory.getRegistry().registerPolicyAction(policyInfo, schedule, serviceName);
        	}
		}
	}
	
	private static boolean notAlreadyRegistered(String inSvcName, String inCollKey) {
		// Every cached action is scanned, with no early stop and with null entries skipped; the
		// result is true only when no action matches.
		boolean actionRegistered = false;
		Collection<PolicyAction> allActions = registeredPolicyActions();
		for (PolicyAction nextAction: allActions) {
			if (Objects.isNull(nextAction)) { continue; }
			if (isMatchingPerfDataPolicy(inSvcName, inCollKey, nextAction)) {
                actionRegistered = true;
            }
		}
		return !actionRegistered;
	}
	
	private static Collection<PolicyAction> registeredPolicyActions() {
		IntervalNotificationCache cache = CacheManager.inst().getIntervalNotificationCache();
		return cache.getPolicyActions();
	}
	
	private static boolean isMatchingPerfDataPolicy(String inSvcName,
                                                    String inCollKey, 
                                                    PolicyAction inAction) {
        // A match needs the PerformanceData type plus an equal service name and collection key;
        // because equals is called on the inputs, both must be non-null.
        return inAction.getPolicyType() == PolicyType.PerformanceData &&
        	   inSvcName.equals(inAction.getServiceName()) &&
               inCollKey.equals(inAction.getCollectionKey());
	}

	private static Schedule createPerfDataSchedule() {
		Schedule returnSched = new Schedule();
		PgMenConfiguration pgmenConfig = ConfigManager.inst().getConfigurationBean();
		// The action fires every report interval, counted in minutes from the configuration bean,
		// with no initial delay; for example, an interval of 5 gives a run every 5 minutes
		// starting at once.
		returnSched.setFrequency(pgmenConfig.getReportInterval());
		returnSched.setUnit(TimeUnit.Minutes);
		returnSched.setInitialDelay(0);
		return returnSched;
	}

	public static void removePerfDataPolicy(String serviceName) throws PgMenException {
		IPolicyInfo policyInfo = lookupPolicyInfo(serviceName);
		if (policyInfo == null){
			// A missing policy is only logged as a warning, and no action is unregistered.
			LOG_RES.logger().warn("0206.0005", new Object[] { serviceName });
		}
		else {
        	PgMenFactory.getRegistry().unregisterPolicy(policyInfo);
        	Set<String> svcCollKeys = lookupServiceCollectionKeys(serviceName);
        	for (String nextCollKey : svcCollKeys) {
            	PgMenFactory.getRegistry().unregisterPolicyAction(policyInfo, nextCollKey);
        	}
        	// Removes the action registered under the service name for scopes other than
        	// collection key, unless the service name is also a collection key and so was already
        	// handled in the loop.
        	if (!svcCollKeys.contains(serviceName)) {
            	PgMenFactory.getRegistry().unregisterPolicyAction(policyInfo, serviceName);
        	}
		}
	}

	private static IPolicyInfo lookupPolicyInfo(String serviceName) {
		// The lookup uses the fixed name _PerfDataPolicy_, which is also the name
		// createPerfDataPolicy gives new policies.
		return PgMenPolicyManager.inst().getPolicyInfo("_PerfDataPolicy_", PolicyType.PerformanceData, serviceName);
	}
	
	private static Set<String> lookupServiceCollectionKeys(String serviceName) {
		ICollectionKeysRegistry reg = getRegistry();
		return reg.keysForService(serviceName);
	}
	
	private static ICollectionKeysRegistry getRegistry() {
        return (ICollectionKeysRegistry)ConfigUtil.getInstance()
                                                  .getBean("collectionKeysRegistry");
    }

	static IPolicyInfo createPerfDataPolicy(String serviceName, String serviceKey) {
		PolicyInfo policyInfo = new PerformancePolicyInfo("_PerfDataPolicy_", serviceName, PolicyType.PerformanceData);
		policyInfo.setServiceKey(serviceKey);
		DestinationConfigurator dc = getConfigurator();
		if (dc == null) {
			applyConfigsWithoutConfigurator(policyInfo);
		} else {
			dc.applyDestConfigs(policyInfo);
		}
		return policyInfo;
	}
	
	private static DestinationConfigurator getConfigurator() {
        return (DestinationConfigurator)ConfigUtil
                                            .getInstance()
                                            .getBean("PerfDataDestConfigurator");
    }

	private static void applyConfigsWithoutConfigurator(PolicyInfo inInfo) {
		DestinationConfig destConfig = null;
		// Under CloudStreams the destination is JDBC, and otherwise it is metrics; in both cases
		// request and response payloads are excluded.
		if (ProductUtils.isExecutingCloudStreams()) {
			destConfig = new JdbcConfig();
		} else {
			destConfig = new MetricsConfig();
		}
		destConfig.setIncludeRequest(PayloadType.NONE);
		destConfig.setIncludeResponse(PayloadType.NONE);
		inInfo.setDestinationConfig(destConfig);
	}

}
