package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.WmSecureString;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.ISProxyManager;
import com.wm.util.Values;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;

/**
 * Instances of this class represent a set of "oauth" configuration parameter values that relate to OAuth v2.0. 
 * <p>
 * Besides the common details, an instance holds the refresh token, the refresh URL, the instance URL and the
 * way the access token is refreshed, and it can carry out that refresh.
 */
public class OauthV20AccessDetails extends BaseOauthAccessDetails {
    /**
     * The value of the Content-Type request header for POST requests carrying out an access token refresh
     * request. 
     */
    private static final String       OAUTH_POST_BODY_CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * String value used for generating the access token refresh query parameters.
     */
    private static final String       CLIENT_SECRET     = "client_secret"; 

    /**
     * String value used for generating the access token refresh query parameters.
     */
    private static final String       CLIENT_ID         = "client_id"; 

    /** 
     * String value used for generating the access token refresh query parameters. Specifies which form of refresh
     * takes place.
     */
    private static final String       GRANT_TYPE        = "grant_type"; 

    /** 
     * String value used for generating the access token refresh query parameters. 
     */
    private static final String       REFRESH_TOKEN     = "refresh_token"; 

    /**
     * String value used for generate and parse the access token refresh response.
     */
    private static final String       ACCESS_TOKEN      = "access_token"; 

    /**
     * String value used to parse the access token refresh response. It holds (in seconds) the expiry time of
     * the access token.
     */
    private static final String       EXPIRES_IN        = "expires_in"; 
    
    /**
     * The SVUID for this class.
     */
    private static final long         serialVersionUID  = 1L;
    
    /**
     * This constant is used to name the parameter used to hold configuration values specifying the URL used to
     * connect with the service provider.
     */
    public static final String        INSTANCE_URL_KEY = 
        "cloudstreamsOauth.instance.url";

    /**
     * This constant used to name the parameter holding configuration values specifying the URL used to 
     * refresh OAuth tokens from the provider.
     */
    public static final String        REFRESH_URL_KEY = 
        "cloudstreamsOauth.refresh.url";

    /**
     * This constant is used to name the parameter used to hold the secured store handle of the OAuth refresh
     * token.
     */
    public static final String        REFRESH_TOKEN_KEY = 
        "refresh.token";
    
    /**
     * This constant is used to name the parameter used to hold configuration values use to indicate whether
     * access token needs to be refreshed or not.
     */
    public static final String        REFRESH_ACCESS_TOKEN_KEY = 
        "refresh.acess.token";
    
    /**
     * This constant is used in order to define the label which identify the key under which
     * the refresh token handle will be created.
     */
    private static final String       REFRESH_TOKEN_HANDLE_PREFIX =
        "cloudstreamsOauth.refresh.token.handle.";
    
    /**
     * This constant is used in order to define the label which identify how the request is expected, for example
     * if its a form post data or query string with parameters to be passed.
     * 
     */
    public static final String        REFRESH_ACCESS_METHOD_TYPE =
        "refreshAccessType";
    
    /**
     * This constant is used in order to define the label which identify the custom service which would be invoked
     * if refresh access url request type is a custom service.
     */
    public static final String        REFRESH_ACCESS_URL_METHOD_CUSTOM_SERVICE_NAME =
        "refreshRequestTypeCustomService";
    
    /**
     * The OAuth refresh token value.
     */
    WmSecureString                    refreshToken;
    
    
    /**
     * Key store manager, looked up from the configuration when not set.
     */
    IKeystoreManager                  keystoreManager;
    
    /**
     * Indicates if OAuth refresh token is used or not.
     */
    private boolean                   isRefreshAccessToken;

    /**
     * Indicates the request type for Refresh URL.
     */
    private String                    refreshUrlRequestType;
    
    /**
     * Name of the custom service invoked when the refresh request type is a custom service.
     */
    private String                    refreshRequestTypeCustomService;
    
    /**
     * The access token expiration time in seconds.
     */
    private long           expires_in = 900;

