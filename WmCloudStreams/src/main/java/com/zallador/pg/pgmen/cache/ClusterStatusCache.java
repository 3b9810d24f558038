package com.zallador.pg.pgmen.cache;

import com.zallador.pg.integration.deployment.cluster.ClusterMemberListener;

/**
 * The state of the cluster's shared caches and the member updating them. The first member to
 * start initialises the caches (INITIALIZING); a member may then take them for an update
 * (UPDATING) while they are RUNNING.
 */
public interface ClusterStatusCache extends CacheOperations {
    String STATE_KEY = "sag.mediator.pgmen.cache.state";

    CacheState getCacheState();
    String getCacheUpdatingMember();
    /** Sets INITIALIZING by this member when no state is set yet. */
    boolean stateToInitIfRequired();
    /** Sets UPDATING by this member when the caches are RUNNING. */
    boolean stateToUpdateIfAllowed();
    void stateToRunning();
    /** Makes this member the updating member when the given member was. */
    boolean memberToCurrentIfAllowed(String inMemberUid);
    /** Adds the listener unless the caches are already RUNNING; returns null then. */
    GenericEntryListener addListenerIfInitializing(EntryListenerCallOut inListener);
    void removeCacheListener(GenericEntryListener inListener);
    GenericMemberListener addCacheMemberListener(ClusterMemberListener inListener);
    void removeCacheMemberListener(GenericMemberListener inListener);
}
