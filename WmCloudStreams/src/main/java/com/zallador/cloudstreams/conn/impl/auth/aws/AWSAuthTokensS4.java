package com.zallador.cloudstreams.conn.impl.auth.aws;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * Container for AWS elements used during authentication process.
 * 
 * This is intended to support:
 * service: S3
 * signature: V4
 *
 */
public class AWSAuthTokensS4 extends AWSAuthTokens implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The "name" of the bucket to use for this connection.
	 */
	protected String bucket = null;
	
	/**
	 * The redirected region for this connection. When set, it takes precedence
	 * over the configured region.
	 */
	protected String redirectedRegion = null;
	
	/**
	 * The public constructor is used with the resource annotation setup.
	 * The object will be mandatory checked.
	 */
	public AWSAuthTokensS4() {
		super();
		// Validation is on for this constructor; the validate flag belongs to the parent class.
		validate = true;
	}
	
	/**
	 * Creates the tokens with the supplied validation setting.
	 * 
	 * @param validateParameters
	 *            True if the parameters should be validated.
	 */
	public AWSAuthTokensS4(boolean validateParameters) {
		super();
		validate = validateParameters;
	}
	
	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public String getRedirectedRegion() {
		return redirectedRegion;
	}

	public void setRedirectedRegion(String redirectedRegion) {
		this.redirectedRegion = redirectedRegion;
	}
	
	@Override
	public String getRegion() {
		// Precedence: a non-empty redirected region, then the configured region, then "us-east-1".
		// Empty strings count as unset.
		if (!StringUtils.isEmpty(getRedirectedRegion())) {
			return redirectedRegion;
		}
		if (StringUtils.isEmpty(region)) {
			return "us-east-1"; // Default when no region is configured.
		}
		return region;
	}
}
