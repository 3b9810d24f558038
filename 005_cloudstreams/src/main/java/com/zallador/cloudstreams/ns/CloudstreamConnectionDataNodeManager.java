/*
 * Tracks cloud connection nodes and changes their runtime state. A singleton holds a map from node
 * name to the node's connector ID and connection type; cacheNode and uncacheNode keep that map
 * current. Listing walks this map, filters by connector type and then by a name wildcard and an
 * enabled state, and looks each live node up again in the namespace. The static lookup and state
 * methods go to the namespace directly and lock each node object. Disabling is refused while
 * enabled listeners depend on the connection.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ns.Namespace;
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

public final class CloudstreamConnectionDataNodeManager {
	
	private static CloudstreamConnectionDataNodeManager _instance = null;
	
	/**
	 * Keyed by the node's full name string; it holds only the connector ID and type, and the node
	 * itself is fetched from the namespace when needed.
	 */
	private ConcurrentHashMap<String, NodeEntry> _cache = new ConcurrentHashMap<String, NodeEntry>();
	
	/**
	 * The instance is created lazily; the method lock ensures concurrent first calls share one
	 * instance.
	 */
	public synchronized static CloudstreamConnectionDataNodeManager getInstance() {
		if (_instance == null)
			_instance = new CloudstreamConnectionDataNodeManager();
		return _instance;
	}
	
	/**
	 * Adding a node whose name is already present replaces the old entry, so re-caching after a
	 * change refreshes its type data.
	 */
	void cacheNode(CloudstreamConnectionDataNode node) {
		String nodeName = node.getNSName().toString();
		ICloudStreamsLogger.connectionLogger.debug("0502.0015", nodeName == null ? "<???>" : nodeName); //$NON-NLS-1$
		NodeEntry entry = connectionNodeEntry(node);
		_cache.put(nodeName, entry);
	}
	
	void uncacheNode(CloudstreamConnectionDataNode node) {
		String nodeName = node.getNSName().toString();
		ICloudStreamsLogger.connectionLogger.debug("0502.0016", nodeName == null ? "<???>" : nodeName); //$NON-NLS-1$
		_cache.remove(nodeName);
	}
	
	private NodeEntry connectionNodeEntry(CloudstreamConnectionDataNode connectionNode) {
		String connectorID = connectionNode.getConnectorID();
		String connectionType = connectionNode.getConnectionType();
		return new NodeEntry(connectorID, connectionType);
	}
	
	/**
	 * Resolves the name against the current namespace, not the cache. The name is rejected when it
	 * is invalid, absent or held by a node of any other class. The class test is exact, so a
	 * subclass node is rejected too.
	 */
	public static CloudstreamConnectionDataNode getConnectionDataNode(String nodeName) throws DetailedException {
		String error = NSName.validateName(nodeName);

		if (error != null) {
			DetailedException de = 
			new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0014", new String[]{nodeName, error})
							.getMessage(InvokeState.getCurrentLocale()));
			throw de;
		}

		NSName nodeNameNS = NSName.create(nodeName);
		NSNode n = Namespace.current().getNode(nodeNameNS);

		if (n == null){
			DetailedException de = new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0014", new String[]{nodeName}).getMessage(InvokeState.getCurrentLocale()));
			throw de;
		}

		if (n.getClass() != CloudstreamConnectionDataNode.class){
			DetailedException de = new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0014", new String[]{nodeName}).getMessage(InvokeState.getCurrentLocale()));
			throw de;
		}

		return (CloudstreamConnectionDataNode) n;
	}
	
	
	/**
	 * Accepts only "enabled", "disabled" and "shuttingdown", compared case-sensitively; a null or
	 * any other value throws. Each branch clears the node's error and changes its state under the
	 * node's monitor.
	 */
	public static void setConnectionState(String connectionAlias, String connectionState) throws DetailedException {
		if (connectionState == null){
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0024").getMessage(InvokeState.getCurrentLocale()));
		}
		
		if (connectionState.equals("enabled"))//$NON-NLS-1$
		{
			CloudstreamConnectionDataNode connectionDataNode = getConnectionDataNode(connectionAlias);
			synchronized(connectionDataNode){
				connectionDataNode.enable();
				connectionDataNode.setError(null);
			}
		}
		else if (connectionState.equals("disabled"))//$NON-NLS-1$
		{
			CloudstreamConnectionDataNode connectionDataNode = getConnectionDataNode(connectionAlias);
			// Dependent listeners are checked before the node lock is taken.
			List<String> dependentListeners = getEnabledDependentListeners(connectionDataNode);
			
			if (dependentListeners != null && dependentListeners.size() != 0) {
				// There is or are enabled listeners using this connection
				Object[] errorMessage = {connectionDataNode.nodeName, "disabled", StringUtil.getDelimitedString(dependentListeners, ",")};
				throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
						.newMessage("0502.0118", errorMessage).getMessage(InvokeState.getCurrentLocale()));
			}
			
			synchronized(connectionDataNode){
				connectionDataNode.setError(null);
				connectionDataNode.disable(true);
			}
		}
		else if(connectionState.equals("shuttingdown")) //$NON-NLS-1$
		{
			CloudstreamConnectionDataNode connectionDataNode = getConnectionDataNode(connectionAlias);
			synchronized(connectionDataNode){
				connectionDataNode.setError(null);
				connectionDataNode.shutdown();
			}
		}
		else
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0023", new String[] { connectionState }).getMessage(InvokeState.getCurrentLocale()));
	}

	
	/**
	 * Returns the names of dependents whose namespace node is of the listener type and is
	 * currently enabled. Dependents that are missing or of other types are skipped. The result is
	 * never null and is empty when there are no such dependents.
	 */
	public static List<String> getEnabledDependentListeners(CloudstreamConnectionDataNode connectionDataNode) {
		String[] dependents = DependencyManager.current().getDependentNodes(connectionDataNode, null, null);
		List<String> enabledDependents = new ArrayList<String>();
		if (dependents != null) { 
			for (String dependent : dependents ) {
				NSName depName = NSName.create(dependent);
				NSNode node = Namespace.current().getNode(depName);
				
				if (node != null && node.getNodeTypeObj().equals(NSType.create("CloudStreamsListener"))) {//$NON-NLS-1$
					CloudStreamsListenerNode listenerNode = (CloudStreamsListenerNode) node;
					if (listenerNode.isListenerEnabled()) {
						enabledDependents.add(dependent);
					}
				}
			}
		}
		return enabledDependents;
	}
	
	
	
	/**
	 * The connector filter applies only when both connectorID and connectionType are non-empty; if
	 * just one is given, it is ignored. Cached names whose node is gone from the namespace, or is
	 * not a connection node, are left out. Null filter arguments list every live connection.
	 */
	public List<CloudstreamConnectionDataNode> listConnectionDataNodes(String connectorID, String connectionType, String filterCriteria, String filterState) {
		List<CloudstreamConnectionDataNode> nodeNames = new ArrayList<CloudstreamConnectionDataNode>();
		NodeFilter filter = new NodeFilter(filterCriteria, filterState);
		
		Iterator<Map.Entry<String, NodeEntry>> ite = _cache.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry<String, NodeEntry> entry = ite.next();
			
			NodeEntry nodeEntry = entry.getValue();
			if (!StringUtil.isEmpty(connectorID) && !StringUtil.isEmpty(connectionType)) {
				// skip this entry if it does not match connector ID or connection type
				if (!nodeEntry.matchesType(connectorID, connectionType)) {
					continue;
				}
			}

			NSNode nsNode = Namespace.current().getNode(entry.getKey());
			if (nsNode != null && nsNode instanceof CloudstreamConnectionDataNode) {
				CloudstreamConnectionDataNode connNode = (CloudstreamConnectionDataNode) nsNode;

				if (filter.matches(connNode)) {
					nodeNames.add(connNode);
				}
			}
		}
		return nodeNames;
	}
	
	
	public List<CloudstreamConnectionDataNode> listConnectionDataNodes() {
		return listConnectionDataNodes(null, null, null, null);
	}
	
	
	/**
	 * Unlike listConnectionDataNodes, this returns cached names without checking the namespace and
	 * has no name or state filter.
	 */
	public String[] listConnectionDataNodeNames(String connectorID, String connectionType) {
		List<String> nodeNames = new ArrayList<String>();
		for (Map.Entry<String, NodeEntry> entry : _cache.entrySet()) {
			
			NodeEntry nodeEntry = entry.getValue();
			if (!StringUtil.isEmpty(connectorID) && !StringUtil.isEmpty(connectionType)) {
				// skip this entry if it does not match connector ID or connection type
				if (!nodeEntry.matchesType(connectorID, connectionType)) {
					continue;
				}
			}
			
			nodeNames.add(entry.getKey());
		}
		String nodeNamesArray[] = new String[nodeNames.size()];
		nodeNames.toArray(nodeNamesArray);
		return nodeNamesArray;
	}
	
	public String[] listConnectionDataNodeNames() {
		return listConnectionDataNodeNames(null, null);
	}
	
	
	public boolean isEmpty() {
		return _cache.isEmpty();
	}
	
	
	/**
	 * Equality and hash both depend on the connector ID and connection type, so two entries with
	 * the same pair are equal. The hash of "id:type" agrees with equals because equal pairs
	 * produce the same string.
	 */
	private class NodeEntry {
		private String connectorID;
		private String connectionType;

		
		public NodeEntry(String connectorID, String connectionType) {
			this.connectorID = connectorID;
			this.connectionType = connectionType;
		}
		
		private String entryValue() {
			return this.connectorID + ":" + this.connectionType; //$NON-NLS-1$
		}
		
		@Override
		public int hashCode() {
			return entryValue().hashCode();
		}

	    @Override
	    public boolean equals(Object o) {
	    	if (o == null || !(o instanceof NodeEntry))
	    		return false;

	    	NodeEntry entry = (NodeEntry) o;
	    	return eq(this.connectorID, entry.connectorID) && eq(this.connectionType, entry.connectionType);
	    }
	    
		public boolean matchesType(NodeEntry entry) {
			return entry != null && eq(this.connectorID, entry.connectorID) && eq(this.connectionType, entry.connectionType);
		}
		
		public boolean matchesType(String connectorID, String connectionType) {
			return eq(this.connectorID, connectorID) && eq(this.connectionType, connectionType);
		}

		@Override
		public String toString() {
			return entryValue();
		}

		private boolean eq(Object o1, Object o2) {
			// Null-safe comparison: two nulls are equal, and a null never equals a non-null value.
			return o1 == null ? o2 == null : o1.equals(o2);
		}
	}
	
	
	/**
	 * Empty name or state arguments are treated as null, meaning no filtering on that criterion.
	 */
	class NodeFilter {
		
		private String nameFilter;
		private String state;
		private Pattern pattern;

		public NodeFilter(String nameFilter, String state) {
			this.nameFilter =  StringUtil.isEmpty(nameFilter) ? null : nameFilter; 
			this.state = StringUtil.isEmpty(state) ? null: state;
			if (this.nameFilter != null) {
				// Turn the wildcard filter into an anchored regular expression
				String filterString = nameFilter.replace(".", "\\.").replace("*", ".*"); 
				filterString = "^" + filterString + "$";
				pattern = Pattern.compile(filterString);
			}
		}
		
		public boolean matches(CloudstreamConnectionDataNode node) {
			return matchName(node) && matchState(node);
		}
		
		private boolean matchName(CloudstreamConnectionDataNode node) {
			if (pattern == null) {
				return true;
			}
			return pattern.matcher(node.getNodeName()).matches();
		}
		
		/**
		 * Only "enabled" and "disabled" can match; any other non-empty state excludes every node.
		 */
		private boolean matchState(CloudstreamConnectionDataNode node) {
			if (state == null) {
				return true;
			}
			
			return ("enabled".equals(state) && node.isConnectionEnabled()) ||
				   ("disabled".equals(state) && !node.isConnectionEnabled());
		}
	} 
}
