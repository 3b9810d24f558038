package com.zallador.cloudstreams.conn.impl.auth.aws;

import com.zallador.cloudstreams.conn.impl.auth.AuthSchemeType;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * AWS authentication tokens
 *
 */
public class AWSAuthTokens implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The signing code writes derived values back into these fields: algorithm, service, timestamp
	 * and signature.
	 */
	protected String algorithm = null ;
	protected String service = null;
	protected Calendar timestamp = null ;
	protected String apiVersion = null ;
	protected String accessKey = null ;
	protected String secretKey = null ;
	protected String region = null ;
	protected String terminationString = null ;
	protected String signature = null ;	
	/** Query string parameters of the request, name to values; they become the canonical query string. */
	protected Map<String, List<String>> queryStringParams = null ;
	
	/**
	 * Validation is on by default. When it is off, the signing code derives no defaults.
	 */
	protected boolean validate = true ;
	protected AuthSchemeType authSchemeType = null ;
	
	/**
	 * This is a Mac algorithm name, not the "AWS4-HMAC-SHA256" label used in the string to sign.
	 */
	public static final String DEFAULT_SIGNATURE_METHOD = "HmacSHA256" ;
	public static final String DEFAULT_TERMINATION_STRING = "aws4_request" ;
	
	/**
	 * Create a new AWSAuthTokens object. Token will be validated just before applying the authentication scheme.
	 */
	public AWSAuthTokens() { this.validate = true ; }
	
	/**
	 * Create a new AWSAuthTokens object
	 * @param validateParameters <code>true</code> if parameters should be validated, else <code>false</code> 
	 */
	public AWSAuthTokens(boolean validateParameters) { this.validate = validateParameters ; }
	
	/**
	 * @return the signing algorithm
	 */
	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * @param algorithm the signing algorithm
	 */
	public void setAlgorithm(String algorithm) {
		// Passing null stores HmacSHA256 instead, but an empty string is stored as given.
		if(algorithm == null) { algorithm = DEFAULT_SIGNATURE_METHOD ; }
		this.algorithm = algorithm;
	}
	
	/**
	 * @return the AWS service
	 */
	public String getService() {
		return service;
	}

	/**
	 * @param service the AWS service
	 */
	public void setService(String service) {
		this.service = service;
	}

	/**
	 * @return the timestamp of the signature
	 */
	public Calendar getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp the timestamp of the signature
	 */
	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the AWS API version
	 */
	public String getApiVersion() {
		return apiVersion;
	}
	
	/**
	 * @param apiVersion the AWS API version
	 */
	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	/**
	 * @return the AWS access key
	 */
	public String getAccessKey() {
		return accessKey;
	}
	
	/**
	 * @param accessKey the AWS access key
	 */
	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	/**
	 * @return the AWS secret key
	 */
	public String getSecretKey() {
		return secretKey;
	}

	/**
	 * @param secretKey the AWS secret key
	 */
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	/**
	 * @return the region to apply the signature on
	 */
	public String getRegion() {
		return region;
	}
	
	/**
	 * @param region the region to apply the signature on
	 */
	public void setRegion(String region) {
		this.region = region;
	}
	
	/**
	 * @return the URI termination string
	 */
	public String getTerminationString() {
		// The getter fills the field on first read, so aws4_request becomes the stored value.
		if(terminationString == null) { terminationString = DEFAULT_TERMINATION_STRING ; }
		return terminationString;
	}
	
	/**
	 * @param terminationString the URI termination string
	 */
	public void setTerminationString(String terminationString) {
		this.terminationString = terminationString;
	}
	
	/**
	 * @return the generated signature 
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * @param signature the generated signature
	 */
	public void setSignature(String signature) {
		this.signature = signature ;
	}
	
	public Map<String, List<String>> getQueryStringParams() {
		return queryStringParams;
	}

	public void setQueryStringParams(Map<String, List<String>> queryStringParams) {
		this.queryStringParams = queryStringParams;
	}

	/**
	 * @return the Auth scheme type
	 */
	public AuthSchemeType getAuthSchemeType() {
		return authSchemeType;
	}
	/**
	 * @param authSchemeType the Auth scheme type
	 */
	public void setAuthSchemeType(AuthSchemeType authSchemeType) {
		this.authSchemeType = authSchemeType;
	}

	/**
	 * @return <code>true</code> if tokens must be validated
	 */
	public boolean isValidate() {
		return validate;
	}

	/**
	 * @param validate <code>true</code> if tokens must be validated
	 */
	public void setValidate(boolean validate) {
		this.validate = validate;
	}
	
	
}
