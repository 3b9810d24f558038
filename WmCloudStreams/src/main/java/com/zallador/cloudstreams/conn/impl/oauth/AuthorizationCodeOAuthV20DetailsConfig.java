/*
 * Holds and checks the settings for an OAuth 2.0 authorization-code connection: server URLs,
 * client credentials, instance URL, refresh-token settings and the authorization header prefix.
 * Each field's FieldType annotation ties it to a configuration key, and the getters and setters
 * expose it. onBind runs after the values are bound and checks that the fields needed by the
 * chosen token refresh request type are present. It then writes a debug entry using toString,
 * which masks the secret and token values. The access token is inherited from OAuthDetailsConfig,
 * which this class extends.
 */
package com.zallador.cloudstreams.conn.impl.oauth;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.conn.api.ConnectorType;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.api.GroupCategoryType;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.cloudstreams.conn.impl.ConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.ConnectionFieldConstants;

public class AuthorizationCodeOAuthV20DetailsConfig extends OAuthDetailsConfig implements ConnectionFieldConstants {
	
	/**
	 * Both server URLs are required Meta fields with no default, unlike the Basic fields below.
	 */
	@FieldType(key=OAUTH_AUTHORIZATION_SERVER_URL, isRequired=true, 
			modelType=FieldModelType.Meta)
	protected String authorizationServerUrl = null;
	
	@FieldType(key=OAUTH_AUTHENTICATION_SERVER_URL, isRequired=true, 
			modelType=FieldModelType.Meta)
	protected String authenticationServerUrl = null;

	/**
	 * Redeclares the same-named superclass field under the OAUTH_CONSUMER_ID key and adds
	 * isOverride; the superclass field is hidden, and the overridden accessors further down read
	 * and write this one.
	 */
	@FieldType(key=OAUTH_CONSUMER_ID, isRequired=true, 
			modelType=FieldModelType.Basic, isContextProperty=true, isOverride=true, isFormattable=true)
	protected String oauthConsumerID = null;

	@FieldType(key=OAUTH_CONSUMER_SECRET, isRequired=false, isEncrypted=true,
			modelType=FieldModelType.Basic, isContextProperty=true, isOverride=true, isFormattable=true)
	protected String oauthConsumerSecret = null;

	@FieldType(key=OAUTH_INSTANCE_URL, 
			modelType=FieldModelType.Basic, isFormattable=true)
	protected String oauthInstanceURL = null;

	/**
	 * Only when this flag is true does onBind require a refresh token and refresh URL for the
	 * query-string and post-body request types.
	 */
	@FieldType(key=OAUTH_REFRESH_ACCESS_TOKEN, schemaType="boolean", modelType=FieldModelType.Basic)
	protected boolean oauthRefreshAccessToken = false;
	
	/**
	 * Encrypted like the secret; onBind requires it to be non-empty in the same cases as the
	 * refresh URL.
	 */
	@FieldType(key=OAUTH_REFRESH_TOKEN, isEncrypted=true, 
			modelType=FieldModelType.Basic)
	protected String oauthRefreshToken = null; 
	
	@FieldType(key=OAUTH_TOKEN_REFRESH_URL, isFormattable=true)
	protected String oauthTokenRefreshURL = null;
	
	/**
	 * onBind compares the request type with these same constants, so its checks follow the values
	 * listed here.
	 */
	@FieldType(key=OAUTH_TOKEN_REFRESH_URL_REQUEST, 
			allowedValues= {
				OAUTH_TOKEN_REFRESH_URL_REQUEST_QUERYSTRING, 
				OAUTH_TOKEN_REFRESH_URL_REQUEST_POSTBODY,
				OAUTH_TOKEN_REFRESH_URL_REQUEST_ESB,
			}
	)
	protected String oauthTokenRefreshRequestType = OAUTH_TOKEN_REFRESH_URL_REQUEST_POSTBODY; // default is body query string

	/**
	 * onBind requires this whenever the request type is the ESB value, whatever the refresh flag
	 * says.
	 */
	@FieldType(key=OAUTH_TOKEN_REFRESH_CUSTOM_ESB_SERVICE_NAME, isFormattable=true)
	protected String oauthTokenRefreshRequestTypeESBServiceName = null;
	
