/*
 * Adds the OAuth 1.0a token secret to the base access details. The secret is held in memory as a
 * WmSecureString and persisted in a secured store under a handle, which is kept as the
 * token.secret property and used together with the packageName property. The first read loads the
 * secret from the store if it is not in memory. storeSecureFields writes it out and cleanUp
 * deletes it, each after the base class's own step. Each public and copy constructor sets the
 * authorization header prefix to OAuth.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.WmSecureString;

public class OauthV10aAccessDetails extends BaseOauthAccessDetails {

	private static final long serialVersionUID = 1L;
 
    /**
     * Property name under which the secret's handle is kept in the base properties.
     */
    static final public String     ACCESS_TOKEN_SECRET_KEY         = "token.secret";
    /**
     * Prepended to the alias key to build the handle; key sales yields
     * cloudstreamsOauth.token.secret.handle.sales.
     */
    private static final String    ACCESS_TOKEN_SECRET_HANDLE_PREFIX = "cloudstreamsOauth.token.secret.handle.";
    
    /**
     * Null until set or loaded from the secured store.
     */
    WmSecureString accessTokenSecret;

  
    public OauthV10aAccessDetails(String inKey,
                                  String inProviderId,
                                  String inClientId,
                                  String inClientSecret,
                                  String inAccessToken,
                                  String inAccessTokenSecret) {
        super(inKey, OauthVersion.V10a, inProviderId, inClientId, inClientSecret, inAccessToken);
        
        setAccessTokenSecretHandle(ACCESS_TOKEN_SECRET_HANDLE_PREFIX + inKey);
        setAccessTokenSecret(inAccessTokenSecret);
        setAuthorizationHeaderPrefix("OAuth");
    }


    /**
     * Takes explicit handles for the client secret and access token; neither the token secret nor
     * its handle is set here.
     */
    public OauthV10aAccessDetails(String inKey,
                                  String inProviderId,
                                  String inClientId,
                                  String inClientSecret,
                                  String inClientSecretHandle,
                                  String inAccessToken,
                                  String inAccessTokenHandle) {
        super(inKey, OauthVersion.V10a, inProviderId, inClientId, inClientSecret, inAccessToken);

        setClientSecretHandle(inClientSecretHandle);
        setAccessTokenHandle(inAccessTokenHandle);
        setAuthorizationHeaderPrefix("OAuth");
    }
    
    OauthV10aAccessDetails(OauthV10aAccessDetails inDetails) {
        super(inDetails);
        setAccessTokenSecretHandle(inDetails.getAccessTokenSecretHandle());
        // Reads the field directly, not through the lazy getter; when the source's secret is not
        // in memory, the copy loads it lazily through the handle.
        if (inDetails.accessTokenSecret != null) {
            setAccessTokenSecret(inDetails.accessTokenSecret.toString());
        }
        setAuthorizationHeaderPrefix("OAuth");
    }


    protected OauthV10aAccessDetails() {}

    public String getAccessTokenSecretHandle() {
        return super.getProperty(ACCESS_TOKEN_SECRET_KEY);
    }


    /**
     * A blank handle is logged as error 0101.0065 and rejected with the localized text of that
     * message.
     */
    void setAccessTokenSecretHandle(String inString) {
    	if (CollectionUtils.eitherNullOrEmpty(inString) ) {
  	  
	  		Object[] params     = {"access token secret handle"};
	  		ICloudStreamsLogger.coreLogger.error("0101.0065", params);
            LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0065",params);
            throw new IllegalArgumentException(msg.getMessage());
		}
        super.setProperty(ACCESS_TOKEN_SECRET_KEY, inString);
    }

    
    /**
     * The store is read with the packageName property and the handle; after the first load the
     * cached value is returned.
     */
    public String getAccessTokenSecret() {
        if (this.accessTokenSecret == null) {
            this.accessTokenSecret = retrieveFromSecuredStore(super.getProperty("packageName"), getAccessTokenSecretHandle());
        }
        
        return this.accessTokenSecret.toString();
    }


    void setAccessTokenSecret(String inString) {
    	if (CollectionUtils.eitherNullOrEmpty(inString) ) {
	  		Object[] params     = {"access token secret"};
	  		ICloudStreamsLogger.coreLogger.error("0101.0065", params);
            LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0065",params);
            throw new IllegalArgumentException(msg.getMessage());
    	}

        this.accessTokenSecret = new WmSecureString(inString);
    }
    
    @Override
    protected void storeSecureFields() {
        super.storeSecureFields();

        if (accessTokenSecret != null) {
            saveToSecuredStore(super.getProperty("packageName"), getAccessTokenSecretHandle(), accessTokenSecret.toString());
        }
    }

    @Override
    void setClientSecret(String inString) {
    	if (CollectionUtils.eitherNullOrEmpty(inString) ) {
    		Object[] params     = {"client secret"};
    		ICloudStreamsLogger.coreLogger.warn("0101.0065", params);
    	    LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0065",params);
            throw new IllegalArgumentException(msg.getMessage());
    	}
        this.clientSecret = new WmSecureString(inString);
    }
    
    @Override
	public boolean equals(Object obj) {
		boolean rc = false;
		 if (obj instanceof OauthV10aAccessDetails) {
			 OauthV10aAccessDetails that = (OauthV10aAccessDetails) obj;
			 rc = super.equals(that);
			 if(rc){
				 rc = (that.getAccessTokenSecret().equals(getAccessTokenSecret()));
			 }
		     
		   } else {
		     	rc = false;
		   }
		   return rc;
	}

	@Override
	public int hashCode(){
		// Adds the secret's hash to the base hash, which can also trigger a load from the store;
		// int overflow wraps.
		return super.hashCode() + getAccessTokenSecret().hashCode();
	}


	@Override
	public void cleanUp() {
		super.cleanUp();
		removeFromSecuredStore(super.getProperty("packageName"), getAccessTokenSecretHandle());
	}
    

}
