/*
 * Builds the field metadata for one connection from a connector model and turns it into IData for
 * display and override screens. The constructor loads the connector model. A subclass supplies the
 * connection model through getConnectionModel, and initialize() must run before any other call: it
 * sets connection, then connConfig, then the field cache that every reporting method reads.
 * initializeGroupFields then copies stored values from connectionGroupProperties and
 * connectionManagerProperties onto the cached fields, when those are set, and mirrors pool sizes.
 * getConnectionMetaData sets the includeAuto flag that getConnectionManagerProperties later reads,
 * so the order of those two calls changes the timeoutType output.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.IConfigurationManager;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.api.IConnectionManager;
import com.zallador.cloudstreams.conn.api.IConnectionManagerFactory;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.cloudstreams.conn.impl.ConfigurationManager;
import com.zallador.cloudstreams.conn.impl.HCConnectionConfiguration;
import com.zallador.cloudstreams.connection.ConnectionConstants;
import com.zallador.cloudstreams.connection.ConnectionManagerConfigField;
import com.zallador.cloudstreams.connection.ConnectionManagerPropertiesHandler;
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
import com.zallador.cloudstreams.plm.ProviderFactory;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This base class implements methods that are common to retrieving the metadata properties for a connection to manage
 * the configuration properties for the connection.
 * <p>
 * Valid configuration values must be passed to the constructor in the following format and order:
 * </p>
 * <ol>
 * <li>provider name</li>
 * <li>connector ID</li>
 * <li>connection type (LOCAL, CLOUD)</li>
 * <li>connection alias (may be <code>null</code>)</li>
 * <li>listener mode (<code>boolean</code>)</li>
 * </ol>
 * <p>
 * Sub-classes must implement the method to obtain the connection model.
 * </p>
 */
public abstract class ConnectionMetadataService implements ConnectionConstants
{
    /**
     * Controls whether or not "auto" option will be included in the Timeout allowed values
     */
    protected boolean includeAuto = false;

    /**
     * Connector whose model is loaded in the constructor; also used in the load-failure message.
     */
    protected String connectorID;

    protected String providerName;

    /**
     * Passed to the ConnectionType enum's valueOf when the configuration manager is looked up, so
     * it must match a constant name such as LOCAL; any other value makes valueOf throw
     * IllegalArgumentException.
     */
    protected String connectionType;

    /**
     * Set once in the constructor; the constructor throws before any field is assigned if it
     * cannot be loaded.
     */
    protected CloudStreamsConnectorType connectorModel;

    /**
     * Stays null until initialize() runs; every method that walks groups or sequences dereferences
     * it.
     */
    protected ConnectionType connection = null;

    /**
     * Built by initializeConnectionConfiguration from the connection's system groups, and queried
     * for the field values of each group.
     */
    protected IConnectionConfiguration connConfig = null;

    /**
     * Field key to field, in the order the model's groups and fields are walked; a key seen again
     * in a later group replaces the earlier entry.
     */
    protected Map<String, GroupField> connectionFields_cache;

    /**
     * When non-null, the model is read from the connection's project, and initializeGroupFields
     * applies stored values.
     */
    protected String alias = null;

    /**
     * Stored group values applied to the cache by initializeGroupFields; it is skipped while this
     * is null.
     */
    protected IData connectionGroupProperties;

    /**
     * Stored connection manager values, applied after the group values, so a key present in both
     * ends with this value.
     */
    protected IData connectionManagerProperties;

    /**
     * In listener mode no connectionManager fields are cached, whether or not the model declares
     * that group.
     */
    private boolean listenerMode;

