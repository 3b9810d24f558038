/*
 * Holds the settings of the JWT client-assertion OAuth 2.0 connection type: authentication server
 * URL, issuer, subject and audience claims, signing algorithm, keystore and key aliases, grant
 * type and proxy alias. It also carries refresh and header-prefix options like the plain OAuth 2.0
 * config. Unlike the other two configs, it extends AuthenticationGroup directly, takes every key
 * from the constants in ConnectionFieldConstants, and declares its own access token field. onBind
 * is empty, so the annotations' required flags, defaults and allowed values are the only
 * constraints declared here. The remaining overrides fix the group, the connection type, the AUTH
 * category and the REST and SOAP connector list.
 */
package com.zallador.cloudstreams.conn.impl.oauth;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.conn.api.ConnectorType;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.api.GroupCategoryType;
import com.zallador.cloudstreams.conn.impl.AuthenticationGroup;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.cloudstreams.conn.impl.ConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.ConnectionFieldConstants;

public class OAuthV20JWTClientAssertionDetailsConfig extends AuthenticationGroup implements ConnectionFieldConstants {

	/**
	 * Uses the Meta model type, like the signing-related fields below. The claim, token and
	 * refresh fields use Basic instead.
	 */
	@FieldType(key = OAUTH_JWT_AUTHENTICATION_SERVER_URL, isRequired = true, modelType = FieldModelType.Meta, isFormattable = true)
	protected String authenticationServerUrl = null;

	@FieldType(key = OAUTH_JWT_CLAIM_ISSUER, isRequired = true, isContextProperty = true, isOverride = true, isFormattable = true, modelType = FieldModelType.Basic)
	protected String issuer = null;

	@FieldType(key = OAUTH_JWT_CLAIM_SUBJECT, isRequired = false, isOverride = true, isFormattable = true, modelType = FieldModelType.Basic)
	protected String subject = null;

	@FieldType(key = OAUTH_JWT_INSTANCE_URL, modelType = FieldModelType.Basic, isFormattable = true)
	protected String oauthInstanceURL = null;

	@FieldType(key = OAUTH_REFRESH_ACCESS_TOKEN, schemaType = "boolean", modelType = FieldModelType.Basic)
	protected boolean oauthRefreshAccessToken = false;

	@FieldType(key = OAUTH_REFRESH_TOKEN, isEncrypted = true, modelType = FieldModelType.Basic)
	protected String oauthRefreshToken = null;

	@FieldType(key = OAUTH_TOKEN_REFRESH_URL, isFormattable = true)
	protected String oauthTokenRefreshURL = null;

	/**
	 * Defaults to the ESB mode, whereas the plain OAuth 2.0 config defaults to the body query
	 * string. That default pairs with the preset service name below.
	 */
	@FieldType(key = OAUTH_TOKEN_REFRESH_URL_REQUEST, allowedValues = { OAUTH_TOKEN_REFRESH_URL_REQUEST_QUERYSTRING, OAUTH_TOKEN_REFRESH_URL_REQUEST_POSTBODY, OAUTH_TOKEN_REFRESH_URL_REQUEST_ESB })
	protected String oauthTokenRefreshRequestType = OAUTH_TOKEN_REFRESH_URL_REQUEST_ESB;

	@FieldType(key = OAUTH_JWT_AUTH_HEADER_PREFIX, allowedValues = { OAUTH_AUTH_HEADER_PREFIX_BEARER, OAUTH_AUTH_HEADER_PREFIX_OAUTH }, isDevProperty = true)
	protected String oauthAuthHeaderPrefix = OAUTH_AUTH_HEADER_PREFIX_BEARER;

	/**
	 * Required and encrypted. It is the one value that toString passes through
	 * maskSensitiveString.
	 */
	@FieldType(key = OAUTH_JWT_ACCESS_TOKEN, isRequired = true, isEncrypted = true, modelType = FieldModelType.Basic, isContextProperty = true, isOverride = true)
	protected String oauthAccessToken = null;

