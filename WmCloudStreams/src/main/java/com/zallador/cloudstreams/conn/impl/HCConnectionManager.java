/*
 * Hands out client connections for HTTP-based configurations by wrapping each
 * HCConnectionConfiguration in an HCClientAdapter. Connections requested by alias are resolved
 * through the configuration manager and reuse one adapter per alias, cached in hcAdapters and
 * marked registered. Connections requested with a configuration object get a bound, unregistered
 * adapter that is never cached. destroy releases every cached adapter, unregisters its
 * configuration and clears the event sink's event types.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConfigurationManager;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.api.IConnectionManager;
import com.zallador.cloudstreams.conn.api.IMethod;
import com.zallador.cloudstreams.conn.api.Version;
import com.zallador.cloudstreams.conn.events.ConnectionFactoryEventSink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HCConnectionManager implements IConnectionManager, ConnectionConstants {

	/**
	 * Instance of Configuration Manager
	 */
	private HCConfigurationManager configManager = null;
	/**
	 * Synchronized map of HttpClientAdapter: contains the connection alias and the
	 * adapter associated.
	 */
	private Map<String, HCClientAdapter> hcAdapters = null;

	/**
	 * Version of this connection manager, created lazily.
	 */
	private Version version = null;

	/**
	 * main constructor which instantiates the configuration manager and the
	 * adapter map
	 */
	public HCConnectionManager() {
		configManager = new HCConfigurationManager(this);
		Map adapterMap = new HashMap<String, HCClientAdapter>();

		// Single map calls are synchronized; getClientConnection holds the map's lock for its get and put.
		hcAdapters = Collections.synchronizedMap(adapterMap);
	}

	@Override
	public IClientConnection getClientConnection(String connCfgAlias) throws ConnectionFactoryException {
		IConnectionConfiguration connCfg = null;
		HCClientAdapter hcAdapter = null;

		// The configuration manager resolves the alias, and a null result is reported with message
		// 0300.0035 before any adapter is looked up.
		connCfg = configManager.getConfigurationInstance(connCfgAlias);

		if (connCfg == null) {
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0035", new Object[]{connCfgAlias});
		}

		// Lookup and creation happen under the map's lock, so concurrent callers for the same
		// alias share one adapter instead of each creating their own.
		synchronized (hcAdapters) {
			hcAdapter = hcAdapters.get(connCfgAlias);
			if (hcAdapter == null) {
				ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0015", connCfgAlias);
				hcAdapter = initHttpClientAdapter((HCConnectionConfiguration) connCfg);
				hcAdapter.setRegistered(true);
				hcAdapters.put(connCfgAlias, hcAdapter);
			}
		}
		return hcAdapter.getClientConnection();
	}

	@Override
	public IClientConnection getClientConnection(IConnectionConfiguration connCfg)
			throws ConnectionFactoryException {
		HCClientAdapter hcAdapter = null;
		HCConnectionConfiguration hcConnCfg = null;

		// Binding happens on every call, and each call builds a new adapter that is not put into
		// hcAdapters, so releaseAdapter and destroy never see it.
		if (connCfg instanceof HCConnectionConfiguration) {
			hcConnCfg = (HCConnectionConfiguration) connCfg;
			// Bind the configurable groups to this configuration
			hcConnCfg.bind();

			hcAdapter = initHttpClientAdapter((HCConnectionConfiguration) connCfg);
			hcAdapter.setRegistered(false);
		} else {
			// Any other configuration type is reported with message 0300.0016 and its class name.
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0016", new Object[]{connCfg.getClass().getName()});
		}

		return hcAdapter.getClientConnection();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.conn.api.IConnectionManager#getAlias()
	 */
	@Override
	public String getAlias() {
		return HC_HTTP_CLIENT_FACTORY_ALIAS;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.conn.api.IConnectionManager#getConfigManager
	 * ()
	 */
	@Override
	public IConfigurationManager getConfigManager() {
		return configManager;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.conn.api.IConnectionManager#getVersion()
	 */
	@Override
	public Version getVersion() {
		// Created on the first call and reused afterwards; the version reported is 1.0.0.
		if (version == null) {
			version = new Version(1, 0, 0);
		}
		return version;
	}

	@Override
	public void init() throws ConnectionFactoryException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.conn.api.IConnectionManager#destroy()
	 */
	@Override
	public void destroy() throws ConnectionFactoryException {
		// Iterate over a copy, since releaseAdapter removes entries from the map
		Iterator<String> itKeys = new ArrayList<>(hcAdapters.keySet()).iterator();

		String connCfgAlias = null;
		while (itKeys.hasNext()) {
			connCfgAlias = itKeys.next();
			releaseAdapter(connCfgAlias);
			// A failure to unregister one configuration is logged at debug level and the loop
			// moves on, so every cached alias is still released.
			try {
				configManager.unregisterConfigurationInstance(connCfgAlias);
			} catch (Exception e) {
				ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0017", e.getMessage(),
						connCfgAlias);
			}
		}
		// Runs after all adapters are released and clears the event types of the global event
		// sink.
		ConnectionFactoryEventSink.getInstance().clearEventTypes();
	}

	private HCClientAdapter initHttpClientAdapter(HCConnectionConfiguration connCfg)
			throws ConnectionFactoryException {
		HCClientAdapter hcAdapter = null;

		hcAdapter = new HCClientAdapter(connCfg);
		return hcAdapter;
	}

	/**
	 * Removing the entry before release means a later getClientConnection for this alias builds a
	 * fresh adapter. An unknown alias does nothing, and a failing release is only logged at debug
	 * level.
	 */
	void releaseAdapter(String connCfgAlias) {
		HCClientAdapter hcAdapter = hcAdapters.remove(connCfgAlias);
		if (hcAdapter != null) {
			try {
				hcAdapter.release();
			} catch (Exception e) {
				ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0017", e.getMessage(),
						connCfgAlias);
			}
		}
	}

	HCClientAdapter getAdapter(String connCfgAlias) {
		return hcAdapters.get(connCfgAlias);
	}

	@Override
	public IMethod getMethod(String alias) throws ConnectionFactoryException {
		// A new HCMethod is created on every call, and nothing is cached.
		return new HCMethod(alias);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.conn.api.IConnectionManager#
	 * getConnectionTypes()
	 */
	@Override
	public List<ConnectionType> getConnectionTypes() {
		// Returns a new list holding only the ConnectionType constants whose API type is
		// SOAP_REST, in the enum's declaration order.
		List<ConnectionType> connectionTypes = new ArrayList<ConnectionType>();
		ConnectionType[] connTypes = ConnectionType.values();
		for (ConnectionType connType : connTypes) {
			if (connType.getAPIType().equals(ConnectionType.APIType.SOAP_REST)) {
				connectionTypes.add(connType);
			}
		}
		return connectionTypes;
	}
}
