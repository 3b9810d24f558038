/*
 * Routes get and set requests for mapped values to a handler chosen by the value's map type.
 * Connection properties, cookies and literals go to a ConfigConnectionMappingHandler (or its
 * listener subclass), XPath values to an XPathConnectionMappingHandler, and service-computed
 * values to a MapServiceMappingHandler that evaluates expressions against the connection
 * properties and the connection alias. HTTP headers are kept in this mapper's own set and returned
 * through getProperties. Static MapDescriptors describe, per map type, which other types it is
 * paired with.
 */
package com.zallador.cloudstreams.mapper.impl;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.connection.handlers.CloudStreamsMessage;
import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.mapper.CloudStreamsMapType;
import com.zallador.cloudstreams.mapper.MapDescriptor;
import com.zallador.cloudstreams.mapper.ValueMapper;
import com.zallador.cloudstreams.metadata.CloudStreamsListenerConnectionMetadataService;
import com.zallador.cloudstreams.metadata.ConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.util.PropertySource;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A {@link ValueMapper} implementation for getting/setting values from/to the various
 * CloudStreams terminal artifacts.
 */
public class ConnectionValueMapper implements ValueMapper {
    
    /**
     * All three handlers are built once in the constructor and shared by every later get and set
     * call.
     */
    private ConfigConnectionMappingHandler connectionHandler = null;
    private XPathConnectionMappingHandler xPathConnectionMappingHandler = null;
    private MapServiceMappingHandler mapServiceHandler = null;
    /**
     * RequestHeaderPair keeps Object equality, so setValue removes any earlier pair with the same
     * name before adding the new one.
     */
    private Set<RequestHeaderPair> headers = new HashSet<RequestHeaderPair>();
    
    /**
     * Define the MapDescriptor for CloudStreams Get and Set Map types
     */
    private static MapDescriptor IDATA = new MapDescriptor(CloudStreamsMapType.IDATA,
            Arrays.asList(
                new CloudStreamsMapType[] { CloudStreamsMapType.HEADER, CloudStreamsMapType.IDATA,
                        CloudStreamsMapType.XPATH, CloudStreamsMapType.COOKIE }), 
            Arrays.asList(
                new CloudStreamsMapType[] { CloudStreamsMapType.HEADER, CloudStreamsMapType.IDATA,
                        CloudStreamsMapType.XPATH, CloudStreamsMapType.SERVICE, CloudStreamsMapType.LITERAL }));
    /**
     * Each descriptor lists two sets of partner types; COOKIE passes null for the first list and
     * LITERAL for the second, and SERVICE alone passes LITERAL as a fourth argument.
     */
    private static MapDescriptor HEADER = new MapDescriptor(CloudStreamsMapType.HEADER,
            Arrays.asList(
                new CloudStreamsMapType[] { CloudStreamsMapType.IDATA, CloudStreamsMapType.XPATH,
                        CloudStreamsMapType.COOKIE }),
            Arrays.asList(
                new CloudStreamsMapType[] { CloudStreamsMapType.IDATA, CloudStreamsMapType.SERVICE,
                        CloudStreamsMapType.LITERAL }));
    private static MapDescriptor SERVICE = new MapDescriptor(CloudStreamsMapType.SERVICE,
            Arrays.asList(
                new CloudStreamsMapType[] { CloudStreamsMapType.HEADER, CloudStreamsMapType.IDATA,
                        CloudStreamsMapType.XPATH, CloudStreamsMapType.COOKIE }), 
            null, CloudStreamsMapType.LITERAL );
    private static MapDescriptor XPATH = new MapDescriptor(CloudStreamsMapType.XPATH,
            Arrays.asList(
                new CloudStreamsMapType[] { CloudStreamsMapType.IDATA }),
            Arrays.asList(
                new CloudStreamsMapType[] { CloudStreamsMapType.HEADER, CloudStreamsMapType.IDATA,
                        CloudStreamsMapType.SERVICE, CloudStreamsMapType.LITERAL }));
    private static MapDescriptor COOKIE = new MapDescriptor(CloudStreamsMapType.COOKIE,
            null, Arrays.asList(
                new CloudStreamsMapType[] { CloudStreamsMapType.HEADER, CloudStreamsMapType.IDATA,
                        CloudStreamsMapType.SERVICE, CloudStreamsMapType.LITERAL }));
    private static MapDescriptor LITERAL = new MapDescriptor(CloudStreamsMapType.LITERAL,
            Arrays.asList(
                new CloudStreamsMapType[] { CloudStreamsMapType.HEADER, CloudStreamsMapType.IDATA,
                        CloudStreamsMapType.XPATH, CloudStreamsMapType.COOKIE }), 
            null );
    
    /**
     * Returns the shared static instance for the resolved type, so callers must not modify it; an
     * unrecognised type string yields null.
     */
    public static MapDescriptor getMapDescriptor(String mapType) {
        CloudStreamsMapType mapEnumType = CloudStreamsMapType.getTypeForValue(mapType);
        if (mapEnumType == null) return null;
        switch (mapEnumType) {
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
        default:
            return null;
        }       
    }
    