	/**
	 * Preset to a service name, so the default ESB mode starts out with a value. The field is not
	 * required.
	 */
	@FieldType(key = OAUTH_TOKEN_REFRESH_CUSTOM_ESB_SERVICE_NAME, isFormattable = true,isRequired = false)
	protected String oauthTokenRefreshCustomESBService = "cloudstreams.oauth:jwtClientAssertionFlow";

	/**
	 * Hidden, required and preset to RS256. The allowed list holds the RSA (RS) and HMAC (HS)
	 * variants at 256, 384 and 512 bits.
	 */
	@FieldType(key = OAUTH_JWT_HEADER_ALGORITHM, isRequired = true, isHidden = true, modelType = FieldModelType.Meta, allowedValues = {
			"RS256", "RS384", "RS512", "HS256", "HS384", "HS512" })
	protected String algorithm = "RS256";

	@FieldType(key = OAUTH_JWT_CLAIM_AUDIENCE, isRequired = false,  modelType = FieldModelType.Meta)
	protected String audience = null;

	/**
	 * Hidden boolean that defaults to false.
	 */
	@FieldType(key = OAUTH_JWT_OMIT_PADDING, schemaType = "boolean", isHidden = true, modelType = FieldModelType.Meta)
	protected boolean omitPadding = false;

	@FieldType(key = OAUTH_JWT_KEYSTORE_ALIAS, isRequired = true, modelType = FieldModelType.Meta)
	protected String keystoreAlias = null;

	@FieldType(key = OAUTH_JWT_KEY_ALIAS, isRequired = true, modelType = FieldModelType.Meta)
	protected String keyAlias = null;
	
	/**
	 * Only the two grant constants are allowed, and the default is CLIENT_CREDENTIALS.
	 */
	@FieldType(key = JWT_CLIENT_ASSERTION_GRANT_TYPE, isRequired = true, modelType = FieldModelType.Meta, allowedValues = {
			CLIENT_CREDENTIALS, AUTHORIZATION_CODE })
	protected String grantType = CLIENT_CREDENTIALS;
	
	/**
	 * Required yet hidden, and with no default, so it stays null until a value is bound.
	 */
	@FieldType(key = OAUTH_JWT_PROXY_ALIAS, isRequired = true, isHidden = true, modelType = FieldModelType.Meta)
	protected String proxyAlias = null;


	public String getOauthInstanceURL() {
		return oauthInstanceURL;
	}

	public void setOauthInstanceURL(String oauthInstanceURL) {
		this.oauthInstanceURL = oauthInstanceURL;
	}

	public String getOauthRefreshToken() {
		return oauthRefreshToken;
	}

	public void setOauthRefreshToken(String oauthRefreshToken) {
		this.oauthRefreshToken = oauthRefreshToken;
	}

	public String getOauthTokenRefreshURL() {
		return oauthTokenRefreshURL;
	}

	public void setOauthTokenRefreshURL(String oauthTokenRefreshURL) {
		this.oauthTokenRefreshURL = oauthTokenRefreshURL;
	}

	public String getOauthTokenRefreshRequestType() {
		return oauthTokenRefreshRequestType;
	}

	public void setOauthTokenRefreshRequestType(String oauthTokenRefreshRequestType) {
		this.oauthTokenRefreshRequestType = oauthTokenRefreshRequestType;
	}

	public String getOauthAuthHeaderPrefix() {
		return oauthAuthHeaderPrefix;
	}

	public void setOauthAuthHeaderPrefix(String oauthAuthHeaderPrefix) {
		this.oauthAuthHeaderPrefix = oauthAuthHeaderPrefix;
	}

	public boolean isOauthRefreshAccessToken() {
		return oauthRefreshAccessToken;
	}

