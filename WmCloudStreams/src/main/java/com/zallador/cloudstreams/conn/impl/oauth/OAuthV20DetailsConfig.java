/*
 * Holds the settings of an OAuth 2.0 connection: client credentials, access-token refresh options
 * and the authorization header prefix, each mapped to a configuration key by FieldType. Refresh is
 * driven by two fields together: the oauthRefreshAccessToken flag and
 * oauthTokenRefreshRequestType, whose three allowed strings onBind matches exactly. The fields
 * must be populated before onBind runs, because it reads them to decide which of them are
 * mandatory. After checking, onBind logs the masked toString snapshot. getGroup and
 * getConnectionType return fixed constants for the OAuth 2.0 group and connection type.
 */
package com.zallador.cloudstreams.conn.impl.oauth;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.cloudstreams.conn.impl.ConnectionConfiguration;

public class OAuthV20DetailsConfig extends OAuthDetailsConfig {
	
	@FieldType(key="oauth.consumerId",isRequired = true,modelType = FieldModelType.Basic, isContextProperty = true, isOverride = true, isFormattable = true)
	protected String oauthConsumerID                                      = null;
	
	/**
	 * Unlike the 1.0a config, the consumer secret is optional here (isRequired is false).
	 */
	@FieldType(key="oauth.consumerSecret",isRequired = false,isEncrypted = true,modelType = FieldModelType.Basic, isContextProperty = true, isOverride = true, isFormattable = true)
	protected String oauthConsumerSecret                                  = null;
    
    @FieldType(key="oauth_v20.instanceURL",modelType = FieldModelType.Basic, isFormattable = true)
    protected String oauthInstanceURL                                     = null;
    
    @FieldType(key="oauth_v20.refreshAccessToken",schemaType ="boolean",modelType = FieldModelType.Basic)
    protected boolean oauthRefreshAccessToken                             = false;
    
    @FieldType(key="oauth_v20.refreshToken",isEncrypted = true,modelType = FieldModelType.Basic)
    protected String oauthRefreshToken                                    = null;
    
    @FieldType(key="oauth_v20.accessTokenRefreshURL",modelType = FieldModelType.Basic, isFormattable = true)
    protected String oauthTokenRefreshURL                                 = null;
    
    /**
     * onBind compares this field against the three allowed strings with case-sensitive equals.
     * Because the default is "Body Query String", turning refresh on immediately requires a
     * refresh token and a refresh URL.
     */
    @FieldType(key="oauth_v20.accessTokenRefreshURLRequest",allowedValues = { "URL Query String", "Body Query String", "Custom ESB Service"})
    protected String oauthTokenRefreshRequestType                         = "Body Query String";
    
    @FieldType(key="oauth_v20.accessTokenRefreshCustomESBService", isFormattable = true)
    protected String oauthTokenRefreshRequestTypeESBServiceName           = null;
    
	/**
	 * Defaults to "Bearer", and only "Bearer" or "OAuth" are allowed. The field is flagged as a
	 * dev property.
	 */
	@FieldType(key = "oauth_v20.authorizationHeaderPrefix", allowedValues = {"Bearer", "OAuth" }, isDevProperty = true)
	protected String oauthAuthHeaderPrefix                                = "Bearer";
	
	
	
	@Override
	public ConfigGroup getGroup() {
		return ConfigGroup.OAUTH_V20_GROUP;
	}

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

	public String getOauthTokenRefreshRequestTypeESBServiceName() {
		return oauthTokenRefreshRequestTypeESBServiceName;
	}

