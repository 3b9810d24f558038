/*
 * Configuration manager for connections built on the Apache HTTP client. It registers one instance
 * of each supported group type up front and creates HCConnectionConfiguration objects for a
 * connection alias and a set of group aliases. When a configuration is unregistered, it also
 * releases the matching client adapter held by the HCConnectionManager.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.aws.AWSAuthS3Config;
import com.zallador.cloudstreams.conn.impl.aws.AWSAuthV2Config;
import com.zallador.cloudstreams.conn.impl.aws.AWSAuthV4Config;
import com.zallador.cloudstreams.conn.impl.azure.AzureAccountSASConfig;
import com.zallador.cloudstreams.conn.impl.azure.AzureServiceSASConfig;
import com.zallador.cloudstreams.conn.impl.oauth.AuthorizationCodeOAuthV20DetailsConfig;
import com.zallador.cloudstreams.conn.impl.oauth.JWTOAuthV20DetailsConfig;
import com.zallador.cloudstreams.conn.impl.oauth.OAuthConfig;
import com.zallador.cloudstreams.conn.impl.oauth.OAuthV10aDetailsConfig;
import com.zallador.cloudstreams.conn.impl.oauth.OAuthV20DetailsConfig;
import com.zallador.cloudstreams.conn.impl.oauth.OAuthV20JWTClientAssertionDetailsConfig;
import com.zallador.cloudstreams.conn.impl.oauth.v21.OAuthV21DetailsConfig;

import java.util.Set;

/**
 * Class for handling the configuration of {@link HCConnectionConfiguration} instances.
 * 
 */
public class HCConfigurationManager extends ConfigurationManager
	implements ConnectionConstants
{
		
	public HCConfigurationManager(HCConnectionManager hcConnMgr)
	{
		super(hcConnMgr);
		
		// Seventeen groups are added here, covering connection, protocol, credentials, request
		// headers, custom values and the OAuth, AWS and Azure variants. addRequiredGroups runs
		// only after all of them are in place.
		addConfigGroup(new ConnectionConfig());
		addConfigGroup(new ProtocolConfig());
		addConfigGroup(new CredentialsConfig());
		addConfigGroup(new RequestHeadersConfig());
		addConfigGroup(new CustomConfig());
		addConfigGroup(new OAuthConfig());
		addConfigGroup(new OAuthV10aDetailsConfig());
		addConfigGroup(new OAuthV20DetailsConfig());
		addConfigGroup(new AuthorizationCodeOAuthV20DetailsConfig());
		addConfigGroup(new JWTOAuthV20DetailsConfig());
		addConfigGroup(new OAuthV20JWTClientAssertionDetailsConfig());
		addConfigGroup(new AWSAuthV2Config());
		addConfigGroup(new AWSAuthS3Config());
		addConfigGroup(new AWSAuthV4Config());
		addConfigGroup(new AzureAccountSASConfig());
		addConfigGroup(new AzureServiceSASConfig());
		addConfigGroup(new OAuthV21DetailsConfig());

		addRequiredGroups();
	}
	
	@Override
	public IConnectionConfiguration createConfigurationInstance(String connCfgAlias, Set<String> groupAliases)
		throws ConnectionFactoryException
	{
		// Each call builds a new configuration bound to this manager and passes the alias and
		// group aliases through unchanged.
		return new HCConnectionConfiguration(this, connCfgAlias, groupAliases);
	}
		
	@Override
	public void unregisterConfigurationInstance(String connCfgAlias) 
	throws ConnectionFactoryException {		
		// The base unregistration runs first, and then the adapter for the same alias is released
		// through the HCConnectionManager. The cast relies on connectionManager being the
		// HCConnectionManager this class is given in its constructor.
		super.unregisterConfigurationInstance(connCfgAlias);
		// release the client adapter for this connection configuration alias
				
		((HCConnectionManager) this.connectionManager).releaseAdapter(connCfgAlias);		
	}
	
	
}
