/*
 * Reads and writes connection-level values (connection properties, HTTP cookies and literal
 * strings) for the value mapper, dispatching on the map type of each ValueType. Values written to
 * connection properties are converted using the schema type of the matching connection field from
 * a ConnectionMetadataService when one is available; otherwise they are stored as delivered.
 * Cookies are kept in the CookieStore held under the connection property "http.cookie-store". The
 * class also serves as a PropertySource over the connection's properties, which
 * ConnectionValueMapper hands to the map service expression evaluator.
 */
package com.zallador.cloudstreams.mapper.impl;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.mapper.CloudStreamsMapType;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.ConnectionMetadataService;
import com.zallador.cloudstreams.metadata.GroupField;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.util.PropertySource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Mapping Handler for Source/Target of connection IData/Cookie/Literal values
 *
 */
public class ConfigConnectionMappingHandler extends AbstractMappingHandler implements PropertySource {

    /**
     * Stays null when the alias lookup fails or when the two-argument constructor receives null;
     * setTypedValue then stores values untyped.
     */
    private ConnectionMetadataService metadataService = null;

    /**
     * Leaves metadataService null, so every IDATA value is written as delivered.
     */
    ConfigConnectionMappingHandler( IClientConnection connection) {
        super(connection);
    }
    
    ConfigConnectionMappingHandler( IClientConnection connection,  
            String connectionAlias, ConnectionMetadataService metadataService ) {
        
        super(connection);
        
        // With no service supplied, one is built from the connection data node registered under
        // the alias; either lookup exception only logs a warning and leaves the field null, so
        // construction never fails here.
        if ( metadataService == null ) {
            try {
                CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);                
                this.metadataService = new CloudStreamsConnectionMetadataService(connectionDataNode);
                
            } catch(ConnectionMetadataException e) {
                String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
                        "0502.0224", new Object[] { connectionAlias } ).getMessage();
                ICloudStreamsLogger.connectionLogger.warnString(msg);
            } catch(DetailedException e) {
                String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
                        "0502.0224", new Object[] { connectionAlias } ).getMessage();
                ICloudStreamsLogger.connectionLogger.warnString(msg);
            }
        } else {
            this.metadataService =  metadataService;
        }
    }
    
    
    /**
     * Unlike the alias constructor, a null service is not looked up; it is only logged, and the
     * handler works untyped.
     */
    ConfigConnectionMappingHandler( IClientConnection connection, ConnectionMetadataService metadataService ) {
        
        super(connection);
        
        if ( metadataService != null ) {
            this.metadataService =  metadataService;
        } else {
            String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
                    "0502.0224", new Object[] { connection.getConnectionAlias() } ).getMessage();
            ICloudStreamsLogger.connectionLogger.warnString(msg);
        }
    }

    /**
     * Map Value to connection properties or cookies
     */
    @Override
    public void applyMappingValue(ValueType valueType, Object value) throws MappingException {
        String type = valueType.getType();
        String configuredKey = valueType.contentValue();
        // Types other than LITERAL, IDATA and COOKIE (such as HEADER, XPATH or SERVICE) match no
        // branch and are ignored.
        if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.LITERAL) {
            // literal targets are not applied
        	
        } else if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.IDATA ) {
        	// set the connection aware type value
            setTypedValue(configuredKey, value); 
            
        } else if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.COOKIE ) {
            // The value must be a String for the cookie cast; when a provider URL is set, the
            // cookie's domain becomes that URL's host so it is sent to the provider endpoint.
            CookieStore store = (CookieStore) connection.getProperty("http.cookie-store");
            BasicClientCookie cookie = new BasicClientCookie(configuredKey, (String) value);
            URL endpoint = (URL) connection.getProperty("cn.providerUrl");
            if (endpoint != null)
                cookie.setDomain(endpoint.getHost());
            store.addCookie(cookie);
        }
    }
    
    
    /**
     * Map the value to connection-aware type, if possible, otherwise set as delivered 
     */ 
    private void setTypedValue(String configuredKey, Object untypedValue) throws MappingException {
        // Without metadata there is no schema type to convert to, so the raw object is stored.
        if ( metadataService == null ) {
            connection.setProperty(configuredKey, untypedValue);
            return;
        }
        
        try {
            // Schema "anyURI" yields a URL and "int" an Integer, for example "42" becomes Integer
            // 42; any other schema type, or none, stores the value's string form.
            GroupField connectionField = metadataService.getConnectionField(configuredKey);
            String schemaType = connectionField.getSchemaType();
            if ( schemaType != null && schemaType.equals("anyURI") ) {
                connection.setProperty(configuredKey, new URL(untypedValue.toString()));                
                
            } else if ( schemaType != null && schemaType.equals("int") ) {
                connection.setProperty(configuredKey, Integer.parseInt(untypedValue.toString()));   
                
            } else {
                connection.setProperty(configuredKey, untypedValue.toString());
            }
            
        } catch(MalformedURLException mue) {
            String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
                    "0502.0221", new Object[] { configuredKey } ).getMessage();
            throw new MappingException(msg, mue);
        } catch(Exception ex) {
            // set the value untyped
            connection.setProperty(configuredKey, untypedValue);
        }
    }

    /**
     * Fetch Value from connection properties, cookies or literals
     */
    @Override
    public Object fetchMappingValue(ValueType valueType) {
        String configuredKey = valueType.contentValue();        
        String type = valueType.getType();        
        // For LITERAL the configured content is itself the value; for COOKIE the cookie's string
        // value is returned, not the Cookie; other types yield null.
        if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.LITERAL) {
        	return configuredKey;
        } else if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.IDATA ){ 
            Object propertyValue = connection.getProperty(configuredKey);
            return propertyValue; 
        } else if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.COOKIE) {
            CookieStore store = (CookieStore) connection.getProperty(
                    "http.cookie-store");
            Object val = findCookie(store, configuredKey);
            if (val != null && val instanceof Cookie) 
                val = ((Cookie)val).getValue();
            return val;
        }
        
        return null;
    }
    
    /**
     * Returns the first cookie whose name matches exactly (case-sensitive), or null when the
     * store, its list or a match is absent.
     */
    static Cookie findCookie(CookieStore store, String name) {
        Cookie cookieToReturn = null;
        
        if (store != null) {
            List<Cookie> cookies = store.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if (cookie.getName().equals(name)) {
                        cookieToReturn = cookie;
                        break;
                    }
                }
            }
        }
        
        return cookieToReturn;
    }

    /**
     * Reads straight from the connection, so map service expressions see current connection
     * properties.
     */
    @Override
    public Object getProperty(String key) {
    	return connection.getProperty(key);
    }

    /**
     * A property stored with a null value counts as absent.
     */
    @Override
    public boolean containsKey(String key) {
        return getProperty(key) != null;
    }
}
