/*
 * Holds the OAuth 2.1 credentials of one connection and refreshes them. The constructor resolves
 * the client secret, the access token and, when the refresh flag is on, the refresh token from
 * secure-store handles, falling back to the handle text itself. refresh() picks a refresher (ESB
 * service with custom fields, or HTTP client), feeds it the current credentials and reads back the
 * error, expiry and new tokens. New tokens are persisted through storeSecureFields only on
 * success, and getTransientTokens exposes both tokens keyed like the secure-store lookups.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.webmethods.sc.WmSecureString;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class OauthV21AccessDetails extends BaseOauthAccessDetails {

	/**
	 * Only other properties whose key starts with this prefix reach the ESB refresher as custom
	 * fields, e.g. a key "oauth_v21.cx.tenant".
	 */
	public static final String OAUTH_V21_CUSTOM_FIELD_PREFIX = "oauth_v21.cx.";
	private WmSecureString refreshToken;
	private String errorMessage;
	private Long accessTokenExpiresIn;
	/**
	 * Gates both loading the refresh token in the constructor and any work in refresh().
	 */
	private boolean refreshAccessToken;

	public OauthV21AccessDetails(OauthFileDetails inDetails) {
		//get packageName
		String packageName = inDetails.getProp("packageName");
		//client secret
		String clientSecretHandle = inDetails.getClientSecretHandle();
		WmSecureString secureString = retrieveFromSecuredStore(packageName, clientSecretHandle);
		// A null lookup keeps the raw handle as the client secret.
		setClientSecret(Objects.isNull(secureString) ? clientSecretHandle : secureString.toString());
		//access token
		String accessTokenHandle = inDetails.getAccessTokenHandle();
		// The secure-store key is the handle with the "com.zallador.cloudstream." prefix cut
		// off. If nothing is stored under it, the handle itself is kept as the token.
		secureString = inDetails.getSecureToken(accessTokenHandle.substring("com.zallador.cloudstream.".length()));		
		setAccessToken(Objects.isNull(secureString) ? accessTokenHandle : secureString.toString());

		setAuthorizationHeaderPrefix(inDetails.getAuthHeaderPrefix());
		setFileDetails(inDetails);
		
		String refreshTokenKey = inDetails.getProp("refresh.acess.token"); 
		
		// An absent property leaves the default false, and Boolean.parseBoolean gives true only
		// for "true" in any letter case.
		if(refreshTokenKey!= null)
			this.refreshAccessToken = Boolean.parseBoolean(refreshTokenKey);
		
		//set refresh token if refresh.acess.token is true
		if(this.refreshAccessToken) {
			//refreshToken
			String refreshTokenHandle = inDetails.getProp("refresh.token");
			secureString = inDetails.getSecureToken(refreshTokenHandle.substring("com.zallador.cloudstream.".length()));
			// Same fallback as the access token: with nothing stored, the handle text becomes the
			// refresh token.
			setRefreshToken(Objects.isNull(secureString) ? refreshTokenHandle : secureString.toString());
		}
	}

	@Override
	public void refresh() throws Exception {

		// Without the flag the tokens stay as they are and only a warning is logged.
		if(!this.refreshAccessToken) {
			ICloudStreamsLogger.sessionManagementLogger.warn("0105.0054","Refresh access token is false for connection alias "+this.getKey());
			return ;
		}

		String tokenRefreshRequestType = super.getProperty("refreshAccessType");

		OauthV2TokenRefresher tokenRefresher;
		// Only the exact value "ESB" selects the service path; any other value, null included, is
		// passed to the HTTP refresher as its request type.
		if(OAuthTokenRefreshRequestTypes.ESB.name().equals(tokenRefreshRequestType)) {
			String refreshRequestTypeCustomService = super.getProperty("refreshRequestTypeCustomService");

			ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054", "Calling ESB service "+refreshRequestTypeCustomService+" to refresh token for connection alias "+this.getKey());
			tokenRefresher = new OAuth2ESBServiceTokenRefresher(refreshRequestTypeCustomService, getCustomFields());
		} else {
			ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054", "Using HTTP client to refresh token for connection alias "+this.getKey());
			tokenRefresher = new OAuthV2HttpTokenRefresher(tokenRefreshRequestType);					
		}
		// Every input must be set before tokenRefresher.refresh(); getRefreshToken may first load
		// the token from the secure store.
		tokenRefresher.setAccessToken(getAccessToken());
		tokenRefresher.setClientId(getClientId());
		tokenRefresher.setClientSecret(getClientSecret());
		tokenRefresher.setNodeName(getKey());
		tokenRefresher.setOauthFileDetails(this.fileDetails);
		tokenRefresher.setRefreshToken(getRefreshToken());
		tokenRefresher.refresh();
		this.errorMessage=tokenRefresher.getErrorMessage();
		String accessTokenFromResponse = tokenRefresher.getAccessTokenFromResponse();
		// The expiry is taken even when an error was reported, so getExpiresInTime reflects the
		// last attempt.
		this.accessTokenExpiresIn = tokenRefresher.getAccessTokenExpiresIn();
		//assuming no errors
		if(Objects.isNull(this.errorMessage) ) {
			// An empty or missing access token leaves both stored tokens untouched and skips
			// persisting.
			if(Objects.nonNull(accessTokenFromResponse) && !accessTokenFromResponse.isEmpty()) {
				setAccessToken(accessTokenFromResponse);
				String refreshTokenFromResponse = tokenRefresher.getRefreshTokenFromResponse();
				// A response without a new refresh token keeps the old one, so servers that do not
				// rotate refresh tokens still work.
				if(Objects.nonNull(refreshTokenFromResponse) && !refreshTokenFromResponse.isEmpty()) {
					setRefreshToken(refreshTokenFromResponse);
				}

				// Runs after both tokens are updated so the store receives the new pair together.
				storeSecureFields();
			}
		}
	}

	/**
	 * Returns null instead of an empty array when no property carries the custom-field prefix or
	 * there are no other properties.
	 */
	private IData[] getCustomFields() {
		Collection<TokenDetailsPair> otherProperties = getOtherProperties();
		List<IData> customFields = null;
		if(otherProperties!=null && otherProperties.size()>0) {
			TokenDetailsPair[] entries =  otherProperties.toArray(new TokenDetailsPair[0]);
			customFields =new ArrayList<>(1);
			for (TokenDetailsPair entry : entries) {				
				if(entry.getKey().startsWith(OAUTH_V21_CUSTOM_FIELD_PREFIX)) {
					IData iDataEntry = IDataFactory.create();
					ValuesEmulator.put(iDataEntry,"name",entry.getKey());
					ValuesEmulator.put(iDataEntry,"value",entry.getValue());
					customFields.add(iDataEntry);
				}
			}
		}
		return Objects.nonNull(customFields) && !customFields.isEmpty() ? customFields.toArray(new IData[0]) : null;
	}

	private String getRefreshTokenHandle() {
		return super.getProperty("refresh.token");
	}

	void setRefreshToken(String inString) {
		this.refreshToken = new WmSecureString(inString);
	}

	public String getRefreshToken() {
		// Lazy load: a token never set in the constructor is fetched once by its handle and then
		// cached.
		if(Objects.isNull(this.refreshToken)){
			//when token not already set, retrieve from secured store
			this.refreshToken = retrieveFromSecuredStore(super.getProperty("packageName"), getRefreshTokenHandle());			
		}	
		return this.refreshToken.toString();
	}

	@Override
	public Map<String, WmSecureString> getTransientTokens() {
		// Keys drop the same prefix the constructor strips, so they match the secure-store keys
		// used by getSecureToken.
		return Map.of(getAccessTokenHandle().substring("com.zallador.cloudstream.".length()),accessToken,
				getRefreshTokenHandle().substring("com.zallador.cloudstream.".length()),refreshToken);
	}

	@Override
	public String getErrorMessage() {
		return this.errorMessage;
	}
	
	@Override
	void setClientSecret(String inString) {
		// A null secret becomes an empty secure string.
		this.clientSecret = new WmSecureString(inString!=null? inString : "");
	}

	@Override
	public Long getExpiresInTime() {		
		// Null until refresh() has run.
		return this.accessTokenExpiresIn;
	}

}
