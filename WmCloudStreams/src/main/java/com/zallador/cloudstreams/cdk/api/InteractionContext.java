/*
 * Carries the per-call state of an interaction: metadata, sub-interaction metadata keyed by name,
 * user options, service node, connection alias, connector id, model handler and runtime connection
 * properties. It converts part of that state to and from IData using the keys in
 * InteractionHandlerConstants. getIData writes metadata and sub-interaction metadata that setIData
 * does not read back. Neither method handles the runtime connection properties, so those must be
 * set separately after a round trip.
 */
package com.zallador.cloudstreams.cdk.api;

import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.InteractionModelHandler;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.HashMap;
import java.util.Set;

public class InteractionContext {

	/**
	 * Must be non-null before getIData, which calls toIData on it without a check.
	 */
	public InteractionMetadata metadata = null;
	/**
	 * Starts empty rather than null, so getIData writes an empty subInteractionMetadata document
	 * unless the map is replaced with null.
	 */
	public HashMap<String, InteractionMetadata> subInteractionMetadata = new HashMap<String, InteractionMetadata>();
	public HandlersUserOptions options = null;
	public String serviceNodeName = null;
	public String connectionAliasName = null;
	public String connectorId = null;
	public InteractionModelHandler intModelHandler = null;
	public IData runtimeConnectionProperties;

	public InteractionModelHandler getIntModelHandler() {
		return intModelHandler;
	}

	public void setIntModelHandler(InteractionModelHandler intModelHandler) {
		this.intModelHandler = intModelHandler;
	}

	public String getConnectorId() {
		return connectorId;
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	public InteractionContext() {
		super();
	}

	public InteractionContext(InteractionMetadata metadata, HandlersUserOptions options, String serviceNodeName,
			String connectorId, IData runtimeConnectionProperties) {
		super();
		this.metadata = metadata;
		// The model handler is taken from the metadata, so this constructor needs non-null
		// metadata; the connection alias stays null here.
		this.intModelHandler = metadata.getInteractionModelHandler();
		this.options = options;
		this.serviceNodeName = serviceNodeName;
		this.connectorId = connectorId;
		this.runtimeConnectionProperties = runtimeConnectionProperties;
	}

	public InteractionMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(InteractionMetadata metadata) {
		this.metadata = metadata;
	}

	public HandlersUserOptions getOptions() {
		return options;
	}

	public void setOptions(HandlersUserOptions options) {
		this.options = options;
	}

	public String getServiceNodeName() {
		return serviceNodeName;
	}

	public void setServiceNodeName(String serviceNodeName) {
		this.serviceNodeName = serviceNodeName;
	}

	public String getConnectionAliasName() {
		return connectionAliasName;
	}

	public void setConnectionAliasName(String connectionAliasName) {
		this.connectionAliasName = connectionAliasName;
	}

	public Object getConnectionProperty(String key) {
		// Reads the key as a String from the runtime connection properties, although the declared
		// return type is Object.
		return ValuesEmulator.getString(runtimeConnectionProperties, key);
	}

	public void setIData(IData idata) {
		IDataCursor cursor = idata.getCursor();

		// A fresh options object is always assigned, so options is non-null after this call.
		// Without an options entry, it holds null arrays and an empty part container.
		HandlersUserOptions customUserOptions = new HandlersUserOptions();
		IData options = (IData) IDataUtil.get(cursor, InteractionHandlerConstants.OPTIONS);
		if (options != null) {
			customUserOptions.setIData(options);
		}

		this.options = customUserOptions;

		// service node name
		this.serviceNodeName = IDataUtil.getString(cursor, InteractionHandlerConstants.SERVICE_NODE_NAME);

		// connection alias name
		this.connectionAliasName = IDataUtil.getString(cursor, InteractionHandlerConstants.CONNECTION_ALIAS_NAME);
		// connector id
		this.connectorId = IDataUtil.getString(cursor, InteractionHandlerConstants.CONNECTOR_ID);

		// A new model handler is built and assigned even when the document has no handler entry,
		// in which case setAsIData receives null.
		InteractionModelHandler modelHandler = new InteractionModelHandler();
		IData interactionModelHandler = (IData) IDataUtil.get(cursor, InteractionHandlerConstants.INT_MODEL_HANDLER);
		modelHandler.setAsIData(interactionModelHandler);
		this.intModelHandler = modelHandler;
		cursor.destroy();

	}

	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		IDataUtil.put(cursor, InteractionHandlerConstants.INTERACTION_METADATA, this.metadata.toIData());
		if (this.subInteractionMetadata != null) {
			IDataUtil.put(cursor, InteractionHandlerConstants.SUBINTERACTION_METADATA,
					getsubInteractionMetadataAsIData());
		}
		if (this.options != null) {
			IDataUtil.put(cursor, InteractionHandlerConstants.OPTIONS, this.options.getIData());

		}
		if (this.intModelHandler != null) {
			IDataUtil.put(cursor, InteractionHandlerConstants.INT_MODEL_HANDLER, this.intModelHandler.getAsIData());
		}
		// These three are put unconditionally with whatever the fields hold, null included.
		IDataUtil.put(cursor, InteractionHandlerConstants.SERVICE_NODE_NAME, this.serviceNodeName);
		IDataUtil.put(cursor, InteractionHandlerConstants.CONNECTION_ALIAS_NAME, this.connectionAliasName);
		IDataUtil.put(cursor, InteractionHandlerConstants.CONNECTOR_ID, this.connectorId);
		cursor.destroy();
		return data;

	}

	/**
	 * Copies each map entry under the same key with its metadata converted through toIData; entry
	 * order follows HashMap iteration.
	 */
	private IData getsubInteractionMetadataAsIData() {
		Set<String> keySet = this.subInteractionMetadata.keySet();
		IDataMap map = new IDataMap();
		for (String key : keySet) {
			InteractionMetadata interactionMetadata = this.subInteractionMetadata.get(key);
			map.put(key, interactionMetadata.toIData());
		}
		return map.getIData();
	}

	public IData getConnectionProperties() {
		return runtimeConnectionProperties;
	}

	public void setConnectionProperties(IData connectionProperties) {
		this.runtimeConnectionProperties = connectionProperties;
	}

	public HashMap<String, InteractionMetadata> getSubInteractionMetadata() {
		return subInteractionMetadata;
	}

	public void setSubInteractionMetadata(HashMap<String, InteractionMetadata> subInteractionMetadata) {
		this.subInteractionMetadata = subInteractionMetadata;
	}

}
