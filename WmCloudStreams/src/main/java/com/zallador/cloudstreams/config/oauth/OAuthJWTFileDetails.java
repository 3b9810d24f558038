/*
 * Holds the stored details of a JWT-based OAuth 2.0 connection, adding issuer and subject XML
 * attributes to OauthFileDetails for JAXB. The public constructor fixes oauthVersion to V20_JWT,
 * and the copy constructor duplicates another instance field by field. Both start from the
 * protected no-arg constructor, which JAXB also needs, and which gives otherProps a fresh empty
 * set.
 */
package com.zallador.cloudstreams.config.oauth;

import java.io.Serializable;
import java.util.HashSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "cloudstreamsOauthDetails")
@XmlType(name = "CloudstreamsOauthDetailsType")
@XmlAccessorType(XmlAccessType.NONE)
public class OAuthJWTFileDetails extends OauthFileDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		// Each otherProps entry is followed by a comma, so a non-empty set makes the text end in
		// ',]]' and an empty one in '[ ]]'.
		String fileDetailsStr ="OauthFileDetails [aliasKey="+aliasKey+", oauthVersion="+oauthVersion
				+", providerId="+providerId+", issuer="+issuer+", subject="+subject+", accessTokenHandle="
				+accessTokenHandle+", otherProps= [ ";
		for ( TokenDetailsPair detailPair : otherProps ) {
			fileDetailsStr += " "+detailPair+",";
		}
		fileDetailsStr += "]]";
		return fileDetailsStr;
	}

	@XmlAttribute
	String issuer;

	@XmlAttribute
	String subject;

	/**
	 * Creates JWT details for the given alias key.
	 */
	public OAuthJWTFileDetails(String inKey, String inProviderId,
			String inIssuer, String inSubject, String inAccessTokenHandle) {
		// this() must run first so that otherProps is created; oauthVersion is set to V20_JWT
		// whatever the arguments are.
		this();
		setKey(inKey);
		setOauthVersion(OauthVersion.V20_JWT);
		setProviderId(inProviderId);
		setIssuer(inIssuer);
		setSubject(inSubject);
		setAccessTokenHandle(inAccessTokenHandle);
	}

	/**
	 * Copy constructor
	 * 
	 * @param inDetails to be copied.
	 */
	OAuthJWTFileDetails(OAuthJWTFileDetails inDetails) {
		this();
		setKey(inDetails.getKey());
		setOauthVersion(inDetails.getOauthVersion());
		setProviderId(inDetails.getProviderId());
		setIssuer(inDetails.getIssuer());
		setSubject(inDetails.getSubject());
		setAccessTokenHandle(inDetails.getAccessTokenHandle());
		// Only the set is new; its TokenDetailsPair entries are shared with the source.
		this.otherProps.addAll(inDetails.otherProps);
	}

	/**
	 * The only place otherProps is created, so every construction path passes through here.
	 */
	protected OAuthJWTFileDetails() {
		this.otherProps = new HashSet<TokenDetailsPair>();
	}

	/**
	 * @return the issuer
	 */
	public String getIssuer() {
		return issuer;
	}

	/**
	 * @param issuer the issuer to set
	 */
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}


}
