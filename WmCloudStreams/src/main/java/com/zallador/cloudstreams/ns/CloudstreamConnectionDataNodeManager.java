/*
 * Keeps a single in-memory map from each connection node's name to its connector ID and connection
 * type, kept current only through cacheNode and uncacheNode. The listing methods walk that map,
 * narrow entries by connector and type, resolve the rest in the current Namespace and pass them
 * through NodeFilter for name wildcard, enabled state and type compatibility. Static helpers
 * resolve a node by name with validation and switch it between enabled, disabled and shutting
 * down. Disabling is refused while any enabled CloudStreamsListener node depends on the
 * connection.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsConnection;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class CloudstreamConnectionDataNodeManager
{
    /**
     * Created lazily; because getInstance is synchronized, concurrent first calls still end up
     * sharing one instance.
     */
    private static CloudstreamConnectionDataNodeManager _instance = null;

    public static synchronized CloudstreamConnectionDataNodeManager getInstance()
    {
        if ( _instance == null )
        {
            _instance = new CloudstreamConnectionDataNodeManager();
        }
        return _instance;
    }

    /**
     * Keyed by the node's full NSName string. Its iterators are weakly consistent, so a listing
     * running while nodes are cached or uncached never throws ConcurrentModificationException but
     * may or may not see those changes.
     */
    private ConcurrentHashMap<String, NodeEntry> _cache = new ConcurrentHashMap<>();

    /*
     * Cache entry holding the connector ID and connection type of a connection node
     */
    private class NodeEntry
    {
        private String connectorID;
        private String connectionType;

        public NodeEntry(String connectionID, String connectionType)
        {
            this.connectorID = connectionID;
            this.connectionType = connectionType;
        }

        /**
         * Joins both fields with a colon, e.g. connector "c1" and type "t1" give "c1:t1"; hashCode
         * and toString both build on this string.
         */
        private String entryValue()
        {
            return connectorID + ":" + connectionType;
        }

        /**
         * Agrees with equals: entries with equal fields build equal strings and so equal hashes.
         */
        public int hashCode()
        {
            return entryValue().hashCode();
        }

        public boolean equals(Object o)
        {
            if ((o != null) && (o instanceof NodeEntry))
            {
                NodeEntry e = (NodeEntry) o;
                return eq(connectorID, e.connectorID) && eq(connectionType, e.connectionType);
            }
            return false;
        }

        /**
         * Applies the same field-by-field test as equals, but takes a NodeEntry parameter
         * directly.
         */
        public boolean matchesType(NodeEntry e)
        {
            return (e != null) && eq(connectorID, e.connectorID) && eq(connectionType, e.connectionType);
        }

        /**
         * A null type compares the connector only. For an entry ("c1","t1"), ("c1", null) matches,
         * while ("c1","t2") does not.
         */
        public boolean matchesType(String provider, String type)
        {

            if (type == null)
                return eq(connectorID, provider);
            else
                return eq(connectorID, provider) && eq(connectionType, type);

        }

        /**
         * When matchByProvider is true, the type argument is ignored and only the connector is
         * compared.
         */
        public boolean matchesType(String provider, String type, boolean matchByProvider)
        {
            if (matchByProvider)
                return matchesType(provider, null);
            else
                return matchesType(provider, type);
        }

        public String toString()
        {
            return entryValue();
        }

        /**
         * Null-safe comparison: two nulls count as equal, and a null never equals a non-null
         * value.
         */
        private boolean eq(final Object o1, final Object o2)
        {
            return (o1 == null) ? (o2 == null) : o1.equals(o2);
        }
    }

    /**
     * The key comes from getNSName().toString(). Caching a name that is already present replaces
     * its entry, so re-caching a node picks up a changed connector or type.
     */
    void cacheNode(CloudstreamConnectionDataNode node)
    {
        String nodeName = node.getNSName().toString();
        ICloudStreamsLogger.connectionLogger.debug("0502.0015", nodeName == null ? "<???>" : nodeName);

        NodeEntry entry = connectionNodeEntry(node);
        _cache.put(nodeName, entry);
    }

    /**
     * Removing a name that was never cached leaves the map unchanged.
     */
    void uncacheNode(CloudstreamConnectionDataNode node)
    {
        String nodeName = node.getNSName().toString();
        ICloudStreamsLogger.connectionLogger.debug("0502.0016", nodeName == null ? "<???>" : nodeName);
        _cache.remove(nodeName);
    }

    private NodeEntry connectionNodeEntry(CloudstreamConnectionDataNode connectionNode)
    {
        String connectorID = connectionNode.getConnectorID();
        String connectionType = connectionNode.getConnectionType();
        return new NodeEntry(connectorID, connectionType);
    }

    /**
     * Three checks run in order: name syntax, presence in the current namespace, and exact class.
     * Each failure throws a DetailedException with the same message key, and only the syntax
     * failure also passes the validation error text. Because the class test uses exact equality,
     * subclasses are rejected here, whereas listConnectionDataNodes accepts them through
     * instanceof.
     */
    public static CloudstreamConnectionDataNode getConnectionDataNode(String nodeName) throws DetailedException
    {
        String error = NSName.validateName(nodeName);

        if (error != null)
        {
            DetailedException de = new DetailedException(
                    ICloudStreamsLogger.CONNECTION_LOG_RES
                            .newMessage("0502.0014",
                                    new String[]
                                    { nodeName, error })
                            .getMessage(InvokeState.getCurrentLocale()));
            throw de;
        }

        NSName nodeNameNS = NSName.create(nodeName);
        // Resolved against the current namespace, not the cache, so nodes that were never cached
        // can still be found.
        NSNode node = Namespace.current().getNode(nodeNameNS);

        if (node == null)
        {
            DetailedException de = new DetailedException(
                    ICloudStreamsLogger.CONNECTION_LOG_RES
                            .newMessage("0502.0014",
                                    new String[]
                                    { nodeName })
                            .getMessage(InvokeState.getCurrentLocale()));
            throw de;
        }

        if (node.getClass() != CloudstreamConnectionDataNode.class)
        {
            DetailedException de = new DetailedException(
                    ICloudStreamsLogger.CONNECTION_LOG_RES
                            .newMessage("0502.0014",
                                    new String[]
                                    { nodeName })
                            .getMessage(InvokeState.getCurrentLocale()));
            throw de;
        }

        return (CloudstreamConnectionDataNode) node;
    }

    /**
     * A null state is rejected before any lookup. Comparisons are case-sensitive, so "Enabled"
     * falls through to the invalid-state error. Every valid branch first resolves the alias, so an
     * unknown alias throws from getConnectionDataNode before the node changes.
     */
    public static void setConnectionState(String connectionAlias, String connectionState) throws DetailedException
    {
        if (connectionState == null)
        {
            throw new DetailedException(
                    ICloudStreamsLogger.CONNECTION_LOG_RES
                            .newMessage("0502.0024")
                            .getMessage(InvokeState.getCurrentLocale()));
        }
        if (connectionState.equals("enabled"))
        {
            CloudstreamConnectionDataNode connectionDataNode = getConnectionDataNode(connectionAlias);
            traceConnectionGroupProperties(connectionAlias, connectionDataNode);

            // Synchronizing on the node makes enable, clearing the error and activation one step
            // with respect to other code that locks the same node.
            synchronized (connectionDataNode)
            {
                connectionDataNode.enable();
                // Clears any error left from an earlier attempt before activation runs.
                connectionDataNode.setError(null);

                // Activate the connection
                connectionDataNode.activateConnection(CloudstreamConnectionDataNode.CONNECTION_TRANSITIONING_TO_ENABLED);

            }
        }
        else if (connectionState.equals("disabled"))
        {
            CloudstreamConnectionDataNode connectionDataNode = getConnectionDataNode(connectionAlias);
            traceConnectionGroupProperties(connectionAlias, connectionDataNode);

            List<String> dependentListeners = getEnabledDependentListeners(connectionDataNode);
            // The node is disabled only when no enabled listener depends on it. Otherwise the node
            // is left unchanged and the error names the listeners, joined with commas, e.g.
            // "p.l1,p.l2".
            if (dependentListeners == null || dependentListeners.size() == 0)
            {
                synchronized (connectionDataNode)
                {
                    connectionDataNode.setError(null);
                    connectionDataNode.disable(true);
                }
            }
            else
            {
                Object[] errorMessage = new Object[]
                { connectionDataNode.nodeName, "disabled",
                        StringUtil.getDelimitedString(dependentListeners, ",") };
                throw new DetailedException(
                        ICloudStreamsLogger.CONNECTION_LOG_RES
                                .newMessage("0502.0118", errorMessage)
                                .getMessage(InvokeState.getCurrentLocale()));
            }
        }
        else if (connectionState.equals("shuttingdown"))
        {
            // Unlike the other two states, shutting down neither checks dependent listeners nor
            // traces group properties.
            CloudstreamConnectionDataNode connectionDataNode = getConnectionDataNode(connectionAlias);
            synchronized (connectionDataNode)
            {
                connectionDataNode.setError(null);
                connectionDataNode.shutdown();
            }
        }
        else
        {
            // invalid state
            throw new DetailedException(
                    ICloudStreamsLogger.CONNECTION_LOG_RES
                            .newMessage("0502.0023",
                                    new String[]
                                    { connectionState })
                            .getMessage(InvokeState.getCurrentLocale()));
        }
    }

    /**
     * Generate trace of connection group properties
     * 
     * @param connectionAlias
     * @param connectionDataNode
     */
    private static void traceConnectionGroupProperties(String connectionAlias,
            CloudstreamConnectionDataNode connectionDataNode)
    {
        IData connectionGroupProperties = IDataFactory.create();
        connectionGroupProperties = connectionDataNode.getConnectionGroupProperties();
        // The trace text embeds the string form of the group properties returned by the node.
        ICloudStreamsLogger.connectionLogger.trace(
                "0502.0229", new String[]
                { "Connection alias " + connectionAlias + " has following connection group properties: "
                        + connectionGroupProperties });
    }

    /**
     * Get the enabled listeners dependent on this connection node
     * 
     * @return names of the enabled dependent listeners
     */
    public static List<String> getEnabledDependentListeners(CloudstreamConnectionDataNode connectionDataNode)
    {
        // Each dependent name is resolved in the current namespace. Names with no node, and nodes
        // of any other type, are skipped. The result is an empty list, not null, when nothing
        // qualifies.
        String[] dependents = DependencyManager.current().getDependentNodes(connectionDataNode, null, null);
        List<String> enabledDependents = new ArrayList<String>();
        if (dependents != null)
        {
            for (String dependent : dependents)
            {
                NSName depName = NSName.create(dependent);
                NSNode node = Namespace.current().getNode(depName);
                if (node != null && node.getNodeTypeObj().equals(NSType.create("CloudStreamsListener")))
                {
                    // This cast depends on the CloudStreamsListener type check just above.
                    if (((CloudStreamsListenerNode) node).isListenerEnabled())
                    {
                        enabledDependents.add(dependent);
                    }
                }
            }
        }
        return enabledDependents;
    }

    /**
     * An empty connectorID skips all connector and type narrowing, even if a connectionType is
     * given. With matchByProvider true, only the connector is compared here, and connectionType is
     * used later for compatibility. For example, with connector "c1", type "t1" and
     * matchByProvider true, an entry ("c1","t2") passes this step, and then c1's "t1" connection
     * decides whether "t2" is compatible.
     */
    public List<CloudstreamConnectionDataNode> listConnectionDataNodes(String connectorID, String connectionType,
            String filterCriteria, String filterState, boolean matchByProvider) throws CloudStreamsConnectorException
    {
        List<CloudstreamConnectionDataNode> nodeNames = new ArrayList<CloudstreamConnectionDataNode>();
        NodeFilter filter = new NodeFilter(filterCriteria, filterState, matchByProvider, connectorID, connectionType);

        Iterator<Map.Entry<String, NodeEntry>> ite = _cache.entrySet().iterator();
        while (ite.hasNext())
        {
            Map.Entry<String, NodeEntry> entry = ite.next();

            NodeEntry nodeEntry = entry.getValue();
            if (!StringUtil.isEmpty(connectorID))
            {
                if (!nodeEntry.matchesType(connectorID, connectionType, matchByProvider))
                {
                    continue;
                }
            }

            // Names whose node no longer exists are skipped but stay in the cache.
            NSNode nsNode = Namespace.current().getNode(entry.getKey());
            if (nsNode == null)
            {
                continue;
            }

            // Unlike getConnectionDataNode, instanceof here also accepts subclasses.
            if (!(nsNode instanceof CloudstreamConnectionDataNode))
            {
                continue;
            }

            CloudstreamConnectionDataNode connNode = (CloudstreamConnectionDataNode) nsNode;
            if (filter.matches(connNode))
            {
                nodeNames.add(connNode);
            }
        }

        return nodeNames;
    }

    public List<CloudstreamConnectionDataNode> listConnectionDataNodes(String connectorID, String connectionType,
            String filterCriteria, String filterState) throws CloudStreamsConnectorException
    {
        return listConnectionDataNodes(connectorID, connectionType, filterCriteria, filterState, false);
    }

    public List<CloudstreamConnectionDataNode> listConnectionDataNodes() throws CloudStreamsConnectorException
    {
        // return an array list with 0 elements so that if there are no nodes. we
        // return something. This helps the caller to directly do a foreach
        return listConnectionDataNodes(null, null, null, null);
    }

    /**
     * Narrows only when both arguments are non-empty, so a connectorID given alone returns every
     * cached name. Names come straight from the cache without a namespace lookup, so they may
     * include nodes deleted without being uncached.
     */
    public String[] listConnectionDataNodeNames(String connectorID, String connectionType)
    {
        List<String> nodeNames = new ArrayList<String>();

        Iterator<Map.Entry<String, NodeEntry>> it = _cache.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, NodeEntry> entry = it.next();
            NodeEntry nodeEntry = entry.getValue();

            // Filter only when both connectorID and type are given; skip entries that don't match
            if (!StringUtil.isEmpty(connectorID) && !StringUtil.isEmpty(connectionType))
            {
                if (!nodeEntry.matchesType(connectorID, connectionType))
                {
                    continue;
                }
            }

            nodeNames.add(entry.getKey());
        }

        String[] nodeNamesArray = new String[nodeNames.size()];
        nodeNames.toArray(nodeNamesArray);
        return nodeNamesArray;
    }

    public String[] listConnectionDataNodeNames()
    {
        return listConnectionDataNodeNames(null, null);
    }

    /**
     * A node passes only if it meets every criterion that is set, and any unset criterion counts
     * as a pass.
     */
    class NodeFilter
    {
        private String nameFilter;
        private String state;
        private Pattern pattern;
        private boolean checkCompatibility = false;
        private boolean defaultCompatible = false;
        private String connectorID, connectionType;

        public NodeFilter(String nameFilter, String state, boolean matchByProvider, String connectorID,
                String connectionType)
        {
            super();
            // Empty strings become null, which turns the matching check off.
            this.nameFilter = StringUtil.isEmpty(nameFilter) ? null : nameFilter;
            this.state = StringUtil.isEmpty(state) ? null : state;
            this.checkCompatibility = matchByProvider;
            this.connectorID = connectorID;
            this.connectionType = connectionType;
            if (this.nameFilter != null)
            {
                // Turns the wildcard into an anchored regex: "." is escaped and "*" becomes ".*".
                // For example, "pkg.conn*" becomes "^pkg\.conn.*$", which matches "pkg.conn1" but
                // not "pkgXconn1". Other regex metacharacters are left unescaped and keep their
                // regex meaning.
                String filterString = nameFilter.replace(".", "\\.").replace("*", ".*");
                filterString = "^" + filterString + "$";
                pattern = Pattern.compile(filterString);
            }
        }

        public boolean matches(CloudstreamConnectionDataNode node) throws MetadataHandlerException
        {
            // Evaluation short-circuits, so the provider lookup in matchCompatibility runs only
            // for nodes that already pass the name and state checks.
            return matchName(node) && matchState(node) && matchCompatibility(node);
        }

        private boolean matchCompatibility(CloudstreamConnectionDataNode node) throws MetadataHandlerException
        {
            // The check applies only when matchByProvider was set and a connectionType was
            // supplied. It asks the connector's definition of the requested type whether the
            // node's own type is compatible.
            if (!(checkCompatibility == true && connectionType != null))
                return true;
            ConnectorResourceType connectorResourceType = CloudStreamsProviderManager.getInstance()
                    .getConnectorResourceType(connectorID);
            CloudstreamsConnection connection = connectorResourceType.getConnection(connectionType);
            return connection.isCompatible(node.getConnectionType());
        }

        private boolean matchName(CloudstreamConnectionDataNode node)
        {
            if (pattern == null)
            {
                return true;
            }

            // matches() requires the whole node name to fit the pattern, not just a substring of
            // it.
            return pattern.matcher(node.getNodeName()).matches();
        }

        private boolean matchState(CloudstreamConnectionDataNode node)
        {
            // A non-empty state other than "enabled" or "disabled" matches no node, e.g. "ENABLED"
            // returns false for every node.
            if (state == null)
            {
                return true;
            }

            return ("enabled".equals(state) && node.isConnectionEnabled())
                    || ("disabled".equals(state)
                            && !node.isConnectionEnabled());
        }
    }

    /**
     * Reflects only the cache: it returns true when no node has been cached, whatever the
     * namespace holds.
     */
    public boolean isEmpty()
    {
        return this._cache.isEmpty();

    }
}
