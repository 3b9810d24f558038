/*
 * Holds the persisted description of one OAuth configuration: alias key, version, provider and
 * client ids, the handles under which secrets are kept, refresh settings and a set of extra
 * key/value pairs. JAXB maps it to a cloudstreamsOauthDetails element, and with XmlAccessType.NONE
 * only the annotated fields are written, so authHeaderPrefix and connectionNode stay in memory
 * only. The public constructors first run the no-arg constructor so that otherProps exists. They
 * then pass each value through the package-private setters, which reject a null or empty key,
 * provider id, client id or access token handle. Identity rests on the alias key alone.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.pg.util.CollectionUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "cloudstreamsOauthDetails")
@XmlType(name = "CloudstreamsOauthDetailsType")
@XmlAccessorType(XmlAccessType.NONE)
public class OauthFileDetails implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Alias key; the only field that equals and hashCode look at.
     */
    @XmlAttribute
    String           aliasKey;
    @XmlAttribute
    OauthVersion     oauthVersion;
    @XmlAttribute
    String           providerId;
    @XmlAttribute
    String           clientId;
    @XmlAttribute
    String           clientSecretHandle;
    @XmlAttribute    
    String           accessTokenHandle;
    /**
     * Starts as FALSE, but the public setter accepts any Boolean, null included.
     */
    @XmlAttribute
    Boolean                isRefreshAccessToken = Boolean.FALSE;
    @XmlAttribute
    String			 refreshAccessType;		 //Access Type of refresh token api url
    @XmlAttribute
    String			 refreshRequestTypeCustomService;
    /**
     * Written as detailPair elements inside an otherProperties wrapper; the no-arg constructor,
     * which every other constructor runs, creates it as an empty HashSet.
     */
    @XmlElementWrapper(name="otherProperties")
    @XmlElement(name="detailPair")
    Collection<TokenDetailsPair> otherProps;

    /**
     * Not annotated, so under XmlAccessType.NONE JAXB neither writes nor reads it; the same holds
     * for connectionNode.
     */
    String authHeaderPrefix = null;
   
	
	public String getAuthHeaderPrefix() {
		return authHeaderPrefix;
	}

	public void setAuthHeaderPrefix(String authHeaderPrefix) {
		this.authHeaderPrefix = authHeaderPrefix;
	}
	
	
	
	boolean connectionNode=false;	
	
	public boolean isConnectionNode() {
		return connectionNode;
	}

	public void setConnectionNode(boolean connectionNode) {
		this.connectionNode = connectionNode;
	}

	/**
	 * Each validating setter can throw IllegalArgumentException; a blank client secret handle is
	 * skipped instead, leaving that field null.
	 */
	public OauthFileDetails(String     inKey,
                            OauthVersion inVersion,
                            String     inProviderId,
                            String     inClientId,
                            String     inClientSecretHandle,
                            String     inAccessTokenHandle) {
        this();
        setKey(inKey);
        setOauthVersion(inVersion);
        setProviderId(inProviderId);
        setClientId(inClientId);
        setClientSecretHandle(inClientSecretHandle);
        setAccessTokenHandle(inAccessTokenHandle);
    }
    
    /**
     * Same as the six-argument constructor, plus the refresh flag, autoboxed from the primitive
     * argument.
     */
    public OauthFileDetails(String     inKey,
    		OauthVersion inVersion,
    		String     inProviderId,
    		String     inClientId,
    		String     inClientSecretHandle,
    		String     inAccessTokenHandle,
    		boolean isRefreshAccessToken) {
    	this();
    	setKey(inKey);
    	setOauthVersion(inVersion);
    	setProviderId(inProviderId);
    	setClientId(inClientId);
    	setClientSecretHandle(inClientSecretHandle);
    	setAccessTokenHandle(inAccessTokenHandle);
    	setIsRefreshAccessToken(isRefreshAccessToken);
    }


    @Override
	public String toString() {
		// Shows handle names, not secret values. Each pair is followed by a comma, so pairs a and
		// b give "otherProps= [  a, b,]]" and an empty set gives "otherProps= [ ]]".
		String fileDetailsStr= "OauthFileDetails [aliasKey=" + aliasKey + ", oauthVersion=" + oauthVersion
				+ ", providerId=" + providerId + ", clientId=" + clientId + 
				", clientSecretHandle=" + clientSecretHandle+
				", accessTokenHandle=" + accessTokenHandle+ ", isRefreshAccessToken=" + isRefreshAccessToken + 
				
				", otherProps= [ ";
				
		for (Iterator iterator = otherProps.iterator(); iterator.hasNext();) {
			TokenDetailsPair detailPair = (TokenDetailsPair) iterator.next();
			fileDetailsStr += " "+detailPair+",";
		}		
		fileDetailsStr +="]]";
		return fileDetailsStr; 
	}
	
	/**
	 * Copy constructor. Key, version and ids pass through the validating setters, while the two
	 * handles are assigned directly, so a null client secret handle is carried over. Pairs go into
	 * this object's own set, but the pair objects are shared. authHeaderPrefix, connectionNode and
	 * the two refresh type fields are not copied and keep their defaults.
	 */
	OauthFileDetails(OauthFileDetails inDetails) {
        this();
        setKey(inDetails.getKey());
        setOauthVersion(inDetails.getOauthVersion());
        setProviderId(inDetails.getProviderId());
        setClientId(inDetails.getClientId());
        setIsRefreshAccessToken(inDetails.getIsRefreshAccessToken());
        this.clientSecretHandle = inDetails.clientSecretHandle;
        this.accessTokenHandle  = inDetails.accessTokenHandle;
        otherProps.addAll(inDetails.otherProps);
    }
    

    /**
     * Gives JAXB its no-arg constructor and creates the set that addProp, lookup and the copy
     * constructor rely on.
     */
    protected OauthFileDetails() {
        otherProps = new HashSet<TokenDetailsPair>();
    }


    public String getKey() {
        return aliasKey;
    }


    /**
     * Package-private, so outside the package the key is fixed after construction; changing it
     * changes equals and hashCode.
     */
    void setKey(String inKey) {
        if (CollectionUtils.eitherNullOrEmpty(inKey)) {
            throw new IllegalArgumentException();
        }

        this.aliasKey = inKey;
    }


    public OauthVersion getOauthVersion() {
        return oauthVersion;
    }


    void setOauthVersion(OauthVersion inVersion) {
        if (inVersion == null) {
            throw new IllegalArgumentException();
        }

        this.oauthVersion = inVersion;
    }


    public String getProviderId() {
        return providerId;
    }


    void setProviderId(String inId) {
        if (CollectionUtils.eitherNullOrEmpty(inId)) {
            throw new IllegalArgumentException();
        }

        this.providerId = inId;
    }


    public String getClientId() {
        return clientId;
    }


    void setClientId(String inId) {
        if (CollectionUtils.eitherNullOrEmpty(inId)) {
            throw new IllegalArgumentException();
        }

        this.clientId = inId;
    }
    
    public String getClientSecretHandle() {
        return clientSecretHandle;
    }
    
    void setClientSecretHandle(String inHandle) {
    	// An empty client secret handle is tolerated and simply ignored
    	if (CollectionUtils.eitherNullOrEmpty(inHandle)) {
          return;      	
        }
        this.clientSecretHandle = inHandle;
    }

    
    public String getAccessTokenHandle() {
        return accessTokenHandle;
    }

    void setAccessTokenHandle(String inHandle) {
        if (CollectionUtils.eitherNullOrEmpty(inHandle)) {
            throw new IllegalArgumentException();
        }

        this.accessTokenHandle = inHandle;
    }
    
    public Boolean getIsRefreshAccessToken() {
		return isRefreshAccessToken;
	}

	public void setIsRefreshAccessToken(Boolean isRefreshAccessToken) {
		this.isRefreshAccessToken = isRefreshAccessToken;
	}
	
    /**
     * A null or empty key returns null without scanning; otherwise the result is the matching
     * value, or null when no pair has that key.
     */
    public String getProp(String inKey) {
        return ((CollectionUtils.eitherNullOrEmpty(inKey)) ? null : this.lookup(inKey));
    }
    
    /**
     * Does not stop at a match, so when several pairs share a key the one iterated last wins;
     * HashSet order is undefined, so which one that is is not fixed.
     */
    private String lookup(String inKey) {
    	Iterator<TokenDetailsPair> allProperties = this.otherProps.iterator();
    	String returnString = null;
    	while (allProperties.hasNext()) {
    	    			
			TokenDetailsPair nextPair = allProperties.next();
			if (inKey.equals(nextPair.getKey()))
				returnString = nextPair.getValue();
		}
		return returnString;
    }


    /**
     * A null key or value is dropped silently; whether a second pair with an existing key is kept
     * depends on how TokenDetailsPair defines equality.
     */
    public void addProp(String inKey, String inValue) {
        if ((inKey != null) && (inValue != null)) {
            otherProps.add(new TokenDetailsPair(inKey, inValue));
        }
    }
    
	 @Override
	 public boolean equals(Object inObj) {
	    boolean rc = false;
	        
	    if (inObj instanceof OauthFileDetails) {
	        OauthFileDetails candidate = (OauthFileDetails) inObj;
	            
	        rc = candidate.getKey().equals(this.aliasKey);
	    }

	    return rc;
	 }  
	 
	 @Override
	 public int hashCode() {
	     // Matches equals, since both use only aliasKey.
	     return this.aliasKey.hashCode();
	 }

	 public String getRefreshAccessType() {
		return refreshAccessType;
	}

	 public void setRefreshAccessType(String refreshUrlAccessType) {
		this.refreshAccessType = refreshUrlAccessType;
	}

    public String getRefreshRequestTypeCustomService() {
		return refreshRequestTypeCustomService;
	}

	public void setRefreshRequestTypeCustomService(
			String refreshAccessTypeCustomService) {
		this.refreshRequestTypeCustomService = refreshAccessTypeCustomService;
	}
	
}
