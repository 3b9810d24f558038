/*
 * Reads and writes connection-level mapping values for the IDATA, COOKIE and LITERAL map types.
 * IDATA goes to connection properties, COOKIE goes to the HTTP cookie store that is itself held as
 * a connection property, and LITERAL returns its own text on read and is ignored on write. IDATA
 * writes are converted by the schema type the connection metadata gives the key, so the metadata
 * service, if there is one, is settled in the constructor before any write. The PropertySource
 * methods expose the same connection properties, so the handler can also be handed to an
 * expression evaluator as a property source.
 */
package com.zallador.cloudstreams.mapper.impl;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.mapper.CloudStreamsMapType;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.GroupField;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.util.PropertySource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * This class will be used to make setProperty/getProperty calls against the
 * underlying connection object.
 * It will resolve the targets used in expression against 
 * <LiteralType>, <idata>, <cookie> in order to retrieve 
 * connection properties.
 */
public class ConfigConnectionMappingHandler extends AbstractMappingHandler implements PropertySource {

	/**
	 * Stays null when no metadata service is given and none can be built; setTypedValue then
	 * stores values without conversion.
	 */
	private CloudStreamsConnectionMetadataService metadataService = null;

	/**
	 * Leaves the metadata service null, so every IDATA write stores the value exactly as given.
	 */
	ConfigConnectionMappingHandler(IClientConnection connection) {
		super(connection);
	}
	
	ConfigConnectionMappingHandler(IClientConnection connection, String connectionAlias, CloudStreamsConnectionMetadataService metadataService) {
		super(connection);
		// A supplied service wins; only when it is null is one built from the connection data node
		// looked up by alias.
		if (metadataService == null) {
			try {
				CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
				this.metadataService = new CloudStreamsConnectionMetadataService(connectionDataNode);
			} catch (ConnectionMetadataException e) {
				String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0224", new Object[]{connectionAlias}).getMessage();
				ICloudStreamsLogger.connectionLogger.warnString(msg);
			} catch (DetailedException e) {
				String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0224", new Object[]{connectionAlias}).getMessage();
				ICloudStreamsLogger.connectionLogger.warnString(msg);
			}
		} else {
			this.metadataService = metadataService; 
		}
		
	}

	ConfigConnectionMappingHandler(IClientConnection connection, CloudStreamsConnectionMetadataService metadataService){
		super(connection);
		if (metadataService != null) {
			this.metadataService = metadataService;
		} else {
			String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0224", new Object[]{connection.getConnectionAlias()})
					.getMessage();
			ICloudStreamsLogger.connectionLogger.warnString(msg);
		}
	}

	@Override
	public void applyMappingValue(ValueType target,
			Object value) throws MappingException {
		
		// Parse the target and then call the setProperty using the given Object as value.
		String type = target.getType();
		String configuredKey = target.contentValue();
		
		// valueOf matches the enum constant name exactly and throws IllegalArgumentException for
		// any other string; known types other than LITERAL, IDATA and COOKIE match no branch and
		// are ignored.
		if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.LITERAL){
			return; //not supported on Connection Level
		} 
		else if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.IDATA){
			setTypedValue(configuredKey, value);
	
		}else if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.COOKIE){
			// get the cookie store
			CookieStore store = (CookieStore) this.connection.getProperty(
					"http.cookie-store");
			// The value must be a String or the cast throws; the configured key becomes the cookie
			// name.
			BasicClientCookie cookie = new BasicClientCookie(configuredKey, (String)value);
			// set the cookie domain from the provider endpoint
			URL endpoint = (URL) this.connection.getProperty("cn.providerUrl");
			// Only the host of the provider URL becomes the domain, without scheme, port or path;
			// with no provider URL the cookie gets no domain.
			if (endpoint != null) {
				cookie.setDomain(endpoint.getHost());
			}
			store.addCookie(cookie);
		}	
	}
	
	/*
	 * Tries to apply the type of connection property known in the connection metadata.
	 * Otherwise it tries to apply the value untyped.
	 */
	private void setTypedValue(String configuredKey, Object untypedValue) throws MappingException{	
		// Without metadata there is no schema type to go by, so the original object is stored.
		if (metadataService == null) {
			this.connection.setProperty(configuredKey, untypedValue);
		} else {
			try {
				GroupField connectionField = metadataService.getConnectionField(configuredKey);
				String schemaType = connectionField.getSchemaType();
				// For "int", a value "30" is stored as Integer 30; for "anyURI" it becomes a URL;
				// any other schema type, or none, stores the value's toString rather than the
				// object itself.
				if (schemaType != null && schemaType.equals("anyURI")) {
					this.connection.setProperty(configuredKey, new URL(untypedValue.toString()));
				}else if (schemaType != null && schemaType.equals("int")) {
					this.connection.setProperty(configuredKey, Integer.parseInt(untypedValue.toString()));
				} else {
					this.connection.setProperty(configuredKey, untypedValue.toString());
				}
			} catch (MalformedURLException mue) {
				String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0221", new Object[]{configuredKey}).getMessage();
				throw new MappingException(msg, mue);
			} catch (Exception ex) {
				this.connection.setProperty(configuredKey, untypedValue);
			}
			
		}
	}

	@Override
	public Object fetchMappingValue(ValueType source) {
		Object val = null;
		String configuredKey = source.contentValue();
		String type = source.getType();
	
		// A LITERAL source is its own value: the configured text is returned unchanged without
		// touching the connection.
		if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.LITERAL){
			return configuredKey;
		}else if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.IDATA){
			  // Returns the stored property as is, which may be a URL or an Integer when
			  // setTypedValue converted it on write.
			  val = this.connection.getProperty(configuredKey);	
			  
			  return val;
		}else if (CloudStreamsMapType.valueOf(type) == CloudStreamsMapType.COOKIE){
			// get the cookie store
			CookieStore store = (CookieStore) this.connection.getProperty(
					"http.cookie-store");		
			// The cookie's string value is returned, not the Cookie itself; with no match or no
			// store the result is null.
			val = findCookie(store, configuredKey);
			if (val != null && val instanceof Cookie) {
				Cookie cookie = (Cookie) val;
				val = cookie.getValue();
			}
			return val;
		}
		return null;
	}

	// search cookie for given name
	static Cookie findCookie(CookieStore store, String name) {		
		Cookie cookieToReturn = null;
		if (store != null) {
			List<Cookie> cookies = store.getCookies();
			if (cookies != null) {
				// Stops at the first cookie whose name matches exactly and case-sensitively, so
				// with duplicate names the earlier one in the store's list wins.
				for (Iterator<Cookie> iterator = cookies.iterator(); iterator
						.hasNext();) {
					Cookie cookie = iterator.next();
					if (cookie.getName().equals(name)) {
						cookieToReturn = cookie;
						break;
					}
				}
			}
		}
		return cookieToReturn;
	}

	@Override
	public Object getProperty(String key) {
		return connection.getProperty(key);
	}

	@Override
	public boolean containsKey(String key) {
		// A property that is set to null counts as absent.
		return getProperty(key) != null;
	}

}