	public void setOauthRefreshAccessToken(boolean oauthRefreshAccessToken) {
		this.oauthRefreshAccessToken = oauthRefreshAccessToken;
	}

	public String getAuthenticationServerUrl() {
		return authenticationServerUrl;
	}

	public void setAuthenticationServerUrl(String authenticationServerUrl) {
		this.authenticationServerUrl = authenticationServerUrl;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getOauthAccessToken() {
		return oauthAccessToken;
	}

	public void setOauthAccessToken(String oauthAccessToken) {
		this.oauthAccessToken = oauthAccessToken;
	}

	public String getOauthTokenRefreshCustomESBService() {
		return oauthTokenRefreshCustomESBService;
	}

	public void setOauthTokenRefreshCustomESBService(String oauthTokenRefreshCustomESBService) {
		this.oauthTokenRefreshCustomESBService = oauthTokenRefreshCustomESBService;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getAudience() {
		return audience;
	}

	public void setAudience(String audience) {
		this.audience = audience;
	}

	public boolean isOmitPadding() {
		return omitPadding;
	}

	public void setOmitPadding(boolean omitPadding) {
		this.omitPadding = omitPadding;
	}

	public String getKeystoreAlias() {
		return keystoreAlias;
	}

	public void setKeystoreAlias(String keystoreAlias) {
		this.keystoreAlias = keystoreAlias;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public String getProxyAlias() {
		return proxyAlias;
	}

	public void setProxyAlias(String proxyAlias) {
		this.proxyAlias = proxyAlias;
	}

	public String getGrantType() {
		return grantType;
	}

	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}

	/**
	 * No consistency checks run here, unlike onBind in the plain OAuth 2.0 config. The refresh
	 * settings are kept exactly as bound.
	 */
	@Override
	public void onBind(ConnectionConfiguration hcConnCfg) {
	}

	@Override
	public String toString() {
		// Renders only the issuer, subject, masked access token, instance URL and header prefix.
		// The keys come from the constants, so renaming a constant also changes this output.
		StringBuffer oAuthV20DetailsConfigSb = new StringBuffer();
		oAuthV20DetailsConfigSb.append("[").append(OAUTH_JWT_CLAIM_ISSUER).append("=").append(issuer).append(", ");
		oAuthV20DetailsConfigSb.append(OAUTH_JWT_CLAIM_SUBJECT).append("=").append(subject).append(", ");
		oAuthV20DetailsConfigSb.append(OAUTH_JWT_ACCESS_TOKEN).append("=")
				.append(StringUtil.maskSensitiveString(oauthAccessToken)).append(", ");
		oAuthV20DetailsConfigSb.append(OAUTH_JWT_INSTANCE_URL).append("=").append(oauthInstanceURL).append(", ");
		oAuthV20DetailsConfigSb.append(OAUTH_JWT_AUTH_HEADER_PREFIX).append("=").append(oauthAuthHeaderPrefix)
				.append("]");
		return oAuthV20DetailsConfigSb.toString();
	}

	@Override
	public ConnectionType getConnectionType() {
		return ConnectionType.sagcloud_oauth_v20_jwt_client_assertion;
	}

	@Override
	public ConfigGroup getGroup() {
		// Fixed constant pairing this config with the JWT client-assertion group, alongside the
		// connection type above.
		return ConfigGroup.OAUTH_V20_JWT_CLIENT_ASSERTION_GROUP;
	}

	@Override
	public GroupCategoryType getGroupCategory() {
		// Places the group in the AUTH category.
		return GroupCategoryType.AUTH;
	}

	@Override
	public boolean isAlwaysIncluded() {
		// Returns false, so this group is never flagged as always included.
		return false;
	}

	@Override
	protected ConnectorType[] getSupportedConnectors() {
		// A new array is built on every call, so a caller that modifies the returned array affects
		// only its own copy.
		return new ConnectorType[] { ConnectorType.REST, ConnectorType.SOAP };
	}
}
