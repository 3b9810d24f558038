/*
 * Moves an existing CloudStreams connection node from one connector ID to another under the same
 * provider and connection type. update first checks that both connectors are registered and of the
 * same connector type, and disables an enabled connection. It then loads the old and new
 * connection models and requires every old group and field to exist in the new model unless force
 * is set. Finally it rewrites the node's group properties to the new model's field set: defaults
 * are filled in or changed, and keys the new model lacks are dropped. All checks read the alias,
 * type, provider and old connector ID captured when the updater was built.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ConnectionType;
import com.zallador.cloudstreams.metadata.handler.model.FieldType;
import com.zallador.cloudstreams.metadata.handler.model.GroupType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ConnectionUpdater {

	/**
	 * Provider manager singleton shared by all instances; it resolves connector infos and
	 * connector resource types.
	 */
	private static final CloudStreamsProviderManager csProviderManager = CloudStreamsProviderManager.getInstance();

	/**
	 * The node being migrated; the alias, type, provider and old connector ID below are read from
	 * it once, so they reflect the node as it was at construction.
	 */
	private final CloudstreamConnectionDataNode connectionNode;
	private final String connectionAlias;
	private final String connectionType;
	private final String providerName;
	private final String oldConnectorID;
	private final String newConnectorID;
	/**
	 * When true, groups or fields missing from the new connector model are tolerated instead of
	 * failing the update.
	 */
	private final boolean force;

	/**
	 * Rejects a null node or a null new ID up front, because update compares and stores
	 * newConnectorID without further null checks.
	 */
	ConnectionUpdater(CloudstreamConnectionDataNode connectionNode, String newConnectorID, boolean force) {
		if (connectionNode == null) {
			throw new NullPointerException("connectionNode can not be null");
		}
		if (newConnectorID == null) {
			throw new NullPointerException("newConnectorID can not be null");
		}

		this.connectionNode = connectionNode;
		this.connectionAlias = this.connectionNode.getNSName().getFullName();
		this.connectionType = this.connectionNode.getConnectionType();
		this.providerName = this.connectionNode.getProviderName();
		this.oldConnectorID = this.connectionNode.getConnectorID();
		this.newConnectorID = newConnectorID;
		this.force = force;
	}

	/**
	 * Returns true when the node now points at newConnectorID. Equal IDs return at once, before
	 * validation and before the connection state is touched. Every failure is wrapped in a
	 * DetailedServiceException carrying the localized message, including the NullPointerException
	 * raised for a missing old model. This also covers a validation error that is already a
	 * DetailedServiceException.
	 */
	public boolean update() throws DetailedServiceException {
		boolean isEnabled = false;
		try {
			Locale locale = InvokeState.getCurrentLocale();

			if (oldConnectorID.equals(newConnectorID)) {
				return true;
			}

			// check newConnectorID
			validateConnector(locale);

			// Checked only after the connector validation passes, so a rejected connector leaves
			// the connection state untouched.
			isEnabled = connectionNode.isConnectionEnabled();
			if (isEnabled) {
				CloudstreamConnectionDataNodeManager.setConnectionState(connectionAlias, "disabled");
			}

			ConnectionType oldConnectionModel = getConnectionModel(oldConnectorID, connectionType, locale);
			if (oldConnectionModel == null) {
				throw new NullPointerException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0435",
								new String[] { oldConnectorID, connectionType }).getMessage(locale));
			}
			// Both models are looked up with the same connection type, so the new connector must
			// offer a connection of the node's current type or the update fails with 0503.0436.
			ConnectionType newConnectionModel = getConnectionModel(newConnectorID, connectionType, locale);
			if (newConnectionModel == null) {
				throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0436",
						new String[] { connectionType, newConnectorID }).getMessage(locale));
			}

			// Runs before any property is edited, so a failed comparison without force leaves the
			// node's stored values unchanged.
			compareGroupsAndFields(oldConnectionModel, newConnectionModel, locale);

			// update values
			IData nodeData = connectionNode.getAsData();
			IDataCursor cursor = nodeData.getCursor();
			IDataMap nodeProperties = new IDataMap(
					IDataUtil.getIData(cursor, "cloudNodeProperties"));
			// The node's connectorID property is switched here, ahead of the field merge.
			nodeProperties.put("connectorID", newConnectorID);
			IDataMap groupProperties = new IDataMap(
					nodeProperties.getAsIData("connectionGroupProperties"));

			// compare
			Map<String, String> fields = getAllFields(newConnectionModel);
			for (String fieldName : fields.keySet()) {
				String fieldValue = fields.get(fieldName);
				// A null default never overwrites or adds a value. A stored value that is not a
				// String is left as it is.
				if (groupProperties.containsKey(fieldName)) {
					// if differs, update the value in CS+ node
					if (fieldValue != null) {
						Object storedValue = groupProperties.get(fieldName);
						if (storedValue instanceof String) {
							String oldValue = (String) storedValue;
							// Salesforce provider URL rule: when the stored cn.providerUrl does
							// not point at the login.salesforce.com host, that stored host is
							// substituted for login.salesforce.com in the new default. A new
							// default that lacks that host string is stored unchanged. This keeps
							// a custom host across the connector change. A stored value that is
							// not a valid URL throws here, and the whole update fails.
							if (providerName.equals("WmSalesforceProvider")
									&& fieldName.equals("cn.providerUrl")
									&& !oldValue.contains("login.salesforce.com")) {
								URL url = new URL(oldValue);
								String host = url.getHost();
								fieldValue = fieldValue.replace("login.salesforce.com", host);
								groupProperties.put(fieldName, fieldValue);							
							}
							else if (!oldValue.equals(fieldValue)) {
								groupProperties.put(fieldName, fieldValue);
							}
						}
					}
				} else {
					// if not exists, add the value in CS+ node
					if (fieldValue != null) {
						groupProperties.put(fieldName, fieldValue);
					}
				}
			}
			// remove fields from CSPlus node if not exists in
			// newConnectionModel
			Iterator<Map.Entry<String, Object>> iterator = groupProperties.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();
				String fieldName = entry.getKey();
				if (!fields.containsKey(fieldName)) {
					iterator.remove();
				}
			}

			cursor.destroy();
			// Hands the node's data back to the node so the edited properties are persisted on it.
			connectionNode.setValues(Values.use(nodeData));
			return true;
		} catch (Exception e) {
			throw new DetailedServiceException(e.getLocalizedMessage());
		}
	}

	/**
	 * Both IDs must be registered with this provider, otherwise 0503.0437 is raised. The identity
	 * check skips the type comparison when the provider returns the same ConnectorInfo object for
	 * both. Connectors of different connector types are rejected with 0503.0438. Any failure is
	 * rewrapped with its message.
	 */
	private void validateConnector(Locale locale) throws DetailedServiceException {
		try {
			ConnectorInfo oldCI = registeredConnectorInfo(oldConnectorID, locale);
			ConnectorInfo newCI = registeredConnectorInfo(newConnectorID, locale);
			if (oldCI == newCI) {
				// if both are same CI, no need to validate further
				return;
			}

			if (!oldCI.getConnectorType().equals(newCI.getConnectorType())) {
				throw new DetailedServiceException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
								.newMessage("0503.0438",
										new String[] { newConnectorID, connectionAlias })
								.getMessage(locale));
			}
		} catch (Exception e) {
			throw new DetailedServiceException(e.getMessage());
		}

	}

	/**
	 * The provider's ConnectorInfo of the given connector; 0503.0437 when the provider has none.
	 */
	private ConnectorInfo registeredConnectorInfo(String connectorID, Locale locale)
			throws DetailedServiceException, CloudStreamsConnectorException {
		ConnectorInfo connectorInfo = csProviderManager.getConnectorInfo(providerName, connectorID);
		if (connectorInfo == null) {
			throw new DetailedServiceException(
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
							.newMessage("0503.0437",
									new String[] { connectorID, providerName, connectionAlias })
							.getMessage(locale));
		}
		return connectorInfo;
	}

	/**
	 * Returns the first connection in the connector model whose type equals connectionType. It
	 * returns null when either argument is null or when no connection matches. It throws when the
	 * connector resource, its model or its connection list is missing or empty.
	 */
	private ConnectionType getConnectionModel(String connectorID, String connectionType, Locale locale)
			throws Exception {
		if (connectorID != null && connectionType != null) {
			// find the connector resources using the getConnectorResourceType
			// function
			// if no such connector then it throws NullPointerException
			ConnectorResourceType connectorResource = csProviderManager.getConnectorResourceType(connectorID);
			if (connectorResource == null) {
				throw new NullPointerException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0439",
								new String[] { connectorID }).getMessage(locale));
			}

			// resources handed over from the connector resources / model object
			CloudStreamsConnectorType connectorModel = connectorResource.getModel();
			if (connectorModel == null) {
				throw new NullPointerException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0440",
								new String[] { connectorID }).getMessage(locale));
			}

			List<ConnectionType> connections = connectorModel.getConnections();
			if (connections == null || connections.isEmpty()) {
				throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0441",
						new String[] { connectorID }).getMessage(locale));
			}

			for (ConnectionType connection : connections) {
				if (connection != null && connectionType.equals(connection.getType())) {
					return connection;
				}
			}
		}
		return null;
	}

	/**
	 * Validation only; nothing is changed or returned. An old model without groups passes.
	 * Otherwise, unless force is set, each old group with a type needs a new group of that type,
	 * and each named field of such a group needs a same-named field there. Null groups, types,
	 * fields and names are skipped. Example: old group type basic with fields a and b against a
	 * new basic group holding only a fails with 0503.0445 for b.
	 */
	private void compareGroupsAndFields(ConnectionType oldConnectionModel, ConnectionType newConnectionModel,
			Locale locale) throws Exception {
		List<GroupType> oldGroups = oldConnectionModel.getGroups();
		List<GroupType> newGroups = newConnectionModel.getGroups();
		if (oldGroups != null && !oldGroups.isEmpty()) {
			if (newGroups != null && !newGroups.isEmpty()) {
				for (GroupType group : oldGroups) {
					if (group == null) {
						continue;
					}
					String type = group.getType();
					if (type == null) {
						continue;
					}

					GroupType newGroup = getGroupByType(newGroups, type);
					if (newGroup == null) {
						if (force == false) {
							throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0443",
									new String[] { type, oldConnectorID, newConnectorID }).getMessage(locale));
						}
						// forced update: a missing group has no fields to compare
						continue;
					}

					List<FieldType> oldFields = group.getFields();
					List<FieldType> newFields = newGroup.getFields();
					if (oldFields != null && !oldFields.isEmpty()) {
						if (newFields != null && !newFields.isEmpty()) {
							for (FieldType field : oldFields) {
								if (field == null) {
									continue;
								}
								String name = field.getName();
								if (name == null) {
									continue;
								}

								FieldType newField = getFieldByName(newFields, name);
								if (newField == null) {
									if (force == false) {
										throw new Exception(
												ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
														.newMessage("0503.0445",
																new String[] { name, newGroup.getDisplayName(),
																		newConnectorID })
														.getMessage(locale));
									}
								}
							}
						} else {
							// The old group has fields but the new one has none, which is rejected
							// with 0503.0444 unless forced.
							if (force == false) {
								throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
										.newMessage("0503.0444",
												new String[] { newGroup.getDisplayName(), newConnectorID })
										.getMessage(locale));
							}
						}
					}
				}
			} else {
				if (force == false) {
					throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0442",
							new String[] { newConnectorID }).getMessage(locale));
				}
			}
		}

	}

	/**
	 * Linear search returning the first group whose non-null type equals the given type, or null
	 * for a null or empty list.
	 */
	private GroupType getGroupByType(List<GroupType> groups, String type) {
		if (groups != null && !groups.isEmpty()) {
			for (GroupType group : groups) {
				if (group == null) {
					continue;
				}
				String t = group.getType();
				if (t == null) {
					continue;
				}
				if (t.equals(type)) {
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * Linear search returning the first field whose non-null name equals the given name, or null
	 * when none matches.
	 */
	private FieldType getFieldByName(List<FieldType> fields, String name) {
		if (fields != null && !fields.isEmpty()) {
			for (FieldType field : fields) {
				if (field == null) {
					continue;
				}
				String n = field.getName();
				if (n == null) {
					continue;
				}
				if (n.equals(name)) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Fields with null, empty or blank names are left out. When two groups share a field name, the
	 * later group's default replaces the earlier one in the map.
	 */
	private Map<String, String> getAllFields(ConnectionType connectionModel) {
		Map<String, String> map = new HashMap<String, String>();
		List<GroupType> groups = connectionModel.getGroups();
		if (groups != null && !groups.isEmpty()) {
			for (GroupType group : groups) {
				if (group == null) {
					continue;
				}
				List<FieldType> fields = group.getFields();
				if (fields != null && !fields.isEmpty()) {
					for (FieldType field : fields) {
						if (field != null && !StringUtil.isNullEmptyOrBlankString(field.getName())) {
							map.put(field.getName(), field.getDefaultValue());
						}
					}
				}
			}
		}
		return map;
	}

}
