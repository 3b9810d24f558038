/*
 * Builds the connection metadata for one connection type of a connector. It loads the connector
 * model and its connection definition, then creates a connection configuration for the
 * connection's non-custom groups. Custom fields, configuration field values and connection manager
 * properties are merged into one ordered, cached field map. When built from a connection alias,
 * values saved on the stored connection node overwrite the defaults, and pool sizes are copied
 * onto connection manager keys. Public getters render that map as IData, either grouped by group
 * type or as connection manager properties, and expose the start/stop operations, the handler and
 * the model.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.IConfigurationManager;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.api.IConnectionManager;
import com.zallador.cloudstreams.conn.api.IConnectionManagerFactory;
import com.zallador.cloudstreams.connection.ConnectionConstants;
import com.zallador.cloudstreams.connection.ConnectionManagerPropertiesHandler;
import com.zallador.cloudstreams.connection.handlers.ICloudstreamHandler;
import com.zallador.cloudstreams.connection.handlers.ICloudstreamHandlerFactory;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.ConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ConnectionType;
import com.zallador.cloudstreams.metadata.handler.model.FieldType;
import com.zallador.cloudstreams.metadata.handler.model.GroupType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.WrapperOperation;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CloudstreamConnectionMetadataBuilder implements ConnectionConstants {

    private String connectionAlias;
    private String connectorID;
    private String connectionType;
    private String providerName;

    /**
     * Filled on the first call that builds the field map and returned unchanged afterwards, so
     * values saved to the connection node later are not seen by this instance.
     */
    Map<String, GroupField> connectionFields_cache;
    private ConnectionType connection = null;
    private IConnectionConfiguration connConfig = null;
    private CloudStreamsConnectorType providerInstance = null;

    /**
     * Leaves connectionAlias null, so the field map holds only model and configuration defaults
     * and no stored values are applied.
     */
    public CloudstreamConnectionMetadataBuilder(String providerName, String connectorID, String connectionType) throws ConnectionMetadataException {
        this.connectorID = connectorID;
        this.providerName = providerName;
        this.connectionType = connectionType;
        initialize();
    }

    /**
     * Resolves connector ID, provider and connection type from the stored connection node for this
     * alias. A ConnectorException from the lookup is wrapped with message 0502.0115.
     */
    public CloudstreamConnectionMetadataBuilder(String connectionAlias) throws ConnectionMetadataException {
        this.connectionAlias = connectionAlias;
        if (connectionAlias == null) {
            throw new IllegalArgumentException("connectionAlias");
        }
        try {
            CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
            this.connectorID = connectionDataNode.getConnectorID();
            this.providerName = connectionDataNode.getProviderName();
            this.connectionType = connectionDataNode.getConnectionType();
        } catch (ConnectorException ce) {
            throw new ConnectionMetadataException(ICloudStreamsLogger.CONNECTION_LOG_RES
                    .newMessage("0502.0115", new String[]{connectionAlias}).getMessage(InvokeState.getCurrentLocale()), ce);
        }

        initialize();
    }

    /**
     * Must run before any getter, because connection and connConfig are used without null checks
     * elsewhere. Every group type other than "custom" goes into a set, so repeated types count
     * once when the configuration instance is created. A model lookup failure is wrapped with
     * message 0502.0105.
     */
    private void initialize() throws ConnectionMetadataException {
        try {
            providerInstance = CloudStreamsProviderManager.getInstance().getConnectorModel(providerName, connectorID);
            connection = CloudstreamModelAccessor.getConnection(providerInstance, connectionType);

            List<GroupType> allGroups = connection.getGroups();
            Set<String> systemGroups = new HashSet<String>();
            for (GroupType group : allGroups) {
                if (!group.getType().equals("custom")) {
                    systemGroups.add(group.getType());
                }
            }

            this.connConfig = createConnectionConfig(systemGroups);
        } catch (CloudStreamsConnectorException cce) {
            throw new ConnectionMetadataException(ICloudStreamsLogger.CONNECTION_LOG_RES
                    .newMessage("0502.0105", new String[]{connectorID}).getMessage(InvokeState.getCurrentLocale()), cce);
        }
    }

    public Map<String, GroupField> getConnectionFields() throws ConnectionMetadataException {
        // A null alias from the type-only constructor builds the map without stored values.
        return getConnectionFields(connectionAlias); //if null then an empty config
    }

    /**
     * Fields are inserted in group order and connection manager fields last. A later put with an
     * existing key replaces the value but keeps the key's first position, because LinkedHashMap
     * ordering is by first insertion.
     */
    private Map<String, GroupField> getConnectionFields(String connectionAlias) throws ConnectionMetadataException {
        if (connectionFields_cache != null) {
            return connectionFields_cache;
        }

        Map<String, GroupField> connectionFields = new LinkedHashMap<String, GroupField>();

        for (GroupType group : connection.getGroups()) {
            if ("custom".equals(group.getType())) {
                for (FieldType groupField : group.getFields()) {
                    WrapperCustomField customField = new WrapperCustomField(groupField, group.getType());
                    connectionFields.put(customField.getKey(), customField);
                }
            } else {
                Collection<ConfigFieldValue> configFieldValues = connConfig.getConfigFieldValues(group.getType());
                for (ConfigFieldValue configFieldValue : configFieldValues) {
                    // The group's model definition may redefine a field by name; this is null when
                    // the group declares no field with that key.
                    FieldType overrideFieldValue = getFieldType(group, configFieldValue.getKey());
                    WrapperConfigFieldValue wrapperConfigField = new WrapperConfigFieldValue(configFieldValue, overrideFieldValue);
                    connectionFields.put(configFieldValue.getKey(), wrapperConfigField);
                }
            }
        }

        ConnectionManagerPropertiesHandler cmGroup = new ConnectionManagerPropertiesHandler();
        for (GroupField conManField : cmGroup.getFields()) {
            connectionFields.put(conManField.getKey(), conManField);
        }

        // Stored values are applied before the substitutions so that the pool size copies use the
        // saved values rather than the defaults.
        if (connectionAlias != null) {
            updateConnectionFields(connectionFields);
            doPreconfiguredSubstitutions(connectionFields);
        }

        // Only the map is read-only; the GroupField objects inside are the same instances and
        // still accept setValue.
        connectionFields_cache = Collections.unmodifiableMap(connectionFields);
        return connectionFields_cache;

    }


    /**
     * Unlike a plain map lookup, an unknown key is an error, reported with message 0502.0223.
     */
    public GroupField getConnectionField(String fieldKey) throws ConnectionMetadataException {
        GroupField connectionField = getConnectionFields().get(fieldKey);
        if (connectionField == null) {
            String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0223", new Object[]{fieldKey})
                    .getMessage(InvokeState.getCurrentLocale());
            throw new ConnectionMetadataException(msg);
        }
        return connectionField;
    }


    public IData[] getConnectionGroupProperties() throws ConnectionMetadataException {
        return getConnectionGroupProperties(false);
    }

    /**
     * Buckets fields by group name in a TreeMap ordered by ConnectionGroupComparator, keeping each
     * group's fields in field-map order. Connection manager fields are always excluded here.
     * Hidden fields are skipped unless includeHidden is true.
     */
    public IData[] getConnectionGroupProperties(boolean includeHidden) throws ConnectionMetadataException {
        List<IData> connectionGroupProperties = new ArrayList<IData>();

        Map<String, List<IData>> groupFieldsMap = new TreeMap<String, List<IData>>(new ConnectionGroupComparator());
        Map<String, GroupField> allGroupFields = getConnectionFields(connectionAlias);
        Set<String> keySet = allGroupFields.keySet();
        for (String fieldKey : keySet) {
            GroupField groupField = allGroupFields.get(fieldKey);
            if (groupField.getGroupName().equals("connectionManagerConfig")) {
                continue;
            }
            if (!includeHidden && groupField.isHidden()) {
                continue;
            }

            List<IData> groupFields = groupFieldsMap.get(groupField.getGroupName());
            if (groupFields != null) {
                groupFields.add(groupField.toIData());
            } else {
                groupFields = new ArrayList<IData>();
                groupFields.add(groupField.toIData());
                groupFieldsMap.put(groupField.getGroupName(), groupFields);
            }
        }

        Iterator<String> allgroupsIter = groupFieldsMap.keySet().iterator();
        while (allgroupsIter.hasNext()) {
            String groupAlias = allgroupsIter.next();
            List<IData> fieldsList = groupFieldsMap.get(groupAlias);

            IData groupData = IDataFactory.create();
            IDataCursor cursor = groupData.getCursor();

            // A group name with no matching group type in the connection model is dropped from the
            // output together with its fields.
            GroupType groupType = getGroupType(groupAlias);
            if (groupType == null)
                continue;

            // The group name is the fallback when no display name is set.
            String groupDisplayName = groupType.getDisplayName() == null ? groupType.getName() : groupType.getDisplayName();
            // Set when at least one field's IData has a "modelType" entry equal to the Basic model
            // type.
            boolean anyFieldWithBasic = fieldsList.stream().anyMatch(n -> ValuesEmulator.get(n, "modelType").equals(FieldModelType.Basic.toString()));

            IDataUtil.put(cursor, "groupDisplayName", groupDisplayName);
            IDataUtil.put(cursor, "groupType", groupType.getName());
            IDataUtil.put(cursor, "hasBasicField", anyFieldWithBasic);
            IDataUtil.put(cursor, "fields", fieldsList.toArray(new IData[0]));
            cursor.destroy();

            connectionGroupProperties.add(groupData);
        }

        return connectionGroupProperties.toArray(new IData[0]);
    }

    public IData getConnectionManagerProperties() throws ConnectionMetadataException {
        return getConnectionManagerProperties(false);
    }

    /**
     * Returns a single IData with a fixed group type and display name. Its fields are the
     * connectionManagerConfig entries of the field map, in map order. Hidden entries are filtered
     * the same way as in the group view.
     */
    public IData getConnectionManagerProperties(boolean includeHidden) throws ConnectionMetadataException {
        IData connMgrPropertiesIData = IDataFactory.create();
        IDataCursor cursor = connMgrPropertiesIData.getCursor();
        IDataUtil.put(cursor, "groupType", "connectionManager");
        IDataUtil.put(cursor, "groupDisplayName", "Connection Manager Properties");

        List<IData> fieldsMetadata = new ArrayList<IData>();

        Map<String, GroupField> connectionFields = getConnectionFields();
        Iterator<String> iterator = connectionFields.keySet().iterator();

        while (iterator.hasNext()) {
            GroupField connectionField = connectionFields.get(iterator.next());
            if (connectionField.getGroupName().equals("connectionManagerConfig") && (includeHidden || !connectionField.isHidden())) {
                IData fieldMetadata = connectionField.toIData();
                fieldsMetadata.add(fieldMetadata);
            }
        }   
        
        IData[] fieldsMetadataArray = fieldsMetadata.toArray(new IData[0]);
        IDataUtil.put(cursor, "fields", fieldsMetadataArray);
        cursor.destroy();

        return connMgrPropertiesIData;
    }

    /**
     * Only "start" and "stop" are recognised, without regard to case; any other value passes a
     * null wrapper to the accessor.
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

    /**
     * Resolves the handler by provider and connector ID on each call rather than caching it.
     */
    public ICloudstreamHandler getConnectionHandler() throws com.zallador.cloudstreams.exception.CloudStreamsConnectorException {
        return ICloudstreamHandlerFactory.getHandler(providerName, connectorID);
    }

    public CloudStreamsConnectorType getConnectorModel() {
        return providerInstance;
    }

    public IConnectionConfiguration getConnectionConfig() {
        return this.connConfig;
    }

    /**
     * Reads the stored connection node again and applies both its group properties and its
     * connection manager properties. Any exception, including one from applying a value, becomes a
     * ConnectionMetadataException with no message and no cause.
     */
    private void updateConnectionFields(Map<String, GroupField> connectionFields) throws ConnectionMetadataException {
        try {
            CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
            updateGroupFieldValues(connectionFields, connectionDataNode.getConnectionGroupProperties());
            updateGroupFieldValues(connectionFields, connectionDataNode.getConnectionManagerProperties());
        } catch (Exception e) {
            throw new ConnectionMetadataException();
        }
    }

    /**
     * Every key in the stored IData is expected to name a field already in the map, because the
     * lookup result is used without a null check. Each value is read as a String before being set.
     */
    private void updateGroupFieldValues(Map<String, GroupField> connectionFields, IData properties) {

        IDataCursor cursor = properties.getCursor();
        while (cursor.next()) {
            String propertyKey = cursor.getKey();
            String propertyValue = ValuesEmulator.getString(properties, propertyKey);
            GroupField connectionField = connectionFields.get(propertyKey);
            connectionField.setValue(propertyValue);
        }

        cursor.destroy();
    }


    /**
     * The factory comes from the "clientConnectionFactoryManager" bean. If that bean is missing,
     * the error uses message 0502.0112, with the system group names as its arguments. The
     * configuration instance is built from the "hc-httpClient" connection manager, with a null
     * first argument and the given group set.
     */
    private IConnectionConfiguration createConnectionConfig(Set<String> systemGroupList) throws ConnectionMetadataException {
        IConnectionManagerFactory cmFact = (IConnectionManagerFactory) ConfigUtil.getInstance().getBean("clientConnectionFactoryManager");
        if (cmFact == null) {
            throw new ConnectionMetadataException(ICloudStreamsLogger.CONNECTION_LOG_RES
                    .newMessage("0502.0112", systemGroupList.toArray(new String[0])).getMessage(InvokeState.getCurrentLocale()));
        }

        IConnectionManager connectionManager = cmFact.getConnectionManager("hc-" + "httpClient");
        IConfigurationManager configMgr = connectionManager.getConfigManager();
        IConnectionConfiguration connConfig = configMgr.createConfigurationInstance(null, systemGroupList);
        return connConfig;
    }

    /**
     * Linear search matching the alias against each group's type. A null result tells the caller
     * to skip the group.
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
     * Returns null for a null group or an unknown name. Fields without a name are never matched.
     */
    private FieldType getFieldType(GroupType groupType, String fieldName) {
        if (groupType != null) {
            for (FieldType field : groupType.getFields()) {
                if (field.getName() != null && field.getName().equals(fieldName)) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Each constant pairs a connection field key with the connection manager key that should
     * receive its value.
     */
    private enum PreConfiguredSubstitution {

        MIN_POOL_SIZE("minimumPoolSize", "cn.minConnPoolSize"),
        MAX_POOL_SIZE("maximumPoolSize", "cn.maxConnPoolSize");

        private String sourceKey = null;

        public String getSourceKey() {
            return sourceKey;
        }

        public String getTargetKey() {
            return targetKey;
        }

        private String targetKey = null;

        PreConfiguredSubstitution(String sourceKey, String targetKey) {
            this.sourceKey = sourceKey;
            this.targetKey = targetKey;

        }


    }

    /**
     * Copies a value only when both fields exist and the source value is not empty. For example, a
     * stored minimumPoolSize of "5" sets cn.minConnPoolSize to "5", while an empty minimumPoolSize
     * leaves cn.minConnPoolSize unchanged.
     */
    private void doPreconfiguredSubstitutions(Map<String, GroupField> connectionFields) {
        for (PreConfiguredSubstitution substitution : PreConfiguredSubstitution.values()) {
            String sourceKey = substitution.getSourceKey();
            String targetKey = substitution.getTargetKey();

            GroupField sourceField = connectionFields.get(sourceKey);
            GroupField targetField = connectionFields.get(targetKey);

            if (sourceField != null && targetField != null && !StringUtil.isEmpty(sourceField.getValue())) {
                targetField.setValue(sourceField.getValue());
            }
        }
    }

}
