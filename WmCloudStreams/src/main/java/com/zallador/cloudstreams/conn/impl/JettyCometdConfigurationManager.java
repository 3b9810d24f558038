/*
 * Configuration manager for Jetty CometD connections. The constructor registers the HTTP
 * parameter, Bayeux and error handler groups, and createConfigurationInstance builds
 * configurations bound to this manager.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;

import java.util.Set;

public class JettyCometdConfigurationManager extends ConfigurationManager{

	JettyCometdConfigurationManager(JettyCometdConnectionManager connectionManager) {
		super(connectionManager);

	    // add the needed groups
	    addConfigGroup(new HTTPParamsConfig());
	    addConfigGroup(new BayeuxConfig());
	    addConfigGroup(new ErrorHandlerConfig());
	    addRequiredGroups();
	}

	@Override
	public IConnectionConfiguration createConfigurationInstance(
			String connCfgAlias, Set<String> groupAliases)
			throws ConnectionFactoryException {
			  // Each call returns a new configuration that holds this manager, the alias and the
			  // chosen group aliases.
			  return new JettyCometdConnectionConfiguration(this, 
			                                                connCfgAlias, 
			                                                groupAliases);
	}
	

}
