/*
 * Specialises the connection mapping handler for listener connections: IDATA reads and property
 * lookups first take the connection field's value from the metadata service and use the connection
 * property only when that value is empty or the lookup fails.
 */
package com.zallador.cloudstreams.mapper.impl;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.mapper.CloudStreamsMapType;
import com.zallador.cloudstreams.metadata.ConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;

public class ListenerConnectionMappingHandler extends
		ConfigConnectionMappingHandler {
	
	/**
	 * The parent's field is private, so the passed service is kept here as given, even when the
	 * parent built its own from the alias.
	 */
	private ConnectionMetadataService metadataService = null;


	ListenerConnectionMappingHandler(IClientConnection connection, String connectionAlias,
			ConnectionMetadataService metadataService) {
		super(connection, connectionAlias, metadataService);
		this.metadataService = metadataService;
	}
	
	@Override
	public Object fetchMappingValue(ValueType valueType) {
		String configuredKey = valueType.contentValue();
		String type = valueType.getType();
		// For IDATA, an empty field value or a failed lookup falls back to the parent's connection
		// property; all other types go straight to the parent.
		if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.IDATA ) { 
			String value = "";
			 try {
				value = metadataService.getConnectionField(configuredKey).getValue();
			} catch (ConnectionMetadataException e) {
				e.printStackTrace();
			}
            if (!StringUtil.isEmpty(value))      
            	return value;
            else 
                return super.fetchMappingValue(valueType); 
        } else {
        	return super.fetchMappingValue(valueType); 
        }
	}
	
	@Override
	public Object getProperty(String key) {
		try {
			// The per-key field value is looked up. An empty value falls back to the connection
			// property.
			String propertyVal = metadataService.getConnectionField(key).getValue();
			if (!StringUtil.isEmpty(propertyVal)) {
				return propertyVal;
			}
		} catch (ConnectionMetadataException e) {
			e.printStackTrace();
		}
		return super.getProperty(key);
	}

}
