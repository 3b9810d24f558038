package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.ConnectionMetadataService;
import com.zallador.cloudstreams.metadata.GroupField;
import com.zallador.cloudstreams.ns.dynamic.CloudstreamsDynamicConnectionDataNode;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.NSPluginNodeFactory;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Values;
import com.wm.util.security.WmSecureString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Namespace plugin factory for "CloudConnectionNode" assets. It creates, updates and deletes
 * connection nodes, moves encrypted properties into Passman, and keeps dynamic connection nodes in
 * memory only.
 */
public class CloudstreamConnectionDataNodeFactory implements NSPluginNodeFactory {
	
	// Function parameter names from Namespace
	private static final String NODE_NSNAME = "node_nsName";
	private static final String NODE_PKG = "node_pkg";
	
	// Services
	private static final String DELETE_NODE_SERVICE = "wm.server.ns:deleteNode";
	
	private static final String displayNameKey = "CloudConnectionNode.displayName";
	private static final String displayInfoKey = "CloudConnectionNode.displayInfo";
	
	// In Memory nodes of Dynamic Connections
	private static Map<String,CloudstreamsDynamicConnectionDataNode> dynamicNodes = null;
		
	
	public String getNSType() {
		return "CloudConnectionNode";
	}
	
	/**
	 * Returns a resource key, not display text; the locale is ignored.
	 */
	public String getDisplayName(Locale l) {
		return displayNameKey;
	}
	public String getDisplayInfo(Locale l) {
		return displayInfoKey;
	}

