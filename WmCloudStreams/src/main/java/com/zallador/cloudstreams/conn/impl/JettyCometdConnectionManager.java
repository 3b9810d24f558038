/*
 * Connection manager for the CometD Bayeux client. Its constructor creates the matching
 * configuration manager and hands it this manager, and getConfigManager returns that same instance
 * for the manager's lifetime. It identifies itself by a fixed alias and offers one connection
 * type, Bayeux HTTP long polling.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConfigurationManager;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.api.IConnectionManager;
import com.zallador.cloudstreams.conn.api.IMethod;
import com.zallador.cloudstreams.conn.api.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link IConnectionManager} for Jetty's CometD Bayeux client.
 *
 */
public class JettyCometdConnectionManager implements IConnectionManager {

	private JettyCometdConfigurationManager configurationManager = null;

	/**
	 * Constructor.
	 */
	public JettyCometdConnectionManager() {
		// The configuration manager is built here so it already exists when a caller asks for it
		// through getConfigManager.
		this.configurationManager = new JettyCometdConfigurationManager(this);
	}

	@Override
	public IClientConnection getClientConnection(String connectionAlias) throws ConnectionFactoryException {
		return null;
	}

	@Override
	public IClientConnection getClientConnection(IConnectionConfiguration connCfg) throws ConnectionFactoryException {
		return null;
	}

	@Override
	public String getAlias() {
		return "jetty-httpClient-cometd-bayeuxClient";
	}

	@Override
	public IMethod getMethod(String alias) throws ConnectionFactoryException {
		return null;
	}

	@Override
	public Version getVersion() {
		return null;
	}

	@Override
	public IConfigurationManager getConfigManager() {
		return configurationManager;
	}

	@Override
	public void init() throws ConnectionFactoryException {
		// do nothing
	}

	@Override
	public void destroy() throws ConnectionFactoryException {
		// do nothing
	}

	@Override
	public List<ConnectionType> getConnectionTypes() {
		// A new list is built on each call, so a caller that changes the returned list does not
		// affect later calls.
		List<ConnectionType> connectionTypes = new ArrayList<>();
		connectionTypes.add(ConnectionType.bayeux_http_long_polling);
		return connectionTypes;
	}

}
