/*
 * Routes reads and writes of mapping values to a handler chosen by map type. IDATA, COOKIE and
 * LITERAL go to the connection handler, XPATH goes to the XPath handler, and SERVICE reads go to
 * the map-service handler. HEADER values are kept in this object's own set and returned together
 * by getProperties. The constructor wires the connection and XPath handlers to the same
 * connection, and the XPath and map-service handlers to the same message. It gives the map-service
 * handler the connection handler plus an alias-only source as its property sources.
 * getMapDescriptor serves static descriptors per type, independent of any instance.
 */
package com.zallador.cloudstreams.mapper.impl;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.connection.handlers.CloudStreamsMessage;
import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.mapper.CloudStreamsMapType;
import com.zallador.cloudstreams.mapper.MapDescriptor;
import com.zallador.cloudstreams.mapper.ValueMapper;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.util.PropertySource;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public class ConnectionValueMapper implements ValueMapper {

	private ConfigConnectionMappingHandler connectionHandler = null;
	private XPathConnectionMappingHandler xPathConnectionMappingHandler = null;
	private MapServiceMappingHandler mapServiceHandler = null;
	/**
	 * RequestHeaderPair keeps identity equality, so setValue removes any earlier pair with the same
	 * header name before adding the new one. Each header name then has at most one pair.
	 */
	private Set<RequestHeaderPair> headers = new HashSet<RequestHeaderPair>();

	/**
	 * Each descriptor pairs a map type with two lists of other map types; getMapDescriptor returns
	 * these same shared instances on every call.
	 */
	private static MapDescriptor IDATA = new MapDescriptor(
			CloudStreamsMapType.IDATA, Arrays.asList(
					CloudStreamsMapType.HEADER,
					CloudStreamsMapType.IDATA,
					CloudStreamsMapType.XPATH,
					CloudStreamsMapType.COOKIE),
					Arrays.asList(
					CloudStreamsMapType.HEADER,
					CloudStreamsMapType.IDATA, 
					CloudStreamsMapType.XPATH, 
					CloudStreamsMapType.SERVICE,
					CloudStreamsMapType.LITERAL));

	private static MapDescriptor HEADER = new MapDescriptor(
			CloudStreamsMapType.HEADER, Arrays.asList(
					CloudStreamsMapType.IDATA, 
					CloudStreamsMapType.XPATH,
					CloudStreamsMapType.COOKIE), Arrays.asList(
									CloudStreamsMapType.IDATA,
									CloudStreamsMapType.SERVICE,
									CloudStreamsMapType.LITERAL));

	private static MapDescriptor SERVICE = new MapDescriptor(
			CloudStreamsMapType.SERVICE, Arrays.asList(
					CloudStreamsMapType.HEADER,
					CloudStreamsMapType.IDATA, 
					CloudStreamsMapType.XPATH,
					CloudStreamsMapType.COOKIE), null, CloudStreamsMapType.LITERAL);

	private static MapDescriptor XPATH = new MapDescriptor(
			CloudStreamsMapType.XPATH, Arrays
					.asList(CloudStreamsMapType.IDATA), Arrays.asList(
					CloudStreamsMapType.HEADER,
					CloudStreamsMapType.IDATA,
					CloudStreamsMapType.SERVICE,
					CloudStreamsMapType.LITERAL));

	private static MapDescriptor COOKIE = new MapDescriptor(CloudStreamsMapType.COOKIE, null, Arrays
				.asList(CloudStreamsMapType.HEADER,
				CloudStreamsMapType.IDATA, 
				CloudStreamsMapType.SERVICE,
				CloudStreamsMapType.LITERAL));

	private static MapDescriptor LITERAL = new MapDescriptor(
			CloudStreamsMapType.LITERAL, Arrays.asList(
					CloudStreamsMapType.HEADER,
					CloudStreamsMapType.IDATA, 
					CloudStreamsMapType.XPATH,
					CloudStreamsMapType.COOKIE), null);

	public static MapDescriptor getMapDescriptor(String mapType) {
		// getTypeForValue returns null for an unrecognized string, so this method returns null
		// instead of throwing; an enum constant not listed in the switch also ends in null.
		CloudStreamsMapType mapEnumType = CloudStreamsMapType.getTypeForValue(mapType);
		if (mapEnumType == null) {
			return null;
		}
		
		switch(mapEnumType) {
			case IDATA:
				return IDATA;	
				
			case COOKIE:
				return COOKIE;
		
			case LITERAL:
				return LITERAL;
	
			case XPATH:
				return XPATH;
	
			case SERVICE:
				return SERVICE;
			case HEADER:
				return HEADER;
		}
		
		return null;
	}

	ConnectionValueMapper(IConnectionConfiguration connConfig,
			IClientConnection connection, CloudStreamsMessage message, CloudStreamsConnectionMetadataService metadataService) {
		// With a null configuration the alias is null too, and that alias is what the connection
		// handler would use to build metadata when metadataService is also null.
		this.connectionHandler = new ConfigConnectionMappingHandler(connection, connConfig == null ? null : connConfig.getAlias(), metadataService);
		this.xPathConnectionMappingHandler = new XPathConnectionMappingHandler(connection, message);
		
		PropertySource customSource = new CustomPropertySource(connConfig == null ? null : connConfig.getAlias());
		
		// The connection handler is listed before the alias-only source; together they are the
		// property sources the map-service handler's expression evaluator is built over.
		Collection<PropertySource> propertyProvider = Arrays.asList((PropertySource)connectionHandler, customSource);
		// message must be non-null, since its message part becomes the pipeline handed to map
		// services.
		mapServiceHandler = new MapServiceMappingHandler(propertyProvider, message.getMessagePart());
	}

	@Override
	public HashMap<String, String> getProperties() {
		// A fresh map is built on each call, so changing it does not affect the stored headers;
		// each name appears once because setValue keeps one pair per name.
		HashMap<String, String> headersMap = new HashMap<String, String>();
		for (Iterator<RequestHeaderPair> iterator = headers.iterator(); iterator
				.hasNext();) {
			ConnectionValueMapper.RequestHeaderPair headerPair = iterator.next();
			headersMap.put(headerPair.getName(), headerPair.getValue());
		}

		return headersMap;
	}

	@Override
	public void setValue(ValueType target, Object value) throws MappingException {

		// A null value is dropped before dispatch, leaving any earlier value in place.
		if (value == null) {
			return;
		}
		// valueOf throws IllegalArgumentException for an unknown type name; a SERVICE target
		// matches no branch below and is ignored.
		String type = target.getType();

		// to connector
		if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.IDATA || CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.COOKIE
				|| CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.LITERAL) {
			// LITERAL is routed here, but the connection handler ignores it on write.
			connectionHandler.applyMappingValue(target, value);
			// to header
		} else if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.HEADER) {
			// add to headers list
			String targetContent = target.contentValue();
			// The value must be a String or the cast throws ClassCastException.
			ConnectionValueMapper.RequestHeaderPair requestHeaderPair = new ConnectionValueMapper.RequestHeaderPair(targetContent, (String) value);
			// Removal runs before the add, so the new pair itself is never removed; setting header
			// X to "a" and then "b" leaves only X=b.
			headers.removeIf(pair -> Objects.equals(targetContent, pair.getName()));
			headers.add(requestHeaderPair);
		} else if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.XPATH) {
			xPathConnectionMappingHandler.applyMappingValue(target, value);
		}
	}

	@Override
	public Object getValue(ValueType source) throws MappingException {
		String configuredValue = source.contentValue();
		String type = source.getType();
		Object propertyValue = null;
			
		//header
		if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.HEADER) {
			// Linear search by exact name; with no match the loop ends without returning and the
			// method returns null.
			for (Iterator<RequestHeaderPair> iterator = headers.iterator(); iterator.hasNext();) {
				ConnectionValueMapper.RequestHeaderPair headerPair = iterator.next();
					if (headerPair.getName().equals(configuredValue)) {
						return headerPair.getValue();
					}
			}
			
		// idata, cookie and literal
		}else if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.IDATA || CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.COOKIE
				|| CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.LITERAL){
			propertyValue = connectionHandler.fetchMappingValue(source);
		}
			
		// This chain is separate from the one above, but each type matches only one branch across
		// both, so at most one handler sets propertyValue.
		if(CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.XPATH) {
			propertyValue = xPathConnectionMappingHandler.fetchMappingValue(source);
		} else if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.SERVICE) {
			// Each read of a SERVICE source invokes the configured service again; nothing is
			// cached here.
			propertyValue = mapServiceHandler.fetchMappingValue(source);
		}
		
		return propertyValue;
	}


	@Override
	public void setTargetType(String targeType) {
		
	}

	/**
	 * Holds one header name and value; setValue in the outer class replaces the whole pair instead
	 * of calling these setters.
	 */
	class RequestHeaderPair {
		private String name;
		private String value;

		RequestHeaderPair(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
	
	/**
	 * Answers only the key "connectionAlias"; containsKey reports it present even when the alias
	 * is null, while getProperty then returns null.
	 */
	private static class CustomPropertySource implements PropertySource {
		
		private final String connectionAlias;
		
		private CustomPropertySource(String connectionAlias) {
			this.connectionAlias = connectionAlias;
		}
		@Override
		public Object getProperty(String key) {
			if ("connectionAlias".equals(key)) {
				return connectionAlias;
			} 
			return null;
		}

		@Override
		public boolean containsKey(String key) {
			return "connectionAlias".equals(key);
		}
	}


}
