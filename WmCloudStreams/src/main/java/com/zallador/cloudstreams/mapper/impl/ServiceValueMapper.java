/*
 * Resolves and stores mapping values for a service call by routing each ValueType, by its type
 * name, to one of several handlers built over the same service node and pipeline. Parameter values
 * live in one ParameterMappingHandler that is also a property source of the service-map handler,
 * so parameter writes go through shared state. Static MapDescriptor constants describe each map
 * type and are looked up by getMapDescriptor. The target type set through setTargetType changes
 * how IDATA values are read, so it has to be set before getValue for that case to apply.
 */
package com.zallador.cloudstreams.mapper.impl;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.mapper.CloudStreamsMapType;
import com.zallador.cloudstreams.mapper.MapDescriptor;
import com.zallador.cloudstreams.mapper.ValueMapper;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.util.PropertySource;
import com.wm.data.IData;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class ServiceValueMapper implements ValueMapper {

	private XPathServiceMappingHandler xPathMappingHandler = null;
	private ParameterMappingHandler parameterHandler = null;
	private MapServiceMappingHandler mapServiceHandler = null;
	private ConfigConnectionMappingHandler connectionHandler = null;
	private String targetType;
	
	/**
	 * Descriptors are shared static instances, one per map type; COOKIE has no first list, SERVICE
	 * and LITERAL no second list, and only PARAMETER and SERVICE pass LITERAL as an extra
	 * argument.
	 */
	private static MapDescriptor IDATA = new MapDescriptor(CloudStreamsMapType.IDATA, Arrays.asList(CloudStreamsMapType.HEADER,
			CloudStreamsMapType.IDATA, CloudStreamsMapType.XPATH, CloudStreamsMapType.COOKIE,CloudStreamsMapType.PARAMETER), Arrays.asList(
					CloudStreamsMapType.HEADER,
					CloudStreamsMapType.IDATA, CloudStreamsMapType.XPATH, CloudStreamsMapType.SERVICE, CloudStreamsMapType.PARAMETER, CloudStreamsMapType.LITERAL));
	private static MapDescriptor HEADER = new MapDescriptor(CloudStreamsMapType.HEADER, Arrays.asList(CloudStreamsMapType.IDATA, 
			CloudStreamsMapType.XPATH, CloudStreamsMapType.COOKIE), Arrays.asList(CloudStreamsMapType.IDATA, CloudStreamsMapType.SERVICE, CloudStreamsMapType.PARAMETER, 
					CloudStreamsMapType.LITERAL));
	private static MapDescriptor PARAMETER = new MapDescriptor(CloudStreamsMapType.PARAMETER, Arrays.asList(CloudStreamsMapType.HEADER,
			CloudStreamsMapType.IDATA, CloudStreamsMapType.XPATH, CloudStreamsMapType.COOKIE,CloudStreamsMapType.PARAMETER), Arrays.asList(
					CloudStreamsMapType.IDATA, CloudStreamsMapType.SERVICE, CloudStreamsMapType.PARAMETER), CloudStreamsMapType.LITERAL);
	private static MapDescriptor SERVICE = new MapDescriptor(CloudStreamsMapType.SERVICE, Arrays.asList(CloudStreamsMapType.HEADER,
			CloudStreamsMapType.IDATA, CloudStreamsMapType.XPATH, CloudStreamsMapType.COOKIE, CloudStreamsMapType.PARAMETER), null, CloudStreamsMapType.LITERAL);
	private static MapDescriptor XPATH = new MapDescriptor(CloudStreamsMapType.XPATH, Arrays.asList(CloudStreamsMapType.IDATA), 
			Arrays.asList(CloudStreamsMapType.HEADER,CloudStreamsMapType.IDATA, CloudStreamsMapType.SERVICE, CloudStreamsMapType.PARAMETER, CloudStreamsMapType.LITERAL));
	private static MapDescriptor COOKIE = new MapDescriptor(CloudStreamsMapType.COOKIE, null, 
			Arrays.asList(CloudStreamsMapType.HEADER, CloudStreamsMapType.IDATA, CloudStreamsMapType.SERVICE, CloudStreamsMapType.PARAMETER, CloudStreamsMapType.LITERAL));
	private static MapDescriptor LITERAL = new MapDescriptor(CloudStreamsMapType.LITERAL, Arrays.asList(CloudStreamsMapType.HEADER,
				CloudStreamsMapType.IDATA, CloudStreamsMapType.XPATH, CloudStreamsMapType.COOKIE), null);

	
	/**
	 * Each map type handled in the switch maps to its own static descriptor, so callers get the
	 * same shared instance on every call; a null type yields null.
	 */
	public static MapDescriptor getMapDescriptor(String mapType) {		
		CloudStreamsMapType mapEnumType = CloudStreamsMapType.getTypeForValue(mapType);
		
		if (null == mapEnumType)
			return null;
		
		switch (mapEnumType) {
	
			case IDATA: 	return IDATA;
			case COOKIE: 	return COOKIE;
			case LITERAL: 	return LITERAL;
			case XPATH:		return XPATH;
			case PARAMETER:	return PARAMETER;
			case SERVICE:	return SERVICE;
			case HEADER:	return HEADER;
			
			default:		return null;
		}	
	}
	
	
	/**
	 * All handlers are built eagerly; ParameterMappingHandler copies the pipeline's parameter
	 * overrides here, so pipeline changes made later are not seen by it.
	 */
	public ServiceValueMapper(IClientConnection connection, CloudstreamServiceNode serviceNode, String context, IData pipeline, CloudStreamsConnectionMetadataService metadataService) {
		xPathMappingHandler = new XPathServiceMappingHandler(serviceNode, context, pipeline);
		parameterHandler = new ParameterMappingHandler(serviceNode, pipeline);
		connectionHandler = new ConfigConnectionMappingHandler(connection, metadataService);
		// The same parameterHandler instance is passed as a property source, so PARAMETER writes
		// made through setValue are visible to the service-map handler through it.
		Collection<PropertySource> propertyProvider = Arrays.asList(parameterHandler, connectionHandler);
		mapServiceHandler = new MapServiceMappingHandler(propertyProvider, pipeline);
	}

	/**
	 * Not supported by this mapper.
	 * @return always null.
	 */
	public HashMap<String, String> getProperties() {
		return null;
	}

	
	public Object getValue(ValueType valueType) throws MappingException {

		String configuredValue = valueType.contentValue();
		String type = valueType.getType();
		// Default result is the configured text itself, returned unchanged for XPATH, HEADER,
		// COOKIE, and IDATA without a PARAMETER target.
		Object propertyValue = valueType.contentValue();
		
		// CloudStreamsMapType is switched on in getMapDescriptor, so it is an enum and valueOf
		// needs type to be exactly a constant name; any other string throws
		// IllegalArgumentException and a null type throws NullPointerException.
		if (CloudStreamsMapType.valueOf(type)== CloudStreamsMapType.LITERAL)
		{
			// the literal ${null} stands for a null value
			if (configuredValue!=null &&configuredValue.equals("${null}"))
				propertyValue = null;
		}
		else if (CloudStreamsMapType.valueOf(type)== CloudStreamsMapType.PARAMETER)
		{
			// Gives the stored parameter value, or the key text when no parameter has that name.
			propertyValue = parameterHandler.fetchMappingValue(valueType);
		}
		else if (CloudStreamsMapType.valueOf(type)== CloudStreamsMapType.SERVICE)
		{
			propertyValue = mapServiceHandler.fetchMappingValue(valueType);
		}
		else if (CloudStreamsMapType.valueOf(type)== CloudStreamsMapType.IDATA 
				&& getTargetType() != null 
				&& CloudStreamsMapType.valueOf(getTargetType())==CloudStreamsMapType.PARAMETER)
		{
			// For example, after setTargetType("PARAMETER") an IDATA value is read from the
			// connection handler; with no target type set, the same call returns the raw content
			// value.
			propertyValue =  connectionHandler.fetchMappingValue(valueType);
		}
		
		return propertyValue;
	}

	
	/**
	 * Only XPATH, IDATA and PARAMETER types are written; any other valid type name is ignored
	 * without error, and an unknown name throws from valueOf.
	 */
	public void setValue(ValueType valueType, Object value) throws MappingException {
		
		String type = valueType.getType();
		if (CloudStreamsMapType.valueOf(type)== CloudStreamsMapType.XPATH){
			xPathMappingHandler.applyMappingValue(valueType, value);
		}
		else if (CloudStreamsMapType.valueOf(type)== CloudStreamsMapType.IDATA)
		{
			connectionHandler.applyMappingValue(valueType, value);
		}
		else if (CloudStreamsMapType.valueOf(type)== CloudStreamsMapType.PARAMETER)
		{
			// Parameter writes take effect only for the service's custom-type keys.
			parameterHandler.applyMappingValue(valueType, value);
		}				
	}

	/**
	 * Stored as a type name; getValue parses it with valueOf only for IDATA value types, so an
	 * invalid name fails there rather than here.
	 */
	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}
	
	private String getTargetType() {
		return targetType;
	}
}
