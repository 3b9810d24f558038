/*
 * Provides the value-mapping step shared by the connection handlers: each mapping rule reads a
 * value from its source, optionally passes it through a translator class loaded by name, writes it
 * to its target, and collects the mapper's properties into requestHeaders. The default prepare
 * runs only that mapping, and subclasses reuse applyValueMapping for responses too. Because
 * requestHeaders lives on the handler instance, headers gathered during prepare remain available
 * to a later execute call on the same instance.
 */
package com.zallador.cloudstreams.connection.handlers;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.mapper.ValueMapper;
import com.zallador.cloudstreams.mapper.impl.ValueMapperFactory;
import com.zallador.cloudstreams.metadata.ConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.model.MapType;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;

public abstract class AbstractConnectionHandler implements IConnectionHandler{

	//Holds the value of request headers during value mapping process
	//and holds this until requestStream is created in each connection specific Handler
	//This creation of requestStream is done in prepare method, which is stage before execution of connection
	HashMap<String, String> requestHeaders = new HashMap<String, String>();
	/**
	 * Mappings run in the set's iteration order; when two mappers expose the same property name,
	 * putAll lets the later one overwrite the earlier header value.
	 */
	protected void applyValueMapping(IClientConnection connection, IConnectionConfiguration connCfg,CloudStreamsMessage actualMessage,
			Set<MapType> interactionMapping,ConnectionMetadataService metaService) throws MappingException {
		
		for(MapType mapping : interactionMapping)
		{
			ValueMapper valueMapper = ValueMapperFactory.createConnectionValueMapper(mapping.getType(), connCfg, connection, actualMessage,metaService);
			Object sourceValue = valueMapper.getValue(mapping.getSource());
			if(mapping.getTranslater() != null)
			{
				try{
					// The translator class needs a public no-argument constructor and a public
					// translate(Object, String[]) method; it is called with the source value and a
					// null array, and its return value replaces the source value. Any reflection
					// or translator failure becomes a MappingException naming the mapping.
					Class<?> translater = Class.forName(mapping.getTranslater());
					Object newInstance = translater.newInstance();
				    Class<?>[] partypes = new Class[2];
				    partypes[0] = Object.class;
				    partypes[1] = String[].class;
				    Method method = translater.getMethod("translate", partypes);
				    Object[] arglist = new Object[2];
				    arglist[0] = sourceValue;
				    arglist[1] = null;
				    Object retVal = method.invoke(newInstance, arglist);
				    sourceValue = retVal;
				}catch (Exception e) {
					throw new MappingException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0055", new String[]{mapping.getName()}).getMessage(), e);
				}
			}					
			valueMapper.setValue(mapping.getTarget(), sourceValue);
			//Add values from Provider connection and actual binding to holding array.
			requestHeaders.putAll(valueMapper.getProperties());
		}
		
	}
	
	
	@Override
	public void prepare(IClientConnection connection,
			CloudStreamsMessage actualMessage, IConnectionConfiguration connCfg,
			Set<MapType> interactionMapping, ConnectionMetadataService metadataService)
			throws DetailedException {
		try {
			applyValueMapping(connection, connCfg, actualMessage, interactionMapping,metadataService);
		} catch (MappingException e) {
			throw new DetailedException(e);
		}
		
	}

	
}
