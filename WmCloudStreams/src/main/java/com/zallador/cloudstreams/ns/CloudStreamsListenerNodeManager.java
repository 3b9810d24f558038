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
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Caches listener nodes keyed by full node name, together with each node's connectorID and
 * connection type. Also offers lookup, query and state-change helpers.
 */
public class CloudStreamsListenerNodeManager {
	private static CloudStreamsListenerNodeManager instance = null;

	/**
	 * Create or return an instance of the CloudStreamsListenerNodeManager
	 * 
	 * @return the CloudStreamsListenerNode Manager
	 */

	public static synchronized CloudStreamsListenerNodeManager getManager() {
		// The single instance is created on first use.
		if (instance == null) {
			instance = new CloudStreamsListenerNodeManager();
		}
		return instance;
	} // End public static CloudStreamsListenerNodeManager getManager()

	/**
	 * holding all cloudstream listener nodes
	 */
	protected HashMap<String, NodeEntry> allNodes = new HashMap<String, NodeEntry>();

	public static void disableListeners(List<String> listeners) {
	  CloudStreamsListenerNodeManager listenerNodeManager = getManager();
	  // Each listener is disabled without persisting. A name that fails lookup is logged and
	  // skipped, so the remaining names are still processed.
	  listeners.forEach(listener -> {
      try {
        CloudStreamsListenerNode listenerNode = listenerNodeManager.getListenerNode(listener);
        if (Objects.nonNull(listenerNode)) {
          listenerNode.disable(false);
        } 
      } catch (final DetailedException e) {
        ICloudStreamsLogger.listenerLogger.error("0504.0091", "Error getting listener node while unregistering " + listener);
      }
	  });
	}

	protected void cacheNode(CloudStreamsListenerNode node) {
		// The key is the full NSName string. Caching the same name again replaces the earlier
		// entry.
		String nodeName = node.getNSName().toString();

		ICloudStreamsLogger.listenerLogger.debug("0504.0015", (nodeName == null ? "<???>" : nodeName));

		// cache it for later

		NodeEntry entry = listenerNodeEntry(node);
		synchronized (allNodes) {
			allNodes.put(nodeName, entry);
		} // End synchronized(allNodes)
	} // End protected void cacheNode(CloudStreamsListenerNode node)

	/**
	 * Uncache this node
	 * 
	 * @param node
	 *            The node to remove from the cache
	 */
	protected void uncacheNode(CloudStreamsListenerNode node) {

		String nodeName = node.getNSName().toString();
		ICloudStreamsLogger.listenerLogger.debug("0504.0016", (nodeName == null ? "<???>" : nodeName));

		synchronized (allNodes) {
			allNodes.remove(nodeName);
		} // End synchronized(allNodes)
	} // end protected void uncacheNode(CloudStreamsListenerNode node)

	private NodeEntry listenerNodeEntry(CloudStreamsListenerNode listenerNode) {
		String connectorID = listenerNode.getConnectorID(); // connector id (cloudstreamgeneric, jms etc)
		String connectionType = listenerNode.getConnectionType(); // specific provider types inside cloudstreams generic
																															// (gcpq, gcpr, msmq etc)

		return new NodeEntry(connectorID, connectionType);
	}

	/**
	 * Resolves the name through the current namespace, not the cache. Throws DetailedException
	 * when the name is invalid, not found, or not a CloudStreamsListenerNode.
	 */
	public CloudStreamsListenerNode getListenerNode(String nodeName) throws DetailedException {
		// Check for valid node name (to be a valid IS.box.name)
		String error = NSName.validateName(nodeName);
		if (error != null) {
			DetailedException de = new DetailedException(ICloudStreamsLogger.LISTENER_LOG_RES
					.newMessage("0504.0004", new String[] { nodeName, error }).getMessage(InvokeState.getCurrentLocale()));
			throw de;
		} // end if
		NSName nodeNameNS = NSName.create(nodeName);
		NSNode n = Namespace.current().getNode(nodeNameNS);
		if (n == null) {
			DetailedException de = new DetailedException(ICloudStreamsLogger.LISTENER_LOG_RES
					.newMessage("0504.0004", new String[] { nodeName }).getMessage(InvokeState.getCurrentLocale()));
			throw de;
		} // END IF
		// This is an exact class comparison, so a subclass instance is rejected too.
		if (n.getClass() != CloudStreamsListenerNode.class) {

			DetailedException de = new DetailedException(ICloudStreamsLogger.LISTENER_LOG_RES
					.newMessage("0504.0004", new String[] { nodeName }).getMessage(InvokeState.getCurrentLocale()));
			throw de;

		} // END IF
		return (CloudStreamsListenerNode) n;
	} // End public CloudStreamsListenerNode getListenerNode(String nodeName)

