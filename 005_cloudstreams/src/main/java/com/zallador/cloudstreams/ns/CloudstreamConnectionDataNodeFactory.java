/*
 * Defines the namespace node type for cloud connections and the static operations that create,
 * update and delete those nodes. New nodes are built from caller input, while createFromNodeDef
 * rebuilds a node from its stored definition. Before a node is saved, each group property that the
 * connector metadata marks as encrypted is written to the outbound password store. Its value is
 * then replaced by a handle, so the node's properties hold handles and not the secrets. Update and
 * delete lock the node object and refuse to act while the connection is enabled.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.ConnectionMetadataService;
import com.zallador.cloudstreams.metadata.GroupField;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordManager;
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
import java.util.Locale;

public class CloudstreamConnectionDataNodeFactory implements NSPluginNodeFactory {

	private static final String NODE_NSNAME = "node_nsName";
	private static final String NODE_PKG = "node_pkg";
	private static final String DELETE_NODE_SERVICE = "wm.server.ns:deleteNode";

	// Display name and info 
	private static final String displayNameKey = "CloudConnectionNode.displayName";
	private static final String displayInfoKey = "CloudConnectionNode.displayInfo";

	@Override
	public String getNSType() {
		return "CloudConnectionNode";
	}

	@Override
	public String getDisplayName(Locale l) {
		// Returns the resource key, not localized text, whatever the locale.
		return displayNameKey;
	}

	@Override
	public String getDisplayInfo(Locale l) {
		return displayInfoKey;
	}

	@Override
	public NSNode createFromNodeDef(com.wm.app.b2b.server.Package pkg, NSName name, Values nodeDef) {
		CloudstreamConnectionDataNode n = new CloudstreamConnectionDataNode(Namespace.current(), pkg, name);
		if (nodeDef != null)
			n.setValues(nodeDef);

		// make sure we're in sync
		n.setNSName(name);
 
		// Marks the node as coming from the server load path, unlike nodes built by createNode,
		// which are marked as user actions.
		n.setActionSource(CloudstreamConnectionDataNode.ACTION_FROM_SERVER);

		return n;
	}
	
	/**
	 * Rejects an invalid alias or an unknown package before anything is built, so a failed check
	 * leaves no passwords stored. Passwords are stored before the node itself is created, and the
	 * node starts disabled with no error.
	 */
	public static void createNode(String connectionAlias, String packageName, String connectorID, String providerName, String connectionType, IData connectionGroupProperties, IData connectionManagerProperties) throws DetailedException {
		// Validate name
		String error = NSName.validateName(connectionAlias);
		if (error != null) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0009", new String[] { connectionAlias, error }).getMessage(InvokeState.getCurrentLocale()));
		}

		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(packageName);
		if (pkg == null)
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0010", new String[] { packageName }).getMessage(InvokeState.getCurrentLocale()));

		NSName nodeNSName = NSName.create(connectionAlias);

		CloudstreamConnectionDataNode n = new CloudstreamConnectionDataNode(Namespace.current(), pkg, nodeNSName);
		
		n.setConnectorID(connectorID);
		n.setProviderName(providerName);
		n.setConnectionType(connectionType);
		
		// Store the encrypted fields in passman and keep their handles
		String[] passmanHandles =  replacePasswordsWithPassmanHandles(packageName, providerName, connectorID, connectionType, connectionAlias, connectionGroupProperties);
	
		
		n.setConnectionGroupProperties(connectionGroupProperties);
		n.setPassmanHandles(passmanHandles);
		n.setConnectionManagerProperties(connectionManagerProperties);
		n.setEnabled(false); // is disabled by default
		n.setError(null);

		n.setActionSource(CloudstreamConnectionDataNode.ACTION_FROM_IRT);

		CloudstreamNodeUtil.createNewNode(n);
	}
	
	/**
	 * Walks every group property and asks the connector metadata whether it is encrypted. Each
	 * encrypted value is stored in passman under the fixed prefix plus the handle, and the
	 * property is overwritten with the handle. Returns the handles in cursor order, or an empty
	 * array when no field is encrypted. A metadata lookup failure or a password store failure
	 * stops the walk with a DetailedException, and fields already stored stay stored.
	 */
	private static String[] replacePasswordsWithPassmanHandles(String packageName, String providerName, String connectorID, String connectionType, String connectionAlias, IData connectionGroupProperties) throws DetailedException {
		// Get all password fields so we can store them
		// Get password handles and store the encrypted value since it's being created
		ArrayList<String> passmanHandlesList = new ArrayList<String>();
		try {
			// Get connection field metadata
			ConnectionMetadataService connectionMetadataService = new CloudStreamsConnectionMetadataService(providerName, connectorID, connectionType);
			IDataCursor groupPropCursor =  connectionGroupProperties.getCursor();
			try {
			while (groupPropCursor.next()) {
				String propertyKey = groupPropCursor.getKey();
				String propertyValue = ValuesEmulator.getString(connectionGroupProperties, propertyKey);
				GroupField connectionField = connectionMetadataService.getConnectionField(propertyKey);
				Boolean isEncrypted = connectionField.isEncrypted();
	
				if (isEncrypted) {
					// Alias "conn1" with field "password" gives handle "conn1.password". It is
					// stored under "com.zallador.cloudstream.conn1.password".
					String passwordHandle = connectionAlias + "." + propertyKey;
	
					// store the password in passman
					try {
						OutboundPasswordManager.storePassword(packageName, "com.zallador.cloudstream." + passwordHandle, new WmSecureString(propertyValue));
	
					} catch (PasswordManagerException pme) {
						throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
						.newMessage("0502.0106").getMessage(InvokeState.getCurrentLocale()), pme);
					}
	
					// Store passman handle field in connection group properties
					ValuesEmulator.put(connectionGroupProperties, propertyKey, passwordHandle);
					passmanHandlesList.add(passwordHandle);
				}
			}
			} finally {
				// The cursor is released even when a store or metadata failure ends the loop
				// early.
				groupPropCursor.destroy();
			}
		} catch (ConnectionMetadataException cme) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0111", new String[] { connectionAlias }).getMessage(InvokeState.getCurrentLocale()), cme);
		}

		return passmanHandlesList.toArray(new String[0]);
	}

	@Deprecated
	public static void updateNode(String name, IData[] connectionGroupProperties, String[] passmanHandles, IData connectionManagerProperties) throws DetailedException {
		CloudstreamConnectionDataNode cdn = CloudstreamConnectionDataNodeManager.getConnectionDataNode(name);
		synchronized (cdn) {
			cdn.setConnectionManagerProperties(connectionManagerProperties);
			cdn.setPassmanHandles(passmanHandles);
			CloudstreamNodeUtil.saveNode(cdn);
		}
	}
	
	/**
	 * Connector ID, provider and type are read from the existing node, so an update cannot change
	 * them. The enabled check and all writes happen under the node's monitor, the same lock that
	 * state changes and deletion take.
	 */
	public static void updateNode(String connectionAlias, IData connectionGroupProperties, IData connectionManagerProperties, ArrayList<String> changedPasswordFields) throws DetailedException {

		CloudstreamConnectionDataNode cdn = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
		String connectorID = cdn.getConnectorID();
		String providerName = cdn.getProviderName();
		String connectionType = cdn.getConnectionType();

		synchronized (cdn) {

			if (cdn.isConnectionEnabled()) {// if it is not disabled

				throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
						.newMessage("0502.0056", new String[] { connectionAlias }).getMessage(InvokeState.getCurrentLocale()));
			}

			cdn.setConnectionGroupProperties(connectionGroupProperties);
			cdn.setConnectionManagerProperties(connectionManagerProperties);
			// Only fields named in changedPasswordFields are re-stored, yet every encrypted field
			// ends up as a handle in the properties and the handle list.
			String[] passmanHandles = updatePasswordsInPassmanStore(cdn.getPackageName(), providerName, connectorID, connectionType, connectionAlias, connectionGroupProperties,
					changedPasswordFields);
			cdn.setPassmanHandles(passmanHandles);
			CloudstreamNodeUtil.saveNode(cdn);
		}
	}

	/**
	 * Example: encrypted fields "password" and "token" with changedPasswordFields ["password"] for
	 * alias "c1". Only the "password" value is written to passman, yet both properties become
	 * "c1.password" and "c1.token", and both handles are returned. The comparison uses the
	 * property key, so the names in changedPasswordFields must match the keys exactly.
	 */
	private static String[] updatePasswordsInPassmanStore(String packageName, String providerName, String connectorID, String connectionType, String connectionAlias, IData connectionGroupProperties, ArrayList<String> changedPasswordFields) throws DetailedException {
		
		// Store only the changed password fields; keep handles for all of them
		ArrayList<String> passmanHandlesList = new ArrayList<String>();
		try {
			ConnectionMetadataService connectionMetadataService = new CloudStreamsConnectionMetadataService(
					providerName, connectorID, connectionType);
			IDataCursor groupPropCursor = connectionGroupProperties.getCursor();
			while (groupPropCursor.next()) {
				String propertyKey = groupPropCursor.getKey();
				String propertyValue = ValuesEmulator.getString(connectionGroupProperties, propertyKey);
				com.zallador.cloudstreams.metadata.GroupField  connectionField = connectionMetadataService.getConnectionField(propertyKey);
				Boolean isEncrypted = connectionField.isEncrypted();

				if (isEncrypted) {
					String passwordHandle = connectionAlias + "." + propertyKey;

					if (changedPasswordFields.contains(propertyKey )) {

						// Need to store in passman
						try {
							OutboundPasswordManager.storePassword(packageName, "com.zallador.cloudstream." + passwordHandle,
									new WmSecureString(propertyValue));
						} catch (PasswordManagerException pme) {
							throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
									.newMessage("0502.0106").getMessage(InvokeState.getCurrentLocale()), pme);
						}
					}
					ValuesEmulator.put(connectionGroupProperties, propertyKey, passwordHandle);
					passmanHandlesList.add(passwordHandle);

				}
			}

			groupPropCursor.destroy();
		} catch (ConnectionMetadataException cme) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0111", new String[] { connectionAlias }).getMessage(InvokeState.getCurrentLocale()), cme);
		}
		return passmanHandlesList.toArray(new String[0]);
	}

	

	/**
	 * Every failure, including the refusal to delete an enabled connection, is wrapped in a single
	 * DetailedException that names the connection.
	 */
	public static void deleteNode(String name) throws DetailedException {
		CloudstreamConnectionDataNode cdn = CloudstreamConnectionDataNodeManager.getConnectionDataNode(name);
		try {
			synchronized (cdn) {

				if (cdn.isConnectionEnabled()) {// if it is not disabled
					throw new Exception(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0059").getMessage(InvokeState.getCurrentLocale()));
				}

				// Marks the deletion as a user action before the node is removed.
				cdn.setActionSource(CloudstreamConnectionDataNode.ACTION_FROM_IRT);

				NSName nodeNameNS = cdn.getNSName();
				NSPackage pkg = cdn.getPackage();
				String packageName = pkg.getName();

				// Steps run in this order: the namespace node is removed through the service
				// proxy, then its passman entries are cleared, then its stored description is
				// deleted when the package is a server package.
				ISServiceProxy.deleteNode(nodeNameNS.getFullName(), packageName);
				cdn.cleanPassmanHandles();

				if (pkg instanceof com.wm.app.b2b.server.Package) {
					((com.wm.app.b2b.server.Package) pkg).getStore().deleteDescription(nodeNameNS);
				}
			}
		} catch (Throwable e) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0011", new String[] { name }).getMessage(InvokeState.getCurrentLocale()), e);
		}
	}

}
