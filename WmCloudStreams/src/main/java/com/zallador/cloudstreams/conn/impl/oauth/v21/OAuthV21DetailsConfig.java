/*
 * Holds the settings for an OAuth connection that can refresh its access token, adding
 * refresh-token, refresh-URL, grant-type, request-type, service-name and header-prefix fields to
 * the consumer ID, secret and access token inherited from the base OAuth config. Each field
 * carries a FieldType key under which it is bound. After binding, onBind checks that the chosen
 * refresh request type has the value it depends on, then logs the whole config through toString,
 * which masks secrets. The getters and setters only read and write the fields.
 */
package com.zallador.cloudstreams.conn.impl.oauth.v21;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.cloudstreams.conn.impl.ConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.ConnectionFieldConstants;
import com.zallador.cloudstreams.conn.impl.oauth.OAuthDetailsConfig;

/**
 * Configuration class for OAuth 2 connections
 */
public class OAuthV21DetailsConfig extends OAuthDetailsConfig implements ConnectionFieldConstants {
	
	/** 
	 * Indicates if the access token is refreshed automatically upon expiration 
	 */
	@FieldType(key = OAUTH_V21_REFRESH_ACCESS_TOKEN, schemaType = "boolean", modelType = FieldModelType.Basic)
	protected boolean oauthRefreshAccessToken = false;

	/** 
	 * The OAuth refresh token
	 */
	@FieldType(key = OAUTH_V21_REFRESH_TOKEN, isEncrypted = true, modelType = FieldModelType.Basic)
	protected String oauthRefreshToken = null;
	
	/** 
	 * The OAuth access token refresh URL<br>
	 * Required when {@link #oauthRefreshAccessToken} is true and the request type is a query string
	 */
	@FieldType(key = OAUTH_V21_TOKEN_REFRESH_URL, isFormattable = true, modelType = FieldModelType.Basic)
	protected String oauthTokenRefreshURL = null;
	
	/** 
	 * The grant type used when refreshing the access token
	 */
	@FieldType(key = OAUTH_V21_TOKEN_REFRESH_GRANT_TYPE, isFormattable = true, modelType = FieldModelType.Basic)
	protected String oauthTokenRefreshGrantType = null;
	
	/** 
	 * The type of request used for access token refresh
	 */
	@FieldType(key = OAUTH_V21_TOKEN_REFRESH_REQUEST_TYPE, allowedValues = {OAUTH_TOKEN_REFRESH_URL_REQUEST_QUERYSTRING, OAUTH_TOKEN_REFRESH_URL_REQUEST_POSTBODY, OAUTH_TOKEN_REFRESH_URL_REQUEST_ESB})
	protected String oauthTokenRefreshRequestType = OAUTH_TOKEN_REFRESH_URL_REQUEST_POSTBODY;
	
	/** 
	 * The custom ESB service used for refreshing the access token<br>
	 * Required when {@link #oauthTokenRefreshRequestType} is set to 'Custom ESB Service'
	 */
	@FieldType(key = OAUTH_V21_TOKEN_REFRESH_CUSTOM_ESB_SERVICE_NAME, isFormattable = true)
	protected String oauthTokenRefreshRequestTypeESBServiceName = null;
	
	/** 
	 * The Authorization header prefix used for setting the access token in the request<br>
	 * Default Authorization header prefix is <strong>Bearer</strong>
	 */
	@FieldType(key = OAUTH_V21_AUTH_HEADER_PREFIX, allowedValues = {OAUTH_AUTH_HEADER_PREFIX_BEARER, OAUTH_AUTH_HEADER_PREFIX_OAUTH}, isDevProperty = true)
	protected String oauthAuthHeaderPrefix = OAUTH_AUTH_HEADER_PREFIX_BEARER;

	
	/*
	 * #refreshToken
	 */
	public String getOauthRefreshToken() {
		return oauthRefreshToken;
	}

