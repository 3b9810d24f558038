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
 * Reusable utility which can compute the OAuth Auth header values, given a set of HTTP request parameters.
 * For OAuth 2.0, it is a static string. For OAuth 1.0a, it must be computed using a complex set of calculations.
 * Use this Factory to get OAuth headers for OAuth 1.0a.
 */
public class OAuthorizationHeaderFactory {

    /**
     * Default signature method, used when the "signing.algorithm" property is absent.
     */
    private final static String METHOD = "HMAC-SHA1";
    public final static String APPLICATION_X_WWW_FORM_URLENCODED  = "application/x-www-form-urlencoded";
    public final static String CONTENT_TYPE  = "Content-Type";

    private String aliasName;
    private BaseOauthAccessDetails details;
    private SecureRandom secureRandom = null;

    public final static String AUTH_NAME = "oauth_1.0a";

    public OAuthorizationHeaderFactory(String inAliasName) {
        aliasName = inAliasName;
    }

    /**
     * Looks the alias up on every call, so a token refreshed since the last call is used. With
     * prefix P and token T the result is "P T".
     */
    public String headerFor() {
        BaseOauthAccessDetails details = lookupAlias(aliasName);
        return getOAuthHeaderPrefix() + details.getAccessToken();
    }

    /**
     * Only the OAuth 2.0 variants can be refreshed; any other version is just logged as a warning.
     */
    public void refresh() {
        BaseOauthAccessDetails details = lookupAlias(aliasName);
        OauthVersion version = details.getOauthVersion();

        //Can refresh if the version is OAuth V2, else log a warning
        if(version == OauthVersion.V20 || version == OauthVersion.V20_JWT || version == OauthVersion.V20_JWT_CLIENT_ASSERTION){
            refresh(details);
        }else{
            Object[] params = new Object[]{aliasName, version};
            ICloudStreamsLogger.coreLogger.warn("0101.0085", params);
        }
    }

    /**
     * updateDetails runs only after refresh succeeds. Any exception is logged, not rethrown, so
     * callers see no failure.
     */
    private void refresh(BaseOauthAccessDetails inDetails){
        try{
            inDetails.refresh();
            getOauthDetailsManager().updateDetails(inDetails);
        }catch(Exception e){
            Object[] params = new Object[]{inDetails.getKey(), e.getClass().getName(), e.getLocalizedMessage()};
            ICloudStreamsLogger.coreLogger.error("0101.0086", params);
        }
    }

    /**
     * Given an HTTP Request, compute the OAuth header string.
     *
     * @param inRequest HTTP request.
     * @param inSigningKey Signing key.
     * @return Header string with the OAuth params.
     */
    public String headerFor(RequestInfo inRequest, String inSigningKey) throws IOException, NoSuchAlgorithmException, InvalidKeyException {
        // The TreeSet keeps params sorted by EncodedParam's ordering, and a param comparing equal
        // to one already present is dropped.
        TreeSet<EncodedParam> params = new TreeSet<EncodedParam>();

        Collection<EncodedParam> bodyParams = parseBodyParams(inRequest.getHttpHeaderValue(CONTENT_TYPE), inRequest.getEntity());
        // Body and query params are added only so they take part in the signature base. They are
        // removed again before the header is built.
        params.addAll(bodyParams);
        String reqUri = inRequest.getRequestUri();
        RequestUrlInfo urlInfo = parseQueryParams(reqUri);
        params.addAll(urlInfo.encParams);
        String httpMethod = inRequest.getMethod();
        populateParams(params, httpMethod, urlInfo.baseUrl, inSigningKey);

        //Remove the body params, as they are not used in the Authorization header
        params.removeAll(bodyParams);
        //Remove the query params, as they should not be part of the Authorization header
        params.removeAll(urlInfo.encParams);

        // Only the oauth_* params, realm and oauth_signature remain at this point.
        String auth = createAuthHeader(params);
        if(ICloudStreamsLogger.coreLogger.isTraceEnabled()) {
            ICloudStreamsLogger.coreLogger.trace("0101.0300", new Object[]{auth});
        }
        return auth;
    }

    private BaseOauthAccessDetails lookupAlias(String inAliasName) {
        //Lookup the alias from the Manager Bean
        OauthAccessDetailsManager mgr = getOauthDetailsManager();
        BaseOauthAccessDetails newDetails = mgr.lookupDetails(inAliasName);
        if (newDetails == null) {
            Object[] params = new Object[]{inAliasName};
            ICloudStreamsLogger.coreLogger.error("0101.0083", params);
            LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0083", params);
            throw new IllegalArgumentException(msg.getMessage());
        }

        return newDetails;
    }

    private OauthAccessDetailsManager getOauthDetailsManager() {
        Object mgrObj = ConfigUtil.getInstance().getBean("oauthDetailsManager");
        if (mgrObj == null) {
            ICloudStreamsLogger.coreLogger.error("0101.0084");
            LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0084");
            throw new IllegalArgumentException(msg.getMessage());
        }
        return (OauthAccessDetailsManager) mgrObj;
    }