    /**
     * Creates the details with a refresh token and refresh URL.
     * 
     * @param inKey                 The key that uniquely identifies the secured store element used to store the 
     *                              secured pieces of data associated with this instance.
     * @param inProviderId          A value used to optionally group multiple configurations of OAuth that have the 
     *                              same source of information.
     * @param inClientId            The client ID associated with the local process. In a web context, this is known 
     *                              by the remote provider and associated with the 
     *                              <b>application name/approved application</b>.
     * @param inClientSecret        The secret associated with the client ID. In a web context, this is known by the 
     *                              remote provider.
     * @param inAccessToken         The access token associated with this client ID that indicates to the remote 
     *                              provider that a user has given permission to access certain resources, and for 
     *                              a certain duration. The client uses it internally to determine what resources 
     *                              it is allowed to obtain.
     * @param inRefreshToken        The value that constitutes the ID of a refresh token generated by the refresh
     *                              endpoint, indicating that a user has given permission to access certain resources,
     *                              for a certain duration. The client uses it internally to determine what resources
     *                              it is allowed to obtain.
     * @param inRefreshUrl          The URL endpoint for generating new access tokens based on refresh tokens.
     * @param inInstanceUrl         The base URL for the remote provider, to use on some calls.
     */
    public OauthV20AccessDetails (
            final String inKey,
            final String inProviderId,
            final String inClientId, 
            final String inClientSecret,
            final String inAccessToken, 
            final String inRefreshToken, 
            final String inRefreshUrl,
            final String inInstanceUrl) {
        super (inKey, OauthVersion.V20, inProviderId, inClientId, inClientSecret, inAccessToken);
        
        // Access tokens of this OAuth version are sent with the Bearer prefix.
        this.setAuthorizationHeaderPrefix ("Bearer");
        // The handle is built from the key, so it is never empty, even for an empty key. For a key
        // of "k1" it is "cloudstreamsOauth.refresh.token.handle.k1".
        this.setRefreshTokenHandle (REFRESH_TOKEN_HANDLE_PREFIX + inKey);
        this.setRefreshToken (inRefreshToken);
        // The refresh flag field is still false here, so this constructor accepts an empty refresh
        // URL.
        this.setRefreshUrl (inRefreshUrl);
        this.setInstanceUrl (inInstanceUrl);
    }
    
    /**
     * Creates the details with the refresh flag, refresh token, refresh URL and refresh request type.
     * 
     * @param inKey                 The key that uniquely identifies the secured store element used to store the 
     *                              secured pieces of data associated with this instance.
     * @param inProviderId          A value used to optionally group multiple configurations of OAuth that have the 
     *                              same source of information.
     * @param inClientId            The client ID associated with the local process. In a web context, this is known 
     *                              by the remote provider and associated with the 
     *                              <b>application name/approved application</b>.
     * @param inClientSecret        The secret associated with the client ID. In a web context, this is known by the 
     *                              remote provider.
     * @param inAccessToken         The access token associated with this client ID that indicates to the remote 
     *                              provider that a user has given permission to access certain resources, and for 
     *                              a certain duration. The client uses it internally to determine what resources 
     *                              it is allowed to obtain.
     * @param isRefreshAccessToken  A flag indicating if the backend implementation will require a refresh token or not.
     * @param inRefreshToken        The value that constitutes the ID of a refresh token generated by the refresh
     *                              endpoint, indicating that a user has given permission to access certain resources,
     *                              for a certain duration. The client uses it internally to determine what resources
     *                              it is allowed to obtain.
     * @param inRefreshUrl          The URL endpoint for generating new access tokens based on refresh tokens.
     * @param refreshRequestType    Indicates the request type for the refresh URL, if it is query string param or post method
     *                              parameters.
     * @param refreshAccessCustomService    Custom Service in case the refresh URL request type is custom service.
     *                              
     * @param inInstanceUrl         The base URL for the remote provider, to use on some calls.
     */
    public OauthV20AccessDetails (
            final String inKey,
            final String inProviderId,
            final String inClientId, 
            final String inClientSecret,
            final String inAccessToken, 
            final boolean isRefreshAccessToken,
            final String inRefreshToken, 
            final String inRefreshUrl,
            final String refreshRequestType,
            final String refreshAccessCustomService,
            final String inInstanceUrl) {
    	
        super (inKey, OauthVersion.V20, inProviderId, inClientId, inClientSecret, inAccessToken);

        this.setRefreshTokenHandle (REFRESH_TOKEN_HANDLE_PREFIX + inKey);
        this.setAuthorizationHeaderPrefix ("Bearer");
        // The flag must be set before the refresh URL and the request type. Both of those setters
        // reject an empty value only when the flag field is already true.
        this.setIsRefreshAccessToken (isRefreshAccessToken);
        this.setRefreshToken (inRefreshToken);
        this.setRefreshUrl (inRefreshUrl);
        this.setInstanceUrl (inInstanceUrl);
        // A null request type leaves the stored type unset. refresh() calls equals on the stored
        // type, so it needs one to be set.
        if (refreshRequestType != null) {
            this.setRefreshUrlRequestType (refreshRequestType);
        }
        
        // A null custom service name leaves the property unset. The name is used only by the ESB
        // request type.
        if (refreshAccessCustomService != null) {
            this.setRefreshUrlRequestCustomService (refreshAccessCustomService);
        }
    }
    
