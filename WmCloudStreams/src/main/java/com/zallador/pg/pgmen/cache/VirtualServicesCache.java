/*
 * Declares the cluster-wide store of deployed virtual service info keyed by service name. It adds,
 * removes and lists entries, and registers or unregisters listeners through the returned handle.
 */
package com.zallador.pg.pgmen.cache;

import com.zallador.pg.integration.deployment.DeployedVsInfo;
import com.zallador.pg.integration.deployment.cluster.VirtualServicesCacheListener;
import java.util.Set;

/** The deployed virtual services of the cluster, by service name. */
public interface VirtualServicesCache extends CacheOperations {
    void add(String inServiceName, DeployedVsInfo inInfo);
    void remove(String inServiceName);
    Set<DeployedVsInfo> listEntries();
    GenericEntryListener addCacheListener(VirtualServicesCacheListener inListener);
    void removeCacheListener(GenericEntryListener inListener);
}
