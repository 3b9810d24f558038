package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.integration.deployment.DeployedVsInfo;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.readers.DCPool;
import com.zallador.pg.pgmen.readers.DCWorkQueue;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

/**
 * This class is used to deploy or undeploy PG virtual services across the cluster
 * as the result of having a cache entry added, updated, or removed at different 
 * cluster nodes.
 * <p>
 * This class limits itself to deploying virtual services which were added or
 * updated in the cache at a different member node, and to undeploying services
 * removed from the cache that are currently deployed here.
 * <p>
 * This class implements the EntryListenerCallOut interface so that it can
 * handle the various types of updates (add, change, delete) of entries in the
 * replicated VirtualServicesCache object.
 */
public class VirtualServicesCacheListener 
                    implements EntryListenerCallOut {


    private BaseClusterDeploymentHelper helper;
    
    String myClusterMemberUid;
    
    /**
     * Deploy and undeploy jobs run on the pool threads, so the cache callback returns before the
     * work is done. The queue holds at most 100 entries.
     */
    DCWorkQueue<VirtualServiceDeploymentProcessor> workQ = null; 
    DCPool threadPool = null;

    
    /** Creates a new instance of VirtualServicesCacheListener */
    public VirtualServicesCacheListener () {
        // Captured once at construction and may be null. memberIsMe compares every entry against
        // this value.
        this.myClusterMemberUid = CacheManager.inst ().getLocalMemberUid ();
        helper = new BaseClusterDeploymentHelper ();
        workQ = new DCWorkQueue<VirtualServiceDeploymentProcessor> ();
        workQ.setQueueCapacity (100);
        threadPool = new DCPool (workQ);
        threadPool.setPoolName ("VSDeploymentListenerPool");
    }

    
    
    /**
     * Must be called before events arrive. After destroy, threadPool is null and a later submit
     * cannot succeed.
     */
    public void init () {
        threadPool.init ();
    }
    
    
    
    public void destroy () {
        if (threadPool != null) {
            threadPool.destroy ();
            threadPool = null;
        }
    }
    
    
    
    public void elementDeleted (Object inKey, Object inOldValue) {
        DeployedVsInfo subject = this.extractInfo (inOldValue);
        
        if (logger ().isTraceEnabled ()) {
            Object[] params = {"entryDeleted", subject};
            logger ().trace( "0010.0180", params );
        }
        
        // Called for every delete. A subject of null from a bad old value is skipped inside
        // undeploy.
        undeploy (subject);
    }

    
    
    public void elementInserted (Object inKey, Object inNewValue) {
        DeployedVsInfo subject = this.extractInfo (inNewValue);

        if (logger ().isTraceEnabled ()) {
            Object[] params = {"entryInserted", subject};
            logger ().trace( "0010.0180", params );
        }
        
        this.commonDeployProcessing (subject, "entryInserted");
    }

    
    
    public void elementUpdated (Object inKey, Object inNewValue) {
        DeployedVsInfo subject = this.extractInfo (inNewValue);
                
        if (logger ().isTraceEnabled ()) {
            Object[] params = {"entryUpdated", subject};
            logger ().trace( "0010.0180", params );
        }

        this.commonDeployProcessing (subject, "entryUpdated");
    }

    

    private DeployedVsInfo extractInfo (Object inObject) {
        DeployedVsInfo returnInfo = null;
        
        if (inObject instanceof DeployedVsInfo) {
            returnInfo = (DeployedVsInfo) inObject;
        } else {
            if (inObject == null) {
                logger ().warn( "0010.0152" );
            } else {
                Object[] params = {inObject.getClass().getName(), inObject.toString()};
                logger ().warn( "0010.0153", params );
            }
        }
        
        return returnInfo;
    }
    
    
    
    private void commonDeployProcessing (DeployedVsInfo inInfo, String inMethodName) {
        
        if (inInfo != null) {
            
            if (memberIsMe (inInfo)) {
            
                // If the cached VS was deployed at this member then there is 
                //nothing to do
                if (logger ().isTraceEnabled ()) {
                    Object[] params = {inMethodName, inInfo.getServiceName ()};
                    logger().trace ("0010.0179", params);
                }

            } else {
            
                // Deploy the VS since this change to the VS cache was made
                //at another member.
                if (logger ().isTraceEnabled ()) {
                    Object[] params = {inMethodName, inInfo.getServiceName ()};
                    logger().trace ("0010.0158", params);
                }

                VirtualServiceDeploymentProcessor proc 
                    = new VirtualServiceDeploymentProcessor (helper, inInfo, true);
                // Each job gets the helper current at this moment. A later setHelper does not
                // affect jobs already submitted.
                threadPool.getPool().submit (proc);
                
            }

        }

    }

    
    
    /**
     * Perform the processing needed to undeploy a service that has been deleted 
     * from the VS Cache.  This process will check to see if the service to be 
     * undeployed is actually in place first.
     */
    private void undeploy (DeployedVsInfo inInfo) {
        
        if (inInfo != null) {

            // Undeploy happens only if a PG service of that name is configured locally. Otherwise
            // the delete is just traced.
            if (deployedNow (inInfo)) {
                
                if (logger ().isTraceEnabled ()) {
                    Object[] params = {inInfo.getServiceName ()};
                    logger().trace( "0010.0157", params );
                }

                VirtualServiceDeploymentProcessor proc 
                    = new VirtualServiceDeploymentProcessor (helper, inInfo, false);
                // The third argument is false here and true in commonDeployProcessing. It is the
                // only thing telling undeploy jobs from deploy jobs.
                threadPool.getPool().submit (proc);
                
            } else {
                
                if (logger ().isTraceEnabled ()) {
                    Object[] params = {"entryDeleted", inInfo.getServiceName ()};
                    logger().trace( "0010.0178", params );
                }
                
            }
            
        }
        
    }
    
    
    
    private boolean memberIsMe (DeployedVsInfo inInfo) {
        boolean rc = false;

        String infoMemberId = inInfo.getLastUpdatingMemberId ();

        // A null updating member id counts as this member only when the local uid is also null.
        if (infoMemberId == null) {
            rc = (this.myClusterMemberUid == null);
        } else {
            rc = infoMemberId.equals (this.myClusterMemberUid);
        }
        
        return rc;
    }

    
    
    private boolean deployedNow (DeployedVsInfo inInfo) {
        // Checks the live configuration, not the virtual services cache the entry was removed
        // from.
        PGConfiguration cfg = PolicyGateway.getPGConfiguration();
        return (cfg.getPGService (inInfo.getServiceName ()) != null);
    }

    
    
    WmJournalLogger logger() {
        return BaseClusterDeploymentHelper.LOG_RES.logger();
    }

    
    
    public void setHelper(BaseClusterDeploymentHelper helper) {
		// Affects only jobs created afterwards.
		this.helper = helper;
	}
    

}