	/**
	 * Stores the value as given without any check; a missing or empty token is not caught here or
	 * in onBind.
	 */
	public void setOauthRefreshToken(String oauthRefreshToken) {
		this.oauthRefreshToken = oauthRefreshToken;
	}
	
	
	/*
	 * #accessTokenRefreshURL
	 */
	public String getOauthTokenRefreshURL() {
		return oauthTokenRefreshURL;
	}

	public void setOauthTokenRefreshURL(String oauthTokenRefreshURL) {
		this.oauthTokenRefreshURL = oauthTokenRefreshURL;
	}

	
	/*
	 * #accessTokenRefreshGrantType
	 */
	public String getOauthTokenRefreshGrantType() {
		return oauthTokenRefreshGrantType;
	}

	public void setOauthTokenRefreshGrantType(String oauthTokenRefreshGrantType) {
		this.oauthTokenRefreshGrantType = oauthTokenRefreshGrantType;
	}

	
	/*
	 * #accessTokenRefreshRequestType
	 */
	public String getOauthTokenRefreshRequestType() {
		return oauthTokenRefreshRequestType;
	}

	/**
	 * Does not compare the value with the allowed values listed on the field, so any string can be
	 * set; onBind treats an unknown type as needing neither a URL nor a service name.
	 */
	public void setOauthTokenRefreshRequestType(String oauthTokenRefreshRequestType) {
		this.oauthTokenRefreshRequestType = oauthTokenRefreshRequestType;
	}
	
	
	/*
	 * #accessTokenRefreshCustomESBService
	 */
	public String getOauthTokenRefreshRequestTypeESBServiceName() {
		return oauthTokenRefreshRequestTypeESBServiceName;
	}

	public void setOauthTokenRefreshRequestTypeESBServiceName(String oauthTokenRefreshRequestTypeESBServiceName) {
		this.oauthTokenRefreshRequestTypeESBServiceName = oauthTokenRefreshRequestTypeESBServiceName;
	}
	
	
	/*
	 * #authorizationHeaderPrefix
	 */
	public String getOauthAuthHeaderPrefix() {
		return oauthAuthHeaderPrefix;
	}

	public void setOauthAuthHeaderPrefix(String oauthAuthHeaderPrefix) {
		this.oauthAuthHeaderPrefix = oauthAuthHeaderPrefix;
	}

	/**
	 * The field defaults to false, so refresh stays off and onBind skips the refresh URL check
	 * unless the flag is bound or set to true.
	 */
	public boolean isOauthRefreshAccessToken() {
		return oauthRefreshAccessToken;
	}

	public void setOauthRefreshAccessToken(boolean oauthRefreshAccessToken) {
		this.oauthRefreshAccessToken = oauthRefreshAccessToken;
	}
	
