/*
 * Builds an OAuth 2.0 token refresh request, sends it over HTTP and stores the new tokens, or an
 * error message, in fields inherited from the parent class. refresh() builds the POST through
 * setupRequest and picks an HTTP client based on whether a keystore alias is configured. It then
 * reads the body as a JSON object or raw text and wraps it in an OauthV20RefreshResponse. On an
 * error or an empty access token it logs a copy of the request rebuilt with masked secrets, plus
 * the masked params from getRequestToLog. The client is closed in a finally block.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;

/**
 * Refreshes OAuth V2.0 tokens by making an HTTP call to the remote site.
 */
public class OAuthV2HttpTokenRefresher extends AbstractOauthV2TokenRefresher {

    /**
     * Compared with the QUERYSTRING and POSTBODY names in setupRequest; any other value makes
     * setupRequest return null.
     */
    private final String tokenRefreshRequestType;

    public OAuthV2HttpTokenRefresher(String inTokenRefreshRequestType) {
        tokenRefreshRequestType = inTokenRefreshRequestType;
    }

    @Override
    public void refresh() throws Exception {

        // Declared outside the try so the finally block can close the client even when a later
        // step throws.
        HttpClientAndHCContexPair httpclientContextPair = null;
        try {
            // false keeps the real client_secret and refresh_token in the request that is actually
            // sent.
            HttpPost request = setupRequest(false);

            String keystoreAlias = oauthFileDetails.getProp("sslKeyStoreAlias");
            OauthV20RefreshResponse response;
            // With a keystore alias, the client is built from the named keystore and truststore
            // aliases; otherwise from a socket factory taken from the keystore manager bean, or
            // the system default when that bean is absent.
            if(!CollectionUtils.eitherNullOrEmpty(keystoreAlias)){
                String trustStoreAlias = oauthFileDetails.getProp("sslTrustStoreAlias");
                ICloudStreamsLogger.sessionManagementLogger.debugString("Setting '"+keystoreAlias+"' Keystore and '"+trustStoreAlias + "' TrustStore for the SSL context.");
                httpclientContextPair = CloseableHttpClientBuilder.getHttpClient(keystoreAlias, trustStoreAlias, oauthFileDetails, request);
            }else{
                httpclientContextPair = CloseableHttpClientBuilder.getHttpClient(getSslSocketFactory(), oauthFileDetails, request);
            }
            // Applies the request config held by the client context to the request itself.
            request.setConfig(httpclientContextPair.getHttpClientContext().getRequestConfig());

            try {
                // Any exception thrown while executing or reading is turned into a 408 "Request
                // Timeout" response carrying the exception message, whatever its real cause.
                HttpResponse httpResponse = httpclientContextPair.getHttpClient().execute(request, httpclientContextPair.getHttpClientContext());
                StatusLine status = httpResponse.getStatusLine();
                Object jSonResponse = getJSonResponse(httpResponse);
                // A JSON object body is parsed into the response, a non-JSON body is passed on as
                // text, and a null body gets a fixed message.
                if (Objects.nonNull(jSonResponse) && jSonResponse instanceof JSONObject) {
                    response = new OauthV20RefreshResponse((JSONObject) jSonResponse, status.getStatusCode(), status.getReasonPhrase(), nodeName, accessToken, refreshToken, null);
                }else if (Objects.nonNull(jSonResponse) && jSonResponse instanceof String) {
                    response = new OauthV20RefreshResponse(jSonResponse.toString(), status.getStatusCode(), status.getReasonPhrase(), nodeName, accessToken, refreshToken, null);
                }else {
                    response = new OauthV20RefreshResponse("Found Empty Response.", status.getStatusCode(), status.getReasonPhrase(), nodeName, accessToken, refreshToken, null);
                }
            }catch(Exception e){
                response = new OauthV20RefreshResponse(e.getLocalizedMessage(), HttpStatus.SC_REQUEST_TIMEOUT, "Request Timeout", nodeName, accessToken, refreshToken, null);
                ICloudStreamsLogger.sessionManagementLogger.error("0105.0054", e);
            }
            // Tokens and expiry are only taken when there is no error and the access token is
            // non-empty; otherwise those fields keep their previous values and errorMessage is
            // set.
            if (!response.hasError()) {
                accessTokenFromResponse = response.getAccessToken();
                if (Objects.nonNull(accessTokenFromResponse) && !accessTokenFromResponse.isEmpty()) {
                    refreshTokenFromResponse = response.getRefreshToken();
                    accessTokenExpiresIn = response.getExpiresIn();
                } else {
                    errorMessage = "Either null value or empty access_token found while refreshing the token.";
                    // setupRequest(true) rebuilds the request with client_secret and refresh_token
                    // masked, so the logged copy does not carry the raw values.
                    response.maskAndLog(setupRequest(true), tokenRefreshRequestType, getRequestToLog());
                }
            } else {
                errorMessage = response.getErrorMessage();
                response.maskAndLog(setupRequest(true), tokenRefreshRequestType, getRequestToLog());
            }
        } finally {
            // The pair is still null if setupRequest or client creation threw, so there is nothing
            // to close.
            if(Objects.nonNull(httpclientContextPair) && Objects.nonNull(httpclientContextPair.getHttpClient())){
                httpclientContextPair.getHttpClient().close();
            }
        }
    }

