/*
 * Creates TLS sockets for Apache HttpClient by handing socket creation to a platform JSSE socket
 * factory that is set up from a truststore alias and a keystore alias. The constructor loads both
 * stores into KeystoreWrapper objects, passes them to the superclass, and then builds wmFactory
 * through IS_JSSESecureSocketFactory. connectSocket reads the client key alias, the key password,
 * the SNI name and the timeouts from the HttpContext. It then creates and configures the socket,
 * checks the host name unless the verifier reports NO_OP, and connects the socket if it is not
 * already connected. createLayeredSocket puts TLS over an existing proxy socket and applies the
 * same host name rule.
 */
package com.zallador.cloudstreams.conn.impl.is;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.impl.HCSSLSocketFactory;
import com.zallador.cloudstreams.conn.impl.KeystoreWrapper;
import com.zallador.cloudstreams.conn.impl.SSLUtils;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.ext.jsse.JSSESecureSocketFactory;
import com.wm.net.socket.ISocketFactory;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.ISKeyAndCert;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.protocol.HttpContext;

public class IS_HCSSLSocketFactory extends HCSSLSocketFactory implements LayeredConnectionSocketFactory {

	/**
	 * Built by the constructor. connectSocket creates sockets only when this is a
	 * JSSESecureSocketFactory, and createLayeredSocket casts it to that type.
	 */
	ISocketFactory wmFactory = null;
	/**
	 * When false, connectSocket sets SSLParameters, including SNI, on the socket before anything
	 * reads its session.
	 */
	boolean jsseAutoHandshake = true;

	
	public IS_HCSSLSocketFactory(String truststoreAlias, String keystoreAlias,
			HostnameVerifier hostnameVerifier, boolean autoHandshake ) throws ConnectionFactoryException {
		// Only the verifier's toString value is used later: "NO_OP" in any letter case turns off
		// host name checks in both socket methods.
		this.hostnameVerifier = hostnameVerifier;		
		try {
			// Must come before super.init, because it fills keyWrapper and trustWrapper, which
			// super.init then receives.
			init(truststoreAlias, keystoreAlias);
			super.init("TLS", trustWrapper, keyWrapper);
			ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0139", "By default using JSSE socket factory");
			this.jsseAutoHandshake = autoHandshake;
			// The same aliases and handshake flag configure the platform factory, so its sockets
			// use the stores that were loaded above.
			Values socketFactoryValues = new Values();
			socketFactoryValues.put("trustStore",truststoreAlias);
			socketFactoryValues.put("keyStore",keystoreAlias);
			socketFactoryValues.put("autoHandshake", autoHandshake);
			IS_JSSESecureSocketFactory jsseFactory = new IS_JSSESecureSocketFactory(socketFactoryValues);
			wmFactory = jsseFactory.getJSSESocketFactory();
		}
		catch (Exception e) {
			// Any failure in loading the stores or building the factory is reported with both
			// aliases and the cause message.
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0083", new Object[]{keystoreAlias, truststoreAlias, e.getMessage()}, e);
		}
	}