	/*
	 * Validates the refresh settings and logs the configuration.
	 */
	@Override
	public void onBind(ConnectionConfiguration hcConnCfg) {

		// The URL check runs only when refresh is on and the request type is post body or query
		// string. The constant is the receiver of equals, so a null request type matches neither
		// and skips the check instead of throwing.
		if (this.oauthRefreshAccessToken && (OAUTH_TOKEN_REFRESH_URL_REQUEST_POSTBODY.equals(this.oauthTokenRefreshRequestType) || OAUTH_TOKEN_REFRESH_URL_REQUEST_QUERYSTRING.equals(this.oauthTokenRefreshRequestType))) {
			// Null and empty both count as missing, but isEmpty does not trim, so a value of a
			// single space passes. Example: refresh on, request type post body, URL "" leads to
			// raiseException with the request type as its argument.
			if (this.oauthTokenRefreshURL == null || this.oauthTokenRefreshURL.isEmpty()) {
				ConnectionFactoryLogger.getInstance().raiseException("0300.0161", new String[] { this.oauthTokenRefreshRequestType }); //$NON-NLS-1$
			}
		}
		
		// Unlike the URL check, this one does not look at oauthRefreshAccessToken, so a missing
		// service name is raised for the ESB request type even when refresh is off.
		if (OAUTH_TOKEN_REFRESH_URL_REQUEST_ESB.equals(this.oauthTokenRefreshRequestType)) {
			if (this.oauthTokenRefreshRequestTypeESBServiceName == null || this.oauthTokenRefreshRequestTypeESBServiceName.isEmpty())
				ConnectionFactoryLogger.getInstance().raiseException("0300.0162", null); //$NON-NLS-1$
		}

		// Logs through toString, so the consumer secret, access token and refresh token reach the
		// debug log only in their masked form.
		ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0146", new Object[] { "OAuthV21", toString() }); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/*
	 * Sensitive values are masked.
	 */
	@Override
	public String toString() {

		// Builds "[key=value, key=value, ...]" with the last entry closed by "]". A null field is
		// appended as the text "null" by StringBuffer.
		StringBuffer oAuthV21DetailsConfigSb = new StringBuffer();

		oAuthV21DetailsConfigSb.append("["); //$NON-NLS-1$
		// $oauth20
		oAuthV21DetailsConfigSb.append(OAUTH_CONSUMER_ID).append('=').append(oauthConsumerID).append(',').append(' ');
		// The consumer ID on the previous line and the refresh URL, grant type and service name
		// below are printed unmasked; only the secret, the access token and the refresh token go
		// through maskSensitiveString.
		oAuthV21DetailsConfigSb.append(OAUTH_CONSUMER_SECRET).append('=').append(StringUtil.maskSensitiveString(oauthConsumerSecret)).append(',').append(' ');
		oAuthV21DetailsConfigSb.append(OAUTH_ACCESS_TOKEN).append('=').append(StringUtil.maskSensitiveString(oauthAccessToken)).append(',').append(' ');

		// $oauth21.refreshAccessToken
		oAuthV21DetailsConfigSb.append(OAUTH_V21_REFRESH_ACCESS_TOKEN).append('=').append(oauthRefreshAccessToken).append(',').append(' ');

		// $oauth21.refreshToken
		oAuthV21DetailsConfigSb.append(OAUTH_V21_REFRESH_TOKEN).append('=').append(StringUtil.maskSensitiveString(oauthRefreshToken)).append(',').append(' ');

		// $oauth21.accessTokenRefreshURL
		oAuthV21DetailsConfigSb.append(OAUTH_V21_TOKEN_REFRESH_URL).append('=').append(oauthTokenRefreshURL).append(',').append(' ');

		// $oauth21.accessTokenRefreshGrantType
		oAuthV21DetailsConfigSb.append(OAUTH_V21_TOKEN_REFRESH_GRANT_TYPE).append('=').append(oauthTokenRefreshGrantType).append(',').append(' ');

		// $oauth21.accessTokenRefreshRequestType
		oAuthV21DetailsConfigSb.append(OAUTH_V21_TOKEN_REFRESH_REQUEST_TYPE).append('=').append(oauthTokenRefreshRequestType).append(',').append(' ');

		// $oauth21.accessTokenRefreshCustomESBService
		// used when $oauth21.accessTokenRefreshRequestType is "Custom ESB Service"
		oAuthV21DetailsConfigSb.append(OAUTH_V21_TOKEN_REFRESH_CUSTOM_ESB_SERVICE_NAME).append('=')
				.append(oauthTokenRefreshRequestTypeESBServiceName).append(',').append(' ');


		// $oauth21.authorizationHeaderPrefix
		// Allowed values: Bearer (default), OAuth
		oAuthV21DetailsConfigSb.append(OAUTH_V21_AUTH_HEADER_PREFIX).append('=').append(oauthAuthHeaderPrefix).append(']');

		// The result is used by onBind for the debug log, so a new sensitive field added here
		// needs maskSensitiveString as well.
		return oAuthV21DetailsConfigSb.toString();
	}

    @Override
    public ConnectionType getConnectionType() {
        // Returns the same fixed constant whatever the field values are, including when refresh is
        // off.
        return ConnectionType.sagcloud_oauth_v20_authorization_code;
    }

    @Override
    public ConfigGroup getGroup() {
        // Returns a fixed group constant that does not depend on the field values.
        return ConfigGroup.OAUTH_V21;
    }
}