    /**
     * Display request params to log.
     *
     * @return the request params, with secrets masked, in URL-encoded form
     */
    private String getRequestToLog() {
        // Unlike setupRequest, this puts grant_type first and always includes refresh_token, even
        // when it is null or blank.
        NameValuePair[] nvps = {
                new BasicNameValuePair("grant_type", oauthFileDetails.getProp("grant_type")),
                new BasicNameValuePair("client_id", clientId),
                new BasicNameValuePair("client_secret", BaseOauthAccessDetails.mask(clientSecret)),
                new BasicNameValuePair("refresh_token", BaseOauthAccessDetails.mask(refreshToken))
        };
        return URLEncodedUtils.format(Arrays.asList(nvps), Consts.UTF_8);
    }

    /**
     * Utility to construct json object from the HTTP response using JSONTokener.
     * @param inResponse
     * @return Object
     * @throws IOException
     */
    private Object getJSonResponse(HttpResponse inResponse) throws IOException {
        String result = readResponse(inResponse);
        if (result == null)
            return null;
        JSONTokener jsonTokener = new JSONTokener(result);

        try {
            // A body that is not a JSON object, such as plain text or a JSON array, makes this
            // throw. The error is logged and the raw text is returned, so refresh() wraps it as a
            // String.
            return new JSONObject(jsonTokener);
        } catch (Exception e) {
            ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", e);
        }
        return result; //Not a JSON object, return response as it is
    }

    /**
     * Internal utility method to read the HTTP response.
     * @param inResponse
     * @return the response body as text
     * @throws IOException
     */
    private String readResponse(HttpResponse inResponse) throws IOException {
        BufferedReader reader = null;
        try {
            // InputStreamReader uses the platform default charset. Closing the reader in finally
            // also closes the entity's content stream.
            reader = new BufferedReader(new InputStreamReader(inResponse.getEntity().getContent()));
            return readAll(reader);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    private String readAll(final BufferedReader inReader) throws IOException {
        final int bufferSize = 2048;
        int charsRead = 0;
        StringBuilder returnBuff = new StringBuilder();
        char[] charsBuff = new char[bufferSize];

        // read returns -1 at end of stream. A 5000-character body arrives as chunks of 2048, 2048
        // and 904 before the -1 ends the loop.
        charsRead = inReader.read(charsBuff, 0, bufferSize);
        while(charsRead >= 0) {
            returnBuff.append(charsBuff, 0, charsRead);
            charsRead = inReader.read(charsBuff, 0, bufferSize);
        }
        return returnBuff.toString();
    }

    private HttpPost setupRequest(boolean isLogging) {
        List<NameValuePair> nvpList = new ArrayList<>();
        nvpList.add(new BasicNameValuePair("client_id", clientId));
        nvpList.add(new BasicNameValuePair("client_secret", isLogging?BaseOauthAccessDetails.mask(clientSecret):clientSecret));
        nvpList.add(new BasicNameValuePair("grant_type", oauthFileDetails.getProp("grant_type")));
        // refresh_token is left out entirely when it is null or blank (String.isBlank, Java 11+).
        if(Objects.nonNull(refreshToken) && !refreshToken.isBlank()) {
            nvpList.add(new BasicNameValuePair("refresh_token", isLogging?BaseOauthAccessDetails.mask(refreshToken):refreshToken));
        }
        // For example, client_id=abc, client_secret=s, grant_type=refresh_token and
        // refresh_token=r give
        // "client_id=abc&client_secret=s&grant_type=refresh_token&refresh_token=r", with reserved
        // characters percent-encoded.
        String body = URLEncodedUtils.format(nvpList, Consts.UTF_8);
        HttpPost returnPost = null;

        // QUERYSTRING appends the encoded params to the refresh URL after "?". POSTBODY sends them
        // as a form-encoded entity. Any other type leaves returnPost null.
        if(tokenRefreshRequestType.equals(OAuthTokenRefreshRequestTypes.QUERYSTRING.name())) {
            returnPost = new HttpPost(oauthFileDetails.getProp("cloudstreamsOauth.refresh.url") + "?" + body);
        } else if(tokenRefreshRequestType.equals(OAuthTokenRefreshRequestTypes.POSTBODY.name())) {
            StringEntity entity = new StringEntity(body,"UTF-8");
            returnPost = new HttpPost(oauthFileDetails.getProp("cloudstreamsOauth.refresh.url"));
            returnPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            returnPost.setEntity(entity);
        }

        return returnPost;
    }

    private IKeystoreManager getKeystoreManager(){
        // Looks up the bean named "keystore" from ConfigUtil; null means no keystore manager is
        // configured.
        return (IKeystoreManager) ConfigUtil.getInstance().getBean("keystore");
    }

    private SSLSocketFactory getSslSocketFactory()throws Exception {
        IKeystoreManager keyMgr = getKeystoreManager();
        return keyMgr == null ? SSLSocketFactory.getSystemSocketFactory() : getSslSocketFactoryUsingKeystoreManager(keyMgr);
    }

    private SSLSocketFactory getSslSocketFactoryUsingKeystoreManager(IKeystoreManager keyMgr) throws Exception{
        // Builds the factory from the manager's keystore, its password and its truststore.
        return keyMgr != null ? new SSLSocketFactory(keyMgr.getKeyStore(), keyMgr.getKeyStorePwd(), keyMgr.getTrustStore()) : null;
    }
}