	/**
	 * Simple convenience method to return a list of listener nodes to the caller
	 * 
	 * @return A list of listener nodes OR empty list if no results
	 */
	public List<CloudStreamsListenerNode> listListenerNodes() {
		return listListenerNodes(null, null, null, null, null);
	}

	/**
	 * Query the cache for the specified set of listener nodes.
	 * <p>
	 * Return all nodes that match ALL provided filters for connectorID, connectionType, connectionName. Each of the 3 parameters is
	 * optional.
	 * <p>
	 *
	 * e.g., <br>
	 * <ul>
	 * <li>SELECT ALL nodes where connectorID is A</li>
	 * <li>SELECT ALL nodes where connectionType is B</li>
	 * <li>SELECT ALL nodes where connectionName is C</li>
	 * <li>SELECT ALL nodes where connectorID is A, connectionType is B, and connectionName is C</li>
	 * </ul>
	 *
	 *
	 *
	 * @param connectorID
	 *          The connectorID. ex: cloudstreamsgeneric
	 * @param connectionType
	 *          The type of the connection, ex: gcpq, gcpr, msmq. Can be null to search all connection types.
	 * 
	 * @param connectionName
	 *          if provided - make sure the node references the specified connectionName as well as the connectorID AND connectionType
	 * 
	 * @param connNameFilter
	 *          optional name pattern matching filter on node name
	 * 
	 * @param connNodeStateFilter
	 *          optional filter to filter out listener nodes list based on the state of listener node.
	 * 
	 * @return a list of listener nodes OR empty list if no results
	 */

	public List<CloudStreamsListenerNode> listListenerNodes(String connectorID, String connectionType, String connectionName,
			String connNameFilter, String connNodeStateFilter) {
		// Iterates the cache but re-reads each node from the namespace. Cached names whose node is
		// gone or is not a listener are skipped.
		List<CloudStreamsListenerNode> nodeNames = new ArrayList<CloudStreamsListenerNode>();

		NodeFilter filter = new NodeFilter(connNameFilter, connNodeStateFilter);
		Map<String, NodeEntry> snapshot;
		synchronized (allNodes) {
			snapshot = new HashMap<String, NodeEntry>(allNodes);
		} // End synchronized(allNodes)
		Iterator<Map.Entry<String, NodeEntry>> ite = snapshot.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry<String, NodeEntry> entry = ite.next();
			NodeEntry nodeEntry = entry.getValue();
			NSNode nsNode = Namespace.current().getNode(entry.getKey());
			if (nsNode != null && nsNode instanceof CloudStreamsListenerNode) {
				CloudStreamsListenerNode connNode = (CloudStreamsListenerNode) nsNode;
				String nodeConnectionType = connNode.getConnectionType(); // gcpq, gcpr, msmq
				String nodeConnectionName = connNode.getConnectionName();
				// The name and state filter is applied before any of the connector criteria.
				if (!filter.matches(connNode)) {
					continue;
				}
				// With both connectionType and connectionName null, connectorID alone decides,
				// using the cached entry. A null connectorID matches only entries whose
				// connectorID is null.
				if (connectionType == null && connectionName == null) {
					// ONLY search the NodeEntries (fast) to match on admin required connectorID and connectionType
					if (nodeEntry.matchesType(connectorID, nodeConnectionType)) {
						nodeNames.add(connNode);
						continue;
					} // end if
				} else if (connectionType != null && connectionName == null) {
					// slightly more expensive search with 1 additional filter on connectionType
					if (nodeConnectionType.equals(connectionType) && (connectorID == null || nodeEntry.matchesType(connectorID, connectionType))) {
						nodeNames.add(connNode);
						continue;
					} // END IF
				} else if (connectionType == null && connectionName != null) {
					if (connectionName.equals(nodeConnectionName) && (connectorID == null || nodeEntry.matchesType(connectorID, nodeConnectionType))) {
						nodeNames.add(connNode);
						continue;
					} // END IF
				} else if (connectionType != null && connectionName != null) {
					if (connectionName.equals(nodeConnectionName) && nodeConnectionType.equals(connectionType)
							&& (connectorID == null || nodeEntry.matchesType(connectorID, nodeConnectionType))) {
						nodeNames.add(connNode);
						continue;
					} // END IF
				} // END IF
				// no filter in place - select all
				if (connectorID == null && connectionType == null && connectionName == null) {
					nodeNames.add(connNode);
				} // End if
			} // end if
		} // end while

