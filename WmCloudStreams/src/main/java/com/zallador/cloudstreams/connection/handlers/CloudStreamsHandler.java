package com.zallador.cloudstreams.connection.handlers;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.mapper.ValueMapper;
import com.zallador.cloudstreams.mapper.impl.ValueMapperFactory;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.model.MapType;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;

/**
 * Base for handlers. requestHeaders lives on the instance, so headers gathered by one mapping run
 * are also sent on later invocations through the same handler.
 */
public abstract class CloudStreamsHandler implements ICloudstreamHandler {
	
	//Holds the HTTP Headers to be set for every invocation. This would typically hold the original headers read from the input stream and additional header values
	//that are set from the ISValueMapping. It will also have the earlier invocation headers that needs to be present in the subsequent invocations (like cookie, token . . .)
	HashMap<String, String> requestHeaders = new HashMap<String, String>();

	/**
	 * Mappings run in the set's iteration order. An empty set leaves the message and
	 * requestHeaders unchanged.
	 */
	protected void applyValueMapping(IClientConnection connection,
			IConnectionConfiguration connCfg, CloudStreamsMessage actualMessage,
			Set<MapType> interactionMapping,
			CloudStreamsConnectionMetadataService metaService)
			throws MappingException {
		for (MapType mapping : interactionMapping) {
			ValueMapper valueMapper = ValueMapperFactory
					.createConnectionValueMapper(mapping.getType(), connCfg,
							connection, actualMessage, metaService);
			Object sourceValue = valueMapper.getValue(mapping.getSource());
			//If Integrator Translator is added in the Value Mapping, translate it and assign the TranslaterMessage as the source value. This message will have the translated value.
			if(mapping.getTranslater()!=null) {
				try {

					// The translater is loaded by class name and built with its no-argument
					// constructor. It must have a public translate(Object, String[]) method, which
					// is called here with a null array.
					Class<?> translater = Class.forName(mapping
							.getTranslater());
					Object newInstance = translater.newInstance();
					Class<?>[] partypes = new Class[2];
					partypes[0] = Object.class;
					partypes[1] = String[].class;
					Method method = translater
							.getMethod("translate", partypes);
					Object[] arglist = new Object[2];
					arglist[0] = sourceValue; 
					arglist[1] = null;
					Object retVal = method.invoke(newInstance, arglist);
					sourceValue = retVal;
				}  catch (Exception e) {
					throw new MappingException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
							"0502.0055", new String[] { mapping.getName() })
							.getMessage(), e);
				}
			}
			
			// The target gets the translated value when a translater is set, otherwise the raw
			// source value. Headers from later mappers overwrite earlier ones with the same name.
			valueMapper.setValue(mapping.getTarget(), sourceValue);

			// Every value mapper can populate one or more headers which needs
			// to be present in the
			// successive calls
			requestHeaders.putAll(valueMapper.getProperties());
			
			
		}
	}
}