	public void setOauthTokenRefreshRequestTypeESBServiceName(String esbLookUpName) {
		this.oauthTokenRefreshRequestTypeESBServiceName = esbLookUpName;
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
	
	@Override
	public void onBind(ConnectionConfiguration hcConnCfg) {
	
		// The token and URL checks apply only when refresh is enabled. With the flag false, a
		// missing refresh token or URL is accepted.
		if(oauthRefreshAccessToken) {
			// Only the two query-string modes require a stored refresh token and a refresh URL. In
			// "Custom ESB Service" mode both are skipped here, and only the service name is
			// checked further down.
			if("Body Query String".equals(oauthTokenRefreshRequestType) || "URL Query String".equals(oauthTokenRefreshRequestType)) {
				// Both null and empty are rejected, but a blank string such as " " passes, because
				// isEmpty does not trim. Example: refresh on, type "URL Query String", token ""
				// reports code 0300.0132 with "URL Query String" as its argument.
				if(oauthRefreshToken == null || oauthRefreshToken.isEmpty()) {
					ConnectionFactoryLogger.getInstance().raiseException("0300.0132",new String[]{oauthTokenRefreshRequestType});
				}
				// This runs separately from the token check, so each missing value gets its own
				// code. Example: in the same case with the URL null, code 0300.0133 is reported.
				if(oauthTokenRefreshURL == null || oauthTokenRefreshURL.isEmpty()) {
					ConnectionFactoryLogger.getInstance().raiseException("0300.0133",new String[]{oauthTokenRefreshRequestType});
				}
				
			} 
		}
		
		// This check ignores the refresh flag. Choosing "Custom ESB Service" requires a service
		// name even when oauthRefreshAccessToken is false.
		if("Custom ESB Service".equals(oauthTokenRefreshRequestType)) {
			if(oauthTokenRefreshRequestTypeESBServiceName == null || oauthTokenRefreshRequestTypeESBServiceName.isEmpty()) {
				// Code 0300.0134 takes no arguments, so null is passed instead of an array.
				ConnectionFactoryLogger.getInstance().raiseException("0300.0134",null);
			}
		}
		// Logged after the checks, tagged "OAuthV20", using the masked toString output.
		ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0146", new Object[]{"OAuthV20", toString()});
	}
	
	@Override
	public String toString() {
		// Lists every declared field plus the inherited access token, in declaration order. The
		// consumer secret, access token and refresh token go through maskSensitiveString. The
		// URLs, refresh flag, request type and service name appear as they are, and the closing
		// bracket follows the header prefix.
		StringBuffer oAuthV20DetailsConfigSb = new StringBuffer();
		oAuthV20DetailsConfigSb.append("[").append("oauth.consumerId").append("=").append(oauthConsumerID).append(", ");
		oAuthV20DetailsConfigSb.append("oauth.consumerSecret").append("=").append(StringUtil.maskSensitiveString(oauthConsumerSecret)).append(", ");
		oAuthV20DetailsConfigSb.append("oauth.accessToken").append("=").append(StringUtil.maskSensitiveString(oauthAccessToken)).append(", ");
		oAuthV20DetailsConfigSb.append("oauth_v20.instanceURL").append("=").append(oauthInstanceURL).append(", ");
		oAuthV20DetailsConfigSb.append("oauth_v20.refreshAccessToken").append("=").append(oauthRefreshAccessToken).append(", ");
		oAuthV20DetailsConfigSb.append("oauth_v20.refreshToken").append("=").append(StringUtil.maskSensitiveString(oauthRefreshToken)).append(", ");
		oAuthV20DetailsConfigSb.append("oauth_v20.accessTokenRefreshURL").append("=").append(oauthTokenRefreshURL).append(", ");
		oAuthV20DetailsConfigSb.append("oauth_v20.accessTokenRefreshURLRequest").append("=").append(oauthTokenRefreshRequestType).append(", ");
		oAuthV20DetailsConfigSb.append("oauth_v20.accessTokenRefreshCustomESBService").append("=").append(oauthTokenRefreshRequestTypeESBServiceName).append(", ");
		oAuthV20DetailsConfigSb.append("oauth_v20.authorizationHeaderPrefix").append("=").append(oauthAuthHeaderPrefix).append("]");
		return oAuthV20DetailsConfigSb.toString();
	}

	@Override
	public ConnectionType getConnectionType() {
		
		return ConnectionType.sagcloud_oauth_v20;
	}
	
	
}
