/*
 * Holds the settings for a JWT-based OAuth 2.0 connection group: claim values (issuer, subject,
 * audience), signing choices (algorithm, padding, keystore and key aliases), the access token and
 * endpoint values. Each field carries a FieldType annotation giving its key and whether it is
 * required, hidden, encrypted or formattable, and plain accessors read and write the fields.
 * onBind performs no checks, toString builds a summary with the token masked, and the remaining
 * overrides tie the group to the JWT connection type, its config group and the REST and SOAP
 * connectors.
 */
package com.zallador.cloudstreams.conn.impl.oauth;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.conn.api.ConnectorType;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.impl.AuthenticationGroup;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.cloudstreams.conn.impl.ConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.ConnectionFieldConstants;

/**
 * Extends AuthenticationGroup directly, not OAuthDetailsConfig, so there is no consumer ID or
 * secret. The access token is declared here instead.
 */
public class JWTOAuthV20DetailsConfig extends AuthenticationGroup implements ConnectionFieldConstants {

    /**
     * Required, and together with the access token the only fields here marked as context
     * properties.
     */
    @FieldType(key = OAUTH_JWT_CLAIM_ISSUER, isRequired = true,
            modelType = FieldModelType.Basic, isContextProperty = true, isOverride = true, isFormattable = true)
    protected String issuer = null;

    /**
     * Optional, unlike the issuer; issuer, subject and access token are the only fields in this
     * class that set isOverride.
     */
    @FieldType(key = OAUTH_JWT_CLAIM_SUBJECT,
            modelType = FieldModelType.Basic, isOverride = true, isFormattable = true)
    protected String subject = null;

    /**
     * Required and encrypted. It is the only value toString masks.
     */
    @FieldType(key = OAUTH_JWT_ACCESS_TOKEN, isRequired = true, isEncrypted = true,
            modelType = FieldModelType.Basic, isContextProperty = true, isOverride = true)
    protected String oauthAccessToken = null;

    /**
     * Optional and formattable; toString prints it unmasked.
     */
    @FieldType(key = OAUTH_JWT_INSTANCE_URL, isFormattable = true)
    protected String oauthInstanceURL = null;

    /**
     * Defaults to the bearer prefix and is limited to the bearer and OAuth constants; unlike the
     * authorization-code group, it is not marked isDevProperty.
     */
    @FieldType(key = OAUTH_JWT_AUTH_HEADER_PREFIX,
            allowedValues = {OAUTH_AUTH_HEADER_PREFIX_BEARER, OAUTH_AUTH_HEADER_PREFIX_OAUTH})
    protected String oauthAuthHeaderPrefix = OAUTH_AUTH_HEADER_PREFIX_BEARER;
    
    /**
     * Optional. Nothing in this class reads it beyond its accessors.
     */
    @FieldType(key=OAUTH_TOKEN_REFRESH_CUSTOM_ESB_SERVICE_NAME, isRequired=false, isFormattable=true)
	protected String oauthTokenRefreshCustomESBService = null;

    /**
     * Required Meta field; this group has no separate authorization server URL, unlike the
     * authorization-code settings.
     */
    @FieldType(key = OAUTH_JWT_AUTHENTICATION_SERVER_URL, isRequired = true,
            modelType = FieldModelType.Meta)
    protected String authenticationServerUrl = null;

    /**
     * Hidden but required. Only these RSA and HMAC SHA variants are allowed values.
     */
    @FieldType(key = OAUTH_JWT_HEADER_ALGORITHM, isRequired = true, isHidden = true,
            modelType = FieldModelType.Meta,
            allowedValues = {"RS256", "RS384", "RS512", "HS256", "HS384", "HS512"})
    protected String algorithm = null;

    /**
     * Optional Meta field, while the issuer and subject are Basic fields.
     */
    @FieldType(key = OAUTH_JWT_CLAIM_AUDIENCE, isRequired = false, modelType = FieldModelType.Meta)
    protected String audience = null;

    /**
     * Hidden boolean, false by default.
     */
    @FieldType(key = OAUTH_JWT_OMIT_PADDING, schemaType = "boolean", isHidden = true, modelType = FieldModelType.Meta)
    protected boolean omitPadding = false;

    /**
     * The keystore alias and key alias are both required Meta fields and, unlike the proxy alias,
     * neither is hidden.
     */
    @FieldType(key = OAUTH_JWT_KEYSTORE_ALIAS, isRequired = true, modelType = FieldModelType.Meta)
    protected String keystoreAlias = null;

    @FieldType(key = OAUTH_JWT_KEY_ALIAS, isRequired = true, modelType = FieldModelType.Meta)
    protected String keyAlias = null;

    /**
     * Required even though hidden.
     */
    @FieldType(key = OAUTH_JWT_PROXY_ALIAS, isRequired = true, isHidden = true, modelType = FieldModelType.Meta)
    protected String proxyAlias = null;