	@Override
	public Socket connectSocket(
            final int connectTimeout,
            final Socket socket,
            final HttpHost host,
            final InetSocketAddress remoteAddress,
            final InetSocketAddress localAddress,
            final HttpContext context) throws IOException, UnknownHostException, ConnectTimeoutException {

        if (remoteAddress == null || StringUtils.isEmpty(remoteAddress.getHostName())) {
            throw new IllegalArgumentException("Target host may not be null.");
        }
        int remotePort = remoteAddress.getPort();
        HttpClientContext clientContext = HttpClientContext.adapt(context);
        RequestConfig requestConfig = clientContext.getRequestConfig();
        // The timeout comes from the context's RequestConfig, not from the connectTimeout
        // parameter.
        int connTimeout = requestConfig.getConnectTimeout();
		int soTimeout = requestConfig.getSocketTimeout();
        Socket sslSock = null;
        
        String keystoreAlias = (String) clientContext.getAttribute("cn.keystoreAlias");
        
        // Client authentication
        String clientkey_alias = (String) clientContext.getAttribute("cn.clientKeyAlias");
        String clientkey_password = (String) clientContext.getAttribute("cn.clientKeyPassword");

        // Fall back to the key password held in the keystore wrapper
        if(StringUtils.isNotEmpty(clientkey_alias) && StringUtils.isEmpty(clientkey_password) && null != keyWrapper){
        	// This lookup runs only when an alias is given without a password.
        	clientkey_password = keyWrapper.getPassword(clientkey_alias);
        }
        // A null result means the socket is created without client credentials.
        ISKeyAndCert clientKeyAndCert =  SSLUtils.createKeyAndCert(keyWrapper, clientkey_alias, clientkey_password);
        
        ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0084", new Object[]{Boolean.valueOf(clientKeyAndCert != null), keystoreAlias, clientkey_alias});

        // Socket creation and SNI setup happen only in this branch.
        if (wmFactory instanceof JSSESecureSocketFactory) {

        	// Creation is first tried with the literal IP address; on an IOException it is tried
        	// once more with the host name, and a second failure propagates.
        	String remoteHostIP = remoteAddress.getAddress().getHostAddress();
        	String remoteHostName = remoteAddress.getAddress().getHostName();
        	if (clientKeyAndCert == null) {
        		try{
        			sslSock = wmFactory.createSocket(remoteHostIP, remotePort, connTimeout);
        		}catch(IOException e){
                    ConnectionFactoryLogger.getInstance().getLogger().warn("9999.9999", "Create socket failed with IP address", e);
        			sslSock = wmFactory.createSocket(remoteHostName, remotePort, connTimeout);
        		}
        	}
        	else {
        		Values socketFactoryValues = new Values();
        		// Client authentication is passed as the keystore alias plus the key alias, so the
        		// factory looks up the key itself.
        		socketFactoryValues.put ("clientSecurityCredentials", new ClientSecurityCredentials(keystoreAlias, clientkey_alias));
        		try{
        			sslSock = wmFactory.createSocket(remoteHostIP, remotePort, socketFactoryValues);
        		}catch(IOException e){
                    ConnectionFactoryLogger.getInstance().getLogger().warn("9999.9999", "Create socket failed with IP address", e);
        			sslSock = wmFactory.createSocket(remoteHostName, remotePort, socketFactoryValues);
        		}
        	}
			// The read timeout is applied as soon as the socket exists.
			sslSock.setSoTimeout(soTimeout);
			// With auto handshake off, no handshake has run yet, so parameters set here still take
			// effect.
			if (!jsseAutoHandshake) {
				if (sslSock instanceof SSLSocket) {
					SSLSocket sSock = (SSLSocket) sslSock;
					SSLParameters params = sSock.getSSLParameters();
					
					// Optional SNI server name from the request context
					String sniServerName = (String) clientContext.getAttribute("cn.sniServerName");
					// A name made only of whitespace is skipped.
					if (StringUtils.isNotEmpty(sniServerName) && StringUtils.isNotBlank(sniServerName)) {
						ConnectionFactoryLogger.getInstance().getLogger().trace("9999.9999", "Setting SNI ServerName as :" +sniServerName);
						SNIHostName serverName = null;
						try {
							// SNIHostName rejects a malformed name with IllegalArgumentException;
							// the socket is closed before the exception is rethrown so it is not
							// leaked.
							serverName = new SNIHostName(sniServerName);
						} catch (IllegalArgumentException e) {
							try { sslSock.close(); } catch (Exception x) { /*ignore*/ }
							throw e;
						}
						List<SNIServerName> serverNames = new ArrayList<SNIServerName>(1);
						serverNames.add(serverName);
						params.setServerNames(serverNames);
					}
					// The parameters are written back even when no SNI name was set.
					sSock.setSSLParameters(params);
				}
			}
        }
        DefaultHostnameVerifier verifier  = null;
        // When a verifier is given and it is not NO_OP, HttpClient's DefaultHostnameVerifier does
        // the check, whichever verifier class was passed in.
        if(hostnameVerifier != null && (hostnameVerifier.toString().equalsIgnoreCase("NO_OP") == false)){        	
        	verifier = new DefaultHostnameVerifier();        	
        }
        if ((wmFactory instanceof JSSESecureSocketFactory) && (verifier != null)) {
        	// On an SSLSocket, getSession starts the handshake if it has not run yet, so the
        	// handshake and the check happen here.
        	SSLSession session = (((SSLSocket)sslSock).getSession());
			if (!verifier.verify(remoteAddress.getHostName(), session)) {
            	String message = null;
                // An empty host name gives the generic message.
                if(remoteAddress.getHostName() != null && !remoteAddress.getHostName().isEmpty()){
                	message = "Hostname verification failed for host:" +remoteAddress.getHostName();
                }
                else {
                	message = "Hostname verification failed";
                }
                try { sslSock.close(); } catch (Exception x) { /*ignore*/ }
                throw new IOException(message);
            }
        }
        int localPort = localAddress == null ? 0 : localAddress.getPort();
        if(localPort < 0){
        	localPort = 0;
        }
        if (localAddress != null && !sslSock.isConnected()){            
            // Binds only when a local address is supplied and the socket is not yet connected.
            sslSock.bind(localAddress);
        }
        // Connects only if the factory returned a socket that is not yet connected, using the same
        // context timeout, and then sets the read timeout again.
        if(!sslSock.isConnected()){
        	sslSock.connect(remoteAddress, connTimeout);
            sslSock.setSoTimeout(soTimeout);
        }
        try {
            // verify connection
            if (verifier != null) {
                // The session is checked again after any connect; a socket that is not an
                // SSLSocket is rejected with message 0300.0069, which names its class.
                if (!(sslSock instanceof SSLSocket)) {
                	String sock_class = sslSock == null ? "null" : sslSock.getClass().getName();
                	throw new IOException(ConnectionFactoryLogger.getInstance().getResourceMessage("0300.0069", new Object[]{sock_class}));
                }else if (!verifier.verify(remoteAddress.getHostName(), ((SSLSocket) sslSock).getSession())) {
                	throw new IOException("Hostname verification failed for host:" + remoteAddress.getHostName());
                }
            }
            return sslSock;
        } catch (IOException iox) {
            // close the socket before re-throwing the exception
            try { sslSock.close(); } catch (Exception x) { /*ignore*/ }
            // The socket is closed before the exception is rethrown, so the caller never gets a
            // half-checked socket.
            throw iox;
        }
	}
	
