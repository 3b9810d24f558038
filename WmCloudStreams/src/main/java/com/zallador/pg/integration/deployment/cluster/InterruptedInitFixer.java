/*
 * Recovers a cluster member whose initialization was interrupted after its member state was left
 * allowed. run goes on only when the cluster status cache's memberToCurrentIfAllowed accepts the
 * original member uid. If the cache state is then still INITIALIZING, it removes the startup
 * helper's listener and resynchronizes the virtual services cache with the locally configured PG
 * services. Once run gets past that member check, the finally block always moves the cluster state
 * to running, including when initialization was skipped or failed.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.PGService;
import com.zallador.pg.integration.deployment.DeployedVsInfo;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.CacheState;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.VirtualServicesCache;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Set;

/**
 * This object is started to perform some recovery when it is found that this 
 * node in a cluster has been interrupted in its initialization processing even
 * though its member state was left in the "allowed" state.
 */
public class InterruptedInitFixer implements Runnable {

    /**
     * Null when built with the one-argument constructor, in which case cleanUpHelper does nothing.
     */
    private ClusterStartupDeploymentHelper startupHelper;

    private String origMemberUid;
    
    
    /** Creates a new instance of InterruptedInitFixer */
    InterruptedInitFixer (String inOrigMemberUid) {
        this (inOrigMemberUid, null);
    }

    InterruptedInitFixer (String inOrigMemberUid, ClusterStartupDeploymentHelper inHelper) {
        origMemberUid = inOrigMemberUid;
        startupHelper = inHelper;
    }

    
    public void run () {
        
        if (logger().isDebugEnabled()) {
            Object[] params = {origMemberUid};
            logger ().debug( "0010.0160", params );
        }
        
        ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache();
        // When this returns false, nothing else happens, not even the state reset in the finally
        // block.
        if (cache.memberToCurrentIfAllowed (origMemberUid)) {
            
            logger ().debug( "0010.0161" );
            
            try {
                // findCacheState returns null when no cluster status cache exists, and stateIsInit
                // treats null as not initializing.
                if ( stateIsInit( findCacheState() )) {

                    logger ().debug( "0010.0162" );

                    // Runs before continueInit; unlike continueInit it catches nothing, so an
                    // exception here skips the resync but still reaches the finally block.
                    cleanUpHelper ();
                    
                    // Complete the service initialization
                    continueInit ();
                    
                } else {

                    logger ().debug( "0010.0163" );

                }

            } finally {

                logger ().debug( "0010.0164" );

                // Reached whether or not initialization completed, so the state leaves
                // INITIALIZING on every path past the member check.
                resetState();
            }

        } else {

            logger ().debug( "0010.0146", "run" );

        }
        
    }

    private CacheState findCacheState () {
        CacheState returnState = null;
        ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache ();
        if (cache != null) {
            returnState = cache.getCacheState ();
        }
        return returnState;
    }
    
    
    private boolean stateIsInit (CacheState inState) {
        return ((inState != null) && (CacheState.INITIALIZING == inState));
    }



    private void continueInit () {
        try {

            this.synchCachedServices ();
            
        } catch (Throwable t) {
            
            Object[] params = {"run",
                               t.getClass().getName(),
                               t.getLocalizedMessage()};
            // Any Throwable from the resync is logged as fatal and not rethrown, so run still
            // reaches its state reset.
            logger().fatal ("0010.0165", params, t);
            
        }
        
    }
    
          
    /**
     * Updates the virtual services cache so that it matches the PG services
     * configured locally: local services are added, cached entries without a
     * local service are removed.
     */
    private void synchCachedServices () {
        
        VirtualServicesCache cache = CacheManager.inst().getVirtualServicesCache();
        Set<DeployedVsInfo> cachedSvcs = cache.listEntries ();
        // Cached names are captured before local services are added, so the removal pass checks
        // only entries that existed beforehand. Example: cached {A, B} and local {B, C} add B and
        // C (loadedCount 2) and remove A (unloadedCount 1).
        String[] cachedNames = extractNames (cachedSvcs);
        
        PGConfiguration pgCfg = (PGConfiguration) ConfigUtil.getInstance().getBean("pgconfiguration");
        String[] localNames = pgCfg.listPGServiceNames ();
        
        int loadedCount = 0;
        int unloadedCount = 0;
        
        DeployedVsInfo nextInfo;
        PGService svc;
        for (String nextSvcName: localNames) {
            svc = pgCfg.getPGService (nextSvcName);
            nextInfo = new DeployedVsInfo (svc);
            // Every local service is added, including ones already cached, so loadedCount counts
            // all local services rather than only new ones.
            cache.add (nextSvcName, nextInfo);
            loadedCount++;
        }
        
        for (String nextName: cachedNames) {
            if (! this.findServiceName (nextName, localNames)) {
                cache.remove (nextName);
                unloadedCount++;
            }
        }
        
        if (logger ().isDebugEnabled ()) {
            Object[] params = {loadedCount, unloadedCount};
            logger ().warn( "0010.0100", params );
        }
    }



    private String[] extractNames (Set<DeployedVsInfo> inSvcsSet) {
        // The array has one slot per cached entry; an entry with a null service name leaves a null
        // slot, which findServiceName reports as not found.
        String[] returnNames = new String[inSvcsSet.size ()];
        int ndx = 0;
        for (DeployedVsInfo nextInfo: inSvcsSet) {
            returnNames[ndx++] = nextInfo.getServiceName ();
        }
        return returnNames;
    }
    
    
    private boolean findServiceName (String inName, String[] inNames) {
        boolean rc = false;

        // A null name never matches, and an empty name list always yields false.
        if (inName != null) {
            for (String nextName : inNames) {
                if (inName.equals (nextName)) {
                    rc = true;
                    break;
                }
            }
        }

        return rc;
    }

    

    private void resetState () {
        ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache ();
        if (cache != null) {
            cache.stateToRunning ();
        }
    }
    
    
    private void cleanUpHelper () {
        if (startupHelper != null) {
            startupHelper.removeCsEntryListener ();
        }
    }
    
    
    WmJournalLogger logger() {
        // Uses the same logger resource as BaseClusterDeploymentHelper.
        return BaseClusterDeploymentHelper.LOG_RES.logger();
    }    

    
    
}
