/*
 * Holds the values that OAuth 1.0a request signing needs, in the form of Apache HttpClient's
 * Credentials interface. The consumer token serves as the user principal and the signing key
 * serves as the password, while the app and access token are read through their own getters.
 */
package com.zallador.cloudstreams.conn.impl.auth.oauth;

import java.security.Principal;

import org.apache.http.auth.BasicUserPrincipal;
import org.apache.http.auth.Credentials;

public class OAuthCredentials implements Credentials {
	
	String consumerApp=null;
	String consumerToken=null;
	String accessToken=null;
	String signingKey=null;
	
	Principal userPrincipal=null;
	
	public OAuthCredentials(String consumerApp, String consumerToken, String accessToken, String signingKey) {
		super();
		this.consumerApp = consumerApp;
		this.accessToken = accessToken;
		this.consumerToken = consumerToken;
		this.signingKey=signingKey;
		// The principal is built once, here, so a later change to the package-visible
		// consumerToken field does not change it.
		userPrincipal=new BasicUserPrincipal(consumerToken);
	}

	public Principal getUserPrincipal() {
		return userPrincipal;
	}

	/**
	 * Returns the signing key rather than the access token, which callers get from getAccessToken.
	 */
	public String getPassword() {
		return signingKey;
	}
	
	public String getConsumerApp() {
		return consumerApp;
	}

	public String getConsumerToken() {
		return consumerToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

}