	@Override
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
		// Nodes built from a stored definition get action source 1; createNode and deleteNode use
		// 2.
		CloudstreamConnectionDataNode n = new CloudstreamConnectionDataNode(Namespace.current(), pkg, name);
		if (nodeDef != null) {
			n.setValues(nodeDef);
		}
		n.setNSName(name);
		n.setActionSource(CloudstreamConnectionDataNode.ACTION_FROM_SERVER);
		return n;
	}

	/**
	 * Alias must be a valid namespace name and the package must exist. The node starts disabled,
	 * and its encrypted values are replaced by Passman handles before it is saved.
	 */
	public static void createNode( String connectionAlias, String packageName, String connectorID,
			String providerName, String connectionType, IData connectionGroupProperties, IData connectionManagerProperties, String formattableFields)
			throws DetailedException {
		
		String error = NSName.validateName(connectionAlias);
		if (error != null) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0009", new String[]{connectionAlias, error}).getMessage(InvokeState.getCurrentLocale()));
		}
		
		Package pkg = PackageManager.getPackage(packageName);
		if (pkg == null) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0010", new String[]{packageName}).getMessage(InvokeState.getCurrentLocale()));
		}
		
		NSName nodeNSName = NSName.create(connectionAlias);
		CloudstreamConnectionDataNode n = new CloudstreamConnectionDataNode(Namespace.current(), pkg, nodeNSName);
		// this node will be saved to store once all update activities are complete
		n.setConnectorID(connectorID);
		n.setProviderName(providerName);
		n.setConnectionType(connectionType);
		// Encrypted values are replaced in the caller's IData itself, so the caller's copy holds
		// handles afterwards.
		String[] passmanHandles = replacePasswordsWithPassmanHandles(packageName, providerName, connectorID,
				connectionType, connectionAlias, connectionGroupProperties, formattableFields);
		n.setConnectionGroupProperties(connectionGroupProperties);
		n.setPassmanHandles(passmanHandles);
		n.setConnectionManagerProperties(connectionManagerProperties);
		n.setEnabled(false);
		n.setError(null);
		if(Objects.nonNull(formattableFields) && !formattableFields.isEmpty()) {
			// Splits on commas with optional whitespace: "a, b ,c" gives {a, b, c}. Set.of throws
			// on duplicates such as "a,a".
			n.setFormattableFields(Set.of(formattableFields.split("\\s*,\\s*" )));
		}else {
			n.setFormattableFields(Collections.emptySet());
		}
		n.setActionSource(CloudstreamConnectionDataNode.ACTION_FROM_IRT);
		CloudstreamNodeUtil.createNewNode(n);
	}
	
	/**
	 * Stores each encrypted property in Passman and returns the handles in cursor order. It may
	 * return an empty array. Skipped keys are found by a substring test on the raw list, so key
	 * "pass" is also skipped when the list holds "password".
	 */
	public static String[] replacePasswordsWithPassmanHandles(String packageName, String providerName, String connectorID, 
			String connectionType, String connectionAlias, IData connectionGroupProperties, String formattableFields ) throws DetailedException {

		ArrayList<String> passmanHandlesList = new ArrayList<String>();

		try {
			
			ConnectionMetadataService connectionMetadataService = new CloudStreamsConnectionMetadataService(providerName, connectorID, connectionType);

			// Get keys of connection group properties using IDataCursor interface. Check isEncrypted flag for each property and
			// replace encrypted field with Passman handle
			IDataCursor groupPropCursor = connectionGroupProperties.getCursor();
			while (groupPropCursor.next()) { 
				String propertyKey = groupPropCursor.getKey();
				if(Objects.nonNull(formattableFields) && formattableFields.contains(propertyKey)) {
					continue;
				}
				String propertyValue = ValuesEmulator.getString(connectionGroupProperties, propertyKey);
				GroupField connectionField = connectionMetadataService.getConnectionField(propertyKey);
				Boolean isEncrypted = connectionField.isEncrypted();

				// isEncrypted flag will be true for password field, authentication token field etc
				if (isEncrypted) {
					// Example: alias "conn1" and key "password" give handle "conn1.password",
					// stored under "com.zallador.cloudstream.conn1.password" in the package's
					// Passman area.
					String passwordHandle = connectionAlias + "." + propertyKey;
					try {
						OutboundPasswordManager.storePassword(packageName, "com.zallador.cloudstream." + passwordHandle, new WmSecureString(propertyValue));
					}
					catch (PasswordManagerException pme) {
						// A Passman failure stops the loop. Properties handled before it keep
						// their handles and their stored passwords.
						throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0106").getMessage(InvokeState.getCurrentLocale()),pme);
					}	
					ValuesEmulator.put(connectionGroupProperties, propertyKey, passwordHandle);
					passmanHandlesList.add(passwordHandle);
				}
			}
			groupPropCursor.destroy();
		}catch (ConnectionMetadataException cme) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0111", new String[]{connectionAlias}).getMessage(InvokeState.getCurrentLocale()),cme);
		}
		return passmanHandlesList.toArray(new String[0]);
	}
	
	/*
	 * Updates the connection manager properties and passman handles of a connection.
	 */
	@Deprecated
	public static void updateNode(String name, IData[] connectionGroupProperties,
			String[] passmanHandles, IData connectionManagerProperties) throws DetailedException {

		CloudstreamConnectionDataNode cdn = CloudstreamConnectionDataNodeManager.getConnectionDataNode(name);
		
		// Locking the node serializes this with other updates and deletes of the same node.
		synchronized (cdn) {
			// update connection manager properties and passman handles of connection
			cdn.setConnectionManagerProperties(connectionManagerProperties);
			cdn.setPassmanHandles(passmanHandles);
			CloudstreamNodeUtil.saveNode(cdn);
		}
	}
	
	/*
	 * Updates a disabled CloudStreams connection asset, storing changed encrypted fields in Passman.
	 * 
	 * */
	public static void updateNode(String connectionAlias, IData connectionGroupProperties,
			IData connectionManagerProperties, ArrayList<String> changedPasswordFields, String connectionType, String formattableFields) throws DetailedException {

		CloudstreamConnectionDataNode cdn = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
		String connectorID = cdn.getConnectorID();
		String providerName = cdn.getProviderName();
		// A null connection type keeps the node's current type.
		connectionType = connectionType != null ? connectionType : cdn.getConnectionType();
		// The enabled check and all changes share one lock, so the node cannot be enabled between
		// the check and the save.
		synchronized (cdn) {
			// check if connection is not enabled and update connection manager properties and passman handles of connection
			if (cdn.isConnectionEnabled()) {
				throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0056", new String[]{connectionAlias}).getMessage(InvokeState.getCurrentLocale()));
			}

			cdn.setConnectionGroupProperties(connectionGroupProperties);
			cdn.setConnectionManagerProperties(connectionManagerProperties);
			cdn.setConnectionType(connectionType);
			String[] passmanHandles = updatePasswordsInPassmanStore(cdn.getPackageName(), providerName, connectorID, 
			connectionType, connectionAlias, connectionGroupProperties, changedPasswordFields, formattableFields);
			cdn.setPassmanHandles(passmanHandles);
			if(Objects.nonNull(formattableFields) && !formattableFields.isEmpty()) {
				cdn.setFormattableFields(Set.of(formattableFields.split("\\s*,\\s*" )));
			}else {
				cdn.setFormattableFields(Collections.emptySet());
			}
			CloudstreamNodeUtil.saveNode(cdn);		
		}
	}
	
	/**
	 * Only fields named in changedPasswordFields are written to Passman. Unchanged encrypted
	 * fields keep their existing entry but still get their handle back in the properties and the
	 * returned list. The list must not be null.
	 */
	private static String[] updatePasswordsInPassmanStore(String packageName, String providerName,
			String connectorID, String connectionType, String connectionAlias, IData connectionGroupProperties,
			ArrayList<String> changedPasswordFields, String formattableFields) throws DetailedException {
		
		ArrayList<String> passmanHandlesList = new ArrayList<String>();
		try {
			ConnectionMetadataService connectionMetadataService = new CloudStreamsConnectionMetadataService(
					providerName, connectorID, connectionType);

			// Get keys of connection group properties using IDataCursor interface. Check
			// isEncrypted flag for each property and replace encrypted field with Passman
			// handle
			IDataCursor groupPropCursor = connectionGroupProperties.getCursor();
			while (groupPropCursor.next()) {
				String propertyKey = groupPropCursor.getKey();
				if(Objects.nonNull(formattableFields) && formattableFields.contains(propertyKey)) {
					// A changed formattable field has its Passman entry under the same handle
					// removed. Its value stays in plain form, and a failed removal is only logged.
					if (changedPasswordFields.contains(propertyKey)) {
						// remove old password from Passman
						String passwordHandle = connectionAlias + "." + propertyKey;
						try {
							OutboundPasswordManager.removePassword(packageName,
									"com.zallador.cloudstream." + passwordHandle);
						} catch (PasswordManagerException e) {
							ICloudStreamsLogger.connectionLogger.warn("0502.0229", "Could not remove handle " + passwordHandle + " from Passman while updating " + connectionAlias);
						}
					}
					continue;
				}
				String propertyValue = ValuesEmulator.getString(connectionGroupProperties, propertyKey);
				GroupField connectionField = connectionMetadataService.getConnectionField(propertyKey);
				Boolean isEncrypted = connectionField.isEncrypted();
				// isEncrypted flag will be true for password field, authentication token field
				// etc
				if (isEncrypted) {
					String passwordHandle = connectionAlias + "." + propertyKey;
					if (changedPasswordFields.contains(propertyKey)) {
						try {
							OutboundPasswordManager.storePassword(packageName,
									"com.zallador.cloudstream." + passwordHandle,
									new WmSecureString(propertyValue));
						} catch (PasswordManagerException pme) {
							throw new DetailedException(
									ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0106")
											.getMessage(InvokeState.getCurrentLocale()),
									pme);
						}
					}
					ValuesEmulator.put(connectionGroupProperties, propertyKey, passwordHandle);
					passmanHandlesList.add(passwordHandle);
				}
			}
			groupPropCursor.destroy();
		} catch (ConnectionMetadataException cme) {
			throw new DetailedException(
					ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0111", new String[]{connectionAlias})
							.getMessage(InvokeState.getCurrentLocale()),
					cme);
		}
		return passmanHandlesList.toArray(new String[0]);
	}

	/**
	 * The node must be disabled. It is removed from the store and node cache first, then its
	 * Passman handles are cleared, then a server package's stored description is deleted. Steps
	 * already done are not undone if a later one fails. Every failure, including the enabled
	 * check, is reported as one message with the original cause.
	 */
	public static void deleteNode(CloudstreamConnectionDataNode node) throws DetailedException {
		try {
			// check if connection is not enabled and then delete node
			synchronized (node) {
				if (node.isConnectionEnabled()) {
					// connection cannot be deleted if it is not disabled so throw error message
					// accordingly
					throw new Exception(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0059").getMessage(InvokeState.getCurrentLocale()));
				}
				node.setActionSource(CloudstreamConnectionDataNode.ACTION_FROM_IRT);
				// first remove it from Asset Store
				NSName nodeNameNS = node.getNSName();
				NSPackage pkg = node.getPackage();
				String packageName = pkg.getName();
				// call server service wm.server.ns:deleteNode to remove asset from store as
				// well as from cache (Node manager)
				ISServiceProxy.deleteNode(nodeNameNS.getFullName(), packageName);
				// clean passman handles for connection
				node.cleanPassmanHandles();
				// if package is a server package then use it for deleting asset
				if (pkg instanceof Package) {
					((Package) pkg).getStore().deleteDescription(nodeNameNS);
				}
			}
		}catch (Throwable t) {
			// this throws common message for all cases
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0011", new String[]{node.getNodeName()}).getMessage(InvokeState.getCurrentLocale()), t);
		}
	}
	
	public static void deleteNode(String name) throws DetailedException {
		CloudstreamConnectionDataNode cdn = CloudstreamConnectionDataNodeManager.getConnectionDataNode(name);
		deleteNode(cdn);
	}
	
	/**
	 * Keyed by NSName.toString(), so lookups must use that same form. Adding a node with an
	 * existing name replaces it. Map access is synchronized on the factory class.
	 */
	public static synchronized void addDynamicNode(CloudstreamsDynamicConnectionDataNode connectionNode) {
		if (dynamicNodes == null) {
			dynamicNodes = new HashMap<String, CloudstreamsDynamicConnectionDataNode>();
		}
		dynamicNodes.put(connectionNode.getNSName().toString(), connectionNode);
	}
	
	public static synchronized void removeDynamicNode(String nsName) {
		if (dynamicNodes != null) {
			dynamicNodes.remove(nsName);
		}
	}
	
	/**
	 * Returns null when no dynamic node was ever added or the alias is unknown.
	 */
	public static synchronized CloudstreamConnectionDataNode getDynamicNode(String connectionAlias) {
		if (dynamicNodes != null) {
			return dynamicNodes.get(connectionAlias);
		}
		return null;
	}
}
