/*
 * Builds, enables and registers dynamic connection nodes for one service node, taking the
 * connector, package, namespace and connection type from that service node. One build call fills
 * four per-instance collections: caller values, fallback defaults, password-manager handles and
 * the names of missing required inputs. builtioConnectionData checks a $connection structure
 * against the connector's metadata fields, while inlineConnectionData walks the custom connection
 * groups and can start from an existing alias node. Both store each given encrypted value in the
 * outbound password manager and keep only the handle in the properties. If inputs are missing,
 * they remove the stored passwords and throw. Otherwise they enable the node, clean up and throw
 * if that fails, and register the node only on success. getDynamicNode builds a disabled node
 * straight from supplied properties.
 */
package com.zallador.cloudstreams.ns.dynamic;

import com.zallador.cloudstreams.client.common.CustomConnectionGroup;
import com.zallador.cloudstreams.client.common.CustomField;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.ConnectionMetadataService;
import com.zallador.cloudstreams.metadata.GroupField;
import com.zallador.cloudstreams.metadata.WrapperConfigFieldValue;
import com.zallador.cloudstreams.metadata.WrapperCustomField;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeFactory;
import com.zallador.cloudstreams.ns.CloudstreamNodeUtil;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.plm.CloudStreamsProvider;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.Namespace;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class creates dynamic connection node for Built-in CloudConnection,
 * Built-in Dynamic Cloud Connection and Inline Connection in the
 * CloudstreamServiceNode
 */
public class DynamicConnectionNodeFactory {
	private String connectorID;
	private String packageName;

	/**
	 * Values the caller supplied, keyed by field name. For encrypted fields, the value is the
	 * handle rather than the secret.
	 */
	private IDataMap inlineData;
	/**
	 * Default values for fields the caller left empty. These are merged under the caller values
	 * when the properties are built.
	 */
	private IDataMap defaultData;
	/**
	 * Handles without the "com.zallador.cloudstream." prefix, which is the same form stored in the
	 * node's properties.
	 */
	private List<String> passmanHandles;
	/**
	 * Names of required fields that were left empty, collected so that one error can report all of
	 * them together.
	 */
	private List<String> missingInputs;

	private String serviceNodeName;

	private NSPackage nsPackage;

	private Namespace namespace;

	/**
	 * Connection type from the service node's model. inlineConnectionData uses it, while
	 * builtioConnectionData reads its own type from $metadata.
	 */
	String connectionType;

	public DynamicConnectionNodeFactory(CloudstreamServiceNode cloudstreamServiceNode) {
		this.connectorID = cloudstreamServiceNode.getConnectorID();
		this.packageName = cloudstreamServiceNode.getPackageName();
		this.serviceNodeName = cloudstreamServiceNode.getNSName().getFullName();
		this.nsPackage = cloudstreamServiceNode.getPackage();
		this.namespace = cloudstreamServiceNode.getNamespace();
		this.connectionType = cloudstreamServiceNode.getServiceNodeModel().getConnectionType();

		// The collections start empty and are never cleared by the build methods, so a second
		// build on the same instance would carry over the first build's entries.
		inlineData = new IDataMap();
		defaultData = new IDataMap();
		passmanHandles = new ArrayList<String>();
		missingInputs = new ArrayList<String>();
	}

