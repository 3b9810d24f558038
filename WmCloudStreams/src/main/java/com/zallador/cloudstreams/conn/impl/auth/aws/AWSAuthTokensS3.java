package com.zallador.cloudstreams.conn.impl.auth.aws;

import java.io.Serializable;

/**
 * AWS authentication tokens that define/record the AWS S3 specific security related tokens
 *
 */
public class AWSAuthTokensS3 extends AWSAuthTokens implements Serializable {

	private static final long serialVersionUID = 1L;
	protected String bucket = null ;
	
	/**
	 * Create a new AWSAuthTokens for S3 object. Token will be validated just before applying the authentication scheme.
	 */
	public AWSAuthTokensS3() { super(); validate = true ;}
	
	/**
	 * Create a new AWSAuthTokens for S3 object
	 * @param validateParameters <code>true</code> if parameters should be validated, else <code>false</code> 
	 */
	public AWSAuthTokensS3(boolean validateParameters) { super(validateParameters); }
	
	/**
	 * @return the AWS S3 bucket name
	 */
	public String getBucket() {
		return bucket;
	}
	
	/**
	 * @param bucket the AWS S3 bucket name
	 */
	public void setBucket(String bucket) {
		this.bucket = bucket;
	}
}
