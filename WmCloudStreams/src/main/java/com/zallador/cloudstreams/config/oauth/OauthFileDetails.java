/*
 * Holds the stored configuration of one OAuth connection: alias key, OAuth version, provider and
 * client ids, handles to the client secret and access token, refresh settings, and a set of extra
 * key/value pairs. The same object is written as XML through JAXB and as a Java-serialized object.
 * The setters used by the constructors check required values and throw IllegalArgumentException on
 * null or empty input; only the client secret handle may be left unset. A transient concurrent map
 * keeps secure tokens in memory by handle and is rebuilt empty after Java deserialization.
 * Equality and hashing depend only on the alias key.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.WmSecureString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With XmlAccessType.NONE only annotated members reach the XML, so authHeaderPrefix,
 * passmanHandles and connectionNode are left out of the XML form. They are not transient, so Java
 * serialization still carries them.
 */
@XmlRootElement(name="cloudstreamsOauthDetails")
@XmlType(name="CloudstreamsOauthDetailsType")
@XmlAccessorType(XmlAccessType.NONE)
public class OauthFileDetails implements Serializable
{

	//////////////////////////////////////////////////////////////////
	/////////////////////            Constants          /////////////
	//////////////////////////////////////////////////////////////////
	
	private static final long serialVersionUID = 1L;

	
	//////////////////////////////////////////////////////////////////
	/////////////////////     Data Definitions          //////////////
	//////////////////////////////////////////////////////////////////
	
	@XmlAttribute
	String aliasKey;
	
	@XmlAttribute
	OauthVersion oauthVersion;

	@XmlAttribute
	String providerId;

	@XmlAttribute
	String clientId;

	@XmlAttribute
	String clientSecretHandle;

	@XmlAttribute
	String accessTokenHandle;
	
	/**
	 * Boxed default of FALSE; the public setter accepts null, so getIsRefreshAccessToken can
	 * return null.
	 */
	@XmlAttribute
	Boolean isRefreshAccessToken =  Boolean.FALSE;
	
	@XmlAttribute
	String refreshAccessType;
	
  @XmlAttribute
  String refreshRequestTypeCustomService;
	
  /**
   * Written as an otherProperties element wrapping detailPair children; the protected no-arg
   * constructor creates it as a HashSet, which every other constructor reaches through this().
   */
  @XmlElementWrapper(name="otherProperties")
  @XmlElement(name="detailPair")
  Collection<TokenDetailsPair> otherProps;
  
  String authHeaderPrefix = null;
  
  String[] passmanHandles = null;
  
  /**
   * Keyed by handle and never serialized, so secure values exist only in the running JVM;
   * ConcurrentHashMap allows access from several threads without extra locking.
   */
  private transient Map<String, WmSecureString> tokenStore = new ConcurrentHashMap<>();

  /**
   * Java deserialization skips field initializers and leaves transient fields null. Without
   * re-creating the map here, getSecureToken and setSecureToken would throw NullPointerException
   * on a deserialized object.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    tokenStore = new ConcurrentHashMap<>();
  }

  public String getAuthHeaderPrefix() {
    return authHeaderPrefix;
  }
  public void setAuthHeaderPrefix(String authHeaderPrefix) {
    this.authHeaderPrefix = authHeaderPrefix;
  }

boolean connectionNode = false;
  
  public boolean isConnectionNode() {
    return connectionNode;
  }

  public void setConnectionNode(boolean connectionNode) {
    this.connectionNode = connectionNode;
  }

  public WmSecureString getSecureToken(String handle) {
    return tokenStore.get(handle);
  }
  
  /**
   * ConcurrentHashMap rejects null keys and values, so a null handle or secret is ignored instead
   * of throwing.
   */
  public void setSecureToken(String handle, WmSecureString secret) {
    if (Objects.nonNull(handle) && Objects.nonNull(secret)) {
      tokenStore.put(handle, secret);
    }
  }

  //////////////////////////////////////////////////////////////////
	/////////////////////           Constructors        //////////////
	//////////////////////////////////////////////////////////////////
	
