/*
 * Builds the connection settings form of a connector: the connector model gives the groups, and
 * the configuration instance created in initialize gives the values of every non-custom group.
 * getConnectionFields merges both into GroupField objects keyed by field key.
 * getConnectionGroupProperties filters those fields, buckets them by group and turns each group
 * into an IData record. The connection model must be set before initialize or either of these two
 * methods runs, and connConfig must exist before fields of non-custom groups are read.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.IConfigurationManager;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.api.IConnectionManager;
import com.zallador.cloudstreams.conn.api.IConnectionManagerFactory;
import com.zallador.cloudstreams.connection.ConnectionConstants;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ConnectionType;
import com.zallador.cloudstreams.metadata.handler.model.FieldType;
import com.zallador.cloudstreams.metadata.handler.model.GroupType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.WrapperOperation;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.pg.util.ConfigUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Provides the connection metadata (groups and fields) of a connector.
 */
public abstract class ConnectionMetadataService implements ConnectionConstants {

	/**
	 * Turned on by getConnectionGroupProperties when a group named oauth_v20 is emitted, and never
	 * turned off here.
	 */
	protected boolean includeAuto = false;
	protected String connectionType;
	protected CloudStreamsConnectorType connectorModel;
	protected String alias = null;
	protected ConnectionType connection = null;
	/**
	 * Stays null until initialize creates it from the configuration manager.
	 */
	protected IConnectionConfiguration connConfig = null;
	/**
	 * When set, getConnectionFields returns a copy of this map instead of rebuilding it.
	 */
	Map<String, GroupField> connectionFields_cache;
	IData connectionGroupProperties;

	protected boolean includeAuto() {
		return includeAuto;
	}

	protected void setIncludeAuto(boolean flag) {
		this.includeAuto = flag;
	}

	/**
	 * Loads the connector model from the provider manager; a lookup failure becomes a
	 * ConnectionMetadataException with a localized message that names the connector ID.
	 */
	public ConnectionMetadataService(String providerName, String connectorID, String connectionType, String alias) throws ConnectionMetadataException {
		try {
			this.connectorModel = CloudStreamsProviderManager.getInstance().getConnectorModel(providerName, connectorID);
		} catch (CloudStreamsConnectorException e) {
			throw new ConnectionMetadataException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0105", new String[] { connectorID }).getMessage(InvokeState.getCurrentLocale()), e);
		}
		this.connectionType = connectionType;
		this.alias = alias;
	}

	/**
	 * connectionTypeStr must match a constant name of the API ConnectionType enum, or Enum.valueOf
	 * throws IllegalArgumentException.
	 */
	private IConfigurationManager getConfigurationManager(String connectionTypeStr, String alias) {
		IConnectionManagerFactory connectionManagerFactory = (IConnectionManagerFactory) ConfigUtil.getInstance().getBean("clientConnectionFactoryManager");
		IConnectionManager connectionManager = connectionManagerFactory.getConnectionManager(com.zallador.cloudstreams.conn.api.ConnectionType.valueOf(connectionTypeStr), alias);
		IConfigurationManager configurationManager = connectionManager.getConfigManager();
		return configurationManager;
	}

	public IConnectionConfiguration getConnectionConfig() {
		return connConfig;
	}

	/**
	 * Unlike a plain map lookup, an unknown key is reported as a ConnectionMetadataException, so
	 * callers never get null.
	 */
	public GroupField getConnectionField(String fieldKey) throws ConnectionMetadataException {
		GroupField connectionField = getConnectionFields().get(fieldKey);
		if (connectionField == null) {
			String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0223", new Object[] { fieldKey }).getMessage(InvokeState.getCurrentLocale());
			throw new ConnectionMetadataException(msg);
		}
		return connectionField;
	}

	public Map<String, GroupField> getConnectionFields() throws ConnectionMetadataException {

		// The copy is shallow: callers may add or remove map entries without touching the cache,
		// but the GroupField objects are shared.
		if (connectionFields_cache != null) {
			return new LinkedHashMap<String, GroupField>(connectionFields_cache);
		}

		Map<String, GroupField> connectionFields = new LinkedHashMap<String, GroupField>();
		for (GroupType group : connection.getGroups()) {
			// Custom groups take their fields straight from the model, since no configured values
			// back them.
			if ("custom".equals(group.getType())) {
				for (FieldType groupField : group.getFields()) {
					WrapperCustomField customField = new WrapperCustomField(groupField, group.getType());
					connectionFields.put(customField.getKey(), customField);
				}
			} else {
				// System groups take their values from the configuration instance; each value is
				// paired with the model field of the same name, or with null when the model has
				// none.
				Collection<ConfigFieldValue> configFieldValues = connConfig.getConfigFieldValues(group.getType());
				for (ConfigFieldValue configFieldValue : configFieldValues) {
					FieldType overrideFieldValue = getFieldType(group, configFieldValue.getKey());
					WrapperConfigFieldValue wrapperConfigField = new WrapperConfigFieldValue(configFieldValue, overrideFieldValue);
					// A repeated key replaces the earlier field but keeps its original position in
					// the LinkedHashMap.
					connectionFields.put(configFieldValue.getKey(), wrapperConfigField);
				}
			}
		}
		return connectionFields;
	}

	public IData[] getConnectionGroupProperties() throws ConnectionMetadataException {
		return getConnectionGroupProperties(false, false);
	}

