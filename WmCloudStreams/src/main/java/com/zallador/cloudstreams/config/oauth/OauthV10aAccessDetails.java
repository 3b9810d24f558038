/*
 * Models OAuth 1.0a access details on top of BaseOauthAccessDetails. The token secret handle,
 * realm and signing algorithm are kept as base-class properties, while the secret itself is a
 * WmSecureString field. That field is read lazily from the secured store using the handle and the
 * "packageName" property, saved in storeSecureFields and removed in cleanUp. Every constructor
 * sets the authorization header prefix to "OAuth". These details have no expiry, refresh or
 * transient tokens, and they report no error message.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.WmSecureString;

import java.util.Collections;
import java.util.Map;

public class OauthV10aAccessDetails extends BaseOauthAccessDetails
{

	//////////////////////////////////////////////////////////////////
	/////////////////////            Constants          /////////////
	//////////////////////////////////////////////////////////////////
	
	private static final long serialVersionUID = 1L;
	public static final String ACCESS_TOKEN_SECRET_KEY= "token.secret";
	public static final String ACCESS_TOKEN_REALM= "realm";
	public static final String ACCESS_TOKEN_SIGNING_ALGORITHM= "signing.algorithm";
	/**
	 * The handle is this prefix plus the alias key, e.g. alias "sfConn" gives
	 * "cloudstreamsOauth.token.secret.handle.sfConn", so each connection gets its own store entry.
	 */
	private final static String ACCESS_TOKEN_SECRET_HANDLE_PREFIX = "cloudstreamsOauth.token.secret.handle.";
	
	//////////////////////////////////////////////////////////////////
	/////////////////////     Data Definitions          //////////////
	//////////////////////////////////////////////////////////////////
	
	WmSecureString accessTokenSecret;
	
	
	//////////////////////////////////////////////////////////////////
	/////////////////////           Constructors        //////////////
	//////////////////////////////////////////////////////////////////
	
	public OauthV10aAccessDetails(String inKey,
												String inProviderId,
												String inClientId,
												String inClientSecret,
												String inAccessToken,
												String inAccessTokenSecret)
	{
		// The base constructor runs first. The secret handle is then derived from inKey, and
		// setAccessTokenSecret throws when the secret is null or empty.
		super(inKey, OauthVersion.V10a, inProviderId, inClientId, inClientSecret, inAccessToken);
		setAccessTokenSecretHandle(ACCESS_TOKEN_SECRET_HANDLE_PREFIX + inKey);
		setAccessTokenSecret(inAccessTokenSecret);
		setAuthorizationHeaderPrefix("OAuth");
	}
	
	public OauthV10aAccessDetails(String inKey,
			String inProviderId,
			String inClientId,
			String inClientSecret,
			String inClientSecretHandle,
			String inAccessToken,
			String inAccessTokenHandle)
	{
		// Delegates with a null realm and signing algorithm.
		this(inKey, inProviderId, inClientId, inClientSecret, inClientSecretHandle, inAccessToken, inAccessTokenHandle, null, null);
	}
	
	public OauthV10aAccessDetails(String inKey,
			String inProviderId,
			String inClientId,
			String inClientSecret,
			String inClientSecretHandle,
			String inAccessToken,
			String inAccessTokenHandle,
			String realm,
			String signingAlgorithm)
	{
		// This form sets the handle but not the token secret, so getAccessTokenSecret falls
		// back to the secured store on first use.
		super(inKey, OauthVersion.V10a, inProviderId, inClientId, inClientSecret, inAccessToken);
		setAccessTokenSecretHandle(ACCESS_TOKEN_SECRET_HANDLE_PREFIX + inKey);
		// Replaces the access token handle set during base construction with the caller's value.
		setAccessTokenHandle(inAccessTokenHandle);
		setAuthorizationHeaderPrefix("OAuth");
		setRealm(realm);
		setSigningAlgorithm(signingAlgorithm);
	}
	
	/**
	 * Reading the source's secret may load it from the secured store. A secret that is empty there
	 * makes setAccessTokenSecret throw.
	 */
	OauthV10aAccessDetails(OauthV10aAccessDetails inDetails)
	{
		super(inDetails);
		setAccessTokenSecretHandle(inDetails.getAccessTokenSecretHandle());
		setAccessTokenSecret(inDetails.getAccessTokenSecret());
		setAuthorizationHeaderPrefix("OAuth");
	}
	
	protected OauthV10aAccessDetails(){}
	
	//////////////////////////////////////////////////////////////////
	/////////////////////         Accessors           //////////////
	//////////////////////////////////////////////////////////////////


	public String getAccessTokenSecretHandle()
	{
		// The handle lives in the base property map under "token.secret", not in a field of its
		// own.
		return(super.getProperty(ACCESS_TOKEN_SECRET_KEY));
	}
	
	void setAccessTokenSecretHandle(String inString)
	{
		if(CollectionUtils.eitherNullOrEmpty(inString))
		{
			// Logs error 0105.0065 with the field name, then throws with the same localized text,
			// so the log and the exception agree.
			Object[] params = {"access token secret handle"};
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", params);
			LocalizedMessage msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES.newMessage("0105.0065", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		super.setProperty(ACCESS_TOKEN_SECRET_KEY, inString);
	}
	
	public String getAccessTokenSecret()
	{
		// Loads the secret only on first use and caches it in the field, so later calls skip the
		// secured store.
		if(accessTokenSecret == null)
		{
			String packageName = super.getProperty("packageName");
			accessTokenSecret = retrieveFromSecuredStore(packageName, getAccessTokenSecretHandle());
		}
		return(accessTokenSecret.toString());
	}
	
	void setAccessTokenSecret(String inString)
	{
		if(CollectionUtils.eitherNullOrEmpty(inString))
		{
			
			Object[] params = {"access token secret"};
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", params);
			LocalizedMessage msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES.newMessage("0105.0065", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		accessTokenSecret = new WmSecureString(inString);
	}
	
	@Override
	protected void storeSecureFields()
	{
		super.storeSecureFields();
		// A secret that was never set or loaded is not written, so an existing stored value is
		// left as it is.
		if(accessTokenSecret != null)
		{
			String packageName = super.getProperty("packageName");
			saveToSecuredStore(packageName, getAccessTokenSecretHandle(), accessTokenSecret.toString());
		}
	}
	
	
	//////////////////////////////////////////////////////////////////
	/////////////////////      Public Methods         //////////////
	//////////////////////////////////////////////////////////////////
	
	@Override
	public boolean equals(Object inObj)
	{
		boolean rc = false;
		if(inObj instanceof OauthV10aAccessDetails)
		{
			OauthV10aAccessDetails candidate = (OauthV10aAccessDetails) inObj;
			// Equal only when the base check passes and the token secrets match. Comparing secrets
			// can load both from the secured store.
			rc = super.equals(candidate);
			if(rc)
			{
				rc = candidate.getAccessTokenSecret().equals(getAccessTokenSecret());
			}
		}
		return(rc);
	}
	
	public int hashCode()
	{
		// Includes the secret so it stays consistent with equals, so hashing can also load the
		// secret from the store.
		return(super.hashCode() + getAccessTokenSecret().hashCode());
	}
	
   public void cleanUp() {
      super.cleanUp();
      
      String packageName = super.getProperty("packageName");
  	  // Uses the same packageName and handle as storeSecureFields, so the entry saved there is the
  	  // one removed.
  	  removeFromSecuredStore(packageName, getAccessTokenSecretHandle());
}


	@Override
	void setClientSecret(String inString)
	{
			// Unlike the access token secret, a missing client secret is logged as a warning
			// before the same exception is thrown.
			if(CollectionUtils.eitherNullOrEmpty(inString))
			{
				Object[] params = {"client secret"};
				ICloudStreamsLogger.sessionManagementLogger.warn("0105.0065", params);
				LocalizedMessage msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES.newMessage("0105.0065", params);
				throw new IllegalArgumentException(msg.getMessage());
			}else{
			clientSecret = new WmSecureString(inString);
			}
	}
	
	public String getRealm()
	{
		return(super.getProperty(ACCESS_TOKEN_REALM));
	}
	
	public void setRealm(String realm)
	{
		super.setProperty(ACCESS_TOKEN_REALM, realm);
	}
	
	public String getSigningAlgorithm()
	{
		return(super.getProperty(ACCESS_TOKEN_SIGNING_ALGORITHM));
	}
	
	public void setSigningAlgorithm(String signingAlgorithm)
	{
		super.setProperty(ACCESS_TOKEN_SIGNING_ALGORITHM, signingAlgorithm);
	}
	
	@Override
	public Long getExpiresInTime(){
	  // Zero is returned because these details carry no expiry time.
	  return 0L;
	}

	@Override
	public void refresh() throws Exception {
	  
	}

  @Override
  public Map<String, WmSecureString> getTransientTokens() {
    // Immutable empty map, so a caller cannot add tokens through it.
    return Collections.EMPTY_MAP;
  }
  
  @Override
  public String getErrorMessage() {
    return null;
  }
	
}