	public OauthFileDetails(	String inKey,
													OauthVersion inVersion,
													String inProviderId,
													String inClientId,
													String inClientSecretHandle,
													String inAccessTokenHandle)
	{
		// this() has to run first so otherProps exists before any other step. The setters then
		// check the arguments in order and throw on the first invalid one.
		this();
				
		setKey(inKey);
		setOauthVersion(inVersion);
		setProviderId(inProviderId);
		setClientId(inClientId);
		setClientSecretHandle(inClientSecretHandle);
		setAccessTokenHandle(inAccessTokenHandle);
	}
	
	public OauthFileDetails(	String inKey,
			OauthVersion inVersion,
			String inProviderId,
			String inClientId,
			String inClientSecretHandle,
			String inAccessTokenHandle,
			boolean isRefreshAccessToken)
			{
			this();
			
			setKey(inKey);
			setOauthVersion(inVersion);
			setProviderId(inProviderId);
			setClientId(inClientId);
			setClientSecretHandle(inClientSecretHandle);
			setAccessTokenHandle(inAccessTokenHandle);
			// The only difference from the constructor above is the refresh flag; the primitive
			// argument is boxed, so the flag is never null here.
			setIsRefreshAccessToken(isRefreshAccessToken);
			}

	
	/**
	 * Copy constructor. The two handles are assigned directly, not through the setters, so a null
	 * handle in the source is copied without an exception. Fields not named here, including the
	 * token store, keep their defaults.
	 */
	OauthFileDetails(OauthFileDetails inDetails)
	{
		this();
		
		setKey(inDetails.getKey());
		setOauthVersion(inDetails.getOauthVersion());
		setProviderId(inDetails.getProviderId());
		setClientId(inDetails.getClientId());
		setIsRefreshAccessToken(inDetails.getIsRefreshAccessToken());
		setRefreshAccessType(inDetails.getRefreshAccessType());
		setRefreshRequestTypeCustomService(inDetails.getRefreshRequestTypeCustomService());
		clientSecretHandle =	inDetails.clientSecretHandle;
		accessTokenHandle = inDetails.accessTokenHandle;
		// Copies the pair references into this object's own set, so adding pairs later does not
		// change the source's set.
		otherProps.addAll(inDetails.otherProps);
	}
	
	protected OauthFileDetails()
	{
		otherProps = new HashSet<TokenDetailsPair>();
	}
	
	//////////////////////////////////////////////////////////////////
	/////////////////////         Accessors           //////////////
	//////////////////////////////////////////////////////////////////
	
	public String getKey()
	{
		return(aliasKey);
	}
	
	void setKey(String inKey)
	{
		// Throws instead of storing, because equals and hashCode dereference aliasKey.
		if(CollectionUtils.eitherNullOrEmpty(inKey))
		{
			throw(new IllegalArgumentException("Alias key can not be null or empty"));
		}
		aliasKey = inKey;
	}
	
	public OauthVersion getOauthVersion()
	{
		return(oauthVersion);
	}
	
	void setOauthVersion(OauthVersion inVersion)
	{
		if(inVersion == null)
		{
			throw(new IllegalArgumentException("OAuth version can not be null or empty"));
		}
		oauthVersion = inVersion;
	}
	
	public String getProviderId()
	{
		return(providerId);
	}
	
	void setProviderId(String inId)
	{
		if(CollectionUtils.eitherNullOrEmpty(inId))
		{
			throw(new IllegalArgumentException("Provider Id can not be null or empty"));
		}
		providerId = inId;
	}
	
	public String getClientId()
	{
		return(clientId);
	}
	
	void setClientId(String inId)
	{
		if(CollectionUtils.eitherNullOrEmpty(inId))
		{
			throw(new IllegalArgumentException("Consumer Id can not be null or empty"));
		}
		clientId = inId;
	}
	
	public String getClientSecretHandle()
	{
		return(clientSecretHandle);
	}
	
