/*
 * Adapts Ehcache cluster topology events to the generic member-listener call-out given at
 * construction: node joins and departures are forwarded to that call-out as node id strings, while
 * online, offline and rejoin events are only logged at debug level.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.GenericMemberListener;
import com.zallador.pg.pgmen.cache.MemberListenerCallOut;

import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterTopologyListener;

/**
 * Callback class for cluster membership callbacks.
 * Technology-specific candidate for superclassing.
 *
 *
 */
public class EhcacheMemberListener extends GenericMemberListener implements ClusterTopologyListener {
    /**  Resource provider facade  */
    protected final static PGLoggingResources LOG_RES = new PGLoggingResources(GenericMemberListener.class, PGLoggingResources.LoggingFacility.CORE);


    public EhcacheMemberListener (MemberListenerCallOut inCode) {
        super (inCode);
    }

    @Override
    public Object getSpecificListener () {
        // This object is itself the Ehcache topology listener, so it is its own
        // technology-specific listener.
        return this;
    }

       //
       // nodeJoined/Left APIs are implemented to call through - the rest of the APIs
       // only log the event.
       //

            public void nodeLeft(ClusterNode inNode) {
                 // A null node is passed on as a null id rather than failing.
                 listenerCode.nodeLeft (extractNodeUid(inNode));
           }

            public void nodeJoined(ClusterNode inNode) {
                 listenerCode.nodeJoined (extractNodeUid (inNode));
           }


           public void clusterOnline(ClusterNode inNode) {
                Object[] params = new Object[]{"clusterOnline", extractNodeUid (inNode)};
                LOG_RES.logger().debug("0010.0058", params);
           }
           public void clusterOffline(ClusterNode inNode) {
               Object[] params = new Object[]{"clusterOffline", extractNodeUid (inNode)};
                LOG_RES.logger().debug("0010.0058", params);
           }
           public void clusterRejoined(ClusterNode inBeforeNode, ClusterNode inAfterNode) {
               // Rejoin carries two nodes, so it uses its own message key with the before and
               // after ids.
               Object[] params = new Object[]{"clusterRejoined", extractNodeUid (inBeforeNode), extractNodeUid (inAfterNode)};
               LOG_RES.logger().debug("0010.0060", params);
           }

           /**
            * Yields the node's id, or null when no node is given.
            */
           private String extractNodeUid (ClusterNode inNode) {
               return inNode == null ?   null : inNode.getId();
           }
}