	/**
	 * Limited to the bearer or OAuth prefix constants; bearer is the default.
	 */
	@FieldType(key=OAUTH_AUTH_HEADER_PREFIX, allowedValues= {
		OAUTH_AUTH_HEADER_PREFIX_BEARER,
		OAUTH_AUTH_HEADER_PREFIX_OAUTH}, isDevProperty=true)
	protected String oauthAuthHeaderPrefix = OAUTH_AUTH_HEADER_PREFIX_BEARER;
	
	
	/**
	 * @return the oauthInstanceURL
	 */
	public String getOauthInstanceURL() {
		return oauthInstanceURL;
	}
	/**
	 * @param oauthInstanceURL the oauthInstanceURL to set
	 */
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
	public String getOauthTokenRefreshRequestTypeESBServiceName() {
		return oauthTokenRefreshRequestTypeESBServiceName;
	}
	public void setOauthTokenRefreshRequestTypeESBServiceName(String oauthTokenRefreshRequestTypeESBServiceName) {
		this.oauthTokenRefreshRequestTypeESBServiceName = oauthTokenRefreshRequestTypeESBServiceName;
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
	
	/**
	 * Because this overrides the superclass getter, calls made through OAuthDetailsConfig also get
	 * the value bound to this class's field.
	 */
	@Override
	public String getOauthConsumerID() {
		return oauthConsumerID;
	}
	@Override
	public void setOauthConsumerID(String oauthConsumerID) {
		this.oauthConsumerID = oauthConsumerID;
	}
	
	@Override
	public String getOauthConsumerSecret() {
		return oauthConsumerSecret;
	}
	@Override
	public void setOauthConsumerSecret(String oauthConsumerSecret) {
		this.oauthConsumerSecret = oauthConsumerSecret;
	}

	public String getAuthorizationServerUrl() {
		return authorizationServerUrl;
	}
	public void setAuthorizationServerUrl(String authorizationServerUrl) {
		this.authorizationServerUrl = authorizationServerUrl;
	}
	
	public String getAuthenticationServerUrl() {
		return authenticationServerUrl;
	}

	public void setAuthenticationServerUrl(String authenticationServerUrl) {
		this.authenticationServerUrl = authenticationServerUrl;
	}

	@Override
	public void onBind(ConnectionConfiguration hcConnCfg) {
		// The refresh flag and the request type must both match. Example: flag true with post-body
		// and an empty refresh token reports 0300.0132, and a null refresh URL reports 0300.0133.
		// Flag false with post-body skips both checks.
		if (oauthRefreshAccessToken && (
				OAUTH_TOKEN_REFRESH_URL_REQUEST_POSTBODY.equals(oauthTokenRefreshRequestType) ||
				OAUTH_TOKEN_REFRESH_URL_REQUEST_QUERYSTRING.equals(oauthTokenRefreshRequestType)
				)) {
			// Null and "" are treated alike, so a blank token is reported with the request type as
			// its argument.
			if (oauthRefreshToken == null || oauthRefreshToken.isEmpty()) {
				ConnectionFactoryLogger.getInstance().raiseException("0300.0132", 
						new String[] { oauthTokenRefreshRequestType });
			}
			if (oauthTokenRefreshURL == null || oauthTokenRefreshURL.isEmpty()) {
				ConnectionFactoryLogger.getInstance().raiseException("0300.0133", 
						new String[] { oauthTokenRefreshRequestType });
			}
		}
		// Checked separately from the block above. Example: flag false with the ESB type still
		// reports 0300.0134 if the service name is null or empty.
		if (OAUTH_TOKEN_REFRESH_URL_REQUEST_ESB.equals(oauthTokenRefreshRequestType)) {
			if (oauthTokenRefreshRequestTypeESBServiceName == null || oauthTokenRefreshRequestTypeESBServiceName.isEmpty()) {
				ConnectionFactoryLogger.getInstance().raiseException("0300.0134", null);
			}
		}
		// Logs the masked toString form, so secrets reach the debug log only after masking.
		ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0146", 
				new Object[] { "OAuthV20", this.toString() });
	}

	@Override
	public String toString() {
		// Builds "[key=value, ...]" in a fixed order. The consumer secret, the inherited access
		// token and the refresh token go through maskSensitiveString. The other values are
		// appended as they are, with null shown as "null".
		return new StringBuffer("[").append(OAUTH_CONSUMER_ID).append("=")
				.append(this.oauthConsumerID).append(", ")
				.append(OAUTH_CONSUMER_SECRET).append("=")
				.append(StringUtil.maskSensitiveString(this.oauthConsumerSecret)).append(", ")
				.append(OAUTH_ACCESS_TOKEN).append("=")
				.append(StringUtil.maskSensitiveString(this.oauthAccessToken)).append(", ")
				.append(OAUTH_INSTANCE_URL).append("=")
				.append(this.oauthInstanceURL).append(", ")
				.append(OAUTH_REFRESH_ACCESS_TOKEN).append("=")
				.append(this.oauthRefreshAccessToken).append(", ")
				.append(OAUTH_REFRESH_TOKEN).append("=")
				.append(StringUtil.maskSensitiveString(this.oauthRefreshToken)).append(", ")
				.append(OAUTH_TOKEN_REFRESH_URL).append("=")
				.append(this.oauthTokenRefreshURL).append(", ")
				.append(OAUTH_TOKEN_REFRESH_URL_REQUEST).append("=")
				.append(this.oauthTokenRefreshRequestType).append(", ")
				.append(OAUTH_TOKEN_REFRESH_CUSTOM_ESB_SERVICE_NAME).append("=")
				.append(this.oauthTokenRefreshRequestTypeESBServiceName).append(", ")
				.append(OAUTH_AUTH_HEADER_PREFIX).append("=")
				.append(this.oauthAuthHeaderPrefix).append("]").toString();
	}

	/**
	 * The connection type, group, AUTH category and REST/SOAP support mark this as the
	 * authorization-code OAuth 2.0 variant. It is not always included, so it applies only when
	 * that group is selected.
	 */
	@Override
	public ConnectionType getConnectionType() {
		return ConnectionType.sagcloud_oauth_v20_authorization_code;
	}

	@Override
	public ConfigGroup getGroup() {
		return ConfigGroup.OAUTH_V20_AUTH_CODE_GROUP;
	}
	
	@Override
	public GroupCategoryType getGroupCategory() {
			return GroupCategoryType.AUTH;
	}

	@Override
	public boolean isAlwaysIncluded() {
		return false;
	}


	@Override
	protected ConnectorType[] getSupportedConnectors() {
		return new ConnectorType[] {ConnectorType.REST, ConnectorType.SOAP};
	}
}
