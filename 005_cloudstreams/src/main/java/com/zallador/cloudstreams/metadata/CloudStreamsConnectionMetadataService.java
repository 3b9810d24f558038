/*
 * Supplies the connection fields of a cloud connector connection, adding the connection manager
 * fields to the inherited set. When the service is tied to a saved alias, getConnectionFields
 * overlays the saved group and connection manager values. It then copies preconfigured pool sizes
 * onto their connection manager keys. getConnectionManagerProperties packages the connection
 * manager group of those fields as IData with a fields array.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.connection.ConnectionManagerPropertiesHandler;
import com.zallador.cloudstreams.connection.handlers.ICloudstreamHandler;
import com.zallador.cloudstreams.connection.handlers.ICloudstreamHandlerFactory;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CloudStreamsConnectionMetadataService extends ConnectionMetadataService {

	private String connectorID;
	private String providerName;

	IData connectionManagerProperties;

	public CloudStreamsConnectionMetadataService(String providerName, String connectorID, String connectionType,
			String connectionAlias) throws ConnectionMetadataException {
		super(providerName, connectorID, connectionType, connectionAlias);
		this.connectorID = connectorID;
		this.providerName = providerName;
		// connectorModel is inherited and must already be loaded by the super constructor; the
		// connection definition is set before initialize runs.
		this.connection = CloudstreamModelAccessor.getConnection(connectorModel, connectionType);
		initialize();
	}

	public CloudStreamsConnectionMetadataService(CloudstreamConnectionDataNode connectionDataNode) throws ConnectionMetadataException {
		this(connectionDataNode.getProviderName(), connectionDataNode.getConnectorID(), connectionDataNode.getConnectionType(), 
				connectionDataNode.getNodeName());
		// These are assigned only after the chained constructor has already run initialize;
		// getConnectionFields reads them each time it is called.
		this.connectionGroupProperties = connectionDataNode.getConnectionGroupProperties();
		this.connectionManagerProperties = connectionDataNode.getConnectionManagerProperties();
	}

	public CloudStreamsConnectionMetadataService(String providerName, String connectorID, String connectionType) throws ConnectionMetadataException {
		// Passing no alias means getConnectionFields skips every saved-value overlay and
		// substitution.
		this(providerName, connectorID, connectionType, null);
	}

	public ICloudstreamHandler getConnectionHandler() throws CloudStreamsConnectorException {
		return ICloudstreamHandlerFactory.getHandler(providerName, connectorID);
	}

	/**
	 * Each constant pairs a source field key with the target key whose value that source
	 * overrides.
	 */
	private static enum PreConfiguredSubstitution {

		MIN_POOL_SIZE("minimumPoolSize", "cn.minConnPoolSize"), MAX_POOL_SIZE(
				"maximumPoolSize", "cn.maxConnPoolSize");

		private String sourceKey = null;
		private String targetKey = null;

		private PreConfiguredSubstitution(String sourceKey, String targetKey) {
			this.sourceKey = sourceKey;
			this.targetKey = targetKey;
		}

		public String getSourceKey() {
			return sourceKey;
		}

		public String getTargetKey() {
			return targetKey;
		}
	}

	/**
	 * Example: with minimumPoolSize "5" and a cn.minConnPoolSize field present, the target becomes
	 * "5". An empty or missing source, or a missing target, leaves the map unchanged.
	 */
	private void doPreconfiguredSubstitutions(Map<String, GroupField> connectionFields) {

		for (PreConfiguredSubstitution substitution : PreConfiguredSubstitution
				.values()) {
			String sourceKey = substitution.getSourceKey();
			String targetKey = substitution.getTargetKey();

			GroupField sourceField = connectionFields.get(sourceKey);
			GroupField targetField = connectionFields.get(targetKey);

			// A target substitution will occur only if there is a source value
			// specified.
			if (sourceField != null && targetField != null
					&& !StringUtil.isEmpty(sourceField.getValue())) {
				targetField.setValue(sourceField.getValue());
			}
		}
	}

	@Override
	public Map<String, GroupField> getConnectionFields()
			throws ConnectionMetadataException {

		Map<String, GroupField> connectionFields = super.getConnectionFields();

		ConnectionManagerPropertiesHandler cmGroup = new ConnectionManagerPropertiesHandler();
		// Connection manager fields replace any inherited field with the same key, so the map
		// returned by super must accept puts.
		for (GroupField conManField : cmGroup.getFields()) {
			connectionFields.put(conManField.getKey(), conManField);
		}

		if (alias != null) {

			// Group values are applied first, then connection manager values, and the pool-size
			// substitution last, so a non-empty source value wins over a saved target value.
			if (connectionGroupProperties != null) {
				updateGroupFieldValues(connectionFields,
						connectionGroupProperties);
			}
			if (connectionManagerProperties != null) {
				updateGroupFieldValues(connectionFields,
						connectionManagerProperties);
			}
			doPreconfiguredSubstitutions(connectionFields);
		}

		// The cache holds a read-only view of the map just built and is replaced on every call.
		connectionFields_cache = Collections.unmodifiableMap(connectionFields);
		return connectionFields_cache;
	}

	/**
	 * Get the connection manager properties in IData format
	 * @return IData {connectionManagerProperties}
	 * @throws ConnectionMetadataException
	 */
	public IData getConnectionManagerProperties() throws ConnectionMetadataException {
		return getConnectionManagerProperties(false /* do not include hidden fields */);
	}

	/**
	 * retrieve connection manager properties, optionally retrieving hidden fields.
	 * 
	 * @param includeHidden should we include hidden fields in return idata ?
	 * @return idata of connection manager properties
	 * @throws ConnectionMetadataException
	 */
	public IData getConnectionManagerProperties(boolean includeHidden) throws ConnectionMetadataException {
		IData connMgrPropertiesIData = IDataFactory.create();
		IDataCursor cursor = connMgrPropertiesIData.getCursor();
		IDataUtil.put(cursor, "groupType", "connectionManager" );
		IDataUtil.put(cursor, "groupDisplayName", "Connection Manager Properties");
		// Only fields in the "connectionManagerConfig" group are kept, and hidden ones only when
		// includeHidden is true. They are added in the map's key iteration order.
		List<IData> fieldsMetadata = new ArrayList<>();
		Map<String, GroupField> connectionFields = getConnectionFields();
		Iterator<String> iterator = connectionFields.keySet().iterator();
		while (iterator.hasNext()) {
			GroupField connectionField = (GroupField) connectionFields.get(iterator.next());
			if (connectionField.getGroupName().equals("connectionManagerConfig") && ( includeHidden || !connectionField.isHidden() ))  {
				IData fieldMetadata = connectionField.toIData();
				// When includeAuto() is true, the timeoutType field gets "auto" appended to its
				// allowed values; for example, {a, b} becomes {a, b, auto}.
				if (ValuesEmulator.getNonEmptyString(fieldMetadata, "propertyKey").equalsIgnoreCase("timeoutType")
						&& includeAuto() ) {
					IDataMap fieldMap = new IDataMap(fieldMetadata);
					String[] allowedValues = fieldMap.getAsStringArray("allowedValues");
					List<String> allowedValuesList = new ArrayList<String>(Arrays.asList(allowedValues));
					allowedValuesList.add("auto");
					fieldMap.put("allowedValues", allowedValuesList.toArray(new String[allowedValuesList.size()]));
				}
				fieldsMetadata.add(fieldMetadata);
			}
		}
		IData[] fieldsMetadataArray = (IData[]) fieldsMetadata.toArray(new IData[0]);
		// An empty selection still stores an empty array under "fields".
		IDataUtil.put(cursor, "fields", fieldsMetadataArray);
		cursor.destroy();
		return connMgrPropertiesIData;
	}

}