	/**
	 * Set includeHidden to also return hidden fields. Set isOverride to return only fields marked
	 * as override; with isOverride false, the override flag is ignored.
	 */
	public IData[] getConnectionGroupProperties(boolean includeHidden, boolean isOverride) throws ConnectionMetadataException {

		List<IData> connectionGroupProperties = new ArrayList<IData>();
		// Buckets fields by group name, ordered by ConnectionGroupComparator, so groups come out
		// in that order rather than in model order.
		Map<String, List<IData>> groupFieldsMap = new TreeMap<String, List<IData>>(new ConnectionGroupComparator());
		Map<String, GroupField> allGroupFields = getConnectionFields();
		Set<String> keySet = allGroupFields.keySet();

		for (String fieldKey : keySet) {
			GroupField groupField = allGroupFields.get(fieldKey);
			// Fields of the connectionManagerConfig group are never returned.
			if (!groupField.getGroupName().equals("connectionManagerConfig")) {
				if (includeHidden || ! groupField.isHidden()) {
					// For example, with isOverride true a field whose isOverride() is false is
					// dropped, while one whose isOverride() is true is kept.
					if (! isOverride || groupField.isOverride()) {
						List<IData> groupFields = groupFieldsMap.get(groupField.getGroupName());
						if (groupFields != null) {
							groupFields.add(groupField.toIData());
						} else {
							groupFields = new ArrayList<IData>();
							groupFields.add(groupField.toIData());
							groupFieldsMap.put(groupField.getGroupName(), groupFields);
						}
					}
				}
			}

		}

		Iterator<String> allgroupsIter = groupFieldsMap.keySet().iterator();
		while (allgroupsIter.hasNext()) {
			String groupAlias = allgroupsIter.next();
			List<IData> fieldsList = groupFieldsMap.get(groupAlias);
			IData groupData = IDataFactory.create();
			IDataCursor cursor = groupData.getCursor();
			// A field's group name is matched against the model groups' type; a bucket with no
			// such group is skipped.
			GroupType groupType = getGroupType(groupAlias);
			if (groupType == null) {
				cursor.destroy();
				continue;
			}
			// Side effect: includeAuto() reads true from then on, for later calls too.
			if ("oauth_v20".equalsIgnoreCase(groupType.getName())) {
				setIncludeAuto(true);
			}
			// Falls back to the group's name when it has no display name.
			String groupDisplayName = groupType.getDisplayName() == null ? groupType.getName() : groupType.getDisplayName();
			// hasBasicField is true when at least one field record has a modelType equal to the
			// name of FieldModelType.Basic.
			boolean anyFieldWithBasic = fieldsList.stream()
					.anyMatch(fieldData ->
							ValuesEmulator.get(fieldData, "modelType")
									.equals(FieldModelType.Basic.toString()));
			IDataUtil.put(cursor, "groupDisplayName", groupDisplayName);
			IDataUtil.put(cursor, "groupType", groupType.getName());
			IDataUtil.put(cursor, "hasBasicField", anyFieldWithBasic);
			IDataUtil.put(cursor, "fields", fieldsList.toArray(new IData[0]));
			cursor.destroy();
			connectionGroupProperties.add(groupData);
		}

		return connectionGroupProperties.toArray(new IData[0]);
	}

	/**
	 * Only "start" and "stop", in any letter case, pick a sequence; any other value leaves
	 * sequenceOperations null when it is handed to the accessor.
	 */
	public List<InteractionType> getConnectionOperations(String sequenceType) {
		WrapperOperation sequenceOperations = null;
		if (sequenceType.equalsIgnoreCase("start")) {
			sequenceOperations = connection.getStart();
		} else if (sequenceType.equalsIgnoreCase("stop")) {
			sequenceOperations = connection.getStop();
		}

		return CloudstreamModelAccessor.getAllOperationsFromWrapperOperation(sequenceOperations);
	}

	public CloudStreamsConnectorType getConnectorModel() {
		return connectorModel;
	}

	/**
	 * Linear search by exact name; returns null for a null group, on no match, and skips model
	 * fields that have no name.
	 */
	protected FieldType getFieldType(GroupType groupType, String fieldName) {
		if (groupType == null) {
			return null;
		}

		for (FieldType field : groupType.getFields()) {
			if (field.getName() != null && field.getName().equals(fieldName)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Returns the first model group whose type equals the alias, or null.
	 */
	private GroupType getGroupType(String groupAlias) {
		List<GroupType> allGroups = connection.getGroups();
		for (GroupType group : allGroups) {
			if (group.getType().equals(groupAlias)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Builds connConfig for this alias from every non-custom group type of the model, using a
	 * configuration manager fetched with a null alias.
	 */
	public void initialize() {
		IConfigurationManager configurationManager = getConfigurationManager(connectionType, null);
		Set<String> systemGroups = new HashSet<String>();
		for (GroupType group : connection.getGroups()) {
			if (!group.getType().equals("custom")) {
				systemGroups.add(group.getType());
			}
		}
		connConfig = configurationManager.createConfigurationInstance(alias, systemGroups);
	}

	/**
	 * Copies each property's string value onto the field with the same key; keys with no matching
	 * field are ignored. The GroupField objects are changed in place, so the new values show up
	 * wherever those objects are shared.
	 */
	protected void updateGroupFieldValues(Map<String, GroupField> connectionFields, IData properties) {
		IDataCursor cursor = properties.getCursor();
		while (cursor.next()) {
	        String propertyKey = cursor.getKey();
	        String propertyValue = ValuesEmulator.getString(properties, propertyKey);
	        GroupField connectionField = connectionFields.get(propertyKey);
	        if (connectionField != null) {
	            connectionField.setValue(propertyValue);
	        }
        }
        cursor.destroy();
	}
}
