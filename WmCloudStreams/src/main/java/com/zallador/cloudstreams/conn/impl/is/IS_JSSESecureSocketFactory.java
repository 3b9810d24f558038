/*
 * Builds the platform HTTPS socket factory in JSSE mode from the trustStore and keyStore aliases
 * and the autoHandshake flag passed in a Values map. IS_HCSSLSocketFactory then takes the factory
 * through getJSSESocketFactory.
 */
package com.zallador.cloudstreams.conn.impl.is;

import com.zallador.cloudstreams.conn.impl.KeystoreWrapper;
import com.wm.net.socket.ISocketFactory;
import com.wm.net.socket.SocketFactories;
import com.wm.util.Values;

public class IS_JSSESecureSocketFactory {
	
	 private static final String USE_JSSE = "useJSSE";
	    private static final String HTTPS = "https";
	    private ISocketFactory socketFactory = null;
	    KeystoreWrapper trustWrapper = null;
	   
	    public IS_JSSESecureSocketFactory (Values properties) {
	    	Values secProvider = new Values();
	    	 secProvider.put(USE_JSSE, "true");
	    	
	    		secProvider.put("trustStore",properties.get("trustStore"));
	    	
	    		secProvider.put("keyStore",properties.get("keyStore"));
	    	
	        // The factory is chosen by the https scheme together with the JSSE, truststore and
	        // keystore settings gathered above.
	        socketFactory = SocketFactories.getFactory (HTTPS, 
	                                                    secProvider);
	        // The handshake flag is applied once, here, to the newly built factory.
	        socketFactory.setAutoHandshake(properties.getBoolean("autoHandshake"));
	        
	    }
	    
	    /**
	     * Returns the JSSE based socket factory, or null if it could not be created.
	     * @return The socket factory.
	     */
	    public ISocketFactory getJSSESocketFactory() {
	        if (socketFactory != null) {
	            return socketFactory;
	        }
	        return null;
	    }

}
