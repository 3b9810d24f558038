/*
 * Lets a connection refer to a stored OAuth alias by name instead of holding the OAuth details
 * itself. The single alias key is bound like other group fields. In onBind, a non-empty alias is
 * checked against the aliases listed by the oauthDetailsManager bean, and an unknown name is
 * reported as an invalid value. The group then writes a debug entry with its toString form.
 */
package com.zallador.cloudstreams.conn.impl.oauth;

import com.zallador.cloudstreams.config.oauth.AliasSummary;
import com.zallador.cloudstreams.config.oauth.OauthAccessDetailsManager;
import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryInvalidValueException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.conn.api.ConnectorType;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.impl.AuthenticationGroup;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.cloudstreams.conn.impl.ConnectionConfiguration;
import com.zallador.pg.util.ConfigUtil;

import java.util.Collection;
import java.util.List;

public class OAuthConfig extends AuthenticationGroup {
	
	/**
	 * The literal key "oa.alias_key" also appears in onBind and toString; all three must stay the
	 * same for validation and logging to match this field.
	 */
	@FieldType(key="oa.alias_key", schemaType="string", isRequired=false, 
			modelType=FieldModelType.Basic, isContextProperty=true)
	protected String oauthAliasKey = null;

	@Override
	public ConfigGroup getGroup() {
		return ConfigGroup.OAUTH_GROUP;
	}
	
	public void setOauthAliasKey(String key) {
		this.oauthAliasKey = key;
	}
	
	public String getOauthAliasKey() {
		return this.oauthAliasKey;
	}

	@Override
	public boolean isAlwaysIncluded() {
		return false;
	}

	@Override
	protected ConnectorType[] getSupportedConnectors() {
		return new ConnectorType[] {ConnectorType.REST, ConnectorType.SOAP};
	}

	@Override
	public void onBind(ConnectionConfiguration hcConnCfg) throws ConnectionFactoryInvalidValueException {
		// Validation reads the bound field values rather than oauthAliasKey, so it checks whatever
		// value was bound under the key.
		Collection<ConfigFieldValue> cfvs = getConfigFieldValues();
		for(ConfigFieldValue cfv : cfvs) {
			if("oa.alias_key".equals(cfv.getKey())) {
				String aliasName = cfv.getValueString();
				// A missing or empty alias skips validation, since the field is optional.
				if(aliasName != null && !aliasName.isEmpty()) { //Not null and not empty
					OauthAccessDetailsManager oauthDetailsManager = 
							(OauthAccessDetailsManager) ConfigUtil.getInstance().getBean("oauthDetailsManager");
					// If the bean lookup returns null, no check is made and any alias name passes.
					if(oauthDetailsManager != null) {
						List<AliasSummary> aliasSummaryList = oauthDetailsManager.listOauthAliases();
						boolean validAlias = false; 
						// Case-sensitive linear search; the first exact match ends the loop.
						for(AliasSummary summary : aliasSummaryList) {
							if(aliasName.equals(summary.getAliasName())) {
								validAlias = true;
								break;
							}
						}
						// Reports code 0300.0135 with the alias name, naming "oa.alias_key" as the
						// failing field.
						if(!validAlias) {
							ConnectionFactoryLogger.getInstance().raiseInvalidValueExceptionAndLog("0300.0135", new Object[] {aliasName}, 
									null, "oa.alias_key", aliasName);
						}
					}
				}
			}
		}
		ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0146", 
				new Object[] { "OAuth Alias", this.toString() });
	}
	
	@Override
	public String toString() {
		StringBuffer oAuthConfigSb = new StringBuffer();
		oAuthConfigSb.append("[")
		.append("oa.alias_key").append("=").append(this.oauthAliasKey)
		.append("]");
		return oAuthConfigSb.toString();
	}

	/**
	 * Returns no connection type of its own, unlike the OAuth details groups.
	 */
	@Override
	public ConnectionType getConnectionType() {
		return null;
	}
}
