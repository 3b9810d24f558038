package com.zallador.cloudstreams.config.oauth;

/**
 * Base of the OAuth 2 token refreshers: it holds the connection's OAuth details and the current
 * tokens set before a refresh, and the new tokens, expiry and error a refresh leaves behind.
 * Subclasses implement refresh.
 */
public abstract class AbstractOauthV2TokenRefresher implements OauthV2TokenRefresher {

	protected String nodeName;
	protected OauthFileDetails oauthFileDetails;
	protected String clientId;
	protected String clientSecret;
	protected String accessToken;
	protected String refreshToken;

	protected String errorMessage;
	protected Long accessTokenExpiresIn;
	protected String accessTokenFromResponse;
	protected String refreshTokenFromResponse;

	protected AbstractOauthV2TokenRefresher() {
	}

	@Override
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	@Override
	public void setOauthFileDetails(OauthFileDetails oauthFileDetails) {
		this.oauthFileDetails = oauthFileDetails;
	}

	@Override
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	@Override
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	@Override
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public Long getAccessTokenExpiresIn() {
		return accessTokenExpiresIn;
	}

	@Override
	public String getAccessTokenFromResponse() {
		return accessTokenFromResponse;
	}

	@Override
	public String getRefreshTokenFromResponse() {
		return refreshTokenFromResponse;
	}
}
