/*
 * Configuration manager for the Jetty HTTP streaming client: it registers the HTTP params and
 * error handler groups and creates JettyConnectionConfiguration instances from the chosen group
 * aliases.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;

import java.util.Set;

/**
 * Implementation of {@link ConfigurationManager} for Jetty's http-streaming-client.
 *
 */
public class JettyConfigurationManager extends ConfigurationManager {

	JettyConfigurationManager(JettyConnectionManager connectionManager) {
		super(connectionManager);
		// The two groups are registered first, so they are already known when addRequiredGroups
		// runs.
		this.addConfigGroup(new HTTPParamsConfig());
		this.addConfigGroup(new ErrorHandlerConfig());
		this.addRequiredGroups();
	}

	/**
	 * Returns an instance of {@link JettyConnectionConfiguration} for Jetty's
	 * http-streaming-client.
	 */
	@Override
	public IConnectionConfiguration createConfigurationInstance(String connCfgAlias,
			Set<String> groupAliases) throws ConnectionFactoryException {
		return new JettyConnectionConfiguration(this, connCfgAlias, groupAliases);
	}

}
