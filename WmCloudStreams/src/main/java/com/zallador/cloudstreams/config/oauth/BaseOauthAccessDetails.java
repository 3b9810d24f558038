package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.WmSecureString;
import com.wm.app.b2b.server.Server;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Represents an OAuth token and its properties for a provider.
 * This class is inherited by destination specific implementations.
 */
public abstract class BaseOauthAccessDetails implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Handles are the prefix plus the key, so two records with the same key share the same
	 * secure-store entries.
	 */
	private static final String CLIENT_SECRET_HANDLE_PREFIX = "cloudstreamsOauth.client.secret.handle.";
	protected static final String ACCESS_TOKEN_HANDLE_PREFIX = "cloudstreamsOauth.access.token.handle.";

	protected static final String AUTHORIZATION_HEADER_PREFIX_OAUTH = "OAuth";
	protected static final String AUTHORIZATION_HEADER_PREFIX_BEARER = "Bearer";

	/** Parameter names for Certificate-based authentication */
	protected static final String CN_KEYSTORE_ALIAS = "cn.keystoreAlias";
	protected static final String CN_CLIENTKEY_ALIAS = "cn.clientKeyAlias";
	protected static final String CN_TRUSTSTORE_ALIAS = "cn.truststoreAlias";
	
	/** For both client and server side SSL. */
	protected static final String SSL_TRUSTSTORE_ALIAS = "sslTrustStoreAlias";
	protected static final String SSL_KEY_ALIAS = "sslKeyAlias";
	protected static final String SSL_KEYSTORE_ALIAS = "sslKeyStoreAlias";

	/**
	 * Local access details
	 */
	OauthFileDetails fileDetails;

	WmSecureString clientSecret;
	WmSecureString accessToken;

	String authorizationHeaderPrefix;
	
	/**
	 * Constructor
	 */
	protected BaseOauthAccessDetails(String inKey, OauthVersion inVersion, 
			String inProviderId, String inClientId, String inClientSecret, String inAccessToken) {
		
		// Secret handles are derived from the key
		this.fileDetails = new OauthFileDetails(inKey, inVersion, 
				inProviderId, inClientId, 
				BaseOauthAccessDetails.CLIENT_SECRET_HANDLE_PREFIX+inKey, 
				BaseOauthAccessDetails.ACCESS_TOKEN_HANDLE_PREFIX+inKey);

		// fileDetails must be built first, because these setters write into it.
		this.setProviderId(inProviderId);
		this.setClientId(inClientId);
		this.setOauthVersion(inVersion);
		
		// setClientSecret is abstract and runs inside this constructor, so implementations cannot
		// rely on their own field initializers having run yet.
		this.setClientSecret(inClientSecret);
		this.setAccessToken(inAccessToken);
	}
	
	/**
	 * Copy constructor
	 */
	BaseOauthAccessDetails(BaseOauthAccessDetails inDetails) {
		if (inDetails == null) {
			throw new IllegalArgumentException();
		}

		// Each field gets a new object, so changing the copy does not change the source.
		this.fileDetails = new OauthFileDetails(inDetails.fileDetails);
		this.clientSecret = new WmSecureString(inDetails.clientSecret);
		this.accessToken = new WmSecureString(inDetails.accessToken);
	}

	protected BaseOauthAccessDetails() {
		// Purposely empty
	}

	/**
	 * Create a representation of this object for use in file storage
	 * @return Representation of this object suitable for a file.
	 */
	protected OauthFileDetails toFileDetails() {
		
		// Store these secure details in the secure store.  
		// If this is a new record then this will save the values, 
		// otherwise it will replace any existing values
		this.storeSecureFields();
		
		// Prepare the representation for file storage.
		return this.fileDetails;
	}
	
	/**
	 * Inject the base details.
	 */
	protected void setFileDetails(OauthFileDetails fileDetails) {
		// Replacing fileDetails also changes the key, the handles and the properties used for
		// equals, hashCode and secure-store lookups.
		if (fileDetails == null) {
			throw new IllegalArgumentException();
		}
		this.fileDetails = fileDetails;
	}
	
	/**
	 * Secrets are stored under the "packageName" property with the current handles; a null field
	 * is skipped, so an existing stored value stays as it was.
	 */
	protected void storeSecureFields() {
		if (this.clientSecret != null) {
			BaseOauthAccessDetails.saveToSecuredStore(this.getProperty("packageName"), 
					this.getClientSecretHandle(), this.clientSecret.toString());
		}
		
		if (this.accessToken != null) {
			BaseOauthAccessDetails.saveToSecuredStore(this.getProperty("packageName"), 
					this.getAccessTokenHandle(), this.accessToken.toString());
		}
	}

	/**
	 * Obtain the value of the property
	 * @param String key - Name of the property
	 * @return String Value of the property
	 */
	protected String getProperty(String inKey) {
		return this.fileDetails.getProp(inKey);
	}
	
	/**
	 * @return the otherProps
	 */
	protected Collection<TokenDetailsPair> getOtherProperties() {
		return this.fileDetails.otherProps;
	}
	
	/**
	 * Set the value of a property
	 * @param String key - The name of the property
	 * @param String value - The value of the property
	 */
	protected void setProperty(String inKey, String inValue) {
		this.fileDetails.addProp(inKey, inValue);
	}
	
	////////////////////////////////////////////////////////////////////////////
	//  Getter and Setter methods
	////////////////////////////////////////////////////////////////////////////
	
	public String getKey() {
		return this.fileDetails.getKey();
	}

	void setKey(String inKey) {
		// All of these setters reject null or empty input: they log message 0101.0065 with the
		// field name and throw IllegalArgumentException with the same text.
		if (CollectionUtils.eitherNullOrEmpty(inKey)) {
    		Object[] params = {"alias name"};
    		ICloudStreamsLogger.coreLogger.error("0101.0065", params);
    		LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0065", params);
    		throw new IllegalArgumentException(msg.getMessage());
		}
		this.fileDetails.setKey(inKey);
	}

	public OauthVersion getOauthVersion() {
		return this.fileDetails.getOauthVersion();
	}

	void setOauthVersion(OauthVersion inVersion) {
		if (inVersion == null) {
    		Object[] params = {"OAuth version"};
    		ICloudStreamsLogger.coreLogger.error("0101.0065", params);
    		LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0065", params);
    		throw new IllegalArgumentException(msg.getMessage());
		}
		this.fileDetails.setOauthVersion(inVersion);
	}

	public String getProviderId() {
		return this.fileDetails.getProviderId();
	}

	void setProviderId(String inId) {
		if (CollectionUtils.eitherNullOrEmpty(inId)) {
    		Object[] params = {"provider ID"};
    		ICloudStreamsLogger.coreLogger.error("0101.0065", params);
    		LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0065", params);
    		throw new IllegalArgumentException(msg.getMessage());
		}
		this.fileDetails.setProviderId(inId);
	}

	public String getClientId() {
		return this.fileDetails.getClientId();
	}

	void setClientId(String inId) {
		if (CollectionUtils.eitherNullOrEmpty(inId)) {
    		Object[] params = {"client ID"};
    		ICloudStreamsLogger.coreLogger.error("0101.0065", params);
    		LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0065", params);
    		throw new IllegalArgumentException(msg.getMessage());
		}
		this.fileDetails.setClientId(inId);	
	}

	public String getClientSecret() {
		// Loaded from the secure store on first use and cached; a store failure leaves the field
		// null, and the next call tries again.
		if (this.clientSecret == null) {
			this.clientSecret = BaseOauthAccessDetails.retrieveFromSecuredStore(this.getProperty("packageName"), 
																this.fileDetails.getClientSecretHandle());
		}
		
		// A missing secret comes back as "" rather than null.
		if (this.clientSecret == null) {
			return "";
		} else {
			return this.clientSecret.toString();
		}
	}

	abstract void setClientSecret(String clientSecret);
	
	public String getClientSecretHandle() {
		return this.fileDetails.getClientSecretHandle();
	}

	public void setClientSecretHandle(String clientSecretHandle) {
		this.fileDetails.setClientSecretHandle(clientSecretHandle);
	}

	public String getAccessToken() {
		// Lazy load from the secure store, the same way as the client secret.
		if (this.accessToken == null) {
			this.accessToken = BaseOauthAccessDetails.retrieveFromSecuredStore(this.getProperty("packageName"), 
																this.fileDetails.getAccessTokenHandle());
		}
		
		if (this.accessToken == null) {
			return "";
		}
		return this.accessToken.toString();
	}

	void setAccessToken(String inString) {
		if (CollectionUtils.eitherNullOrEmpty(inString)) {
    		Object[] params = {"access token"};
    		ICloudStreamsLogger.coreLogger.error("0101.0065", params);
    		LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0065", params);
    		throw new IllegalArgumentException(msg.getMessage());
		}
		this.accessToken = new WmSecureString(inString);
	}
	
	public String getAccessTokenHandle() {
		return this.fileDetails.getAccessTokenHandle();
	}

	public void setAccessTokenHandle(String accessTokenHandle) {
		this.fileDetails.setAccessTokenHandle(accessTokenHandle);
	}

	public String getAuthorizationHeaderPrefix() {
		return this.authorizationHeaderPrefix;
	}
	
	public void setAuthorizationHeaderPrefix(String authorizationHeaderPrefix) {
		// A null argument keeps the previous prefix.
		if (authorizationHeaderPrefix != null) {
			this.authorizationHeaderPrefix = authorizationHeaderPrefix;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Common methods
	////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean equals (Object inObj) {
		boolean rc = false;
		// Equality and the hash depend only on fileDetails; secrets, tokens and the header prefix
		// are ignored, and the concrete subclass is not compared.
		if (inObj instanceof BaseOauthAccessDetails) {
			BaseOauthAccessDetails candidate = (BaseOauthAccessDetails) inObj;
			rc = candidate.fileDetails.equals(fileDetails);
		}
		return rc;
	}

	@Override
	public int hashCode () {
		return fileDetails.hashCode();
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Secure store methods
	////////////////////////////////////////////////////////////////////////////

	public void cleanUp() {
		// Both entries are removed independently; a failure is logged and never thrown, so the
		// second removal still runs.
		BaseOauthAccessDetails.removeFromSecuredStore(this.getProperty("packageName"), this.fileDetails.getClientSecretHandle());
    	BaseOauthAccessDetails.removeFromSecuredStore(this.getProperty("packageName"), this.fileDetails.getAccessTokenHandle());
	}

	static WmSecureString retrieveFromSecuredStore(String pkgName, String inHandle) {

		String pwStr = null;
		WmSecureString returnStr = null;

		// Any failure, including a missing "passman" bean, is logged and gives null.
		try {
			pwStr = BaseOauthAccessDetails.getPassMan().retrievePassword(pkgName, inHandle);
			if (pwStr != null) {
				returnStr = new WmSecureString(pwStr);
			} else {
				returnStr = new WmSecureString(inHandle);
			}
		} catch (Exception e) {
			Object[] params = {"retrieve", inHandle, e.getMessage()};
    		ICloudStreamsLogger.coreLogger.error("0101.0063", params, e);
		}
		
        return returnStr;
	}

	static void saveToSecuredStore(String pkgName, String inHandle, String inSecret) {
        // Only save secrets if we are not running an ILive instance
        if (!Server.inILive()) {
        	// Store failures are logged and swallowed, so callers cannot tell whether the save
        	// succeeded.
        	try {
        		BaseOauthAccessDetails.getPassMan().storePassword(pkgName, inHandle, inSecret, null);
        	} catch (Exception e) {
    			Object[] params = {"store", inHandle, e.getMessage()};
        		ICloudStreamsLogger.coreLogger.error("0101.0063", params, e);
        	}
        }
	}

	static void removeFromSecuredStore(String pkgName, String inHandle) {
    	try {
    		BaseOauthAccessDetails.getPassMan().removePassword(pkgName, inHandle);
    	} catch (Exception e) {
			Object[] params = {"remove", inHandle, e.getMessage()};
    		ICloudStreamsLogger.coreLogger.error("0101.0063", params, e);
    	}
	}

	private static IPasswordManager getPassMan() {
		// The "passman" bean must be configured; without it, this throws PGException, which the
		// three store helpers catch and log.
		Object pmObject = ConfigUtil.getInstance().getBean("passman");
		if (pmObject == null) {
			ICloudStreamsLogger.coreLogger.error("0101.0064");
			throw new PGException(ICloudStreamsLogger.CORE_LOG_RES.bundleName(), "0101.0064");
		}
		return (IPasswordManager) pmObject;
	}

	/**
	 * Implemented by inheriting classes to return the expiry time of the credentials.
	 * @return Time value or null if value is not present in the credentials detail retrieved.
	 */
	public abstract Long getExpiresInTime();
	/**
	 * Implemented by inheriting classes to return the error description.
	 * @return Description value or null if value is not present in the credentials detail retrieved.
	 */
	public abstract String getErrorMessage();
	/**
	 * Implemented by inheriting classes to build a request and execute it or any other refresh operation
	 * to refresh/renew the credentials. 
	 * @throws Exception 
	 */
	public abstract void refresh() throws Exception;
	/**
	 * Implemented by inheriting classes to return the transient tokens.
	 */
	public abstract Map<String, WmSecureString> getTransientTokens();
	
	public static String mask(String str) {

		if(str == null || str.isEmpty()) {
			return "";
		} 
		
		// Fill ranges are half-open: "ab" becomes "*b", "abc" becomes "a*c", "abcde" becomes
		// "a**de".
		if(str.length() == 1 || str.length() == 2) {
			return mask(str.toCharArray(),0,1,'*');
		} else if(str.length() == 3 ) {
			return mask(str.toCharArray(),1,2,'*');
		} else if(str.length() == 4 || str.length() == 5) {
			return mask(str.toCharArray(),1,3,'*');
		} else if(str.length() == 6) {
			return mask(str.toCharArray(),2,4,'*');
		} else if(str.length() == 7 || str.length() == 8) {
			return mask(str.toCharArray(),2,5,'*');
		} else if(str.length() == 9 || str.length() == 10) {
			return mask(str.toCharArray(),3,6,'*');
		} else if(str.length() > 10 && str.length() <= 20) {
			// Length 11 to 20 keeps 5 characters at each end with a fixed "*****" between, so
			// "abcdefghijklmno" (15) becomes "abcde*****klmno".
			return (str.substring(0, 5) +"*****"+str.substring(str.length()-5));
		} else if(str.length() > 20 && str.length() <= 40) {
			return (str.substring(0, 10) +"*****"+str.substring(str.length()-10));
		}
		
		// Over 40 characters, three 10-character windows are shown: for length 50 the middle index
		// is 25, giving characters 0-9, 25-34 and 40-49.
		int middleIndex= str.length()/2;

		return (str.substring(0, 10) + "*****" + str.substring(middleIndex,middleIndex+10) + "*****" + str.substring(str.length()-10));
	}
	
	
	/**
	 * Fills the given array in place; fromIndex is inclusive and toIndex exclusive.
	 */
	private static String mask(char[] values, int fromIndex, int toIndex, char maskchar) {
		Arrays.fill(values, fromIndex, toIndex, maskchar);

		return new String(values);
		
	}
}
