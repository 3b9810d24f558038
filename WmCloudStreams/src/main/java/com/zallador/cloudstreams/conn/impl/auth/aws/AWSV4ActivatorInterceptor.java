/*
 * Copies the bucket region that an S3 response reports in its x-amz-bucket-region header into the
 * AWS auth tokens held in the HTTP context under "aws.authTokens", and clears it again afterwards.
 * preActivateInterceptor sets the region only for the s3 service and only when the tokens are
 * AWSAuthTokensS4. postActivateInterceptor resets the region to an empty string, and throws when
 * the tokens are of any other type or absent.
 */
package com.zallador.cloudstreams.conn.impl.auth.aws;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.impl.auth.DefaultActivatorInterceptor;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * AWS V4 Auth Interceptor
 */
public class AWSV4ActivatorInterceptor extends DefaultActivatorInterceptor {

	private static final String S3 = "s3";
	private static final String X_AMZ_BUCKET_REGION = "x-amz-bucket-region";
	/**
	 * Service name read from the tokens by the last preActivateInterceptor call; null before the
	 * first call.
	 */
	private String awsServiceName = null;
	
	public AWSV4ActivatorInterceptor(HttpContext httpContext,
			HttpResponse response, HttpUriRequest uriRequest,
			URI targetURI) {
		super(httpContext, response, uriRequest,
				targetURI);
	}

	@Override
	public void preActivateInterceptor() throws Exception {

		AWSAuthTokens tokens = (AWSAuthTokens) httpContext
				.getAttribute("aws.authTokens");
		awsServiceName = tokens.getService();
		if (S3.equals(awsServiceName)) {
			//Extract the region from the response header each time and store it in the auth tokens
			if (response.getFirstHeader(X_AMZ_BUCKET_REGION) == null) {
				// Without the header there is no region to store, so activation stops with an
				// exception that carries a resource message.
				String errorMessage = ConnectionFactoryLogger.getInstance()
						.getResourceMessage("0300.0142", null);
				throw new Exception(errorMessage);
			}	
			String region = response.getFirstHeader(X_AMZ_BUCKET_REGION).getValue();
			Object tokenObj = httpContext.getAttribute("aws.authTokens");
			AWSAuthTokensS4 authTokens = null;
			// Tokens of another AWSAuthTokens type are left unchanged, because the redirected
			// region is kept only on AWSAuthTokensS4.
			if (tokenObj instanceof AWSAuthTokensS4) {
				authTokens = (AWSAuthTokensS4) tokenObj;
				authTokens.setRedirectedRegion(region);
			}
		}

	}

	@Override
	public void postActivateInterceptor() throws Exception {
		Object tokenObj = httpContext.getAttribute("aws.authTokens");
		AWSAuthTokensS4 authTokens = null;
		if (tokenObj instanceof AWSAuthTokensS4) {
			authTokens = (AWSAuthTokensS4) tokenObj;
			authTokens.setRedirectedRegion("");
		}else{
			String errorMessage = ConnectionFactoryLogger.getInstance()
					.getResourceMessage("0300.0143", null);
			throw new Exception(errorMessage);
		}
	}
}
