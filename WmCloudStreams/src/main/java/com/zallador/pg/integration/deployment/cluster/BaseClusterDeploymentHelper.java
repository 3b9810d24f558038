package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.IPGServiceDeployer;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.PGService;
import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.integration.deployment.DeployedVsInfo;
import com.zallador.pg.integration.deployment.VirtualServiceDeployer;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.ConsumerApplicationsCache;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;
import com.zallador.pg.pgmen.cache.VirtualServicesCache;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Base class for cluster deployment helpers. Contains two things:
 * <ul>
 * <li>Commonly used utility methods.
 * <li>Methods required by the regular PG deployment code.
 * </ul>
 * Subclasses each help with a distinct aspect of cluster deployment.
 */
public class BaseClusterDeploymentHelper {
    /**
     * Provides logging facility.
     */
    static final PGLoggingResources LOG_RES =
        new PGLoggingResources(BaseClusterDeploymentHelper.class, PGLoggingResources.LoggingFacility.CORE);

    // =========================================================================
    // Utilities for CallOuts

    boolean inACluster() {
        return CacheManager.isClusterMember();
    }

    /**
     * Returns false when there is no cluster status cache, so callers treat a missing cache as
     * "update not allowed".
     */
    boolean changeCacheStateIfUpdateAllowed() {
        boolean rc = false;
        ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache();
        if (cache != null) {
            rc = cache.stateToUpdateIfAllowed();
        }
        return rc;
    }

    /**
     * Does nothing when there is no cluster status cache.
     */
    void stateToRunning() {
        ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache();
        if (cache != null) {
            cache.stateToRunning();
        }
    }

    void updateLastServiceUpdateTime() {
        PolicyGateway.getInstance().updateLastServiceUpdateTime();
    }

    void updateLastConsumerUpdateTime() {
        PolicyGateway.getInstance().updateLastConsumerUpdateTime();
    }

    void updateLastRegisteredConsumerNamesUpdateTime() {
        PolicyGateway.getInstance().updateLastRegisteredConsumerNamesUpdateTime();
    }

    /**
     * Tests if the given string indicates status is good.
     * 
     * @param inStatus The status to be tested. May be {@code null} or empty.
     * @return {@code true} iff {@code inStatus} is present and contains the string "OK".
     */
    protected boolean goodStatus(String inStatus) {
        boolean rc = false;
        if (neitherNullNorEmpty(inStatus)) {
            rc = inStatus.contains("OK");
        }
        return rc;
    }

    // =========================================================================
    // Deployer Helpers

    /**
     * Returns the {@code VirtualServiceDeployer} to use.
     * 
     * @param inCacheFlag {@code true} to get a clustered deployer.
     * @return The deployer to use.
     */
    VirtualServiceDeployer createDeployer(boolean inCacheFlag) {
        // The factory methods are protected so that subclasses can supply other deployers.
        VirtualServiceDeployer returnDeployer = (inCacheFlag) ? getClusteredServiceDeployer()
            : getVirtualServiceDeployer();
        return returnDeployer;
    }

    protected ClusteredServiceDeployer getClusteredServiceDeployer() {
        return new ClusteredServiceDeployer();
    }

    protected VirtualServiceDeployer getVirtualServiceDeployer() {
        return new VirtualServiceDeployer();
    }

    /**
     * Effects the deployment using the given info and deployer.
     */
    void exerciseDeployer(DeployedVsInfo inInfo, VirtualServiceDeployer inDeployer) {
        // Every Throwable from deploy is logged as fatal and swallowed, so callers never see a
        // failed deployment.
        try {
            inDeployer.deploy(inInfo);
        } catch (Throwable t) {
            Object[] params = new Object[] {
                "exerciseDeployer", t.getClass().getName(), t.getLocalizedMessage()};
            logger().fatal("0010.0078", params, t);
        }
    }

    void loadServicesIntoCache() {
        VirtualServicesCache cache = CacheManager.inst().getVirtualServicesCache();
        // The bean named "pgservicedeployer" must exist and implement IPGServiceDeployer,
        // otherwise this throws.
        IPGServiceDeployer deployer = (IPGServiceDeployer)ConfigUtil.getInstance().getBean("pgservicedeployer");
        Map<String, PGService> svcs = deployer.getServices();
        for (PGService nextSvc : svcs.values()) {
            DeployedVsInfo newInfo = new DeployedVsInfo(nextSvc);
            // Cache entries are keyed by service name.
            cache.add(newInfo.getServiceName(), newInfo);
        }
        // Logs the number of services the deployer reported.
        logger().debug("0010.0094", Integer.valueOf(svcs.size()));
    }

