package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Creates an Oauth 1.0 header based on an OauthAccessDetails instance.
 */
public class OAuthorizationHeaderFactory {
	/**
	 * Written into every header as oauth_signature_method; OAuth10SignatureUtil receives only the
	 * signing key, so it is not told which method this names.
	 */
	private static final String METHOD="HMAC-SHA1";
	
	public static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
	public static final String CONTENT_TYPE = "Content-Type";

	
	
	/** The generator. */
	private SecureRandom secureRandom = null;

	private String aliasName;

	private BaseOauthAccessDetails details;
	
    /** the auth name. */
    public static final String AUTH_NAME = "oauth_1.0a";

	
	/**
	 * Setup with the alias name.
	 * @param inAliasName Utilized to retrieve the full details.
	 */
	public OAuthorizationHeaderFactory(String inAliasName) {
		aliasName = inAliasName;
	}


	/**
	 * Creates a header from the header prefix and the access token of the alias.
	 * 
	 * @return The value for use in the 'Authorization' header.
	 */
	public String headerFor() {
		// The token comes from a fresh lookup on each call, while the prefix comes from the
		// details cached on first use by getDetails.
		BaseOauthAccessDetails details = lookupAlias(aliasName);
		return getOAuthHeaderPrefix() + details.getAccessToken();
	}


	/**
	 * Creates the Oauth 1.0 header. 
	 * <p>
	 * The header is created using the signing key.  
	 * <p>
	 * Use this method when the body and query parameters are known ahead of time.
	 * 
	 * @param inRequest Contains the request info.
	 * @param inSigningKey The value used as the HMAC_SHA1 key when signing the header.
	 * @return The value for use in the 'Authorization' header.
	 * @throws IOException If there is a problems with getting the entity content.
	 * @throws NoSuchAlgorithmException for problems setting up the signer
	 * @throws InvalidKeyException for problems setting up the signer
	 */
	public String headerFor(RequestInfo inRequest, String inSigningKey) throws IOException, NoSuchAlgorithmException, InvalidKeyException {

		// A TreeSet keeps the parameters in EncodedParam's own order, which is the order both the
		// signature and the header see. Entries that compare equal collapse into one.
		TreeSet<EncodedParam> params = new TreeSet<EncodedParam>();
		
		// Get the parameters.
		Collection<EncodedParam> bodyParams = parseBodyParams(inRequest.getHttpHeaderValue(CONTENT_TYPE), inRequest.getEntity());
		params.addAll(bodyParams);
		
		String reqUri = inRequest.getRequestUri();
		RequestUrlInfo urlInfo = parseQueryParams(reqUri);
		params.addAll(urlInfo.encParams);
		
		// Add oauth parameters
		String httpMethod = inRequest.getMethod();
		// The body and query parameters must already be in the set here, because the signature
		// covers them. They are removed only afterwards, so the header carries just the oauth_
		// parameters.
		populateParams(params, httpMethod, urlInfo.baseUrl, inSigningKey);
		params.removeAll(bodyParams);
		params.removeAll(urlInfo.encParams);
		String auth = createAuthHeader(params);
		
		if (ICloudStreamsLogger.coreLogger.isTraceEnabled())
			ICloudStreamsLogger.coreLogger.trace("0101.0300", new Object[] {auth});
		
		return auth;
	}

	/**
	 * Refreshes the details.
	 */
	public void refresh() {
		// Only V20 details can be refreshed. Any other version is logged as a warning and left
		// unchanged.
		BaseOauthAccessDetails details = lookupAlias(aliasName);
		OauthVersion version = details.getOauthVersion();
		if (version == OauthVersion.V20) {
			OauthV20AccessDetails v20Details = (OauthV20AccessDetails)details; // a downcast
			refresh(v20Details);
		} else {
			Object[] params = new Object[] {aliasName, version};
			ICloudStreamsLogger.coreLogger.warn("0101.0085", params);
		}
		
	}


	/**
	 * Does the work of refreshing. 
	 * 
	 * @param inDetails Do the work on this instance.
	 */
	private void refresh(OauthV20AccessDetails inDetails) {

		// An exception from the refresh or from updating the manager is logged and swallowed, so
		// the caller gets no failure signal.
		try {
			inDetails.refresh();
			getOauthDetailsManager().updateDetails(inDetails);
		} catch (Exception e) {
			Object[] params = new Object[] {inDetails.getKey(), e.getClass().getName(), e.getLocalizedMessage()};
			ICloudStreamsLogger.coreLogger.error("0101.0086", params);
		}
		
	}