	/**
	 * Loads the keystore and then the truststore by alias; an empty alias leaves its wrapper field
	 * unchanged.
	 */
	private void init(String truststoreAlias, String keystoreAlias) throws Exception {
		KeystoreWrapper trustKeyStoreWrapper = null;
		IData is_kw_idata = null;
		
		//Loading Keystore
		if(StringUtils.isNotEmpty(keystoreAlias)){
			is_kw_idata = ISKeyStoreManager.getInstance().getKeyStoreAsIData(keystoreAlias);
			keyWrapper = getKeystoreWrapper(is_kw_idata, keystoreAlias);		
		}
		
		//Loading Truststore
		if(StringUtils.isNotEmpty(truststoreAlias)){
			is_kw_idata = ISKeyStoreManager.getInstance().getTrustStoreAsIData(truststoreAlias);
			trustKeyStoreWrapper = getKeystoreWrapper(is_kw_idata, truststoreAlias);
			// An empty truststore alias leaves trustWrapper as it already was.
			trustWrapper = trustKeyStoreWrapper;
		}
	}
	
	
	/**
	 * Return the Keystore wrapper Object built from the given keystore IData.
	 */
	
	KeystoreWrapper getKeystoreWrapper(IData is_kw_idata, String storeAlias) throws Exception{
		
		String storeName = null;
		KeystoreWrapper wrapper = null;
		String filePath = null;
		String storeType = null;
		String storePwd = null;		
		
		// Returns null when the IData is null, the store is not marked isLoaded, or
		// keyStoreLocation is empty.
		if(is_kw_idata != null){
			IDataCursor idc = is_kw_idata.getCursor();
			  filePath = IDataUtil.getString(idc, "keyStoreLocation");
			  storeType = IDataUtil.getString(idc, "keyStoreType");
			  boolean isLoaded = IDataUtil.getBoolean(idc, "isLoaded");
			  storeName = IDataUtil.getString(idc, "keyStoreName");
			  
			  if(isLoaded){
				  PasswordManager pm = ISKeyStoreAccessorUtil.getKeystorePasswordManager();
				  // The store password is looked up by alias; for example, alias "ks1" gives the
				  // handle "wm.security.keystore.ks1".
				  String keyStorePasswordHandle = "wm.security.keystore." + storeAlias;
				  WmSecureString pWord = pm.retrievePassword(keyStorePasswordHandle);
				  // If no password is stored, storePwd stays null and the wrapper is built without
				  // one.
				  if (pWord != null)
					  storePwd = new String(pWord.getChars());
				  
				  if(StringUtils.isNotEmpty(filePath)){
					  File storeFile = new File(filePath);
					  wrapper = new KeystoreWrapper(storeFile, storeType, storePwd);
					  // Each configured key alias entry is registered with its own password so
					  // that client keys can be found later.
					  if(idc.first("configuredKeyAliases")){
							IData[] ikeys = (IData[])idc.getValue();
							IData ikey = null;
							
							if(ikeys != null){
								for(int idx=0;idx<ikeys.length;idx++){
									
									IDataCursor keys_cur = null;
									String key = null;
									String handle = null;
									String pwd = null;
									boolean isNullPwd = false;
									IDataCursor key_cur = null;
									try {
										
										ikey = ikeys[idx];
										key_cur = ikey.getCursor();
										key = IDataUtil.getString(key_cur, "keyAlias");
										// Keys flagged with nullPassword skip the lookup, so pwd
										// stays null.
										isNullPwd = IDataUtil.getBoolean(key_cur, "nullPassword");
										
										if(!isNullPwd) {
											// Key password handles use keyStoreName from the
											// IData, not the alias; for example, store "ks1" and
											// key "client" give "wm.security.keystore.ks1.client".
											handle = "wm.security.keystore." + storeName + "." + key;
											WmSecureString secure = pm.retrievePassword(handle);
			                    			if(secure != null)
			                    				pwd = new String(secure.getChars());
										}							
										// The key is registered even when no password was found,
										// with pwd left null.
										wrapper.addKeyAndPassword(key, pwd);
									}
									finally {
										if(keys_cur != null){
											keys_cur.destroy();
										}
										if (key_cur != null) {
										key_cur.destroy();
										}
									}
								}
							}
					  }
				  }
			  }
			  // The cursor is released only when the IData was present.
			  idc.destroy();
		}
	
		return wrapper;
	}
	
	
	/**
	 * True only for SSLSocket instances.
	 */
	public boolean isSecure(final Socket sock) throws IllegalArgumentException {
		return (sock instanceof SSLSocket);
	}

