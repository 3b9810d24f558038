package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.CacheState;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.MemberListenerCallOut;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens for changes to the membership of the cluster.
 * If a member leaves the cluster while it is doing an update to the
 * shared {@code VirtualService} cache and the cache is not in the
 * RUNNING state, a worker is started to resynchronize.
 * <p>
 * If the member that left the cluster was idle, then no action is taken.
 * </p>
 */
public class ClusterMemberListener implements MemberListenerCallOut {

    // =========================================================================
    // Instance Data and Constructors

    /** Thread pool used when a worker needs to be spawned. */
    private ExecutorService exec = Executors.newFixedThreadPool(2);

    /** Contains helper code to get things done. */
    private ClusterStartupDeploymentHelper helper;

    /**
     * Construct a member listener.
     */
    public ClusterMemberListener() {
        // With a null helper, each InterruptedInitFixer started by nodeLeft also receives null.
        this(null);
    }

    /**
     * Construct a member listener.
     * 
     * @param inHelper Provides tools to assist with service deployments.
     */
    public ClusterMemberListener(ClusterStartupDeploymentHelper inHelper) {
        helper = inHelper;
    }

    // =========================================================================
    // MemberListenerCallOut Interface

    /**
     * Invoked by the cluster to notify that a member has exited. If the
     * member exiting is the one doing a cache update, a worker is submitted
     * to pick up the orphaned update.
     * 
     * @param inMemberUid Identifier for the node that left.
     */
    @Override
    public void nodeLeft(String inMemberUid) {
        // only if the cache was being updated at the time of the member's
        // exit is anything needed. Otherwise the membership change can be
        // safely ignored.
        String updatingMemberUid = findCacheUpdateMemberUid();
        // A resync runs only when the departing node is the one recorded as updating the cache and
        // the cache is not RUNNING.
        if (needToResynch(inMemberUid, updatingMemberUid)) {
            if (logger().isDebugEnabled()) {
                Object[] params = new Object[] {inMemberUid, updatingMemberUid};
                logger().debug("0010.0170", params);
            }
            InterruptedInitFixer fixer = new InterruptedInitFixer(updatingMemberUid, helper);
            // The fixer runs on the two-thread pool, so nodeLeft returns without waiting for the
            // resync.
            exec.execute(fixer);
        } else {
            if (logger().isDebugEnabled()) {
                Object[] params = new Object[] {inMemberUid, updatingMemberUid};
                logger().debug("0010.0149", params);
            }
        }
    }

    /**
     * Invoked by the cluster to notify that a member has joined the cluster.
     * 
     * @param inMemberUid The identity of the member that joined.
     */
    @Override
    public void nodeJoined(String inMemberUid) {
        // No action is taken; the event is only logged.
        if (logger().isDebugEnabled()) {
            logIgnoredEventMessage(inMemberUid, "memberJoined");
        }
    }

    /**
     * Returns if the given information about the exiting member indicates
     * it is necessary to resynch the cache and services.
     * 
     * @param inEventMember Identity of the member that left.
     * @param inUpdatingMember Identity of the member that was doing an
     * update, if any. Null when all members are idle.
     */
    private boolean needToResynch(String inEventMember, String inUpdatingMember) {
        boolean rc = false;

        // Resynch only if the exiting member is the one updating the cache
        // and the cache is not RUNNING.
        if ((inUpdatingMember != null) && (inUpdatingMember.equals(inEventMember))) {
            // A missing status cache gives a null state, which counts as not RUNNING. In that case
            // findCacheUpdateMemberUid has also returned null, so this line is not reached.
            rc = CacheState.RUNNING != getCacheState();
        }

        return rc;
    }

    private String findCacheUpdateMemberUid() {
        String returnUid = null;
        ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache();
        if (cache != null) {
            returnUid = cache.getCacheUpdatingMember();
        }
        return returnUid;
    }

    private CacheState getCacheState() {
        CacheState returnState = null;
        ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache();
        if (cache != null) {
            returnState = cache.getCacheState();
        }
        return returnState;
    }

    private void logIgnoredEventMessage(String inMemberId, String inLabel) {
        // A null member id is logged with only the label, under its own message code.
        if (inMemberId == null) {
            Object[] params = new Object[] {inLabel};
            logger().debug("0010.0147", params);
        } else {
            Object[] params = new Object[] {inLabel, inMemberId, "unknown", "unknown"};
            logger().debug("0010.0148", params);
        }
    }

    WmJournalLogger logger() {
        return BaseClusterDeploymentHelper.LOG_RES.logger();
    }
}