    public String getIssuer() { return issuer; }
    public void setIssuer(String issuer) { this.issuer = issuer; }
    
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }     
    
    public String getOauthInstanceURL() { return oauthInstanceURL; }
    public void setOauthInstanceURL(String oauthInstanceURL) { this.oauthInstanceURL = oauthInstanceURL; }    
    
	public String getOauthAuthHeaderPrefix() { return oauthAuthHeaderPrefix; }
	public void setOauthAuthHeaderPrefix(String oauthAuthHeaderPrefix) {
		this.oauthAuthHeaderPrefix = oauthAuthHeaderPrefix;
	}
	
	/**
	 * Returns the stored token as is; only toString masks it.
	 */
	public String getOauthAccessToken() { return oauthAccessToken; }
	public void setOauthAccessToken(String oauthAccessToken) {
		this.oauthAccessToken = oauthAccessToken;
	}
	
	public String getAuthenticationServerUrl() {
		return authenticationServerUrl;
	}
	public void setAuthenticationServerUrl(String authenticationServerUrl) {
		this.authenticationServerUrl = authenticationServerUrl;
	}
	
	/**
	 * The accessor pair follows the field name, not the
	 * OAUTH_TOKEN_REFRESH_CUSTOM_ESB_SERVICE_NAME key the field is bound to.
	 */
	public String getOauthTokenRefreshCustomESBService() { return oauthTokenRefreshCustomESBService; }
	public void setOauthTokenRefreshCustomESBService(String oauthTokenRefreshCustomESBService) {
		this.oauthTokenRefreshCustomESBService = oauthTokenRefreshCustomESBService;
	}

    public String getAlgorithm() { return algorithm; }
    public void setAlgorithm(String algorithm) { this.algorithm = algorithm; }

    public String getAudience() { return audience; }
    public void setAudience(String audience) { this.audience = audience; }

    /**
     * Uses the is prefix because the field is a primitive boolean, so it can never be null and
     * reads false until set.
     */
    public boolean isOmitPadding() { return omitPadding; }
    public void setOmitPadding(boolean omitPadding) { this.omitPadding = omitPadding; }

    public String getKeystoreAlias() { return keystoreAlias; }
    public void setKeystoreAlias(String keystoreAlias) { this.keystoreAlias = keystoreAlias; }

    public String getKeyAlias() { return keyAlias; }
    public void setKeyAlias(String keyAlias) { this.keyAlias = keyAlias; }

    public String getProxyAlias() { return proxyAlias; }
    public void setProxyAlias(String proxyAlias) { this.proxyAlias = proxyAlias; }
    
	/**
	 * No cross-field validation is done here. The only constraints are the isRequired and
	 * allowedValues settings in the field annotations.
	 */
	@Override
	public void onBind(ConnectionConfiguration hcConnCfg) {
	}

	/**
	 * Covers only the issuer, subject, access token (masked), instance URL and header prefix. The
	 * server URL, algorithm, audience and aliases are left out.
	 */
	@Override
	public String toString() {
		// StringBuffer.append writes a null String as the text "null", so unset fields still show;
		// for example issuer "abc" with subject unset gives "[<issuer key>=abc, <subject
		// key>=null, ...".
		return new StringBuffer("[").append(OAUTH_JWT_CLAIM_ISSUER).append("=")
				.append(this.issuer).append(", ").append(OAUTH_JWT_CLAIM_SUBJECT).append("=")
				.append(this.subject).append(", ").append(OAUTH_JWT_ACCESS_TOKEN).append("=")
				.append(StringUtil.maskSensitiveString(this.oauthAccessToken)).append(", ")
				.append(OAUTH_JWT_INSTANCE_URL).append("=")
				.append(this.oauthInstanceURL).append(", ")
				.append(OAUTH_JWT_AUTH_HEADER_PREFIX).append("=")
				.append(this.oauthAuthHeaderPrefix).append("]").toString();
	}

    @Override
    public ConnectionType getConnectionType() {
        // The authorization-code group returns its own connection type, so this value is what
        // tells the two OAuth 2.0 groups apart.
        return ConnectionType.sagcloud_oauth_v20_jwt;
    }

    @Override
    public ConfigGroup getGroup() {
        return ConfigGroup.OAUTH_V20_JWT_GROUP;
    }
    
	@Override
	public boolean isAlwaysIncluded() {
		// Returns false, the same as the authorization-code group.
		return false;
	}

	@Override
	protected ConnectorType[] getSupportedConnectors() {
		// A new array is built on each call, so a caller that changes the returned array does not
		// affect later calls.
		return new ConnectorType[] {ConnectorType.REST, ConnectorType.SOAP};
	}
}