    /**
     * Constructs the base connection metadata object.
     * 
     * @param providerName
     *            - Provider name
     * @param connectorID
     *            - Connector ID
     * @param connectionType
     *            - connection type (LOCAL, CLOUD)
     * @param alias
     *            - alias for the connection (may be <code>null</code>)
     * @param listenerMode
     *            - <code>true</code> if this connection will be used for a listener
     * @throws ConnectionMetadataException
     *             - if the connector model cannot be obtained
     */
    public ConnectionMetadataService(String providerName, String connectorID, String connectionType, String alias,
            boolean listenerMode) throws ConnectionMetadataException
    {
        // Both lookups can throw CloudStreamsConnectorException, which is wrapped below so callers
        // deal with a single exception type.
        try {
            if (alias != null) {
                // With an alias, the project recorded for that connection is found first, so the
                // model comes from that project and not from the provider's default.
                this.connectorModel = CloudStreamsProviderManager.getInstance().getConnectorModel(providerName,
                        connectorID,
                        ProviderFactory.getConnectionProjectInfo(providerName,
                                connectorID, alias).getProject());

            } else {
                this.connectorModel = CloudStreamsProviderManager.getInstance()
                                                                 .getConnectorModel(providerName, connectorID);
            }

        }
        catch (CloudStreamsConnectorException e) {
            // Message 0502.0105 carries the connector ID, is rendered in the current invoke
            // locale, and keeps the original exception as its cause.
            throw new ConnectionMetadataException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0105",
                    new String[]
                    { connectorID }).getMessage(InvokeState.getCurrentLocale()), e);
        }
        // Reached only after the model loads; a failed load leaves no partly built object.
        this.connectorID = connectorID;
        this.providerName = providerName;
        this.connectionType = connectionType;
        this.alias = alias;
        this.listenerMode = listenerMode;
    }

    /**
     * Returns a connection metadata object
     * 
     * @return connection model
     * @throws ConnectionMetadataException
     */
    protected abstract ConnectionType getConnectionModel() throws ConnectionMetadataException;

    /**
     * Initializes the connection.
     * <p>
     * Constructs the <code>IConnectionConfiguration</code> instance.
     * </p>
     * <p>
     * Caches the connection fields.
     * </p>
     * 
     * @throws ConnectionMetadataException
     */
    protected void initialize() throws ConnectionMetadataException
    {
        // The order matters: the connection model must exist before its groups are read for the
        // configuration, and connConfig must exist before field values are pulled from it.
        this.connection = getConnectionModel();
        initializeConnectionConfiguration();
        this.connectionFields_cache = getConnectionMetadataFields();
    }

    private void initializeConnectionConfiguration()
    {
        // connectionType selects the connection manager; see getConfigurationManager.
        IConfigurationManager configurationManager = getConfigurationManager(this.connectionType);

        // Collects every group type except "custom" and "connectionManager". For groups custom,
        // auth and connectionManager the set is {auth}.
        Set<String> systemGroups = new HashSet<String>();
        for (GroupType group : connection.getGroups()) {
            if (!group.getType().equals("custom") && !group.getType().equals("connectionManager")) {
                systemGroups.add(group.getType());
            }
        }

        // alias may be null here; the configuration manager decides what a null alias means.
        this.connConfig = configurationManager.createConfigurationInstance(alias, systemGroups);
    }

    /**
     * Has an effect only when an alias is set. Group values are applied first, then connection
     * manager values, then pool-size substitutions, so a non-empty minimumPoolSize or
     * maximumPoolSize wins over its target key.
     */
    protected void initializeGroupFields() throws ConnectionMetadataException
    {
        if (this.alias != null) {
            if (this.connectionGroupProperties != null) {
                updateGroupFieldValues(connectionFields_cache, this.connectionGroupProperties);
            }
            if (this.connectionManagerProperties != null) {
                updateGroupFieldValues(connectionFields_cache, this.connectionManagerProperties);
            }
            // Runs after both overlays so the substitution sees the values that were just stored.
            doPreconfiguredSubstitutions(this.connectionFields_cache);
        }
    }

    /**
     * Indicates the metadata should include "auto" for the timeout type field
     * 
     * @return <code>true</code> if "auto" is included
     */
    protected boolean includeAuto()
    {
        // getConnectionMetaData overwrites this for each group it emits, so after that call it
        // holds the result for the last group, in comparator order.
        return this.includeAuto;
    }

    /**
     * Called by getConnectionMetaData with true only for groups whose name starts with oauth_v20
     * or oauth_v21.
     */
    protected void setIncludeAuto(boolean include)
    {
        this.includeAuto = include;
    }

    /**
     * Obtain a configuration manager for the specified <code>connectionType</code>.
     * 
     * @param connectionType
     * @return configuration manager
     */
    private static final IConfigurationManager getConfigurationManager(String connectionType)
    {
        // The factory is fetched by the bean name "clientConnectionFactoryManager" from
        // ConfigUtil.
        IConnectionManagerFactory connectionManagerFactory = (IConnectionManagerFactory) ConfigUtil.getInstance()
                                                                                                   .getBean(
                                                                                                           "clientConnectionFactoryManager");
        // use default connection loader for the connectionType
        IConnectionManager connectionManager = connectionManagerFactory.getConnectionManager(
                com.zallador.cloudstreams.conn.api.ConnectionType.valueOf(connectionType),
                null);
        // Each call goes through the factory again; nothing is cached between calls.
        IConfigurationManager configurationManager = connectionManager.getConfigManager();
        return configurationManager;
    }

    /**
     * Null until initialize() has run.
     */
    public IConnectionConfiguration getConnectionConfig()
    {
        return connConfig;
    }

    /** Get connection field */
    public GroupField getConnectionField(String fieldKey) throws ConnectionMetadataException
    {
        // Throws, rather than returning null, when the key is not cached; the message 0502.0223
        // names the missing key.
        GroupField connectionField = connectionFields_cache.get(fieldKey);
        if (connectionField == null) {
            String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0223", new Object[]
                    { fieldKey }).getMessage(InvokeState.getCurrentLocale());
            throw new ConnectionMetadataException(msg);
        }
        return connectionField;

    }

    /** Get all connection fields */
    public Map<String, GroupField> getConnectionFields() throws ConnectionMetadataException
    {
        // A read-only view over the live cache; the map cannot change through it, but each
        // GroupField can still be changed with setValue.
        return Collections.unmodifiableMap(connectionFields_cache);
    }

    private Map<String, GroupField> getConnectionMetadataFields() throws ConnectionMetadataException
    {
        // Insertion order follows the model's group order, which becomes the field order inside
        // each group of the output.
        Map<String, GroupField> connectionFields = new LinkedHashMap<String, GroupField>();

        boolean connectionManagerGroupIncluded = false;
        ConnectionManagerPropertiesHandler cmGroup = new ConnectionManagerPropertiesHandler();
        // Three kinds of group: "custom" groups take only the model's fields, the connection
        // manager group takes the handler's fixed field list, and every other group takes
        // connConfig's values plus any extra model fields.
        for (GroupType group : connection.getGroups()) {
            if ("custom".equals(group.getType())) {
                for (FieldType groupField : group.getFields()) {
                    // Custom fields are keyed by the wrapper's key, and a later field with the
                    // same key replaces the earlier one.
                    WrapperCustomField customField = new WrapperCustomField(groupField, group.getType());
                    connectionFields.put(customField.getKey(), customField);
                }
            } else if (ConfigGroup.CONNECTION_MANAGER.getAlias().equals(group.getType())) {
                // connectionManager fields are not included in listener mode
                if (listenerMode) {
                    // Skips the group entirely, so the fallback below is also suppressed by the
                    // listenerMode check there.
                    continue;
                }
                // Records that the model declared the group, which keeps the fallback below from
                // adding these fields again without their overrides.
                connectionManagerGroupIncluded = true;
                for (ConnectionManagerConfigField configFieldValue : cmGroup.getFields()) {
                    // A model field with the same name supplies overrides for the handler's field;
                    // null when the group has no field by that name.
                    FieldType overrideFieldValue = getFieldType(group, configFieldValue.getKey());
                    WrapperConfigFieldValue wrapperConfigField = new WrapperConfigFieldValue(configFieldValue,
                            overrideFieldValue);
                    connectionFields.put(configFieldValue.getKey(), wrapperConfigField);
                }
            } else {
                // Values come from the configuration built for this connection's system groups;
                // group.getType() picks the set.
                Collection<ConfigFieldValue> configFieldValues = connConfig.getConfigFieldValues(group.getType());
                for (ConfigFieldValue configFieldValue : configFieldValues) {
                    // A field declared in the model under the same name as a configuration value
                    // supplies its overrides.
                    FieldType overrideFieldValue = getFieldType(group, configFieldValue.getKey());
                    WrapperConfigFieldValue wrapperConfigField = new WrapperConfigFieldValue(configFieldValue,
                            overrideFieldValue);
                    connectionFields.put(configFieldValue.getKey(), wrapperConfigField);
                }
                // Add custom fields in the respective group
                for (FieldType groupField : group.getFields()) {
                    String key = groupField.getName();
                    // The check covers the whole map, not only this group, so a model field whose
                    // name is already cached from any earlier group or from connConfig is not
                    // added again.
                    if (!connectionFields.containsKey(groupField.getName())) {
                        WrapperCustomField customField = new WrapperCustomField(groupField, group.getType());
                        connectionFields.put(key, customField);
                    }
                }
            }
        }

        // Include connectionManager fields when the model does not declare that group
        if (!listenerMode && !connectionManagerGroupIncluded) {
            for (ConnectionManagerConfigField configFieldValue : cmGroup.getFields()) {
                connectionFields.put(configFieldValue.getKey(),
                        new WrapperConfigFieldValue(configFieldValue, null));
            }
        }

        return connectionFields;
    }

    public IData[] getConnectionGroupProperties(boolean includeHidden, boolean isOverride)
            throws ConnectionMetadataException
    {
        // Developer fields are always excluded on this path.
        IData connectionMetaData = getConnectionMetaData(includeHidden, isOverride, false);
        IData[] connectionGroupProperties = IDataUtil.getIDataArray(connectionMetaData.getCursor(),
                "connectionGroupProperties");
        return connectionGroupProperties;
    }

    public IData getConnectionMetaData(boolean includeHidden, boolean isOverride, boolean includeDevFields)
            throws ConnectionMetadataException
    {
        List<IData> connectionGroupProperties = new ArrayList<IData>();
        // Listener services sort groups with the listener comparator; all others use the default
        // one.
        ConnectionGroupComparator comparator = (this instanceof CloudStreamsListenerConnectionMetadataService)
                ? new ListenerConnectionGroupComparator() : new ConnectionGroupComparator();

        // Keys are group names, so groups come out in the comparator's order, not the model's.
        Map<String, List<IData>> groupFieldsMap = new TreeMap<String, List<IData>>(comparator);

        Map<String, GroupField> allGroupFields = getConnectionFields();
        Set<String> keySet = allGroupFields.keySet();
        for (String fieldKey : keySet) {
            GroupField groupField = allGroupFields.get(fieldKey);
            // Meta fields are reported even when hidden; see the filter below.
            boolean isMetaField = FieldModelType.Meta.name().equals(groupField.getModelType());

            // Connection manager fields are reported separately by getConnectionManagerProperties.
            if (groupField.getGroupName().equals("connectionManager")) {
                continue;
            }

            // A hidden field passes only with includeHidden or a Meta model type. Example: a
            // hidden Meta field passes with includeHidden false, but it can still be dropped by
            // the override or dev checks below.
            if (includeHidden || !groupField.isHidden() || isMetaField) {
                if (isOverride && !groupField.isOverride()) {
                    continue;
                }

                if (!includeDevFields && groupField.isDev()) {
                    continue;
                }

                // Fields are grouped in a list under the group name, and the list is created the
                // first time that name is seen.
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
        // Group categories are known only for HCConnectionConfiguration; otherwise category stays
        // null and authScheme stays "none".
        ConfigurationManager configurationManager = null;
        if (this.connConfig instanceof HCConnectionConfiguration) {
            configurationManager = ((HCConnectionConfiguration) this.connConfig).getConfigurationManager();
        }

        Iterator<String> allgroupsIter = groupFieldsMap.keySet().iterator();
        // When several groups are in the AUTH category, the type of the last one in comparator
        // order wins.
        String authScheme = "none";
        while (allgroupsIter.hasNext()) {
            String groupAlias = allgroupsIter.next();
            List<IData> fieldsList = groupFieldsMap.get(groupAlias);

            IData groupData = IDataFactory.create();
            IDataCursor cursor = groupData.getCursor();
            String category = null;

            if (configurationManager != null) {
                // Only reached for HC configurations; the category is compared as a string against
                // "AUTH".
                category = configurationManager.getGroupCategory(groupAlias).toString();
            }

            GroupType groupType = getGroupType(groupAlias);

            // A group name with no matching group type in the model is dropped from the output;
            // the cursor is released before the skip.
            if (groupType == null) {
                cursor.destroy();
                continue;
            }

            if ("AUTH".equals(category)) {
                authScheme = groupType.getType();
            }

            // Whether "auto" is offered for timeoutType depends on the group name prefix; this
            // shared flag is overwritten for every group emitted.
            boolean includeAutoSession = groupType.getName().startsWith("oauth_v20")
                    || groupType.getName().startsWith("oauth_v21");

            setIncludeAuto(includeAutoSession);

            // Falls back to the group name when the model gives no display name.
            String groupDisplayName = groupType.getDisplayName() == null ? groupType.getName()
                    : groupType.getDisplayName();

            // Set to true when at least one emitted field has modelType equal to Basic.
            boolean anyFieldWithBasic = fieldsList.stream()
                                                  .anyMatch(n -> ValuesEmulator.get(n, "modelType")
                                                                               .equals(FieldModelType.Basic.toString()));
            IDataUtil.put(cursor, "groupDisplayName", groupDisplayName);
            IDataUtil.put(cursor, "groupType", groupType.getName());
            IDataUtil.put(cursor, "hasBasicField", anyFieldWithBasic);

            // Fields keep the insertion order of the cache within the group.
            IDataUtil.put(cursor, "fields", fieldsList.toArray(new IData[0]));
            cursor.destroy();
            connectionGroupProperties.add(groupData);
        }

        IData result = IDataFactory.create();
        IDataCursor resultCursor = result.getCursor();
        // "none" unless an AUTH-category group was emitted.
        IDataUtil.put(resultCursor, "authenticationScheme", authScheme);
        IDataUtil.put(resultCursor, "connectionGroupProperties",
                connectionGroupProperties.toArray(new IData[0]));
        resultCursor.destroy();
        return result;
    }

    public IData getConnectionManagerProperties(boolean includeHidden, boolean includeDevFields)
            throws ConnectionMetadataException
    {
        // A single group whose type and display name come from ConfigGroup.CONNECTION_MANAGER, not
        // from the model.
        IData connMgrPropertiesIData = IDataFactory.create();
        IDataCursor cursor = connMgrPropertiesIData.getCursor();
        IDataUtil.put(cursor, "groupType", ConfigGroup.CONNECTION_MANAGER.getAlias());
        IDataUtil.put(cursor, "groupDisplayName", ConfigGroup.CONNECTION_MANAGER.getDisplayName());

        List<IData> fieldsMetadata = new ArrayList<IData>();

        Map<String, GroupField> connectionFields = getConnectionFields();
        Iterator<String> iterator = connectionFields.keySet().iterator();

        while (iterator.hasNext()) {
            GroupField connectionField = connectionFields.get(iterator.next());
            // Only fields whose group name is connectionManager; all other groups are reported by
            // getConnectionMetaData.
            if (connectionField.getGroupName().equals("connectionManager")) {
                // Unlike getConnectionMetaData, Meta fields are not exempt from hiding here.
                if (!includeHidden && connectionField.isHidden()) {
                    continue;
                }
                if (!includeDevFields && connectionField.isDev()) {
                    continue;
                }
                IData fieldMetadata = connectionField.toIData();

                // The propertyKey is matched case-insensitively, and "auto" is added only when
                // includeAuto was left true by the last getConnectionMetaData call.
                if (ValuesEmulator.getNonEmptyString(fieldMetadata, "propertyKey")
                                  .equalsIgnoreCase("timeoutType") && this.includeAuto()) {
                    // The extended list is stored back under allowedValues through the map built
                    // on this field's metadata; for allowedValues [A, B] the result is [A, B,
                    // auto].
                    IDataMap fieldMap = new IDataMap(fieldMetadata);
                    String[] allowedValues = fieldMap.getAsStringArray("allowedValues");
                    // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList
                    // before adding.
                    List<String> allowedValuesList = new ArrayList<String>(Arrays.asList(allowedValues));
                    allowedValuesList.add("auto");
                    fieldMap.put("allowedValues", allowedValuesList.toArray(new String[allowedValuesList.size()]));
                }
                fieldsMetadata.add(fieldMetadata);
            }
        }
        IData[] fieldsMetadataArray = fieldsMetadata.toArray(new IData[0]);
        IDataUtil.put(cursor, "fields", fieldsMetadataArray);
        cursor.destroy();
        return connMgrPropertiesIData;
    }

    /**
     * Return the list of interactions configured for the start or stop sequence of the connection.
     * 
     * @param sequenceType
     *            - "start" or "stop"
     * @return the interactions of the sequence
     */
    public List<InteractionType> getConnectionOperations(String sequenceType)
    {
        // Any value other than start or stop, in any case, leaves this null for the accessor.
        WrapperOperation sequenceOperations = null;
        if (sequenceType.equalsIgnoreCase("start")) {
            sequenceOperations = connection.getStart();
        } else if (sequenceType.equalsIgnoreCase("stop")) {
            sequenceOperations = connection.getStop();
        }

        return CloudstreamModelAccessor.getAllOperationsFromWrapperOperation(sequenceOperations);
    }

    /**
     * Return the list of interactions configured to be executed test sequence of HC connection.
     * 
     * @param requireStartup
     *            - if true, then start sequence of connection(if any) will be prepended before the test sequence.
     * @return the interactions of the test sequence
     */
    public List<InteractionType> getConnectionTestOperations(boolean requireStartup)
    {
        WrapperOperation sequenceOperations = null;
        List<InteractionType> startOperations = null;
        sequenceOperations = connection.getTest();
        // The start sequence is prepended only when the caller asks for it, a test sequence
        // exists, and that test sequence itself declares getRequireStartup.
        if (requireStartup && sequenceOperations != null && sequenceOperations.getRequireStartup()) {
            startOperations = CloudstreamModelAccessor.getAllOperationsFromWrapperOperation(connection.getStart());
        }
        List<InteractionType> list = CloudstreamModelAccessor.getAllOperationsFromWrapperOperation(sequenceOperations);
        if (startOperations != null) {
            // Inserting at index 0 puts the start operations, in their own order, ahead of the
            // test operations.
            list.addAll(0, startOperations);
        }
        return list;
    }

    public CloudStreamsConnectorType getConnectorModel()
    {
        return connectorModel;
    }

    /**
     * Returns the first field in the group with a matching non-null name; it returns null for a
     * null group or when no field matches.
     */
    protected FieldType getFieldType(GroupType groupType, String fieldName)
    {
        if (groupType != null) {
            for (FieldType field : groupType.getFields()) {
                if ((field.getName()) != null && (field.getName().equals(fieldName))) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Get Type of Group
     * 
     * @param groupAlias
     * @return group type
     */
    private GroupType getGroupType(String groupAlias)
    {
        // Matches the group type, not the group's name, against the given alias, and returns the
        // first match or null.
        List<GroupType> allGroups = connection.getGroups();
        for (GroupType group : allGroups) {
            if (group.getType().equals(groupAlias)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Updates the fieldValue for the GroupField Object with the value read from the combined IData object of both
     * connection's group properties and connection manager properties
     * 
     * @param connectionFields
     * @param properties
     */
    protected void updateGroupFieldValues(Map<String, GroupField> connectionFields, IData properties)
    {
        // Each key in properties that matches a cached field replaces that field's value; keys
        // with no cached field are ignored.
        IDataCursor cursor = properties.getCursor();
        while (cursor.next()) {
            String propertyKey = cursor.getKey();
            // The value is read as a string by key from properties.
            String propertyValue = ValuesEmulator.getString(properties, propertyKey);
            GroupField connectionField = connectionFields.get(propertyKey);
            if (connectionField != null) {
                connectionField.setValue(propertyValue);
            }
        }
        cursor.destroy();
    }

    public IData getOverridableConnectionDetails() throws ConnectionMetadataException
    {
        // Always uses the default group comparator, even for listener services.
        List<IData> connectionGroupProperties = new ArrayList<IData>();
        Map<String, List<IData>> groupFieldsMap = new TreeMap<String, List<IData>>(new ConnectionGroupComparator());

        Map<String, GroupField> allGroupFields = getConnectionFields();
        Set<String> keySet = allGroupFields.keySet();
        for (String fieldKey : keySet) {
            GroupField groupField = allGroupFields.get(fieldKey);

            // Drops connection manager fields, hidden fields and fields that cannot be overridden.
            // Meta fields are dropped unless their key starts with jwt.cx. Developer fields are
            // not filtered here.
            if (groupField.getGroupName().equals("connectionManager") || groupField.isHidden()
                    || !groupField.isOverride()
                    || (groupField.getModelType().equals(FieldModelType.Meta.toString())
                            && !groupField.getKey().startsWith("jwt.cx"))) {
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

        // As in getConnectionMetaData, the type of the last AUTH-category group emitted wins.
        String authScheme = "none";
        Iterator<String> allgroupsIter = groupFieldsMap.keySet().iterator();
        ConfigurationManager configurationManager = null;
        if (this.connConfig instanceof HCConnectionConfiguration) {
            configurationManager = ((HCConnectionConfiguration) this.connConfig).getConfigurationManager();
        }

        while (allgroupsIter.hasNext()) {
            String groupAlias = allgroupsIter.next();
            String category = null;

            if (configurationManager != null) {
                category = configurationManager.getGroupCategory(groupAlias).toString();
            }

            List<IData> fieldsList = groupFieldsMap.get(groupAlias);
            IData groupData = IDataFactory.create();
            IDataCursor cursor = groupData.getCursor();

            GroupType groupType = getGroupType(groupAlias);

            // Groups without a matching model group type are skipped, and their cursor is released
            // first.
            if (groupType == null) {
                cursor.destroy();
                continue;
            }

            if ("AUTH".equals(category)) {
                authScheme = groupType.getType();
            }

            String groupDisplayName = groupType.getDisplayName() == null ? groupType.getName()
                    : groupType.getDisplayName();

            boolean anyFieldWithBasic = fieldsList.stream()
                                                  .anyMatch(n -> ValuesEmulator.get(n, "modelType")
                                                                               .equals(FieldModelType.Basic.toString()));

            IDataUtil.put(cursor, "groupDisplayName", groupDisplayName);
            IDataUtil.put(cursor, "groupType", groupType.getName());
            // Null when the configuration is not an HCConnectionConfiguration.
            IDataUtil.put(cursor, "groupCategory", category);
            IDataUtil.put(cursor, "hasBasicField", anyFieldWithBasic);
            IDataUtil.put(cursor, "fields", fieldsList.toArray(new IData[0]));
            cursor.destroy();
            connectionGroupProperties.add(groupData);

        }

        IData result = IDataFactory.create();
        IDataCursor resultCursor = result.getCursor();

        IDataUtil.put(resultCursor, "authenticationScheme", authScheme);
        IDataUtil.put(resultCursor, "connectionGroupProperties", connectionGroupProperties.toArray(new IData[0]));

        resultCursor.destroy();

        return result;

    }

    /**
     * Each constant pairs a source field key with a target field key; a non-empty source value is
     * copied to the target.
     */
    private enum PreConfiguredSubstitution
    {
        /**
         * The two pairs map the pool-size fields to the cn. connection pool fields.
         */
        MIN_POOL_SIZE("minimumPoolSize", "cn.minConnPoolSize"), MAX_POOL_SIZE("maximumPoolSize", "cn.maxConnPoolSize");

        private String sourceKey = null;
        private String targetKey = null;

        PreConfiguredSubstitution(String sourceKey, String targetKey)
        {
            this.sourceKey = sourceKey;
            this.targetKey = targetKey;
        }

        public String getSourceKey()
        {
            return this.sourceKey;
        }

        public String getTargetKey()
        {
            return this.targetKey;
        }
    }

    /**
     * For each pair, when both fields are cached and the source is non-empty, the target takes the
     * source's value. For example, minimumPoolSize "5" sets cn.minConnPoolSize to "5", and an
     * empty source leaves the target unchanged.
     */
    private void doPreconfiguredSubstitutions(Map<String, GroupField> connectionFields)
    {
        for (PreConfiguredSubstitution substitution : PreConfiguredSubstitution.values()) {
            String sourceKey = substitution.getSourceKey();
            String targetKey = substitution.getTargetKey();

            GroupField sourceField = connectionFields.get(sourceKey);
            GroupField targetField = connectionFields.get(targetKey);
            // A pair is ignored unless both of its keys are cached.
            if (sourceField == null || targetField == null) {
                continue;
            }
            if (!StringUtil.isEmpty(sourceField.getValue())) {
                targetField.setValue(sourceField.getValue());
            }
        }
    }

    public IData[] getConnectionGroupProperties() throws ConnectionMetadataException
    {
        // Excludes hidden fields except Meta ones, applies no override filter, and always excludes
        // developer fields.
        return getConnectionGroupProperties(false, false);
    }

    public IData getConnectionManagerProperties() throws ConnectionMetadataException
    {
        // Excludes hidden and developer connection manager fields.
        return getConnectionManagerProperties(false, false);
    }

    public String getAlias()
    {
        return this.alias;
    }

    /**
     * Null until initialize() has run.
     */
    public ConnectionType getConnection()
    {
        return this.connection;
    }

}
