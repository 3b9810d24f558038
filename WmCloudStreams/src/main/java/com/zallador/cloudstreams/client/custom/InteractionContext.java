/*
 * Carries what a handler needs about one interaction: its metadata, any sub-interaction metadata
 * keyed by name, the handler user options, the service node name, connection alias, connector id,
 * the interaction model handler and the runtime connection properties. getIData packs metadata,
 * sub-interaction metadata, options, model handler and the three names into one IData under
 * InteractionHandlerConstants keys. setIData reads back only options, the three names and the
 * model handler, so metadata, sub-interaction metadata and runtime connection properties are left
 * as they were.
 */
package com.zallador.cloudstreams.client.custom;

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
	 * Fields are public as well as having accessors, so they can be changed without going through
	 * the setters.
	 */
	public InteractionMetadata metadata  = null;
	/**
	 * Starts as an empty map, so getIData writes a sub-interaction entry unless the setter
	 * replaced the map with null.
	 */
	public HashMap<String,InteractionMetadata> subInteractionMetadata  = new HashMap<String,InteractionMetadata>();
	public HandlersUserOptions options = null;
	public String serviceNodeName = null;
	public String connectionAliasName = null;
	public String connectorId = null;
	public InteractionModelHandler intModelHandler = null;
	public IData runtimeConnectionProperties;

	/**
	 * @return the intModelHandler
	 */
	public InteractionModelHandler getIntModelHandler() {
		return intModelHandler;
	}

	/**
	 * @param intModelHandler
	 *            the intModelHandler to set
	 */
	public void setIntModelHandler(InteractionModelHandler intModelHandler) {
		this.intModelHandler = intModelHandler;
	}

	public String getConnectorId() {
		return connectorId;
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	public InteractionContext() {}
	
	/**
	 * metadata must be non-null, since the model handler is taken from it; connectionAliasName is
	 * not set here and stays null.
	 */
	public InteractionContext(InteractionMetadata metadata, HandlersUserOptions options,
			String serviceNodeName, String connectorId,IData runtimeConnectionProperties) {

		this.metadata = metadata;
		this.intModelHandler = metadata.getInteractionModelHandler();
		this.options  = options;
		this.serviceNodeName  = serviceNodeName;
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

	
	/**
	 * Reads the key from runtimeConnectionProperties as a string through ValuesEmulator, although
	 * the declared return type is Object.
	 */
	public Object getConnectionProperty(String key) {
		return ValuesEmulator.getString(runtimeConnectionProperties, key);
	}
	
	/**
	 * Options are always replaced, either with a new HandlersUserOptions loaded from the OPTIONS
	 * entry or with an empty one when that entry is missing, so options is non-null afterwards. A
	 * new InteractionModelHandler is built from the INT_MODEL_HANDLER entry on each call.
	 */
	public void setIData(IData idata) {
		
		IDataCursor cursor = idata.getCursor();
		
		HandlersUserOptions customUserOptions = new HandlersUserOptions(); 
		IData options = (IData) IDataUtil.get(cursor,InteractionHandlerConstants.OPTIONS);

		if(options != null) {
			customUserOptions.setIData(options);
		}
		this.options  = customUserOptions;
		this.serviceNodeName  = IDataUtil.getString(cursor, InteractionHandlerConstants.SERVICE_NODE_NAME);
		this.connectionAliasName  = IDataUtil.getString(cursor, InteractionHandlerConstants.CONNECTION_ALIAS_NAME);
		this.connectorId  = IDataUtil.getString(cursor, InteractionHandlerConstants.CONNECTOR_ID);
		
		InteractionModelHandler modelHandler = new InteractionModelHandler();
		IData interactionModelHandler = (IData)IDataUtil.get(cursor, InteractionHandlerConstants.INT_MODEL_HANDLER);
		modelHandler.setAsIData(interactionModelHandler);
		this.intModelHandler = modelHandler;
		cursor.destroy();
	}
	
	/**
	 * metadata must be set before this call, because toIData is called on it without a null check.
	 * Options and model handler are written only when non-null, while the three names are put even
	 * when null.
	 */
	public IData getIData() {
		
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		
		IDataUtil.put( cursor, InteractionHandlerConstants.INTERACTION_METADATA, metadata.toIData() );

		if(subInteractionMetadata != null){
			IDataUtil.put( cursor, InteractionHandlerConstants.SUBINTERACTION_METADATA,  getsubInteractionMetadataAsIData() );
		}
		
		if(options != null)
			IDataUtil.put( cursor, InteractionHandlerConstants.OPTIONS, options.getIData() );
		
		if(intModelHandler != null) {			
			IDataUtil.put(cursor, InteractionHandlerConstants.INT_MODEL_HANDLER, intModelHandler.getAsIData());
		}		
		IDataUtil.put( cursor, InteractionHandlerConstants.SERVICE_NODE_NAME,serviceNodeName );
		IDataUtil.put( cursor, InteractionHandlerConstants.CONNECTION_ALIAS_NAME,connectionAliasName );
		IDataUtil.put( cursor, InteractionHandlerConstants.CONNECTOR_ID,connectorId );
		
		cursor.destroy();
		
		return data;
		
	}

	/**
	 * Converts each map entry to its metadata's IData under the same key, collected in an
	 * IDataMap; every value must be non-null.
	 */
	private IData getsubInteractionMetadataAsIData() {
		  Set<String> keySet = subInteractionMetadata.keySet();  
		  IDataMap map = new IDataMap();
          for (String key : keySet) {
              InteractionMetadata interactionMetadata = subInteractionMetadata.get(key);
              map.put(key, interactionMetadata.toIData());              
          }
          return map.getIData();
	}

	public IData getConnectionProperties() {
		return runtimeConnectionProperties;
	}
	
	public void setConnectionProperties(final IData runtimeConnectionProperties) {
		this.runtimeConnectionProperties=runtimeConnectionProperties;
	}

	public HashMap<String, InteractionMetadata> getSubInteractionMetadata() {
		return subInteractionMetadata;
	}

	public void setSubInteractionMetadata(HashMap<String, InteractionMetadata> subInteractionMetadata) {
		this.subInteractionMetadata = subInteractionMetadata;
	}


}