    /**
     * Populates the set of params (which are used to further calculate the signature). Operates on
     * the set of "encoded params".
     *
     * @param inParams The params set, which needs to be populated with the dynamic values.
     * @param httpMethod HTTP Method used on the request.
     * @param baseRequestUrl Request URL without any query params.
     * @param signingKey Signing key.
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    private void populateParams(TreeSet<EncodedParam> inParams, String httpMethod, String baseRequestUrl, String signingKey) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        // Cached in the field after the first lookup, so later headers from this instance reuse
        // the same details and access token.
        details = getDetails();

        // The nonce is derived from the timestamp, so the timestamp must be created first.
        long ts = createTimestamp();
        String nonce = createNonce(ts);
        String signingAlgo = details.getProperty("signing.algorithm");
        signingAlgo = (signingAlgo == null)? METHOD : signingAlgo;
        String realm = details.getProperty("realm");

        inParams.add(new EncodedParam("oauth_consumer_key", details.getClientId()));
        inParams.add(new EncodedParam("oauth_nonce", nonce));
        inParams.add(new EncodedParam("oauth_signature_method", signingAlgo));
        inParams.add(new EncodedParam("oauth_timestamp", "" + ts));
        inParams.add(new EncodedParam("oauth_token", details.getAccessToken()));
        inParams.add(new EncodedParam("oauth_version", "1.0"));

        // realm is added only when non-empty, and when present it is both signed and sent in the
        // header.
        if(StringUtils.isNotEmpty(realm)){
        	inParams.add(new EncodedParam("realm", realm));
        }

        // The signature is computed before oauth_signature is added, so it never covers itself.
        String signature = OAuth10SignatureUtil.createSignature(httpMethod, baseRequestUrl, inParams, signingKey,signingAlgo);
        inParams.add(new EncodedParam("oauth_signature", signature));
    }

    class RequestUrlInfo {
        String baseUrl;
        Collection<EncodedParam> encParams;
    }

    /**
     * Parse the request URL for query params.
     *
     * @param requestUri
     * @return The beginning portion of the URL (in 'baseUrl') and the collection of encoded params with isQuery set to true.
     */
    private RequestUrlInfo parseQueryParams(String requestUri) {
        // An empty or null URI leaves both baseUrl and encParams null.
        RequestUrlInfo urlInfo = new RequestUrlInfo();

        if(StringUtils.isNotEmpty(requestUri)) {
            Collection<EncodedParam> queryParams = new ArrayList<>();
            // Splits on the first '?': "/p?a=1&b=2" gives baseUrl "/p" and params a=1 and b=2.
            int idx = requestUri.indexOf("?");

            if (idx != -1) {
                String queryPart = requestUri.substring(idx + 1);
                queryParams.addAll(collectParams(queryPart, true));

                urlInfo.baseUrl = requestUri.substring(0, idx);
            } else {
                urlInfo.baseUrl = requestUri;
            }
            urlInfo.encParams = queryParams;
        }

        return urlInfo;
    }

    private Collection<EncodedParam> parseBodyParams(String contentType, String body) throws IOException {
        Collection<EncodedParam> bodyParams = new ArrayList<>();

        // Exact string match, so a content type with a charset suffix is not parsed and
        // contributes no params.
        if(APPLICATION_X_WWW_FORM_URLENCODED.equals(contentType)) {
            bodyParams.addAll(collectParams(body, true));
        } else {
            ICloudStreamsLogger.coreLogger.info("0101.0306", new Object[] {APPLICATION_X_WWW_FORM_URLENCODED});
        }

        return bodyParams;
    }

    /**
     * Internal API to create a set of encoded params.
     *
     * @param content A hunk of text which is in the format "key1=val1&key2=val2&key3=val3..."
     * @param isQueryParam Set to true if these parms came form a query string, false otherwise.
     * @return the encoded params, each part split at its first '='; parts without '=' are skipped
     */
    private Collection<EncodedParam> collectParams(String content, boolean isQueryParam) {
        Collection<EncodedParam> encodedParams = new ArrayList<>();

        //Split the query string on &
        String[] parts = content.split("&");
        if (parts != null) {
            for (String part : parts) {
                //Split the param on =
                String[] pair = part.split("=", 2);
                int sz = (pair == null) ? 0 : pair.length;

                if (sz == 2) {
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
     * Produces prefix + key="value" pairs joined by ", ", e.g. `oauth_nonce="1250",
     * oauth_version="1.0"`, with the trailing separator removed.
     */
    private String createAuthHeader(TreeSet<EncodedParam> params) {

        StringBuilder oauthParams = new StringBuilder();
        oauthParams.append(getOAuthHeaderPrefix());

        Iterator<EncodedParam> pIt = params.iterator();
        EncodedParam ep = null;
        while (pIt.hasNext()) {
            ep = pIt.next();
            oauthParams.append(ep.getEncodedKey()).append("=").append("\"")
                    .append(ep.getEncodedValue()).append("\"").append(", ");
        }

        return StringUtils.removeEnd(oauthParams.toString(), ", ");
    }

    protected long createTimestamp() {
        // Seconds since the epoch, as OAuth 1.0a timestamps require.
        long timestamp = System.currentTimeMillis() / 1000;
        return timestamp;
    }

    protected String createNonce(long timestamp) {
        // Adds a random non-negative int to the timestamp: ts 1000 plus random 250 gives "1250".
        long nonce = timestamp + Math.abs(this.getSecureRandom().nextInt());
        return "" + nonce;
    }

    private SecureRandom getSecureRandom() {
        // Created lazily once and reused for every nonce from this instance.
        if (this.secureRandom == null) {
            this.secureRandom = new SecureRandom();
        }
        return this.secureRandom;
    }

    protected BaseOauthAccessDetails getDetails() {
        if (details == null) {
            details = lookupAlias(aliasName);
        }
        return details;
    }

    /**
     * @return the prefix used on the Authorization header.
     */
    private String getOAuthHeaderPrefix() {
        BaseOauthAccessDetails oauthDetails = getDetails();
        // The trailing space separates the prefix from the token or the parameter list.
        return oauthDetails.getAuthorizationHeaderPrefix() + " ";
    }
}