	/**
	 * Gets the alias for lookup from this manager
	 * @param inAliasName The alias to look up.
	 * @return The details registered under the alias.
	 * @throws IllegalArgumentException is thrown if alias not found in manager
	 */
	private BaseOauthAccessDetails lookupAlias(String inAliasName) {
		OauthAccessDetailsManager mgr = getOauthDetailsManager();
		BaseOauthAccessDetails newDetails = mgr.lookupDetails(inAliasName);
		// An unknown alias is logged and turned into an IllegalArgumentException carrying the same
		// localized message.
		if (newDetails == null) {
			Object[] params = new Object[] {inAliasName};
			ICloudStreamsLogger.coreLogger.error("0101.0083", params);
			LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0083", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		return newDetails;
	}


	/**
	 * Returns the bean manager for oauth
	 * @return the manager
	 */
	private OauthAccessDetailsManager getOauthDetailsManager() {
		Object mgrObj = ConfigUtil.getInstance().getBean(OauthAccessDetailsManager.DEFAULT_NAME);
		// If no manager bean is registered under DEFAULT_NAME, that is an
		// IllegalArgumentException, not a null return.
		if (mgrObj == null) {
			ICloudStreamsLogger.coreLogger.error("0101.0084");
			LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0084");
			throw new IllegalArgumentException(msg.getMessage());
		}
		
		return (OauthAccessDetailsManager)mgrObj;
	}

 
    /**
     * Adds the 'oauth_' parameters to the parameters.
     * 
     * @param inParams The parameters should be already collected.
     * @param httpMethod method to add to the signature
     * @param baseRequestUrl the URL to add to the signature
 	 * @param signingKey Key to use when creating the HMAC_SHA1 signature.
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
	private void populateParams(TreeSet<EncodedParam> inParams, String httpMethod, String baseRequestUrl, String signingKey) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
		// Add other Oauth parameters to the request.
        // - use HMAC-SHA1 signing method
        long timestamp = createTimestamp();
        String nonce = createNonce(timestamp);
 
        // The details are looked up once and kept for the life of this instance. Later changes to
        // the alias's client id or token are not seen here.
        details = getDetails();
        inParams.add(new EncodedParam("oauth_consumer_key",       details.getClientId()));
        inParams.add(new EncodedParam("oauth_nonce",			     nonce)); 
        inParams.add(new EncodedParam("oauth_signature_method",  METHOD));
        // The timestamp is in whole seconds, as produced by createTimestamp.
        inParams.add(new EncodedParam("oauth_timestamp",          "" + timestamp)); 
        inParams.add(new EncodedParam("oauth_token",              details.getAccessToken()));
        inParams.add(new EncodedParam("oauth_version",            "1.0")); 
 
        // Add the OAuth signature to the request parameters
        String signature = OAuth10SignatureUtil.createSignature(httpMethod, baseRequestUrl, inParams, signingKey);
        inParams.add(new EncodedParam("oauth_signature", signature));

	}

	/**
	 * Glom the baseUrl and encoded params together.
	 */
	class RequestUrlInfo {
		/** The url without the parameters. */
		String baseUrl;
		
		/** The parameters. */
		Collection<EncodedParam> encParams;
	}


	/**
	 * Splits the params from the request and collects them up in the collection.
	 * 
	 * @param requestUri The request uri.
	 * @return The info. 
	 */
	private RequestUrlInfo parseQueryParams(String requestUri) {
		RequestUrlInfo urlInfo = new RequestUrlInfo();
		
		// For a null or empty URI, both baseUrl and encParams stay null.
		if (StringUtils.isNotEmpty(requestUri)) {
			Collection<EncodedParam> queryParams = new ArrayList<EncodedParam>();

			int idx = requestUri.indexOf("?");
			if (idx != -1) {

				String queryPart = requestUri.substring(idx+1);
				queryParams.addAll(collectParams(queryPart, true));
				
				urlInfo.baseUrl = requestUri.substring(0, idx);

			} else {
				// No parameters
				urlInfo.baseUrl = requestUri;
			}
			
			urlInfo.encParams = queryParams;
		}
			
		return urlInfo;
	}


	/**
	 * Splits the content in the body of the request into parameters.
	 * 
	 * @param contentType The value from the 'Content-Type' header, if it exists.
	 * @param body The string of parameters from the body.
	 * @return The collection of parameters.
	 * @throws IOException
	 */
	private Collection<EncodedParam> parseBodyParams(String contentType, String body)
			throws IOException {
		Collection<EncodedParam> bodyParams = new ArrayList<EncodedParam>();
		// This is an exact string match. A null content type, or one with extra parameters such as
		// "; charset=UTF-8", contributes no body parameters.
		if (APPLICATION_X_WWW_FORM_URLENCODED.equals(contentType)){
			bodyParams.addAll(collectParams(body, true));
		} else {
			// The request may be of type json(or xml, for example). OAuth1.0 only supports urlencoded form parameters
			ICloudStreamsLogger.coreLogger.info("0101.0306",new Object[] {APPLICATION_X_WWW_FORM_URLENCODED});
		}
		return bodyParams;
	}


	/**
	 * @param content Must decode to NAME=VALUE and be separated by "&" symbols.
	 * @param isQueryParam True if the the source is the query part of the request. Sends 'encode' param to the constructor.
	 * 
	 * @return The decoded parameters.
	 */
	private Collection<EncodedParam> collectParams(String content, boolean isQueryParam) {
		
		Collection<EncodedParam> encodedParams = new ArrayList<EncodedParam>();
		// Each part is split at its first '='. "a=1", "a=" and "a=b=c" are kept, the last with the
		// value "b=c". A part without '=' is logged and skipped. Empty content yields a single
		// empty part and one warning.
		String[] parts = content.split("&");
		if (parts != null) {

			for (String part : parts) {
				String[] pair = part.split("=", 2);
				int sz = pair == null ? 0 : pair.length;
				if (sz == 2) {
					// The flag goes to EncodedParam as its encode argument. Both callers pass
					// true.
					EncodedParam ep = new EncodedParam(pair[0], pair[1], isQueryParam);
					encodedParams.add(ep);
				} else {
					ICloudStreamsLogger.coreLogger.warn("0101.0305", new Object[] {part});
				}
			}
		}
		return encodedParams;
	}


	/**
	 * Create the Authorization header. Doesn't like non-Oauth params the user may have already set.
	 *
	 * @param params these can't have any user defined params
	 * @return the header value
	 */
	
	private String createAuthHeader(TreeSet<EncodedParam> params) {
		
		// The result is the prefix, then k1="v1", k2="v2", in set order. The last ", " is trimmed
		// off.
		StringBuilder oauthParams = new StringBuilder();
		oauthParams.append(getOAuthHeaderPrefix());

		Iterator<EncodedParam> pIt = params.iterator();
		EncodedParam ep = null;
		while (pIt.hasNext()) {
			ep = pIt.next();
			oauthParams.append(ep.getEncodedKey())
                    .append("=\"")
                    .append(ep.getEncodedValue())
                    .append("\", ");
		}
		
		// Trim trailing comma
		return StringUtils.removeEnd(oauthParams.toString(), ", ");
	}
	
	 /**
 	 * Populate the timestamp.
 	 *
 	 * @return the timestamp
 	 */
	protected long createTimestamp() {
	    // Milliseconds are truncated to seconds, so 1700000000999 ms becomes 1700000000.
	    long timestamp = System.currentTimeMillis() / 1000;
		return timestamp;
	}
 
	/**
	 * Creates the nonce from the timestamp.
	 * @param timestamp
	 * @return The (hopefully) unique value.
	 */
	protected String createNonce(long timestamp) {
	    // The nonce is the timestamp plus the absolute value of a random int. For example,
	    // 1700000000 + 12345 gives "1700012345". The sum fits in a long.
	    long nonce = timestamp + Math.abs(getSecureRandom().nextInt());
	    return nonce + "";

	}
	
	private SecureRandom getSecureRandom() {
		if (secureRandom == null) {
			secureRandom = new SecureRandom();
		}
		return secureRandom;
	}
	
	protected BaseOauthAccessDetails getDetails() {
		if (details == null) {
		    details = (BaseOauthAccessDetails) lookupAlias(aliasName);
		}
		return details;
	}

	/**
	 * Returns prefix based on aliasname
	 * @return prefix for this oauth header
	 */
	private String getOAuthHeaderPrefix() {	
		BaseOauthAccessDetails oauthDetails = getDetails();

		// A single space separates the prefix from whatever follows.
		return oauthDetails.getAuthorizationHeaderPrefix() + " ";
	}
}
