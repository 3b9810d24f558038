package com.zallador.pg.pgmen.cache.ehcache;

import java.util.Collection;
import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterScheme;

/**
 * Tells whether this node controls the cluster: the node with the lowest id among the cluster's
 * nodes does. A node that is not clustered controls itself.
 */
public class ControllingNodeIndicator {
    protected volatile boolean _shutdown = false;

    public boolean isControllingNodeInCluster() {
        if (_shutdown)
            return false;
        CacheCluster cluster;
        try {
            cluster = EhcacheCacheImplementationBase.ehcacheManager().getCluster(ClusterScheme.TERRACOTTA);
        } catch (Exception e) {
            return true;
        }
        ClusterNode me = cluster == null ? null : cluster.getCurrentNode();
        Collection<ClusterNode> nodes = cluster == null ? null : cluster.getNodes();
        if (me == null || nodes == null || nodes.isEmpty())
            return true;
        String lowest = me.getId();
        for (ClusterNode n : nodes)
            if (n.getId() != null && n.getId().compareTo(lowest) < 0)
                lowest = n.getId();
        return lowest.equals(me.getId());
    }

    public void shutdown() {
        _shutdown = true;
    }
}
