package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.vs.api.MapValue;
import com.zallador.cloudstreams.vs.api.VirtualServiceRuntimeException;

import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Handle the access of connection values that are of type idata or cookie or header or parameter
 */
public class ConnectionMapValueHandler extends BaseMapValueHandler {

    IClientConnection connection = null;
    
    Map<String, String> headersMap = null;
    
    /**
     * Ctor
     */
    public ConnectionMapValueHandler(MapValue mapValue, IClientConnection connection, Map<String, String> headersMap) {
    	
        // Call base class.
        super(mapValue);

        this.connection = connection;
        
        // COOKIE and IDATA access need the connection and HEADER access needs the headers map.
        // Other types accept nulls for both.
        if ((mapValue.getType() == MapValue.MapType.COOKIE || 
				mapValue.getType() == MapValue.MapType.IDATA) && (connection == null)) {
        	throw new IllegalArgumentException("connection is a required parameter");
		} 
        
        if (mapValue.getType() == MapValue.MapType.HEADER && (headersMap == null)) {
        	throw new IllegalArgumentException("headersMap is a required parameter");
        }
        
        this.headersMap = headersMap;
		
    }

    /**
     * Get value from connection.
     * 
     * @throws VirtualServiceRuntimeException
     */
    @Override
    protected Object getValue() throws VirtualServiceRuntimeException {
        // Get value from connection.
        Object val = null;
                

		// Only IDATA, COOKIE and HEADER can be read. PARAMETER is supported only by setValue.
		if (mapValue.getType() == MapValue.MapType.IDATA) {

			// The connection property is keyed by the map value's name.
			val = this.connection.getProperty(this.mapValue.getName());

		} else if (mapValue.getType() == MapValue.MapType.COOKIE) {

			// Look for a cookie with the specified name.
			CookieStore store = (CookieStore) this.connection
					.getProperty("http.cookie-store");
			// This is null when there is no store or no cookie with that name, and null is then
			// returned.
			val = findCookie(store, this.mapValue.getName());
			if (null != val && val instanceof Cookie) {
				// Get the cookies value.
				val = ((Cookie) val).getValue();
			}

		} else if (mapValue.getType() == MapValue.MapType.HEADER) {

			// Look for a header with the specified name.
			if (this.headersMap != null) {
				
				// This is null when the header is absent.
				val = this.headersMap.get(this.mapValue.getName());
				
			}

		} else {

                // All other map value types are not supported.
                throw new UnsupportedOperationException(this.mapValue.getType() + " not supported in " + ConnectionMapValueHandler.class.getSimpleName() + ".");

        }

        return val;

    }

    /**
     * Set value into connection.
     * 
     * @throws VirtualServiceRuntimeException
     */
    @Override
    protected void setValue(Object value) throws VirtualServiceRuntimeException {
		if (this.mapValue.getType() == MapValue.MapType.IDATA) {

			this.connection.setProperty(this.mapValue.getName(), value);

		} else if (this.mapValue.getType() == MapValue.MapType.COOKIE) {

			// Look for a cookie with the specified name.
			CookieStore store = (CookieStore) connection
					.getProperty("http.cookie-store");

			// The value must be a String or null, otherwise the cast throws ClassCastException.
			BasicClientCookie cookie = new BasicClientCookie(
					this.mapValue.getName(), (String) value);

			URL endpoint = (URL) connection
					.getProperty("cn.providerUrl");
			// Without a provider URL, the cookie is stored with no domain.
			if (endpoint != null) {
				cookie.setDomain(endpoint.getHost());
			}

			cookie.setComment("CloudStreams");
			msgTransLogger.trace("0301.0024", new Object[] { cookie });

			// Requires a cookie store under "http.cookie-store" on the connection.
			store.addCookie(cookie);

		} else if (this.mapValue.getType() == MapValue.MapType.HEADER) {

			// Put the header in the headers map.
			if (this.headersMap != null) {

				// The header value is cast to String and replaces any earlier value for that name.
				this.headersMap.put(this.mapValue.getName(), (String) value);

			}

		} else if (this.mapValue.getType() == MapValue.MapType.PARAMETER) {

			// Set the mapValue with the value.
			this.mapValue.setValue(value);

		} else {

			// All other map value types are not supported.
			throw new UnsupportedOperationException(
					this.mapValue.getType()
							+ "not supported in "
							+ ConnectionMapValueHandler.class.getSimpleName()
							+ ".");
		}
    }

    /**
     * Find a cookie in the given store.
     * 
     * @param store CookieStore to find cookie in.
     * @param name Name of the cookie to find.
     * @return NULL if not found otherwise found cookie.
     */
    static Cookie findCookie(CookieStore store, String name) {
    	// The first cookie with exactly this case-sensitive name wins. A null store or list gives
    	// null.
    	Cookie cookieToReturn = null;

        if (store != null) {
            List<Cookie> cookies = store.getCookies();
            if (cookies != null) {
                Iterator<Cookie> iterator = cookies.iterator();
                while (iterator.hasNext()) {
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

    /**
     * Retreives all cookie names stored in the IClientConnection handler. 
     * @param connection A handler provided by the framework to hold runtime cookies.
     * @return A set containing all cookie names, empty set if no such values exist. 
     */
	public static Set<String> getCookieNames(IClientConnection connection) { 
		
		// Cookies sharing a name, for example with different domains, collapse into one entry.
		Set<String> names = new HashSet<String>();
		CookieStore store = (CookieStore)connection.getProperty("http.cookie-store"); 
		if (store != null){   
    		List<Cookie> cookies = store.getCookies();
    		if (cookies != null){   
        		for (Cookie cookie : cookies) {  
        			names.add(cookie.getName());
        		}  
    		}	
    	}
    	return  names;		
	}

	/**
	 * Retrieves the cookie value for the input cookie name
	 * @param cookieName The name of the cookie to retrieve(Case Sensitive)
	 * @param connection A handler provided by the framework to hold runtime cookies.
	 * @return The cookie value or null if a cookie with the same name doesn't exist.
	 */
	public static String getCookieValue(String cookieName, IClientConnection connection) {
		
		String value = null;
		// A null or empty name returns null without touching the connection.
		if (StringUtils.isNotEmpty(cookieName)){
			
			CookieStore store = (CookieStore)connection.getProperty("http.cookie-store");
			if (store != null){   
				
	    		List<Cookie> cookies = store.getCookies();
	    		if (cookies != null){   
	        		for (Cookie cookie : cookies) {  
	        			if (cookieName.equals(cookie.getName())){
	        				value = cookie.getValue();	
	        				break;
	        			}
	        		}  
	    		}	
	    	}	
		}	
    	return value;
	}

	/**
	 * Adds a cookie to the IClientConnection store
	 * @param name The cookie name
	 * @param value The cookie value
	 * @param connection A handler provided by the framework to hold runtime cookies.
	 */
	public static void addCookie(String name, String value, IClientConnection connection) {

		// Unlike setValue, no comment is set on this cookie. A cookie store must be present on the
		// connection.
		BasicClientCookie cookie = new BasicClientCookie(name, value);

		URL endpoint = (URL) connection
				.getProperty("cn.providerUrl");
		if (endpoint != null) {
			cookie.setDomain(endpoint.getHost());
		}

		CookieStore store = (CookieStore) connection
				.getProperty("http.cookie-store");
		store.addCookie(cookie);
		 
	}
}