	@Override
	public Socket createLayeredSocket(final Socket proxySocket, final String host, int port, final HttpContext context) throws IOException, UnknownHostException {
		// A negative port falls back to 443, the default HTTPS port.
		if(port < 0){
			port = 443;
		}
	    
	    Socket sslSock = null;
	    int soTimeout = HttpClientContext.adapt(context).getRequestConfig().getSocketTimeout();
	    // newSocket puts TLS over proxySocket for host:port, using the socket timeout from the
	    // context's RequestConfig.
	    sslSock = ((JSSESecureSocketFactory)wmFactory).newSocket(proxySocket,host,port,soTimeout);
	    // The same NO_OP rule as in connectSocket applies, and a socket that is not an SSLSocket
	    // is returned without a check.
	    if (hostnameVerifier != null && !hostnameVerifier.toString().equalsIgnoreCase("NO_OP") && sslSock instanceof SSLSocket) {
	    	DefaultHostnameVerifier verifier = new DefaultHostnameVerifier();
	    	if (!verifier.verify(host, ((SSLSocket) sslSock).getSession())) {
	    		try { sslSock.close(); } catch (Exception x) { /*ignore*/ }
	    		throw new IOException("Hostname verification failed for host:" + host);
	    	}
	    }
	    return sslSock;
	}
}