	/**
	 * @param connectionIData : Connection IData
	 * @return CloudstreamsDynamicConnectionDataNode Wraps the dynamic connection
	 *         node
	 * @throws DetailedServiceException : if there is any missing input for mandatory
	 *                                  fields and unable to create the dynamic
	 *                                  connection
	 *
	 */
	public CloudstreamsDynamicConnectionDataNode builtioConnectionData(IData connectionIData)
			throws DetailedServiceException {
		ICloudStreamsLogger.cloudServiceLogger.trace("0504.0053", new Object[] { serviceNodeName,
				Thread.currentThread().getId(), Thread.currentThread().hashCode() });
		// The type comes from $metadata/type. If $metadata or type is absent, it stays null and is
		// later defaulted by verifyConnectionType.
		IData metadata = IDataUtil.getIData(connectionIData.getCursor(), "$metadata");
		String connectionType = null;
		if (metadata != null)
			connectionType = IDataUtil.getString(metadata.getCursor(), "type");
		String value;
		// The node name is created before the loop because every password handle embeds it.
		NSName nodeNSName = CloudstreamNodeUtil.createConnectionNSName(null);
		try {
			connectionType = verifyConnectionType(connectionType);
			CloudStreamsProvider provider = CloudStreamsProviderManager.getInstance()
					.getProviderFromConnectorID(connectorID);
			if (provider == null) {
				ICloudStreamsLogger.cloudServiceLogger.error("0501.0010", connectorID);
				DetailedServiceException de = new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0501.0010", new String[] { connectorID }).getMessage(InvokeState.getCurrentLocale()));
				throw de;
			}
			ConnectionMetadataService connectionMetadataService = new CloudStreamsConnectionMetadataService(
					provider.getProviderName(), connectorID, connectionType);
			// The connector's metadata decides which fields are read. Keys in $connection that
			// match no field are ignored.
			Map<String, GroupField> configFields = connectionMetadataService.getConnectionFields();
			IDataCursor cursor = connectionIData.getCursor();
			for (GroupField groupField : configFields.values()) {
				String defaultVal;
				boolean isEncrypted;
				boolean isRequired;
				boolean isOverride;
				String fieldName = groupField.getKey();
				value = IDataUtil.getString(cursor, fieldName);
				// Only the two wrapper field kinds are handled. Any other kind is skipped and
				// never reaches the properties.
				if (groupField instanceof WrapperCustomField) {
					WrapperCustomField customfield = (WrapperCustomField) groupField;
					defaultVal = customfield.getValue();
					isEncrypted = customfield.isEncrypted();
					isRequired = customfield.isRequired();
					isOverride = customfield.isOverride();
				} else if (groupField instanceof WrapperConfigFieldValue) {
					WrapperConfigFieldValue configField = (WrapperConfigFieldValue) groupField;
					defaultVal = configField.getDefaultValue();
					isEncrypted = configField.isEncrypted();
					isRequired = configField.isRequired();
					isOverride = configField.isOverride();
				} else {
					continue;
				}
				// An empty value counts as missing only when the field is required, overridable,
				// and either has no default or is encrypted. For example, a required overridable
				// plain field with default "x" and no value is not missing and takes "x". The same
				// field marked encrypted is reported missing.
				if (isRequired && isOverride && (defaultVal == null || defaultVal.isEmpty() || isEncrypted)) {
					if (value == null || value.isEmpty()) {
						missingInputs.add(fieldName);
						continue;
					}
				}
				// Any encrypted field given a value is kept in the password manager, not in the
				// properties.
				if (isEncrypted && value != null && !value.isEmpty()) {
					// The handle is the node's full name plus "." plus the field name. The
					// password is stored under the prefix plus that handle. The property
					// then holds the handle without the prefix, which is also the recorded
					// handle.
					String handle = nodeNSName.getFullName() + "." + fieldName;
					try {
						// For node full name N and field "password", the store key is
						// "com.zallador.cloudstream.N.password", while the property and the
						// recorded handle are "N.password".
						String passmanHndle = "com.zallador.cloudstream." + handle;
						OutboundPasswordManager.storePassword(packageName, passmanHndle,
								new WmSecureString(value));
					} catch (PasswordManagerException e) {
						ICloudStreamsLogger.cloudServiceLogger.error("0502.0106");
						DetailedServiceException de = new DetailedServiceException(
								ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0502.0106", null)
										.getMessage(InvokeState.getCurrentLocale()));
						throw de;
					}
					value = handle;
					passmanHandles.add(value);
				}
				// A field with no value is written with its default, which may itself be null.
				if (value == null || value.isEmpty())
					defaultData.put(fieldName, defaultVal);
				else
					inlineData.put(fieldName, value);
			}
		} catch (CloudStreamsConnectorException e) {
			// Connector and metadata errors are rethrown carrying only their localized message.
			throw new DetailedServiceException(e.getLocalizedMessage());
		} catch (ConnectionMetadataException e) {
			throw new DetailedServiceException(e.getLocalizedMessage());
		}

		// This check runs after the loop, so every missing field is named at once. Passwords
		// already stored for the other fields are removed before throwing.
		if (!missingInputs.isEmpty()) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0532",
					missingInputs.toArray(new String[missingInputs.size()]));
			DetailedServiceException de = new DetailedServiceException(
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0532",
							missingInputs.toArray(new String[missingInputs.size()])).getMessage(InvokeState.getCurrentLocale()));
			removeStoredPasswords(packageName, passmanHandles, serviceNodeName, "0504.0052");
			throw de;
		}

		CloudstreamsDynamicConnectionDataNode connectionNode = new CloudstreamsDynamicConnectionDataNode(namespace,
				nsPackage, nodeNSName);
		inlineData.putAll(defaultData);
		connectionNode.setConnectionGroupProperties(inlineData.getIData());
		// initialize sets the connector ID and provider name. The next line then sets the type
		// resolved above.
		connectionNode.initialize(connectorID);
		connectionNode.setConnectionType(connectionType);
		// Handles are set before enable, because enable's property trace filters out entries that
		// match them.
		connectionNode.setPassmanHandles(passmanHandles.toArray(new String[passmanHandles.size()]));
		try {
			connectionNode.enable();
		} catch (DetailedException e) {
			try {
				/*
				 * clean up the passman entries and dynamic connection node in Memory
				 */
				connectionNode.cleanPassmanHandles();
				// disable is called only when enable got as far as marking the node enabled.
				if (connectionNode.isEnabled())
					connectionNode.disable(false);
			} catch (DetailedException | PasswordManagerException e1) {
				ICloudStreamsLogger.cloudServiceLogger.error("0504.0052", new Object[] { serviceNodeName,
						Thread.currentThread().getId(), Thread.currentThread().hashCode() }, e1);
			}
			ICloudStreamsLogger.cloudServiceLogger.error("0504.0052", new Object[] { serviceNodeName,
					Thread.currentThread().getId(), Thread.currentThread().hashCode() }, e);
			// The thrown message is the localized 0504.0051 text with the cause's localized
			// message appended directly after it.
			DetailedServiceException de = new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0504.0051", new String[] { serviceNodeName }).getMessage(InvokeState.getCurrentLocale()) + e.getLocalizedMessage());
			throw de;
		}
		connectionNode.setPassmanHandles(passmanHandles.toArray(new String[passmanHandles.size()]));
		// A node is registered only after enable succeeds, so a node that failed to enable never
		// reaches the dynamic-node registry.
		CloudstreamConnectionDataNodeFactory.addDynamicNode(connectionNode);
		return connectionNode;
	}

	/**
	 * @param pipeline      : Runtime Pipeline
	 * @param customConGrps : Group fields of CustomConnectionGroup
	 * @return the enabled CloudstreamsDynamicConnectionDataNode
	 * @throws DetailedServiceException : if there is any missing input for
	 *                                  mandatory fields and unable to create the
	 *                                  dynamic connection
	 *
	 */
	public CloudstreamConnectionDataNode inlineConnectionData(IData pipeline, CustomConnectionGroup[] customConGrps) throws DetailedServiceException {

		ICloudStreamsLogger.cloudServiceLogger.trace("0504.0017", new Object[] { serviceNodeName,
				Thread.currentThread().getId(), Thread.currentThread().hashCode() });
		String connectionType = verifyConnectionType(this.connectionType);
		// $connectionAlias names an existing connection node to start from, project names the
		// copied node, and $connection holds the group values keyed by group display name.
		String useConnectionAlias = IDataUtil.getString(pipeline.getCursor(), "$connectionAlias");
		String project = IDataUtil.getString(pipeline.getCursor(), "project");
		IData connectionIData = IDataUtil.getIData(pipeline.getCursor(), "$connection");
		
		CloudstreamConnectionDataNode aliasNode = null;

		if (useConnectionAlias != null) {
			// The alias is resolved in the current server namespace and must be a
			// CloudstreamConnectionDataNode. Anything else, including no node at all, is rejected.
			NSNode connectionDataAliasNode = com.wm.app.b2b.server.ns.Namespace.current()
					.getNode(NSName.create(useConnectionAlias));
			String contextAwareConnectionAlias = CloudstreamNodeUtil.getContextAwareNodeName(useConnectionAlias);
			if (connectionDataAliasNode == null
					|| !(connectionDataAliasNode instanceof CloudstreamConnectionDataNode)) {
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0112", new String[] { serviceNodeName,
						useConnectionAlias });
				String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0141", new String[] { contextAwareConnectionAlias }).getMessage();
				throw new DetailedServiceException(errMsg);
			} else {
				aliasNode = (CloudstreamConnectionDataNode) connectionDataAliasNode;
				// The package is switched to the alias's package, so passwords are stored there
				// and the handle name below is built from it.
				packageName = aliasNode.getPackageName();
			}
		}
		
		NSName nodeNSName = CloudstreamNodeUtil.createConnectionNSName(packageName);
		String val;
		for (CustomConnectionGroup grp : customConGrps) {
			// If $connection or this group is absent, every field in the group is read as null.
			IData grpIData = connectionIData == null ? null
					: IDataUtil.getIData(connectionIData.getCursor(), grp.getGroupDisplayName());
			String grpType = null;
			CustomField[] fields = grp.getFields();
			for (CustomField field : fields) {
				val = null;
				if (grpIData != null) {
					val = IDataUtil.getString(grpIData.getCursor(), field.getDisplayName());
					// grpType is set only when the group is present in $connection.
					grpType = grp.getGroupType();
				}
				if (field.isEncrypted()) {
					// Written for every encrypted field of a group present in $connection, so the
					// last such group processed decides authType.
					if (grpType != null)
						inlineData.put("authType", grpType);
					// A blank value, including whitespace only, is reported missing when required.
					// Otherwise the field is skipped and adds nothing to the properties.
					if (val == null || val.trim().isEmpty()) {
						if (field.isRequired()) {
							missingInputs.add(field.getDisplayName());
						}
						continue;
					} else {
						// The secret in the caller's $connection group is overwritten with
						// asterisks after being read, so the plain value does not stay in that
						// group.
						IDataUtil.put(grpIData.getCursor(), field.getDisplayName(), "*********");
					}

					String passmanHandle = null;
					// The handle is the node's full name plus "." plus the field name. The store
					// key adds the "com.zallador.cloudstream." prefix, while the property keeps
					// the handle without it.
					String handle = nodeNSName.getFullName() + "." + field.getName();
					try {
						passmanHandle = "com.zallador.cloudstream." + handle;
						OutboundPasswordManager.storePassword(packageName, passmanHandle,
								new WmSecureString(val));
					} catch (PasswordManagerException e) {
						ICloudStreamsLogger.CONNECTION_LOG_RES.logger().error("0502.0106");
						String message = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0106", null)
								.getMessage(InvokeState.getCurrentLocale());
						throw new DetailedServiceException(message);
					}
					val = handle;
					passmanHandles.add(val);
				} else {
					// A plain field left empty falls back to the field's own value through
					// defaultData. A plain field with a value goes to inlineData below.
					if (val == null || val.isEmpty())
						defaultData.put(field.getName(), field.getValue());
				}

				// For encrypted fields, val now holds the handle, so the handle is what gets
				// stored as the property.
				if (val != null && !val.isEmpty())
					inlineData.put(field.getName(), val);
			}
		}
		// The alias must have the same connection type as this service. Passwords stored during
		// the loop are removed before the error is thrown.
		if (aliasNode != null && !connectionType.equals(aliasNode.getConnectionType())) {
			removeStoredPasswords(packageName, passmanHandles, serviceNodeName, "0504.0020");
			throw new DetailedServiceException(
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0504.0054", new String[] { connectionType, aliasNode.getConnectionType() })
							.getMessage(InvokeState.getCurrentLocale()));
		}
		// Missing inputs are checked after the type check, so a type mismatch is the error
		// reported when both apply.
		if (!missingInputs.isEmpty()) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0532",
					missingInputs.toArray(new String[missingInputs.size()]));
			DetailedServiceException de = new DetailedServiceException(
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
							.newMessage("0503.0532", missingInputs.toArray(new String[missingInputs.size()])).getMessage(InvokeState.getCurrentLocale()));
			removeStoredPasswords(packageName, passmanHandles, serviceNodeName, "0504.0020");
			throw de;
		}

		CloudstreamsDynamicConnectionDataNode connectionNode;
		if (aliasNode != null) {
			// In the alias path, the copy constructor supplies the connector ID, type and provider
			// name, so initialize is not called.
			connectionNode = new CloudstreamsDynamicConnectionDataNode(aliasNode, project);
			IData configData = null;
			try {
				configData = IDataUtil.deepClone(aliasNode.getConnectionGroupProperties());
			} catch (IOException e) {
				DetailedServiceException de = new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0504.0055", new String[] { aliasNode.getNodeName() }).getMessage(InvokeState.getCurrentLocale()) + e.getLocalizedMessage());
			throw de;
			}
			IDataMap map = new IDataMap(configData);
			// The alias's properties are cloned, then overlaid with caller values. defaultData is
			// not used here, so the alias's values stand for fields the caller left unset.
			map.putAll(getInlineData());
			connectionNode.setConnectionGroupProperties(map.getIData());
		} else {
			connectionNode = new CloudstreamsDynamicConnectionDataNode(namespace, nsPackage, nodeNSName);
			IDataMap propertyMap = getInlineData();
			// Without an alias, caller values and defaults are merged into the same map that
			// getInlineData returns.
			propertyMap.putAll(getDefaultData());
			connectionNode.setConnectionGroupProperties(propertyMap.getIData());
			connectionNode.initialize(connectorID);
			connectionNode.setConnectionType(connectionType);
		}

		connectionNode.setPassmanHandles(passmanHandles.toArray(new String[passmanHandles.size()]));

		try {
			// enable uses the handles set just above, so they must be in place before this call.
			connectionNode.enable();
		} catch (DetailedException e) {
			try {
				/*
				 * clean up the passman entries and dynamic connection node in Memory
				 */
				connectionNode.cleanPassmanHandles();
				// As in builtioConnectionData, disable runs only if the node was marked enabled
				// before enable failed.
				if (connectionNode.isEnabled())
					connectionNode.disable(false);
			} catch (DetailedException | PasswordManagerException e1) {
				ICloudStreamsLogger.cloudServiceLogger.error("0504.0020", new Object[] { serviceNodeName,
						Thread.currentThread().getId(), Thread.currentThread().hashCode() }, e1);
			}
			ICloudStreamsLogger.cloudServiceLogger.error("0504.0020", new Object[] { serviceNodeName,
					Thread.currentThread().getId(), Thread.currentThread().hashCode() }, e);
			DetailedServiceException de = new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0504.0019", new String[] { serviceNodeName }).getMessage(InvokeState.getCurrentLocale()) + e.getLocalizedMessage());
			throw de;
		}
		CloudstreamConnectionDataNodeFactory.addDynamicNode(connectionNode);
		return connectionNode;
	}

	/**
	 * Returns the live map rather than a copy, so changes made through it show up in later builds
	 * on this instance.
	 */
	public IDataMap getInlineData() {
		return inlineData;
	}

	public IDataMap getDefaultData() {
		return defaultData;
	}

	/**
	 * Returns the live list, the same one a build call fills.
	 */
	public List<String> getPassmanHandles() {
		return passmanHandles;
	}

	public List<String> getMissingInput() {
		return missingInputs;
	}

	/**
	 * Removes the passwords stored so far, before a refusal; DynamicConnectionDataHandler uses it
	 * too. A removal error is only logged under the failing path's message, so the refusal is the
	 * one thrown.
	 */
	static void removeStoredPasswords(String packageName, List<String> passmanHandles, String serviceNodeName,
			String messageKey) {
		// Handles are given the same prefix that was added when storing. Because the loop sits
		// inside the try, the first removal failure ends the loop.
		try {
			for (String handle : passmanHandles)
				OutboundPasswordManager.removePassword(packageName, "com.zallador.cloudstream." + handle);
		} catch (PasswordManagerException e) {
			ICloudStreamsLogger.cloudServiceLogger.error(messageKey, new Object[] { serviceNodeName,
					Thread.currentThread().getId(), Thread.currentThread().hashCode() }, e);
		}
	}

	/**
	 * A null or empty type falls back to ConnectionType.sagcloud. Any other value is returned
	 * unchanged.
	 */
	private String verifyConnectionType(String connectionType) {
		if (connectionType == null || connectionType.isEmpty())
			connectionType = ConnectionType.sagcloud.toString();
		return connectionType;
	}

	/**
	 * Each call returns a fresh factory, so the collections are not shared between builds.
	 */
	public static DynamicConnectionNodeFactory getInstance(CloudstreamServiceNode cloudstreamServiceNode) {
		return new DynamicConnectionNodeFactory(cloudstreamServiceNode);
	}

	/**
	 * Creates a disabled dynamic connection node in the given package, with the
	 * passwords in the connection properties replaced by password manager
	 * handles, and registers it.
	 *
	 * @param packageName               Package the node belongs to
	 * @param connectorID               Connector's ID
	 * @param providerName              Provider's name
	 * @param connectionType            Connection type
	 * @param connectionGroupProperties Connection properties
	 * @return the created dynamic connection node
	 * @throws DetailedException if the package does not exist
	 */
	public static CloudstreamsDynamicConnectionDataNode getDynamicNode(String packageName, String connectorID,
															String providerName, String connectionType,
															IData connectionGroupProperties) throws DetailedException {
		com.wm.app.b2b.server.Package pkg =  PackageManager.getPackage(
				packageName);
		
		// Throws the 0502.0010 message when no package has the given name.
		if(pkg == null) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0010", new String[] { packageName }).getMessage(InvokeState.getCurrentLocale()));
		}
		NSName nodeNSName = CloudstreamNodeUtil.createConnectionNSName(null);
		// The node is created before password replacement because its name is passed to that
		// replacement.
		CloudstreamsDynamicConnectionDataNode n = new CloudstreamsDynamicConnectionDataNode(com.wm.app.b2b.server.ns.Namespace.current(), pkg, nodeNSName);
		
		String[] passmanHandles = CloudstreamConnectionDataNodeFactory.replacePasswordsWithPassmanHandles(
				packageName, providerName, connectorID, connectionType,
				n.getNodeName(), connectionGroupProperties, null);
		n.setConnectionGroupProperties(connectionGroupProperties);
		n.setPassmanHandles(passmanHandles);
		// The node is registered disabled with its error cleared. Since enable is not called here,
		// no connection pool is created.
		n.setEnabled(false);
		n.setError(null);
		n.initialize(connectorID);
		n.setConnectionType(connectionType);

		
		CloudstreamConnectionDataNodeFactory.addDynamicNode(n);
				
		return n;
	}
}