    /**
     * Create a ConnectionValueMapper for getting/setting values from/to the various
     * CloudStreams terminal artifacts, such as connection properties, pipeline, etc.
     * @param connConfig connection configuration providing the connection alias
     * @param connection {@link IClientConnection} used to get/set connection properties
     * @param message {@link CloudStreamsMessage} used to fetch pipeline / properties
     * @param metadataService metadata service used to type connection values
     */
    ConnectionValueMapper(IConnectionConfiguration connConfig, 
            IClientConnection connection, CloudStreamsMessage message, ConnectionMetadataService metadataService) {
        // The connection handler must exist before the property source list is built, because it
        // is the first source given to the map service handler.
        connectionHandler = getConnectionMappingHandler(connConfig, connection, metadataService);

        xPathConnectionMappingHandler = new XPathConnectionMappingHandler(connection, message);
        
        PropertySource customSource = new CustomPropertySource(connConfig.getAlias());
        
        // The evaluator gets connection properties first and a source that answers only
        // "connectionAlias".
        Collection<PropertySource> propertyProvider = Arrays.asList(new PropertySource[] { connectionHandler, customSource });
        // The message part becomes the pipeline that map services receive as "$pipeline".
        mapServiceHandler = new MapServiceMappingHandler(propertyProvider, message.getMessagePart());
    }
    private ConfigConnectionMappingHandler getConnectionMappingHandler( IConnectionConfiguration connConfig, 
    		IClientConnection connection, ConnectionMetadataService metadataService ) {
    	
    	// A listener metadata service selects the listener handler, which reads IDATA values and
    	// properties from metadata field values before connection properties.
    	if (metadataService instanceof CloudStreamsListenerConnectionMetadataService) {
    		return new ListenerConnectionMappingHandler( connection, connConfig == null ? null : connConfig.getAlias(), metadataService);
    	} else {
    		ConfigConnectionMappingHandler configConnectionMappingHandler =  new ConfigConnectionMappingHandler( connection, 
            		connConfig == null ? null : connConfig.getAlias(), metadataService);
    		return configConnectionMappingHandler;
    	}
    }

	@Override
	public HashMap<String,String> getProperties() {
		HashMap<String,String> headersMap = new HashMap<String, String>();
		for (RequestHeaderPair headerPair : headers) {
			headersMap.put(headerPair.getName(), headerPair.getValue());
		}
		return headersMap;
	}

	@Override
	public void setTargetType(String targeType) {
	}

	@Override
	public void setValue(ValueType valueType, Object value)
			throws MappingException {
		// A null value is dropped, so it never clears a value set earlier.
		if (value == null) return;
		
		String type = valueType.getType();
		
		if ( CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.IDATA ||
				CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.COOKIE || 
					CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.LITERAL) {
			connectionHandler.applyMappingValue(valueType, value);
			
		} else if ( CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.HEADER) {
			String targetContent = valueType.contentValue();
			// The value must be a String; the old pair of the same name is removed first, so
			// setting a header twice keeps only the later value.
			RequestHeaderPair requestHeaderPair = new RequestHeaderPair(targetContent, (String) value);
			headers.removeIf(pair -> Objects.equals(targetContent, pair.getName()));
			headers.add( requestHeaderPair );
			
		} else if ( CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.XPATH) {
			xPathConnectionMappingHandler.applyMappingValue(valueType, value);
		}
	}

	@Override
	public Object getValue(ValueType valueType) throws MappingException {
		String configuredValue = valueType.contentValue();
		String type = valueType.getType();
		
		Object propertyValue = null;
		
		// A HEADER with no matching name leaves propertyValue null and falls through to return
		// null.
		if ( CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.HEADER) {
			for (RequestHeaderPair headerPair : headers) {
				if (headerPair.getName().equals(configuredValue))
					return headerPair.getValue();
				}
		} else if ( CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.IDATA ||
				CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.COOKIE ||
				CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.LITERAL) {
			propertyValue = connectionHandler.fetchMappingValue(valueType);
		}
		
		// A separate chain: SERVICE invokes the map service on every call, so repeated gets rerun
		// it.
		if ( CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.XPATH) {
			propertyValue = xPathConnectionMappingHandler.fetchMappingValue(valueType);
		} else if ( CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.SERVICE) {
			propertyValue = mapServiceHandler.fetchMappingValue(valueType);
		}
		return propertyValue;
	}
		
	/**
	 * No equals or hashCode override, so the set compares pairs by identity and replacement by
	 * name relies on the removeIf in setValue.
	 */
	class RequestHeaderPair {
		RequestHeaderPair(String name, String value) {
			super();
			this.name = name;
			this.value = value;
		}

		private String name;
		private String value;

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
	 * Exposes only the key "connectionAlias"; with a null alias, containsKey is still true while
	 * getProperty returns null.
	 */
	private static class CustomPropertySource implements PropertySource{
    	private final String connectionAlias;
    	
    	private CustomPropertySource(String connectionAlias){
    		this.connectionAlias = connectionAlias;
    	}
    	@Override
    	public Object getProperty(String key){
    		if("connectionAlias".equals(key))
    			return connectionAlias;
    		return null;
    	}
    	
    	@Override
    	public boolean containsKey(String key){
    		return "connectionAlias".equals(key);
    	}
    }
}