	void setClientSecretHandle(String inHandle)
	{
		if(CollectionUtils.eitherNullOrEmpty(inHandle) == true)
		{
			// a missing client secret handle is accepted and left unset
			return;

		}
		clientSecretHandle = inHandle;
	}
	
	public String getAccessTokenHandle()
	{
		return(accessTokenHandle);
	}
	
	void setAccessTokenHandle(String inHandle)
	{
		if(CollectionUtils.eitherNullOrEmpty(inHandle))
		{
			throw(new IllegalArgumentException("Access Token handle can not be null or empty"));
		}
		accessTokenHandle = inHandle;
	}
	
	public Boolean getIsRefreshAccessToken()
	{
		return(isRefreshAccessToken);
	}
	
	public void setIsRefreshAccessToken(Boolean isRefreshAccessToken)
	{
		this.isRefreshAccessToken = isRefreshAccessToken;
	}
	
	public String getProp(String inKey)
	{
		// A null or empty key gives "", while a key that is absent gives null from lookup, so
		// callers must handle both results.
		return((CollectionUtils.eitherNullOrEmpty(inKey)) ? "" : lookup(inKey));
	}
	
	private String lookup(String inKey)
	{
		String returnString = null;
		// Linear scan with no early exit. If several pairs share a key, the last one visited wins,
		// and HashSet iteration order is unspecified.
		for(TokenDetailsPair nextPair:otherProps)
		{
			if(inKey.equals(nextPair.getKey()))
			{
				returnString = nextPair.getValue();
			}
		}
		return(returnString);
	}
	
	public void addProp(String inKey, String inValue)
	{
		// A pair with a null key or value is dropped silently instead of being stored.
		if((inKey != null) && (inValue != null))
		{
			otherProps.add(new TokenDetailsPair(inKey, inValue));
		}
	}
	
	//////////////////////////////////////////////////////////////////
	/////////////////////      Public Methods         //////////////
	//////////////////////////////////////////////////////////////////
	
	@Override
	public boolean equals(Object inObj)
	{
		boolean rc = false;
		if(inObj instanceof OauthFileDetails)
		{
			OauthFileDetails candidate = (OauthFileDetails) inObj;
			// Only the alias key is compared, so two details with the same alias but different
			// provider or handles are equal. This matches hashCode below.
			rc = candidate.getKey().equals(aliasKey);
		}
		return(rc);
	}
	
	public int hashCode()
	{
		return(aliasKey.hashCode());
	}
	
	public String getRefreshAccessType()
	{
		return this.refreshAccessType;
	}
	
	public void setRefreshAccessType(String refreshUrlAccessType)
	{
		this.refreshAccessType = refreshUrlAccessType;
	}

  public String getRefreshRequestTypeCustomService()
  {
    return this.refreshRequestTypeCustomService; 
  }
  
  public void setRefreshRequestTypeCustomService(String refreshAccessTypeCustomService)
  {
    this.refreshRequestTypeCustomService = refreshAccessTypeCustomService;
 
  }

  public String[] getPassmanHandles(){
    return passmanHandles;
  }
  
  public void setPassmanHandles(String[] passmanHandles){
    this.passmanHandles = passmanHandles;
  }

  @Override
  public String toString() {
    // Shows the handles, not secret values. Each pair is followed by a comma, so two pairs a and b
    // give "otherProps= [  a, b,]]".
    String fileDetailsStr = "OauthFileDetails [aliasKey=" 
                                    + aliasKey + ", oauthVersion=" 
                                    + oauthVersion + ", providerId=" 
                                    + providerId + ", clientId=" 
                                    + clientId + ", clientSecretHandle=" 
                                    + clientSecretHandle + ", accessTokenHandle=" 
                                    + accessTokenHandle + ", isRefreshAccessToken=" 
                                    + isRefreshAccessToken + ", otherProps= [ ";

    for(TokenDetailsPair detailPair: otherProps) {
      fileDetailsStr += " " + detailPair + ",";

    }
    fileDetailsStr += "]" + "]";

    return fileDetailsStr;
  }
}
