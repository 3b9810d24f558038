/*
 * Keeps a registry of listener node names, each paired with the connector ID and connection type
 * captured when the node was cached. It answers lookups and filtered listings against the live
 * namespace. cacheNode and uncacheNode add and remove entries under the map's own lock, and
 * listListenerNodes walks the map under that same lock. It resolves each name again through
 * Namespace.current() and keeps the nodes that pass the name/state filter and the connection
 * criteria. getListenerNode checks a name and resolves it to a node of exactly the
 * CloudStreamsListenerNode class; setListenerState and isListenerEnabled use it to change or read
 * a node's enabled state.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CloudStreamsListenerNodeManager {

    /**
     * Created lazily by getManager; the static synchronized method locks the class, so concurrent
     * first calls cannot each build a manager with its own separate map.
     */
    private static CloudStreamsListenerNodeManager instance = null;
    
    public static synchronized CloudStreamsListenerNodeManager getManager() {
        if (instance == null) {
            instance = new CloudStreamsListenerNodeManager();
        }
        return instance;
    }
    
    /**
     * The entries in this map are just used for "list" functions.
     * The key is the NS name and the value is a connection node entry.
     */
    protected HashMap<String,NodeEntry> allNodes = new HashMap<String,NodeEntry>();
    
    /**
     * Keyed by the full NS name string, so caching a node with a name already present replaces the
     * old entry. The stored NodeEntry is a snapshot of connector ID and connection type; later
     * changes on the node are not seen until it is cached again.
     */
    protected void cacheNode(CloudStreamsListenerNode node) {
        String nodeName = node.getNSName().toString();
        ICloudStreamsLogger.listenerLogger.debug("0504.0015", nodeName == null ? "<???>" : nodeName);
        
        NodeEntry entry = listenerNodeEntry(node);
        
        // HashMap is not thread-safe, and listListenerNodes iterates this map while holding the
        // same lock, so writes must be made under it too.
        synchronized (allNodes) {
            allNodes.put(nodeName, entry);
        }
    }
    
    /*
     * Remove the node cache entry for one listener node.
     */
    protected void uncacheNode(CloudStreamsListenerNode node) {
        
        String nodeName = node.getNSName().toString();
        ICloudStreamsLogger.listenerLogger.debug("0504.0016", nodeName == null ? "<???>" : nodeName);
        
        synchronized (allNodes) {
            allNodes.remove(nodeName);
        }
    }
    
    /**
     * Copies the two strings into a new NodeEntry; the entry keeps no reference to the node.
     */
    private NodeEntry listenerNodeEntry(CloudStreamsListenerNode listenerNode) {
        String connectorID = listenerNode.getConnectorID();
        String connectionType = listenerNode.getConnectionType();
        return new NodeEntry(connectorID, connectionType);
    }
    
    /**
     * Return the namespace listener node for a listener node name.
     * @param nodeName
     * @return namespace node
     * @throws DetailedException
     */
    public CloudStreamsListenerNode getListenerNode(String nodeName)
            throws DetailedException {
        // validateName returns error text for a malformed name and null otherwise; only this first
        // failure passes that text to message 0504.0004 as a second argument.
        String error = NSName.validateName(nodeName);
        if( error != null) {
            DetailedException de = new DetailedException(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage(
                    "0504.0004", new String[]{nodeName, error}).getMessage(InvokeState.getCurrentLocale()));
            throw de;
        }
        NSName nodeNameNS = NSName.create(nodeName);
        // A well-formed name that no namespace node has yet is reported with the same message
        // 0504.0004.
        NSNode n = Namespace.current().getNode(nodeNameNS);
        if (n == null) {
            DetailedException de = new DetailedException(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage(
                    "0504.0004", new String[]{nodeName}).getMessage(InvokeState.getCurrentLocale()));
            throw de;
        }
        
        // Exact class comparison, so a subclass instance is rejected here, while listListenerNodes
        // accepts subclasses through instanceof.
        if (n.getClass() != CloudStreamsListenerNode.class) {
            DetailedException de = new DetailedException(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage(
                    "0504.0004", new String[]{nodeName}).getMessage(InvokeState.getCurrentLocale()));
            throw de;
        }
        
        return (CloudStreamsListenerNode) n;
    }
    
    public List<CloudStreamsListenerNode> listListenerNodes() {
        // With every argument null, no name or state filter applies and the last branch of the
        // criteria chain accepts any node, so each cached name that still resolves to a listener
        // node is returned.
        return listListenerNodes(null, null, null, null, null);
    }
    
    /**
     * Blank filterCriteria and filterState are treated as absent. The connector ID is always
     * compared with the cached entry, while connection type and name come from the live node.
     * Example: connectorID "c", connectionType "t", connectionName null keeps a node only if its
     * live type equals "t" and its entry holds "c" and "t".
     */
    public List<CloudStreamsListenerNode> listListenerNodes(String connectorID, String connectionType,
                                                            String connectionName, String filterCriteria,
                                                            String filterState) {
        List<CloudStreamsListenerNode> nodeNames = new ArrayList<CloudStreamsListenerNode>();
        
        NodeFilter filter = new NodeFilter(filterCriteria, filterState);
        
        synchronized (allNodes) {
        Iterator<Map.Entry<String, NodeEntry>> ite = allNodes.entrySet().iterator();
        while(ite.hasNext()) {
            Map.Entry<String, NodeEntry> entry = ite.next();
            NodeEntry nodeEntry = entry.getValue();
            // Looks each key up again, so a name still cached after its namespace node is gone, or
            // one now bound to some other node type, is skipped.
            NSNode nsNode = Namespace.current().getNode(entry.getKey());
            if(nsNode != null && nsNode instanceof CloudStreamsListenerNode) {
                CloudStreamsListenerNode connNode = (CloudStreamsListenerNode) nsNode;
                String nodeConnectionType = connNode.getConnectionType();
                String nodeConnectionName = connNode.getConnectionName();

                if (filter.matches(connNode)) {
                    // Exactly one branch applies for each combination of null and non-null type
                    // and name. A null connectorID is still compared, so it matches only entries
                    // whose own connector ID is null.
                    if(connectionType == null && connectionName == null &&
                            nodeEntry.matchesType(connectorID, nodeConnectionType)) {
                        nodeNames.add(connNode);
                    
                    } else if(connectionType != null && connectionName == null &&
                            nodeConnectionType.equals(connectionType) &&
                            nodeEntry.matchesType(connectorID, connectionType)) {
                        nodeNames.add(connNode);
                    
                    } else if(connectionType == null && connectionName != null &&
                            connectionName.equals(nodeConnectionName) &&
                            nodeEntry.matchesType(connectorID, nodeConnectionType)) {
                        nodeNames.add(connNode);
                    
                    } else if(connectionType != null && connectionName != null &&
                            connectionName.equals(nodeConnectionName) &&
                            nodeConnectionType.equals(connectionType) &&
                            nodeEntry.matchesType(connectorID, nodeConnectionType)){
                        nodeNames.add(connNode);
                    
                    } else if (connectorID == null && connectionType == null && connectionName == null) {
                        nodeNames.add(connNode);
                    }
                }
                
            }
        }
        }
        return nodeNames;
        
    }
    /**
     * Holds the connector ID and connection type for one cached node. hashCode and toString use
     * the joined "id:type" string, where a null field appears as "null". equals compares the two
     * fields null-safely, so equal entries always give the same string and hash.
     */
    private class NodeEntry {
        // something to represent the type of connection
        private String connectorID;
        private String connectionType;
        
        public NodeEntry(String connectorID, String connectionType) {
            this.connectorID = connectorID;
            this.connectionType = connectionType;
        }
        
        private String entryValue() {
            return connectorID + ":" + connectionType;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return entryValue().hashCode();
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof NodeEntry) {
                NodeEntry entry = (NodeEntry) o;
                return  eq(this.connectorID, entry.connectorID) &&
                        eq(this.connectionType, entry.connectionType);
            }
            return false;
        }
        
        public boolean matchesType(NodeEntry entry) {
            return entry != null && 
                    eq(this.connectorID,entry.connectorID) && 
                    eq(this.connectionType, entry.connectionType);
        }
        
        /**
         * Null-safe field comparison: a null argument matches only a null field, so this is an
         * exact match on both values and not a wildcard.
         */
        public boolean matchesType(String connectorID,
                                   String connectionType ) {
            return eq(this.connectorID,connectorID) && 
                eq(this.connectionType, connectionType);
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return entryValue();
        }
        
        /**
         * Two nulls are equal; a null never equals a non-null value.
         */
        private boolean eq(Object o1, Object o2) {
            return o1 == null ? o2 == null : o1.equals(o2);
        }
    }
    
    
    /**
     * Accepts only the exact, case-sensitive states "enabled" and "disabled". A null state raises
     * message 0504.0037 and any other value raises 0504.0038. A missing or non-listener alias
     * fails inside getListenerNode.
     */
    public static void setListenerState(String listenerAlias, String listenerState)
            throws DetailedException {
        if (listenerState == null) {
            throw new DetailedException(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage(
                    "0504.0037").getMessage(InvokeState.getCurrentLocale()));
        } else if (listenerState.equals("enabled")) {
            CloudStreamsListenerNode listenerNode = getManager().getListenerNode(listenerAlias);
            // A node already in the requested state is left alone, and its stored error is not
            // cleared.
            if(listenerNode.isListenerEnabled()) {
                return;
            } else {
                // Enable and disable run under the node's monitor, and the error is cleared only
                // after the call returns; if enable or disable throws, the old error stays.
                synchronized (listenerNode) {
                    listenerNode.enable(listenerAlias);
                    listenerNode.setError(null);
                }
            }
        } else if (listenerState.equals("disabled")) {
            CloudStreamsListenerNode listenerNode = getManager().getListenerNode(listenerAlias);
            if(!listenerNode.isListenerEnabled()) {
                return;
            } else {
                synchronized (listenerNode) {
                    listenerNode.disable(listenerAlias);
                    listenerNode.setError(null);
                }
            }
        } else {
            throw new DetailedException(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage(
                    "0504.0038", new String[]{listenerState}).getMessage(InvokeState.getCurrentLocale()));
        }
    }
    
    /**
     * Throws the same DetailedException as getListenerNode when the alias is malformed, missing or
     * not a listener node.
     */
    public static boolean isListenerEnabled(String listenerAlias) throws DetailedException {
        CloudStreamsListenerNode listenerNode = getManager().getListenerNode(listenerAlias);
        return listenerNode.isListenerEnabled();
    }
    
    
    /**
     * Combines an optional wildcard name filter and an optional state filter; a node must pass
     * both.
     */
    class NodeFilter {
        
        private String nameFilter;
        private String state;
        
        private Pattern pattern;
        
        public NodeFilter(String nameFilter, String state) {
            // Empty strings become null, and a null field means that filter accepts every node.
            this.nameFilter = StringUtil.isEmpty(nameFilter) ? null : nameFilter;
            this.state = StringUtil.isEmpty(state) ? null : state;
            if(this.nameFilter != null) {
                // Turn the wildcard name filter into a regular expression
                String[] parts = nameFilter.split("\\*", -1);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < parts.length; i++) {
                    sb.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
                }
                String filterString = sb.toString();
                filterString = "^" + filterString + "$";
                // The anchors force a match on the whole node name, not a substring, so a name
                // filter without "*" must equal the name exactly.
                pattern = Pattern.compile(filterString);
            }
        }
        
        public boolean matches(CloudStreamsListenerNode node) {
            return matchName(node) && matchState(node);
        }
        
        private boolean matchName(CloudStreamsListenerNode node) {
            if(pattern == null) {
                return true;
            }
            // Matches against the node's getNodeName value, not the NS-name key used in the map.
            return pattern.matcher(node.getNodeName()).matches();
        }
        
        private boolean matchState(CloudStreamsListenerNode node) {
            if(state == null) {
                return true;
            }
            // A non-empty state other than "enabled" or "disabled" matches no node, so such a
            // listing comes back empty.
            return ("enabled".equals(state) && node.isListenerEnabled()) ||
                   ("disabled".equals(state) && !node.isListenerEnabled());
        }
    }
}
