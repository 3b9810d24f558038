/*
 * Contract for one OAuth 2 token refresh: the caller sets node name, file details, client
 * credentials and current tokens, calls refresh(), then reads the error, expiry and new tokens.
 */
package com.zallador.cloudstreams.config.oauth;

public interface OauthV2TokenRefresher {
	
	void refresh() throws Exception;
 
	void setNodeName(String nodeName);

	void setOauthFileDetails(OauthFileDetails oauthFileDetails);

	void setClientId(String clientId);

	void setClientSecret(String clientSecret);

	void setAccessToken(String accessToken);

	void setRefreshToken(String refreshToken);

	String getErrorMessage();

	Long getAccessTokenExpiresIn();

	String getAccessTokenFromResponse();

	String getRefreshTokenFromResponse();

}
