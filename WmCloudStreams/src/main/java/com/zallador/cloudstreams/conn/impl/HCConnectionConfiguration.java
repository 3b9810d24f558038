/*
 * Builds an HTTP client connection configuration from a set of group aliases. The constructor maps
 * each alias to a freshly created configurable group and merges that group's field values into the
 * inherited configFieldValues map. It also collects context properties and custom fields into
 * contextProperties. bind() later passes this configuration to each created group, and the typed
 * getters read groups back out of the shared configurableGroupMap, returning null for any alias
 * that was not supplied. The SSL factory loader is built lazily from the connection group's
 * keystore, truststore and hostname verifier settings, while the web proxy falls back to a new
 * ISWebProxy when none has been set.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.CustomField;
import com.zallador.cloudstreams.conn.impl.aws.AWSAuthS3Config;
import com.zallador.cloudstreams.conn.impl.aws.AWSAuthV2Config;
import com.zallador.cloudstreams.conn.impl.aws.AWSAuthV4Config;
import com.zallador.cloudstreams.conn.impl.azure.AzureAccountSASConfig;
import com.zallador.cloudstreams.conn.impl.azure.AzureServiceSASConfig;
import com.zallador.cloudstreams.conn.impl.is.ISWebProxy;
import com.zallador.cloudstreams.conn.impl.is.IS_SSLFactoryLoader;
import com.zallador.cloudstreams.conn.impl.oauth.AuthorizationCodeOAuthV20DetailsConfig;
import com.zallador.cloudstreams.conn.impl.oauth.JWTOAuthV20DetailsConfig;
import com.zallador.cloudstreams.conn.impl.oauth.OAuthConfig;
import com.zallador.cloudstreams.conn.impl.oauth.OAuthV10aDetailsConfig;
import com.zallador.cloudstreams.conn.impl.oauth.OAuthV20DetailsConfig;
import com.zallador.cloudstreams.conn.impl.oauth.OAuthV20JWTClientAssertionDetailsConfig;
import com.zallador.cloudstreams.conn.impl.oauth.v21.OAuthV21DetailsConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HCConnectionConfiguration extends ConnectionConfiguration implements ConnectionConstants {

	/**
	 * Keyed by group alias and filled only by getConfigurableGroupFromAlias, so it holds exactly
	 * the recognized aliases passed to the constructor; bind and the typed getters read it.
	 */
	private Map<String, BaseConfigurableGroup> configurableGroupMap = new HashMap<>();

	/**
	 * WebProxy instance to be used by underneath Http Client library.
	 */
	private BaseWebProxy webProxy = null;

	/**
	 * Class fetching the SSL Context and used to create SSL sockets.
	 */
	private BaseSSLFactoryLoader sslFactory = null;

	public HCConnectionConfiguration(HCConfigurationManager hcConfigMgr, String connCfgAlias,
			Set<String> groupAliases) {
		super(hcConfigMgr, connCfgAlias, groupAliases);

		// Groups are processed in the iteration order of groupAliases, and put replaces an
		// existing entry, so a field key defined by two groups keeps the value from whichever
		// group came later; for example, if the connection and custom groups both carry key k and
		// custom is visited second, custom's value is kept and a trace message is logged.
		for (String groupAlias : groupAliases) {
			BaseConfigurableGroup configurableGroup = getConfigurableGroupFromAlias(groupAlias);
			// An unrecognized alias yields null here, which is reported through
			// raiseExceptionAndLog with message 0300.0004 and the alias.
			if (Objects.isNull(configurableGroup)) {
				ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0004", new Object[]{groupAlias});
			}
			Collection<ConfigFieldValue> fieldValues = configurableGroup.getConfigFieldValues();
			// Custom fields are taken from the configuration manager's group of the same alias,
			// not from the configurable group built above.
			setCustomFields(hcConfigMgr.getConfigGroup(groupAlias).getCustomFields(), false);
			hcConfigMgr.getConfigGroup(groupAlias);
			for (ConfigFieldValue fieldValue : fieldValues) {
				String key = fieldValue.getKey();
				if (this.configFieldValues.put(key, fieldValue) != null) {
					ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0013", key, groupAlias);
				}
				// Only fields marked as context properties are copied into contextProperties; the
				// rest stay only in configFieldValues.
				if (fieldValue.getField().isContextProperty()) {
					this.contextProperties.add(fieldValue);
				}

				Collection<CustomField> cfs = this.getCustomFields();
				if (cfs != null) {
					this.contextProperties.addAll(cfs);
				}
			}
		}
	}

	/**
	 * Creates a new instance for each recognized alias, stores it under that alias (replacing any
	 * earlier instance) and returns it; an unknown alias falls to the default branch and returns
	 * null without touching the map.
	 */
	private BaseConfigurableGroup getConfigurableGroupFromAlias(String alias) {
		switch (alias) {
		case CONNECTION_GROUP_ALIAS:
			configurableGroupMap.put(alias, new ConnectionConfig());
			break;
		case CREDENTIALS_GROUP_ALIAS:
			configurableGroupMap.put(alias, new CredentialsConfig());
			break;
		case PROTOCOL_GROUP_ALIAS:
			configurableGroupMap.put(alias, new ProtocolConfig());
			break;
		case REQUEST_HEADER_GROUP_ALIAS:
			configurableGroupMap.put(alias, new RequestHeadersConfig());
			break;
		case CUSTOM_GROUP_ALIAS:
			configurableGroupMap.put(alias, new CustomConfig());
			break;
		case OAUTH_GROUP_ALIAS:
			configurableGroupMap.put(alias, new OAuthConfig());
			break;
		case OAUTH_V10a_GROUP_ALIAS:
			configurableGroupMap.put(alias, new OAuthV10aDetailsConfig());
			break;
		case OAUTH_V20_GROUP_ALIAS:
			configurableGroupMap.put(alias, new OAuthV20DetailsConfig());
			break;
		case OAUTH_V20_AUTH_CODE_GROUP_ALIAS:
			configurableGroupMap.put(alias, new AuthorizationCodeOAuthV20DetailsConfig());
			break;
		case OAUTH_V20_JWT_GROUP_ALIAS:
			configurableGroupMap.put(alias, new JWTOAuthV20DetailsConfig());
			break;
		case OAUTH_V20_JWT_CLIENT_ASSERTION_GROUP_ALIAS:
			configurableGroupMap.put(alias, new OAuthV20JWTClientAssertionDetailsConfig());
			break;
		case AWS_V2_GROUP_ALIAS:
			configurableGroupMap.put(alias, new AWSAuthV2Config());
			break;
		case AWS_S3_GROUP_ALIAS:
			configurableGroupMap.put(alias, new AWSAuthS3Config());
			break;
		case AWS_V4_GROUP_ALIAS:
			configurableGroupMap.put(alias, new AWSAuthV4Config());
			break;
		case AZURE_ACCOUNT_SAS_ALIAS:
			configurableGroupMap.put(alias, new AzureAccountSASConfig());
			break;
		case AZURE_SERVICE_SAS_ALIAS:
			configurableGroupMap.put(alias, new AzureServiceSASConfig());
			break;
		case OAUTH_V21_GROUP_ALIAS:
			configurableGroupMap.put(alias, new OAuthV21DetailsConfig());
			break;
		default:
			return null;
		}
		return configurableGroupMap.get(alias);
	}

	/**
	 * HashMap fixes no iteration order, so the order in which the groups are bound is unspecified;
	 * null entries are skipped.
	 */
	public void bind() throws ConnectionFactoryException {
		for (BaseConfigurableGroup baseConfigurableGroup : configurableGroupMap.values()) {
			if (Objects.nonNull(baseConfigurableGroup)) {
				baseConfigurableGroup.bind(this);
			}
		}
	}

	/**
	 * Each typed getter below casts the group stored under its alias and returns null when that
	 * alias was not among the constructor's groupAliases.
	 */
	public ConnectionConfig getConnConfig() {
		return (ConnectionConfig) configurableGroupMap.get(CONNECTION_GROUP_ALIAS);
	}

	public ProtocolConfig getProtConfig() {
		return (ProtocolConfig) configurableGroupMap.get(PROTOCOL_GROUP_ALIAS);
	}

	public CredentialsConfig getCredConfig() {
		return (CredentialsConfig) configurableGroupMap.get(CREDENTIALS_GROUP_ALIAS);
	}

	public RequestHeadersConfig getRequestHeadersConfig() {
		return (RequestHeadersConfig) configurableGroupMap.get(REQUEST_HEADER_GROUP_ALIAS);
	}

	public OAuthConfig getOauthConfig() {
		return (OAuthConfig) configurableGroupMap.get(OAUTH_GROUP_ALIAS);
	}

	public OAuthV10aDetailsConfig getOauthV10Config() {
		return (OAuthV10aDetailsConfig) configurableGroupMap.get(OAUTH_V10a_GROUP_ALIAS);
	}

	public OAuthV20DetailsConfig getOauthV20Config() {
		return (OAuthV20DetailsConfig) configurableGroupMap.get(OAUTH_V20_GROUP_ALIAS);
	}

	public AuthorizationCodeOAuthV20DetailsConfig getAuthCodeOAuthV20Config() {
		return (AuthorizationCodeOAuthV20DetailsConfig) configurableGroupMap
				.get(OAUTH_V20_AUTH_CODE_GROUP_ALIAS);
	}

	public JWTOAuthV20DetailsConfig getJWTOAuthV20DetailsConfig() {
		return (JWTOAuthV20DetailsConfig) configurableGroupMap.get(OAUTH_V20_JWT_GROUP_ALIAS);
	}

	public OAuthV20JWTClientAssertionDetailsConfig getOAuthV20JWTClientAssertionDetailsConfig() {
		return (OAuthV20JWTClientAssertionDetailsConfig) configurableGroupMap
				.get(OAUTH_V20_JWT_CLIENT_ASSERTION_GROUP_ALIAS);
	}

	public AWSAuthV2Config getAWSAuthV2Config() {
		return (AWSAuthV2Config) configurableGroupMap.get(AWS_V2_GROUP_ALIAS);
	}

	public AWSAuthS3Config getAWSAuthS3Config() {
		return (AWSAuthS3Config) configurableGroupMap.get(AWS_S3_GROUP_ALIAS);
	}

	public AWSAuthV4Config getAWSAuthV4Config() {
		return (AWSAuthV4Config) configurableGroupMap.get(AWS_V4_GROUP_ALIAS);
	}

	public AzureAccountSASConfig getAzureAccountSASConfig() {
		return (AzureAccountSASConfig) configurableGroupMap.get(AZURE_ACCOUNT_SAS_ALIAS);
	}

	public AzureServiceSASConfig getAzureServiceSASConfig() {
		return (AzureServiceSASConfig) configurableGroupMap.get(AZURE_SERVICE_SAS_ALIAS);
	}

	public OAuthV21DetailsConfig getOAuthV21DetailsConfig() {
		return (OAuthV21DetailsConfig) this.configurableGroupMap.get(OAUTH_V21_GROUP_ALIAS);
	}

	/**
	 * Returns the proxy set through setWebProxy, or otherwise a new ISWebProxy on every call,
	 * since the default is never stored in webProxy.
	 */
	public BaseWebProxy getWebProxy() {
		BaseWebProxy proxy = null;

		if (webProxy == null) {
			proxy = new ISWebProxy();
		} else {
			proxy = webProxy;
		}
		return proxy;
	}

	public void setWebProxy(BaseWebProxy webProxy) {
		this.webProxy = webProxy;
	}

	/**
	 * Builds the loader on first use and caches it until setSslFactory replaces it. This requires
	 * the connection group, because getConnConfig returns null when that alias was not configured.
	 * Automatic handshaking is turned off on the new loader.
	 */
	public BaseSSLFactoryLoader getSslFactory() throws ConnectionFactoryException {
		if (sslFactory == null) {
			String keystoreAlias = null;

			keystoreAlias = getConnConfig().getKeystoreAlias();

			sslFactory = new IS_SSLFactoryLoader(getAlias(), getConnConfig().getTruststoreAlas(), keystoreAlias,
					getConnConfig().getHostnameVerifier());
			sslFactory.setAutoHandshake(false);
		}
		return sslFactory;
	}

	public void setSslFactory(BaseSSLFactoryLoader sslFactory) {
		this.sslFactory = sslFactory;
	}
}
