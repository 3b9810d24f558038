/*
 * Holds the settings of an OAuth 1.0a connection: consumer ID and secret, access token secret,
 * realm and signing algorithm, each tied to a configuration key by a FieldType annotation.
 * getGroup and getConnectionType return fixed constants that pair the class with the OAuth 1.0a
 * group and connection type. onBind runs no checks of its own and only logs the toString snapshot
 * at debug level, so the annotations' required, encrypted and allowed-value flags are the only
 * constraints this class declares. toString is where the fields are rendered, and each secret goes
 * through maskSensitiveString rather than being appended raw.
 */
package com.zallador.cloudstreams.conn.impl.oauth;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryInvalidValueException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.cloudstreams.conn.impl.ConnectionConfiguration;

public class OAuthV10aDetailsConfig  extends OAuthDetailsConfig {
	
	/**
	 * Declared with the same key as in the OAuth 2.0 config. Its getter and setter override the
	 * superclass accessors so that they read this field.
	 */
	@FieldType(key="oauth.consumerId",isRequired = true,modelType = FieldModelType.Basic, isContextProperty = true, isOverride = true, isFormattable = true)
	protected String oauthConsumerID                            = null;
	
	/**
	 * Required and marked encrypted. It is one of the three values toString passes through
	 * maskSensitiveString.
	 */
	@FieldType(key="oauth_v10a.accessTokenSecret",isRequired = true,isEncrypted = true,modelType = FieldModelType.Basic, isOverride = true, isFormattable = true)
	protected String oauthAccessTokenSecret                 	= null;
	
	@FieldType(key="oauth.consumerSecret",isRequired = true,isEncrypted = true,modelType = FieldModelType.Basic, isContextProperty = true, isOverride = true, isFormattable = true)
	protected String oauthConsumerSecret                        = null;
	
	@FieldType(key="oauth_v10a.realm",isOverride = true, isFormattable = true)
	protected String oauthRealm                                 = null;
		
	/**
	 * Starts null. Only the four listed HMAC names are allowed values.
	 */
	@FieldType(key="oauth_v10a.signingAlgorithm", isOverride = true, allowedValues = {"HMAC-SHA1","HMAC-SHA256","HMAC-SHA384","HMAC-SHA512"})
	protected String oauthSigningAlgorithm                 		= null;

	@Override
	public ConfigGroup getGroup() {
		return ConfigGroup.OAUTH_V10a_GROUP;
	}

	public String getOauthAccessTokenSecret() {
		return oauthAccessTokenSecret;
	}

	public void setOauthAccessTokenSecret(String oauthAccessTokenSecret) {
		this.oauthAccessTokenSecret = oauthAccessTokenSecret;
	}
	
	@Override
	public void onBind(ConnectionConfiguration  hcConnCfg) throws ConnectionFactoryInvalidValueException {
	    // Logs code 0300.0146 with the label "OAuthV10a" and the toString snapshot. The secrets in
	    // that snapshot have already gone through maskSensitiveString.
	    ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0146", new Object[]{"OAuthV10a", toString()});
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

	public String getOauthRealm() {
		return oauthRealm;
	}

	public void setOauthRealm(String oauthRealm) {
		this.oauthRealm = oauthRealm;
	}

	public String getOauthSigningAlgorithm() {
		return oauthSigningAlgorithm;
	}

	public void setOauthSigningAlgorithm(String oauthSigningAlgorithm) {
		this.oauthSigningAlgorithm = oauthSigningAlgorithm;
	}
	
	@Override
	public String toString() {
		// Builds "[key=value, ...]" with the consumer ID in plain text. A null field is appended
		// as the text "null", for example "[oauth.consumerId=null, ...".
		StringBuffer oAuthV10ConfigSb = new StringBuffer();
		oAuthV10ConfigSb.append("[").append("oauth.consumerId").append("=").append(oauthConsumerID).append(", ");
		oAuthV10ConfigSb.append("oauth.consumerSecret").append("=").append(StringUtil.maskSensitiveString(oauthConsumerSecret)).append(", ");
		// oauthAccessToken is not declared in this class, so it is the field inherited from
		// OAuthDetailsConfig.
		oAuthV10ConfigSb.append("oauth.accessToken").append("=").append(StringUtil.maskSensitiveString(oauthAccessToken)).append(", ");
		oAuthV10ConfigSb.append("oauth_v10a.accessTokenSecret").append("=").append(StringUtil.maskSensitiveString(oauthAccessTokenSecret));
		oAuthV10ConfigSb.append("]");
		return oAuthV10ConfigSb.toString();
	}
	@Override
	public ConnectionType getConnectionType() {
		
		return ConnectionType.sagcloud_oauth_v10a;
	}

}