    void loadConsumersIntoCache() {
        ConsumerApplicationsCache cache = CacheManager.inst().getConsumerApplicationsCache();
        Collection<Consumer> consumers = ConsumerManager.getInstance().getAllConsumers();
        for (Consumer nextConsumer : consumers) {
            cache.add(nextConsumer);
        }
        logger().debug("0010.0095", Integer.valueOf(consumers.size()));
    }

    void loadRegisteredConsumerNamesIntoCache() {
        RegisteredConsumerNamesCache cache = CacheManager.inst().getRegisteredConsumerNamesCache();
        Collection<RegisteredConsumerNames> names = RegisteredConsumerNamesManager.getInstance().getAllRegisteredNames();
        for (RegisteredConsumerNames nextNames : names) {
            cache.addRegisteredConsumers(nextNames);
        }
        logger().debug("0010.0107", Integer.valueOf(names.size()));
    }

    /**
     * Deploys a {@code VirtualService} restored from the cache.
     * 
     * @param inInfo Information about the service to be deployed.
     */
    void loadServiceFromCache(DeployedVsInfo inInfo) {
        // exerciseDeployer already logs and swallows deploy failures, so this catch only sees what
        // escapes that handler.
        VirtualServiceDeployer deployer = getVirtualServiceDeployer();
        try {
            exerciseDeployer(inInfo, deployer);
        } catch (Throwable t) {
            Object[] params = new Object[] {
                "loadServiceFromCache", t.getClass().getName(), t.getLocalizedMessage()};
            logger().fatal("0010.0165", params, t);
        }
    }

    /**
     * Undeploys a service identified by its name if it exists in this server node.
     */
    void undeployService(String inSvcName) {
        PGConfiguration pgCfg = (PGConfiguration)ConfigUtil.getInstance().getBean("pgconfiguration");
        undeployService(inSvcName, pgCfg);
    }

    /**
     * Undeploys a service on this node if it is deployed here.
     * 
     * @param inSvcName The name of the service to be undeployed.
     * @param inCfg     The system PG configuration.
     */
    void undeployService(String inSvcName, PGConfiguration inCfg) {
        // A service that is not deployed here is logged at debug level and skipped. An undeploy
        // failure is logged as fatal and not rethrown.
        if (isDeployed(inSvcName, inCfg)) {
            try {
                logger().debug("0010.0167", inSvcName);
                inCfg.undeployService(inSvcName);
            } catch (Exception e) {
                Object[] params = new Object[] {
                    "undeployService", inSvcName, e.getClass().getName(), e.getLocalizedMessage()};
                logger().fatal("0010.0079", params, e);
            }
        } else {
            logger().debug("0010.0168", inSvcName);
        }
    }

    // =========================================================================
    // Static Helper Methods

    static boolean neitherNullNorEmpty(String inStr) {
        return CollectionUtils.neitherNullNorEmpty(inStr);
    }

    static boolean nullOrEmpty(String inStr) {
        return CollectionUtils.eitherNullOrEmpty(inStr);
    }

    /**
     * Tests if a Virtual Service is already deployed on this server node.
     * 
     * @param inSvcName Name of service to be tested.
     * @param inCfg     The system PG configuration.
     * @return Is {@code inSvcName} deployed?
     */
    static boolean isDeployed(String inSvcName, PGConfiguration inCfg) {
        boolean rc = false;
        // A null or empty name never counts as deployed, and the configuration is not consulted.
        if (inSvcName == null || inSvcName.length() == 0) {
            rc = false;
        } else {
            String[] names = inCfg.listPGServiceNames();
            // This is a linear scan with an exact, case-sensitive match.
            for (String nextName : names) {
                if (inSvcName.equals(nextName)) {
                    rc = true;
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Removes each listed consumer by its name. The count returned is the number of entries
     * listed, whether or not each removal changed the cache.
     */
    static int emptyCaCache() {
        int returnCount = 0;
        ConsumerApplicationsCache cache = CacheManager.inst().getConsumerApplicationsCache();

        Set<Consumer> entries = cache.listEntries();
        for (Consumer nextConsumer : entries) {
            cache.remove(nextConsumer.getName());
            returnCount++;
        }
        return returnCount;
    }

    // =========================================================================
    // Logging Stuff

    static WmJournalLogger logger() {
        return LOG_RES.logger();
    }

}
