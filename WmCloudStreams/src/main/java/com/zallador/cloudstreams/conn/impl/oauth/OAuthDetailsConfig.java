/*
 * Abstract base for OAuth authentication groups, holding the client ID, client secret and access
 * token fields with their binding annotations. It limits these groups to REST and SOAP connectors
 * and leaves them out unless selected. Subclasses supply the group and connection type and may
 * hide these fields and override the accessors.
 */
package com.zallador.cloudstreams.conn.impl.oauth;

import com.zallador.cloudstreams.conn.api.ConnectorType;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.impl.AuthenticationGroup;

public abstract class OAuthDetailsConfig extends AuthenticationGroup {

	@FieldType(key="oauth.consumerId", isRequired=true, 
			modelType=FieldModelType.Basic, isContextProperty=true, isFormattable=true)
	protected String oauthConsumerID = null;

	/**
	 * Optional and encrypted, while the consumer ID is required.
	 */
	@FieldType(key="oauth.consumerSecret", isRequired=false, isEncrypted=true,
			modelType=FieldModelType.Basic, isContextProperty=true, isFormattable=true)
	protected String oauthConsumerSecret = null;

	/**
	 * Required, encrypted and marked as an override. The authorization-code subclass prints it
	 * masked in toString.
	 */
	@FieldType(key="oauth.accessToken", isRequired=true, isEncrypted=true, 
			modelType=FieldModelType.Basic, isContextProperty=true, isOverride=true)
	protected String oauthAccessToken = null;

	public String getOauthConsumerID() {
		return oauthConsumerID;
	}
	public void setOauthConsumerID(String oauthConsumerID) {
		this.oauthConsumerID = oauthConsumerID;
	}
	public String getOauthConsumerSecret() {
		return oauthConsumerSecret;
	}
	public void setOauthConsumerSecret(String oauthConsumerSecret) {
		this.oauthConsumerSecret = oauthConsumerSecret;
	}
	public String getOauthAccessToken() {
		return oauthAccessToken;
	}
	public void setOauthAccessToken(String oauthAccessToken) {
		this.oauthAccessToken = oauthAccessToken;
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