    /**
     * Method to determine is refresh token needs to be used or not. Method reads
     * the ~refresh.acess.token~ parameter of the oauth configuration for oauth V2 stating 
     * access token needs to be refresh true or false.
     * @return true only if the parameter is "true"
     */
    public boolean getIsRefreshAccessToken () {
        // The flag is read back from the property, not from the field, so it reflects whatever the
        // property holds.
        String isRefreshAccessToken = super.getProperty (REFRESH_ACCESS_TOKEN_KEY);
        
        // Only the exact lowercase "true" counts. Null, "TRUE" and every other value give false.
        if ("true".equals(isRefreshAccessToken)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * This setter assumes the provided data is valid.
     * 
     * @param isRefreshAccessToken true if refresh token is expected in the response
     */
    private void setIsRefreshAccessToken (final boolean isRefreshAccessToken) {
        // The field drives the checks in setRefreshUrl and setRefreshUrlRequestType. The property
        // is what getIsRefreshAccessToken reads. Both are kept in step here.
        this.isRefreshAccessToken = isRefreshAccessToken;
        if (this.isRefreshAccessToken == true) {
            super.setProperty (REFRESH_ACCESS_TOKEN_KEY, "true");
        } else {
            super.setProperty (REFRESH_ACCESS_TOKEN_KEY, "false");
        }
    }
    
    
    /**
     * Creates the details without refresh information.
     * 
     * @param inKey                 The key that uniquely identifies the secured store element used to store the 
     *                              secured pieces of data associated with this instance.
     * @param inProviderId          A value used to optionally group multiple configurations of OAuth that have the 
     *                              same source of information.
     * @param inClientId            The client ID associated with the local process. In a web context, this is known 
     *                              by the remote provider and associated with the 
     *                              <b>application name/approved application</b>.
     * @param inClientSecret        The secret associated with the client ID. In a web context, this is known by the 
     *                              remote provider.
     * @param inAccessToken         The access token associated with this client ID that indicates to the remote 
     *                              provider that a user has given permission to access certain resources, and for 
     *                              a certain duration. The client uses it internally to determine what resources 
     *                              it is allowed to obtain.
     * @param inInstanceUrl         The base URL for the remote provider, to use on some calls.
     */
    public OauthV20AccessDetails (
            final String inKey,
            final String inProviderId,
            final String inClientId, 
            final String inClientSecret,
            final String inAccessToken, 
            final String inInstanceUrl) {
        
    	// This constructor sets no refresh token handle and no refresh URL.
    	super (inKey, OauthVersion.V20, inProviderId, inClientId, inClientSecret, inAccessToken);
        
        this.setAuthorizationHeaderPrefix ("Bearer");
        this.setInstanceUrl (inInstanceUrl);
        this.setIsRefreshAccessToken (isRefreshAccessToken);
    }
    
    /**
     * Copy constructor. Recreates a secured token details object by copying it's properties into the new instance.
     * 
     * @param inDetails The existing instance to copy. 
     */
    OauthV20AccessDetails (final OauthV20AccessDetails inDetails) {
        super (inDetails);
        
        this.setAuthorizationHeaderPrefix ("Bearer");
        // Only the refresh URL and instance URL are copied here. The new instance's refresh flag
        // field is false, so an empty refresh URL is accepted.
        this.setRefreshUrl (inDetails.getRefreshUrl ());
        this.setInstanceUrl (inDetails.getInstanceUrl ());
    }

    /** Creates an empty instance. */
    protected OauthV20AccessDetails () {
        
    }
    
   /**
    * 
    * @param inKey                The key that uniquely identifies the secured store element used to store the 
    *                             secured pieces of data associated with this instance.
    * @param inProviderId         A value used to optionally group multiple configurations of OAuth that have the 
    *                             same source of information.
    * @param inClientId           The client ID associated with the local process. In a web context, this is known 
    *                             by the remote provider and associated with the 
    *                             <b>application name/approved application</b>.
    * @param inClientSecret       The "clear text" client secret.
    * @param clientSecretHandle   The key used to store the client secret element in secured storage.
    * @param inAccessToken        The value that constitutes the ID of a token generated by the refresh
    *                             endpoint, indicating that a user has given permission to access certain resources,
    *                             for a certain duration. The client uses it internally to determine what resources
    *                             it is allowed to obtain.
    * @param accessTokenHandle    the key used to store the access token element in the secured storage.
    * @param isRefreshAccessToken false, if the backend implementation doesn't needs to use access token. 
    *                             Otherwise true.
    */
   public OauthV20AccessDetails (
           final String inKey, 
           final String inProviderId,
           final String inClientId,
           final String inClientSecret,
           final String clientSecretHandle,
           final String inAccessToken,
           final String accessTokenHandle,
           final boolean isRefreshAccessToken) {
       
       super (inKey, OauthVersion.V20, inProviderId, inClientId, inClientSecret, inAccessToken);

       // The secured store handles are given explicitly here rather than built from the key. No
       // refresh URL or refresh token handle is set.
       this.setAccessTokenHandle (accessTokenHandle);
       this.setClientSecretHandle (clientSecretHandle);
       this.setIsRefreshAccessToken (isRefreshAccessToken);
       this.setAuthorizationHeaderPrefix ("Bearer");
   }
   
    /**
     * Returns the "handle" of the secure store element in which the refresh token is stored. 
     * 
     * @return The secured field handle of the refresh token for this instance. 
     */
    public String getRefreshTokenHandle () {
        return super.getProperty (REFRESH_TOKEN_KEY);
    }

    /**
     * Sets the "handle" of the secure store element in which the refresh token is stored.
     * <p>
     * <b>NOTE:</b> This value must contain no "binary" pattes, as it will be treated as a {@link String}.
     * 
     * @param inString The secured field handle of the refresh token for this instance. 
     */
    void setRefreshTokenHandle (final String inString) {
        // Null and empty handles are logged and then rejected, because the handle keys the secured
        // store entry of the refresh token.
        if (CollectionUtils.eitherNullOrEmpty (inString)) {
            final Object [] params = new Object [] {"refresh token handle"};
            
            ICloudStreamsLogger.coreLogger.error ("0101.0065", params);
            final LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage ("0101.0065", params);
            throw new IllegalArgumentException (msg.getMessage ());
        }
        
        super.setProperty (REFRESH_TOKEN_KEY, inString);
    }
    
    /**
     * Refreshes the "access token" used for service invocations.
     * 
     * @throws Exception
     */
    public void refresh () throws Exception {
        // A new client is built for each refresh. Its connection manager is shut down in the
        // finally block, so no connection outlives the call.
        final DefaultHttpClient httpclient = new DefaultHttpClient ();
        try {
            Scheme connSchemeHttp = new Scheme ("http", 80, PlainSocketFactory.getSocketFactory ());
            // HTTPS uses the keystore manager's key and trust stores when a manager is available,
            // and the system socket factory otherwise.
            Scheme connSchemeHttps = new Scheme ("https", 443, this.getSslSocketFactory ());
            httpclient.getConnectionManager ().getSchemeRegistry ().register (connSchemeHttp);
            httpclient.getConnectionManager ().getSchemeRegistry ().register (connSchemeHttps);
            
            // The stored request type selects the path: ESB runs a custom service, while
            // QUERYSTRING and POSTBODY send an HTTP POST. The type must be non-null here.
            String postMethod = this.getRefreshUrlAccessType();
            ICloudStreamsLogger.coreLogger.trace("0103.0081", new Object[] { postMethod });
            
            HttpPost request = null;
            String newToken = null;
            String responseRefreshToken = null;
            

            // Only whether a token is present is logged, not its value.
            ICloudStreamsLogger.coreLogger.debug("0103.0054",
                    "The old token before the refresh call is " + (this.getAccessToken() != null ? "present" : "absent"));
            
            //If the refresh request type is ESBService then we need to simply invoke the custom service with the required 
            //inputs.
            if (postMethod.equals(OAuthTokenRefreshRequestTypes.ESB.name())) {
              
                // The custom service receives the current access token, the client ID and secret
                // as consumer_id and consumer_secret, the refresh token and the refresh URL.
                IData serviceData = prepareESBServiceInput();
                
                RefreshURLRequestCustomServiceHandler serviceHandler = new RefreshURLRequestCustomServiceHandler (
                        new RefreshURLRequestCustomService(this.refreshRequestTypeCustomService), serviceData);
                
                // invoke() first checks the service against the token refresh spec and throws if
                // it does not match.
                serviceHandler.invoke();
               
                IData returnData = serviceHandler.getCustomServiceData();
                // A null service result leaves newToken null and keeps the previous expiry.
                if (returnData != null) {
                    final IDataMap authResponseMap = new IDataMap (returnData);

                    newToken = authResponseMap.getAsString (ACCESS_TOKEN);

                    // The refresh token and the expiry are taken from the service output only when
                    // it carries a non-empty access token.
                    if (null != newToken && newToken.length () > 0) {
                        responseRefreshToken =  authResponseMap.getAsString (REFRESH_TOKEN);
                        if(authResponseMap.containsKey(EXPIRES_IN))
                        {
                        	expires_in = authResponseMap.getAsLong(EXPIRES_IN);
                        }
                    }
                }
                
                ICloudStreamsLogger.coreLogger.trace("0103.0080",
                        new Object [] {returnData == null ? null : Arrays.toString (ValuesEmulator.getKeys (returnData))});
                
            } else {
                
                // setupRequest builds a request only for QUERYSTRING and POSTBODY. For any other
                // type it returns null.
                request = setupRequest(postMethod);
                // The proxy must be set on the client before the request executes.
                handleProxy(httpclient);
                final HttpResponse response = httpclient.execute (request);            
                ICloudStreamsLogger.coreLogger.debug ("0103.0080", new Object [] {response});
    
                final JSONObject authResponse = getJSonResponse (response);
                ICloudStreamsLogger.coreLogger.debug ("0103.0080", new Object [] {authResponse.names ()});
                
                // Jettison's getString throws a JSONException when access_token is absent. Such a
                // response ends the refresh with an exception before anything is stored.
                newToken = authResponse.getString (ACCESS_TOKEN);
                
                // A refresh token in the response is taken only together with a non-empty access
                // token.
                if (null != newToken && newToken.length () > 0 && authResponse.has(REFRESH_TOKEN)) {
                    responseRefreshToken = authResponse.getString(REFRESH_TOKEN);
                }
                // Unlike the ESB path, the expiry is updated whenever the response has expires_in,
                // even without a usable access token. When it is missing, the previous value
                // stays, which is 900 at first.
                if(authResponse.has(EXPIRES_IN))
                {
                	expires_in = authResponse.getLong(EXPIRES_IN);                	
                }
            }
            
            ICloudStreamsLogger.coreLogger.debug("0103.0054",
                    "The new token after the refresh call is " + (newToken != null ? "present" : "absent"));

            // The new access token and refresh token are stored only when the refresh returned a
            // non-empty access token. Otherwise the results are discarded.
            if (null != newToken && newToken.length () > 0) {
                this.setAccessToken (newToken);
                
                // The stored refresh token is replaced only when the response carries a new one.
                if (responseRefreshToken != null && responseRefreshToken.length() > 0) {
                    this.setRefreshToken(responseRefreshToken);
                }
                
                // This persists the secured fields, including the refresh token held now.
                this.storeSecureFields ();
            } 
        } finally  {                    
            // When HttpClient instance is no longer needed,
            // shut down the connection manager to ensure
            // immediate deallocation of all system resources
            httpclient.getConnectionManager ().shutdown ();
        }
    }
    
    /**
     * Prepares service data input to pass it to refresh url request custom service. 
     * @return the service input
     */
    private IData prepareESBServiceInput() {
        
        IData serviceData = IDataFactory.create();
        // These key names form the input the custom service reads. access_token and refresh_token
        // reuse the response key constants.
        ValuesEmulator.put(serviceData, ACCESS_TOKEN, this.getAccessToken());
        ValuesEmulator.put(serviceData, "consumer_id", this.getClientId());
        ValuesEmulator.put(serviceData, "consumer_secret", this.getClientSecret());
        ValuesEmulator.put(serviceData, REFRESH_TOKEN, this.getRefreshToken());
        ValuesEmulator.put(serviceData, "access_token_refresh_url", this.getRefreshUrl());
       
        return serviceData;
    }
    
    /**
     * If a proxy is enabled on the IS, set proxy details on the {@link DefaultHttpClient}
     * @param httpclient
     */
    private void handleProxy(DefaultHttpClient httpclient) {
        String alias = null;
        // The default HTTP proxy alias is used. The HTTPS alias is tried only when the HTTP alias
        // is null, not when it is blank.
        String defAlias = ISProxyManager.getDefaultHTTPProxyAlias();
        if (defAlias == null) {
            defAlias = ISProxyManager.getDefaultHTTPSProxyAlias();
        }
        alias = defAlias;
        HttpHost proxyHost = null;
        if (StringUtils.isNotBlank(alias)) {
            UsernamePasswordCredentials creds = null;
            AuthScope authScope = null;

            Values proxyDetails = ISProxyManager.getProxyDetails(alias);
            // An alias without proxy details leaves the client without a proxy.
            if (null == proxyDetails) {
                return;
            }

            String proxyStatus = proxyDetails.getString("status");
            // Only a proxy whose status is "Enabled", in any letter case, is applied.
            if ("Enabled".equalsIgnoreCase(proxyStatus)) {
                String proxyProtocol = proxyDetails.getString("protocol");
                String handle = ISProxyManager.getPasswordHandle(alias);
                String proxyHostname = proxyDetails.getString("host");
                String proxyPort = proxyDetails.getString("port");
                String proxyUser = proxyDetails.getString("username");
                String proxyPass = ISProxyManager.getProxyPassword(handle);
                // An empty port leaves -1, which HttpHost treats as the default port of the
                // scheme.
                int port = -1;
                if (StringUtils.isNotEmpty(proxyPort)) {
                    // A non-numeric port makes parseInt throw NumberFormatException, which ends
                    // the refresh.
                    port = Integer.parseInt(proxyPort);
                }
                if (StringUtils.isEmpty(proxyProtocol)) {
                    proxyProtocol = "http";
                }
                // The proxy is always reached over http.
                proxyProtocol = "http";

                proxyHost = new HttpHost(proxyHostname, port, proxyProtocol);
                if (StringUtils.isNotEmpty(proxyUser)) {
                    creds = new UsernamePasswordCredentials(proxyUser, proxyPass);
                    authScope = new AuthScope(proxyHost.getHostName(), proxyHost.getPort());
                    httpclient.getCredentialsProvider().setCredentials(authScope, creds);
                }
            }
        }
        
        if(proxyHost != null) {
            // This sets the default route proxy for every request made by this client.
            httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
        }
    }
    
    /**
     * Given an HTTP response containing a JSON entity, this returns a representation of the JSON document as an 
     * instance of {@link JSONObject}.
     * 
     * @param inResponse The document received in response to a REST request to refresh the access token. This 
     *                   contains the "JSON" response to the request, along with other HTTP specific details.
     * @return The "JSON model" of the information in the response.
     * @throws JSONException
     * @throws IOException
     */
    private JSONObject getJSonResponse (final HttpResponse inResponse) throws JSONException, IOException {
        // The whole entity is read into memory before the JSON is parsed.
        final JSONTokener tokener = getTokener (inResponse);
        final JSONObject returnResponse = new JSONObject (tokener);

        return returnResponse;
    }

    /**
     * Gets the "tokenized" content of the JSON response for parsing by the facilities of JSON library.
     *  
     * @param inResponse The HTTP response containing the response to the access token refresh request.
     * @return {@link JSONTokener}. This reads the contents of the HTTP response as a stream of JSON "tokens".
     * @throws IOException
     */
    private JSONTokener getTokener (final HttpResponse inResponse) throws IOException {
        final String result = readResponse (inResponse);
        
        return (result == null) ? null : new JSONTokener (result);
    }

    /**
     * Reads the entity of the response as text.
     * 
     * @param inResponse See method name.
     * @return          {@link String} The content of the response entity.
     * @throws IOException
     */
    private String readResponse (final HttpResponse inResponse) throws IOException {
        BufferedReader reader = null;
        String result = null;
        
        try {
            // The reader is closed in the finally block, and closing it also closes the entity
            // stream.
            reader = new BufferedReader (new InputStreamReader (inResponse.getEntity ().getContent ()));
            
            result = readAll (reader);
        } finally {
            if (reader != null) {
                reader.close ();
            }
        }
        
        return result;
    }

    /**
     * Reads the entire contents of the {@link BufferedReader}.  
     * 
     * @param inReader The wrapper for the refresh token response content.
     * @return         The string value of the refresh token response.
     */
    private String readAll (final BufferedReader inReader) throws IOException {
        final StringBuilder returnBuff = new StringBuilder ();
        
        final int buffSize = 2048;
        final char [] charsBuff = new char [buffSize];
       
        // Chunks of up to 2048 chars are read until read returns -1. For example, a 5000-character
        // body takes reads of 2048, 2048 and 904 before the end.
        for (int charsRead = inReader.read (charsBuff, 0, buffSize); charsRead >= 0;) {
            returnBuff.append (charsBuff, 0, charsRead);
            
            charsRead = inReader.read (charsBuff, 0, buffSize);
        }
        
        return returnBuff.toString ();
    }

    /**
     * Sets up the POST request that will be used to refresh the access token.
     * @return the HttpPost, or null for an unknown request type.
     * @throws URISyntaxException
     * @throws UnsupportedEncodingException
     */
    private HttpPost setupRequest (String postMethod) 
            throws URISyntaxException, UnsupportedEncodingException {
        
        // The pairs are grant_type=refresh_token, then the client ID, the client secret and the
        // refresh token, in this order.
        NameValuePair [] nvps = {
            new BasicNameValuePair (GRANT_TYPE, REFRESH_TOKEN),
            new BasicNameValuePair (CLIENT_ID, this.getClientId ()),
            new BasicNameValuePair (CLIENT_SECRET, this.getClientSecret ()),
            new BasicNameValuePair (REFRESH_TOKEN, this.getRefreshToken ())
        };
        
        List <NameValuePair> nvpList = Arrays.asList (nvps);
        // The pairs are form-encoded in UTF-8. A client ID of "a b" gives
        // "grant_type=refresh_token&client_id=a+b&..."
        String body = URLEncodedUtils.format (nvpList, Consts.UTF_8);

        HttpPost returnPost = null;
        
        if (postMethod.equals(OAuthTokenRefreshRequestTypes.QUERYSTRING.name())) {
            // The encoded pairs are appended after "?", so the refresh URL is expected to carry no
            // query string of its own.
            returnPost = new HttpPost (this.getRefreshUrl () + "?" + body);
        } else if (postMethod.equals(OAuthTokenRefreshRequestTypes.POSTBODY.name())) {
            // POSTBODY sends the same encoded pairs as the entity, with the form content type
            // header.
            final StringEntity entity =
                    new StringEntity (body, "UTF-8");
            
            returnPost = new HttpPost (this.getRefreshUrl ());
            returnPost.setHeader ("Content-Type", OAUTH_POST_BODY_CONTENT_TYPE);
            returnPost.setEntity (entity);
        }
        
        return returnPost;
    }
    
    protected SSLSocketFactory getSslSocketFactory () throws Exception {
        final IKeystoreManager keyMgr = this.getKeystoreManager();
        
        // Without a keystore manager, the system socket factory is used.
        return (keyMgr == null) 
                ? SSLSocketFactory.getSystemSocketFactory () 
                : this.getSslSocketFactoryUsingKeystoreManager(keyMgr);
    }

    protected SSLSocketFactory getSslSocketFactoryUsingKeystoreManager(final IKeystoreManager keyMgr) 
            throws Exception {
        
        // The factory is built from the manager's key store, its password and its trust store.
        return (keyMgr != null) 
                ? new SSLSocketFactory(keyMgr.getKeyStore(), 
                    keyMgr.getKeyStorePwd(), keyMgr.getTrustStore())
                : null;
    }
    
    /**
     * Returns the refresh token, reading it from the secured store when it isn't held yet.
     * 
     * @return The refresh token for this instance. 
     */
    public String getRefreshToken () {
        // The refresh token is loaded from the secured store on first use and kept afterwards. The
        // lookup uses the packageName property and the refresh token handle.
        if (this.refreshToken == null) {
            this.refreshToken = this.retrieveFromSecuredStore (super.getProperty ("packageName"),
                    this.getRefreshTokenHandle ());
        }
        
        return this.refreshToken.toString ();
    }
    
    /**
     * Sets the refresh token value held by this instance.
     */
    void setRefreshToken (final String inString) {
        // Only the value held in memory changes. storeSecureFields is what persists it.
        this.refreshToken = new WmSecureString (inString);
    }

    /**
     * @return the instance URL of the remote provider
     */
    public String getInstanceUrl () {
        return super.getProperty (INSTANCE_URL_KEY);
    }
    
    /**
     *  Since there are no "secured" pieces of this field, they can be "as is". Null or empty values are ignored.
     *  
     * @param inString The instance URL of the remote provider.
     */
    void setInstanceUrl (final String inString) {
        // Null or empty values are ignored, so an earlier instance URL stays in place.
        if (!CollectionUtils.eitherNullOrEmpty (inString)) {
            super.setProperty (INSTANCE_URL_KEY, inString);          
        }
    }

    /**
     * @return The URL used to refresh the access token. 
     */
    public String getRefreshUrl () {
        return super.getProperty (REFRESH_URL_KEY);
    }

    /**
     * Sets the URL used to refresh the access token. It is required when the access token is to be refreshed.
     * 
     * <p>
     * <b>NOTE:</b> This value must contain no "binary" pattes, as it will be treated as a {@link String}.
     * 
     * @param inString The URL used to refresh the access token. 
     */
    void setRefreshUrl (final String inString) {
        // An empty refresh URL is rejected only while the refresh flag field is true. Otherwise it
        // is stored as given.
        if (this.isRefreshAccessToken == true && CollectionUtils.eitherNullOrEmpty (inString)) {
            final Object [] params = new Object [] {"refresh URL"};
            
            ICloudStreamsLogger.coreLogger.error ("0101.0065", params);
            final LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage ("0101.0065", params);
            throw new IllegalArgumentException (msg.getMessage ());
        }
        
        super.setProperty (REFRESH_URL_KEY, inString);
    }
    
    /**
     * The Refresh URL request type detail is stored in the actual configuration elements. It indicates whether
     * refresh token operation requires a request as query string parameters or as post form parameters. 
     * 
     * @param inString value indicating request type of the refresh url(query string, post)
     */
    void setRefreshUrlRequestType(final String inString) {
        // An empty request type is rejected only while the refresh flag field is true.
        if (this.isRefreshAccessToken == true && CollectionUtils.eitherNullOrEmpty (inString)) {
            final Object [] params = new Object [] {"refresh URL"};
            
            ICloudStreamsLogger.coreLogger.error ("0101.0065", params);
            final LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage ("0101.0065", params);
            throw new IllegalArgumentException (msg.getMessage ());
        }
        
        // Both the field and the property are set. refresh() reads the property through
        // getRefreshUrlAccessType.
        this.refreshUrlRequestType = inString;
        super.setProperty (REFRESH_ACCESS_METHOD_TYPE, inString);
    }
    
    /**
     * Sets the custom service which is invoked to refresh the access token when the refresh request type is a
     * custom service.
     * 
     * @param inString custom service which hold the logic for refresh URL invocation and processing.
     */
    void setRefreshUrlRequestCustomService(final String inString) {
        // refresh() passes the field to the custom service. getRefreshUrlAccessCustomService
        // returns the property.
        this.refreshRequestTypeCustomService = inString;
        super.setProperty(REFRESH_ACCESS_URL_METHOD_CUSTOM_SERVICE_NAME, inString);
    }
    
    /**
     * getter which returns if the refresh URL request type as post data or query string parameters.
     * @return refresh URL request type
     */
    public String getRefreshUrlAccessType () {
        return super.getProperty(REFRESH_ACCESS_METHOD_TYPE);
    }
    
    /**
     * getter which returns the name of the custom service created to support the Refresh URL invocation and processing of the
     * response.
     * @return custom service name
     */
    public String getRefreshUrlAccessCustomService() {
        return super.getProperty(REFRESH_ACCESS_URL_METHOD_CUSTOM_SERVICE_NAME);
    }

    /**
     * Stores the secured fields, including the refresh token, in the secured store.
     */
    @Override
    protected void storeSecureFields () {
        // The base secured fields are stored first. The refresh token is added only when it has
        // been set or loaded.
        super.storeSecureFields ();  
        
        if (this.refreshToken != null) {
            this.saveToSecuredStore (super.getProperty ("packageName"), this.getRefreshTokenHandle (),
                                     this.refreshToken.toString ());
        }
    }

    @Override
    public boolean equals (final Object inObj) {
        boolean rc = false;
        
        // Instances are equal when the base details match and the instance URL, refresh token and
        // refresh URL are all equal. Reading the refresh token may load it from the secured store.
        if (inObj instanceof OauthV20AccessDetails) {
            final OauthV20AccessDetails candidate = (OauthV20AccessDetails) inObj;
            
            rc = super.equals (candidate);
            
            if (rc) {
                rc = StringUtils.equals (candidate.getInstanceUrl (), this.getInstanceUrl ()) &&
                     candidate.getRefreshToken ().equals (this.getRefreshToken ()) &&
                     candidate.getRefreshUrl ().equals (this.getRefreshUrl ());
            }
        }
        
        return rc;
    }

    /**
     * @return the keystoreManager
     */
    public IKeystoreManager getKeystoreManager () {
        if (this.keystoreManager == null) {
            // The keystore bean is looked up once and then cached. A manager set through the
            // setter is used instead of the lookup.
            this.keystoreManager = (IKeystoreManager) ConfigUtil.getInstance ().getBean ("keystore");
        }
        
        return keystoreManager;
    }

    /**
     * @param keystoreManager the keystoreManager to set
     */
    public void setKeystoreManager (final IKeystoreManager keystoreManager) {
        this.keystoreManager = keystoreManager;
    }
    
    @Override
    public int hashCode () {
        // The same three values that equals compares are added here, so equal instances hash
        // alike. Null values are skipped.
        int hashCode = super.hashCode ();
        
        if (this.getInstanceUrl () != null) {
            hashCode += this.getInstanceUrl ().hashCode ();
        }
        
        if (this.getRefreshToken () != null) {
            hashCode += this.getRefreshToken ().hashCode ();
        }
        
        if (this.getRefreshUrl () != null) {
            hashCode += this.getRefreshUrl ().hashCode ();
        }
        
        return hashCode;
    }

    /**
     * Cleans up any elements stored in secured state by this class and all subclasses.
     */
    @Override
    public void cleanUp () {
        super.cleanUp ();
        // The refresh token entry is removed after the base cleanup, under the same handle it was
        // stored with.
        this.removeFromSecuredStore (super.getProperty ("packageName"), this.getRefreshTokenHandle ());
    }
    
    /**
     * @param inString the clientSecret to set
     */
    @Override
    void setClientSecret (final String inString) {
        // A null client secret becomes an empty secure string.
        this.clientSecret = new WmSecureString ((inString != null) ? inString : "");
    }
    
    /**
     * Returns the expire time (in seconds) of the access token.
     * @return
     * expire time (in seconds).
     */
    public long getExpiresInTime() {
    	// The value is 900 seconds until a refresh response supplies expires_in.
    	return this.expires_in;
    }
}
