/*
 * Holds the stored details of a JWT client-assertion OAuth 2.0 connection and maps them to XML
 * through JAXB, under the same root element and type name as its parent. Because the access type
 * is NONE, only annotated members are mapped. issuer and subject are redeclared as attributes that
 * hide the parent's fields, and the overriding accessors read and write only these copies. Every
 * constructor runs the protected no-arg one, which gives otherProps a fresh set.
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
public class OAuthJWTClientAssertionFileDetails extends OAuthJWTFileDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		// Same layout as the parent's text but labelled with this class's name; each otherProps
		// entry is followed by a comma, so one entry p gives 'otherProps= [  p,]]'.
		String fileDetailsStr ="OAuthJWTClientAssertionFileDetails [aliasKey="+aliasKey+", oauthVersion="+oauthVersion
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
	 * Creates JWT client assertion details for the given alias key.
	 */
	public OAuthJWTClientAssertionFileDetails(String inKey, String inProviderId,
			String inIssuer, String inSubject, String inAccessTokenHandle) {
		// this() runs first so that otherProps exists before any setter runs.
		this();
		setKey(inKey);
		setOauthVersion(OauthVersion.V20_JWT_CLIENT_ASSERTION);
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
	OAuthJWTClientAssertionFileDetails(OAuthJWTClientAssertionFileDetails inDetails) {
		this();
		setKey(inDetails.getKey());
		// The version is copied rather than forced, so a copy keeps whatever version the source
		// held.
		setOauthVersion(inDetails.getOauthVersion());
		setProviderId(inDetails.getProviderId());
		setIssuer(inDetails.getIssuer());
		setSubject(inDetails.getSubject());
		setAccessTokenHandle(inDetails.getAccessTokenHandle());
		// Copies the entries into a new set; the TokenDetailsPair objects themselves are shared
		// with the source.
		this.otherProps.addAll(inDetails.otherProps);
	}

	/**
	 * Replaces the set already created by the parent's no-arg constructor; JAXB needs a no-arg
	 * constructor to unmarshal.
	 */
	protected OAuthJWTClientAssertionFileDetails() {
		this.otherProps = new HashSet<TokenDetailsPair>();
	}

	/**
	 * @return the issuer
	 */
	@Override
	public String getIssuer() {
		return issuer;
	}

	/**
	 * @param issuer the issuer to set
	 */
	@Override
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	/**
	 * @return the subject
	 */
	@Override
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject the subject to set
	 */
	@Override
	public void setSubject(String subject) {
		this.subject = subject;
	}


}