		// Never null; the list is empty when nothing matches.
		return nodeNames;
	} // end public List<CloudStreamsListenerNode> listListenerNodes(...)

	/** ====================================================== */
	/**
	 * Inner class to hold connectorID/connectionType of all nodes in cache and perform convenience checks
	 *
	 */
	private class NodeEntry {

		private String connectorID; // the connector ID (cloudstreamsgeneric, jms etc)
		private String connectionType; // a provider/connector value such as gcpq, gcpr, msmq (for cloudstreamsgeneric)

		/**
		 * Construct the entry
		 * 
		 * @param connectorID
		 *          the connectorID (cloudstreams)
		 * @param connectionType
		 *          the specific type of cloudstreams (gcpq, gcpr, msmq etc)
		 */
		public NodeEntry(String connectorID, String connectionType) {
			this.connectorID = connectorID;
			this.connectionType = connectionType;
		}

		/**
		 * For example, connectorID "jms" and type "x" give "jms:x"; a null part prints as "null".
		 */
		private String entryValue() {
			return this.connectorID + ":" + this.connectionType;
		}

		@Override
		public int hashCode() {
			// Consistent with equals, since equal fields produce equal strings.
			return entryValue().hashCode();
		}

		@Override
		/**
		 * This equals match considers both properties of the object
		 */
		public boolean equals(Object o) {
			if (o == null || !(o instanceof NodeEntry)) {
				return false;
			} // end if
			NodeEntry entry = (NodeEntry) o;

			return eq(this.connectorID, entry.connectorID) && eq(this.connectionType, entry.connectionType);

		}

		/**
		 * Check if the connectorID and connectionType in this entry match those of the supplied entry
		 * 
		 * @param entry
		 * @return true if both property values match exactly and false otherwise.
		 */
		public boolean matchesType(NodeEntry entry) {
			if (entry == null) {
				return false;
			} // END IF
			return eq(this.connectorID, entry.connectorID) && eq(this.connectionType, entry.connectionType);
		}

		/**
		 * Check if the connectorID and connectionType in this entry match the supplied connectorID and connectionType
		 * 
		 * @param connectorID
		 * @param connectionType
		 * @return true if both property values match exactly and false otherwise.
		 */
		public boolean matchesType(String connectorID, String connectionType) {
			return eq(this.connectorID, connectorID) && eq(this.connectionType, connectionType);
		}

		/**
		 * For debugging print
		 */
		@Override
		public String toString() {
			return entryValue();
		}

		/**
		 * Check the equality of two values that may be null.
		 * 
		 * @param o1
		 * @param o2
		 * @return return true if both Objects are null. Or return if NOT NULL o1.equal(o2)
		 */
		private boolean eq(Object o1, Object o2) {

			// Null-safe: two nulls are equal, and a null never equals a non-null value.
			return o1 == null ? o2 == null : o1.equals(o2);
		}

	} // end private class

	// ====================================================
	// Convenience methods for changing state of listener
	// ====================================================

	/**
	 * Set listener state.
	 * 
	 * @param listenerAlias
	 * @param listenerState
	 * @throws DetailedException
	 */
	public static void setListenerState(String listenerAlias, String listenerState) throws DetailedException {
		// Only "enabled" and "disabled" are accepted, and case matters. Null and any other value
		// throw.
		if (listenerState == null) {
			throw new DetailedException(
					ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0037").getMessage(InvokeState.getCurrentLocale()));
		} // end if

		if (listenerState.equals("enabled")) {
			CloudStreamsListenerNode listenerNode = getManager().getListenerNode(listenerAlias);
			// A listener already in the requested state is left untouched, and its recorded error
			// is not cleared.
			if (listenerNode.isListenerEnabled()) {
				return;
			} // end if
			synchronized (listenerNode) {
				listenerNode.enable();
				// A successful state change clears any recorded error.
				listenerNode.setError(null);
			} // end sync
		}
		else if (listenerState.equals("disabled")) {
			CloudStreamsListenerNode listenerNode = getManager().getListenerNode(listenerAlias);
			if (!listenerNode.isListenerEnabled()) {
				return;
			} // end if
			synchronized (listenerNode) {
				listenerNode.disable();
				listenerNode.setError(null);
			} // end sync
		}
		else {
			throw new DetailedException(ICloudStreamsLogger.LISTENER_LOG_RES
					.newMessage("0504.0038", new String[] { listenerState }).getMessage(InvokeState.getCurrentLocale()));
		} // end if
	} // end public static void setListenerState(String listenerAlias, String listenerState)

	/**
	 * Set listener state and persist the state in listener/field group
	 * 
	 * @param listenerAlias
	 * @param listenerState
	 * @param persistNode
	 * @throws DetailedException
	 */
	public static void setListenerState(String listenerAlias, String listenerState, boolean persistNode) throws DetailedException {
		// Same rules as the two-argument form, but persistNode is passed on to enable or disable.
		if (listenerState == null) {
			throw new DetailedException(
					ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0037").getMessage(InvokeState.getCurrentLocale()));
		} // end if

		if (listenerState.equals("enabled")) {
			CloudStreamsListenerNode listenerNode = getManager().getListenerNode(listenerAlias);
			if (listenerNode.isListenerEnabled()) {
				return;
			} // end if

			synchronized (listenerNode) {
				listenerNode.enable(persistNode);
				listenerNode.setError(null);
			} // end sync
		}
		else if (listenerState.equals("disabled")) {
			CloudStreamsListenerNode listenerNode = getManager().getListenerNode(listenerAlias);
			if (!listenerNode.isListenerEnabled()) {
				return;
			} // end if

			synchronized (listenerNode) {
				listenerNode.disable(persistNode);
				listenerNode.setError(null);
			} // end sync
		}
		else {
			throw new DetailedException(ICloudStreamsLogger.LISTENER_LOG_RES
					.newMessage("0504.0038", new String[] { listenerState }).getMessage(InvokeState.getCurrentLocale()));
		} // end if
	} // end public static void setListenerState(String listenerAlias, String listenerState, boolean persistNode)

	/**
	 * Determine the listener state from listener/field group
	 * 
	 * @param listenerAlias
	 * @throws DetailedException
	 */
	public static boolean isListenerEnabled(String listenerAlias) throws DetailedException {
		CloudStreamsListenerNode listenerNode = getManager().getListenerNode(listenerAlias);
		return listenerNode.isListenerEnabled();
	} // end public static boolean isListenerEnabled(String listenerAlias)

	// ====================================================
	// Simple node filter to filter out listener nodes based on
	// their name and state (enabled/disabled).
	// ====================================================
	class NodeFilter {
		private String nameFilter;
		private String state;
		private Pattern pattern;

		public NodeFilter(String nameFilter, String state) {
			// Empty strings count as no filter.
			this.nameFilter = StringUtil.isEmpty(nameFilter) ? null : nameFilter;
			this.state = StringUtil.isEmpty(state) ? null : state;

			if (this.nameFilter != null) {
				// We only support simple support for *.
				String[] parts = nameFilter.split("\\*", -1);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < parts.length; i++) {
					sb.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
				}
				String filterString = sb.toString();
				filterString = "^" + filterString + "$";
				pattern = Pattern.compile(filterString);
			} // end if
		} // end public NodeFilter(String nameFilter, String state)

		public boolean matches(CloudStreamsListenerNode node) {
			return matchName(node) && matchState(node);
		} // end public boolean matches(CloudStreamsListenerNode node)

		private boolean matchName(CloudStreamsListenerNode node) {
			// If name was not specified, then match everything.
			if (pattern == null) {
				return true;
			} // end if

			// The node name must match the regular expression specified.
			String nodeName = node.getNodeName();
			return pattern.matcher(nodeName).matches();
		} // end private boolean matchName(CloudStreamsListenerNode node)

		private boolean matchState(CloudStreamsListenerNode node) {
			// If node state has not been given, then match everything.
			if (state == null) {
				return true;
			} // end if

			// Any state value other than "enabled" or "disabled" matches no node.
			return (("enabled".equals(state) && node.isListenerEnabled()) || ("disabled"
					.equals(state) && !node.isListenerEnabled()));
		} // end private boolean matchState(CloudStreamsListenerNode node)
	} // end class NodeFilter
}
