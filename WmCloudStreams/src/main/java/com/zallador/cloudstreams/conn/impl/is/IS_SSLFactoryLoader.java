/*
 * Builds HttpClient layered SSL socket factories bound to a configured truststore alias and
 * keystore alias, and turns refresh callbacks from the keystore manager into connection factory
 * events. onInit registers this object as a listener for each non-empty alias and onCleanup
 * removes those registrations, so the two calls must be paired. Socket factory creation passes
 * both aliases, plus the inherited hostname verifier and handshake flag, into
 * IS_HCSSLSocketFactory.
 */
package com.zallador.cloudstreams.conn.impl.is;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.events.ConnectionFactoryEventSink;
import com.zallador.cloudstreams.conn.events.ConnectionFactoryEventType;
import com.zallador.cloudstreams.conn.impl.BaseSSLFactoryLoader;
import com.webmethods.sc.StringUtils;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISKeystoreListenerIf;
import com.wm.security.keystore.ISTruststoreListenerIf;
import com.wm.util.ServerException;


import org.apache.http.conn.socket.LayeredConnectionSocketFactory;

/**
 * SSL factory loader tied to one keystore and one truststore alias. It listens for refreshes of
 * those stores and republishes them as connection factory events.
 */
public class IS_SSLFactoryLoader extends BaseSSLFactoryLoader implements ISKeystoreListenerIf, ISTruststoreListenerIf {

	/**
	 * Either alias may be null or empty, in which case no listener is registered for that store;
	 * both are still passed unchanged to the socket factory.
	 */
	protected String truststoreAlias = null;
	protected String keystoreAlias = null;
	
		
	/**
	 * Only stores the aliases; no listener is registered until onInit runs.
	 */
	public IS_SSLFactoryLoader(String connCfgAlias,
			String truststoreAlias, String keystoreAlias,
			String hostnameVerifierClass) throws ConnectionFactoryException{
		super(connCfgAlias,hostnameVerifierClass);
		this.truststoreAlias = truststoreAlias;
		this.keystoreAlias = keystoreAlias;
	}
	
	/**
	 * Only non-empty aliases are registered. unregisterListeners applies the same checks, so each
	 * registration is undone.
	 */
	public void registerListeners() throws ServerException {
		
		ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0088", new Object[]{connCfgAlias});	
		if(StringUtils.isNotEmpty(keystoreAlias))
			ISKeyStoreManager.getInstance().registerKeystoreListener(this, keystoreAlias);
		if(StringUtils.isNotEmpty(truststoreAlias))
			ISKeyStoreManager.getInstance().registerTruststoreListener(this, truststoreAlias);
	}

	/**
	 * The alias fields must hold the same values as when registerListeners ran, otherwise a
	 * different alias is unregistered than the one registered.
	 */
	public void unregisterListeners() throws ServerException{
		
		ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0089", new Object[]{connCfgAlias});		
		if(StringUtils.isNotEmpty(keystoreAlias))
			ISKeyStoreManager.getInstance().unregisterKeystoreListener(this, keystoreAlias);
		if(StringUtils.isNotEmpty(truststoreAlias))
			ISKeyStoreManager.getInstance().unregisterTruststoreListener(this, truststoreAlias);
	}
	
	
	@Override
	protected LayeredConnectionSocketFactory onCreateHCSocketFactory () throws ConnectionFactoryException{
		
		// Any exception from the constructor is caught and handed to raiseExceptionAndLog together
		// with the config alias and the exception message.
		LayeredConnectionSocketFactory factory = null;
		
		try {
			factory = new IS_HCSSLSocketFactory (truststoreAlias, keystoreAlias, hostnameVerifier, autoHandshake);
		}catch (Exception e) {
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0072", new Object[]{connCfgAlias, e.getMessage()}, e);	
		}		
		return factory;
	}
		
	
	@Override
	public void keyStoreRefreshed(String keyStoreAlias)
			throws ServerException {
		ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0090", new Object[]{connCfgAlias, keyStoreAlias});	
		// The event carries the alias reported by the manager, not the keystoreAlias field, so
		// subscribers see which store changed.
		ConnectionFactoryEventSink.getInstance().publish(ConnectionFactoryEventType.Keystore_Refreshed, keyStoreAlias);
	}

	@Override
	public void trustStoreRefreshed(String trustStoreAlias)
			throws ServerException {
		ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0091", new Object[]{connCfgAlias, trustStoreAlias});		
		// Publishes Truststore_Refreshed with the refreshed alias.
		ConnectionFactoryEventSink.getInstance().publish(ConnectionFactoryEventType.Truststore_Refreshed, trustStoreAlias);
	}
	
	@Override
	public void onCleanup() throws Exception {
		// Mirrors onInit, so listeners registered at init are removed at cleanup.
		this.unregisterListeners();
	}

	@Override
	public void onInit() throws Exception{
		// Registering here rather than in the constructor means refresh callbacks arrive only
		// between onInit and onCleanup.
		this.registerListeners();
	}
}
