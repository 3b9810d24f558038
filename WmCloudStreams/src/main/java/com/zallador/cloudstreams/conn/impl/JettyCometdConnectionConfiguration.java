/*
 * Builds the connection configuration for the CometD Bayeux client from a set of group aliases,
 * accepting the HTTP params, Bayeux and error handler groups. The constructor creates a new group
 * object for each accepted alias, merges its field values into the inherited configFieldValues map
 * and collects context properties. bind then binds only the groups that were created.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.CustomField;

import java.util.Collection;
import java.util.Set;

/**
 * Jetty's org.eclipse.jetty.client.HttpClient connection configuration.
 *
 */
public class JettyCometdConnectionConfiguration extends ConnectionConfiguration {

	/**
	 * Each stays null unless its alias appears in configuredAliases; bind relies on that null
	 * check to skip groups that were not configured.
	 */
	private HTTPParamsConfig httpParamsConfig = null;
	private BayeuxConfig bayeuxConfig = null;
	private ErrorHandlerConfig errorHandlerConfig = null;

	/**
	 * JettyCometdConnectionConfiguration constructor.
	 * 
	 * @param configurationManager
	 * @param configurationAlias
	 * @param configuredAliases
	 */

	public JettyCometdConnectionConfiguration(JettyCometdConfigurationManager configurationManager,
			String configurationAlias, Set<String> configuredAliases) {

		super(configurationManager, configurationAlias, configuredAliases);
		String key = null;
		Collection<ConfigFieldValue> fieldValues = null;
		// The Set's iteration order decides which group is merged last, and so which group's value
		// wins when two groups share a field key.
		for (String groupAlias : configuredAliases) {
			if (ConfigGroup.HTTP_PARAMS_GROUP.getAlias().equals(groupAlias)) {
				httpParamsConfig = new HTTPParamsConfig();
				// The custom fields come from the group registered on the configuration manager,
				// not from the new group object, which only supplies the field values.
				setCustomFields(configurationManager.getConfigGroup(ConfigGroup.HTTP_PARAMS_GROUP.getAlias())
						.getCustomFields(), false);
				fieldValues = httpParamsConfig.getConfigFieldValues();
			} else if (ConfigGroup.BAYEUX_GROUP.getAlias().equals(groupAlias)) {
				bayeuxConfig = new BayeuxConfig();
				setCustomFields(configurationManager.getConfigGroup(ConfigGroup.BAYEUX_GROUP.getAlias())
						.getCustomFields(), false);
				fieldValues = bayeuxConfig.getConfigFieldValues();
			} else if (ConfigGroup.ERROR_HANDLER_GROUP.getAlias().equals(groupAlias)) {
				errorHandlerConfig = new ErrorHandlerConfig();
				setCustomFields(configurationManager.getConfigGroup(ConfigGroup.ERROR_HANDLER_GROUP.getAlias())
						.getCustomFields(), false);
				fieldValues = errorHandlerConfig.getConfigFieldValues();
			} else {
				ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0004", new Object[] { groupAlias });
			}

			configurationManager.getConfigGroup(groupAlias);

			for (ConfigFieldValue cfv : fieldValues) {
				key = cfv.getKey();
				// Map.put returns the previous value, so a non-null result means a group processed
				// earlier already set this key and is now overridden; only a trace is logged.
				if (this.configFieldValues.put(key, cfv) != null) {
					/**
					 * NOTE: An override value for the "config field value" has
					 * been set through the latest "ConfigGroup".
					 */
					ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0013", new Object[] { key, groupAlias });
				}
				if (cfv.getField().isContextProperty()) {
					contextProperties.add(cfv);
				}
				Collection<CustomField> cfs = this.getCustomFields();
				if (cfs != null) {
					for (CustomField cstK : cfs) {
						contextProperties.add(cstK);
					}
				}
			}
		}
	}

	/**
	 * This method is overridden to enable the invocation of ConfigGroup
	 * specific "onBind(...)" methods.
	 */
	@Override
	public void bind() throws ConnectionFactoryException {
		if (httpParamsConfig != null) {
			httpParamsConfig.bind(this);
		}
		if (bayeuxConfig != null) {
			bayeuxConfig.bind(this);
		}
		if (errorHandlerConfig != null) {
			errorHandlerConfig.bind(this);
		}
	}

	BayeuxConfig getBayeuxConfig() {
		return bayeuxConfig;
	}

	HTTPParamsConfig getHttpParamsConfig() {
		return httpParamsConfig;
	}

}
