/*
 * Holds the OAuth 2.0 settings of one connection alias and refreshes its access token. Most
 * settings live in the base class's property map under the keys below, while the refresh token is
 * held in a WmSecureString and persisted to a secured store under a handle. refresh() reads the
 * request-type property and then either invokes a configured integration-server service (ESB) or
 * sends a form-encoded HTTP POST to the refresh URL (QUERYSTRING or POSTBODY). On success it
 * stores the new tokens through storeSecureFields. On failure it records the reason in
 * errorMessage instead of throwing, and getErrorMessage and getExpiresInTime report the result of
 * the last attempt.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.WmSecureString;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;

/**
 * <pre>
 * This class encapsulates input to be used by the adapter to 
 * make requests after configuration.  This is the access details that
 * can be used to retrieve, set, and dereference the accessDetails.
 * </pre>
 */
public class OauthV20AccessDetails extends BaseOauthAccessDetails {
	public static final String VALUE = "value";
	public static final String NAME = "name";
	/**
	 * Content-Type header sent only with POSTBODY refresh requests, whose form body is built by
	 * setupRequest.
	 */
	public static final String OAUTH_POST_BODY_CONTENT_TYPE = "application/x-www-form-urlencoded";// NOPMD
	/**
	 * Form parameter names of the HTTP refresh request; REFRESH_TOKEN is also used as the value of
	 * grant_type.
	 */
	public static final String CLIENT_SECRET = "client_secret";
	public static final String CLIENT_ID = "client_id";
	public static final String GRANT_TYPE = "grant_type";
	public static final String REFRESH_TOKEN = "refresh_token";
	private static final long serialVersionUID = 1L;
	/**
	 * Property-map keys; the matching getters read these keys rather than fields.
	 */
	public static final String INSTANCE_URL_KEY = "cloudstreamsOauth.instance.url";
	public static final String REFRESH_URL_KEY = "cloudstreamsOauth.refresh.url";
	public static final String REFRESH_TOKEN_KEY = "refresh.token";
	/**
	 * Holds the string "true" or "false"; getIsRefreshAccessToken reads it back.
	 */
	public static final String REFRESH_ACCESS_TOKEN_KEY = "refresh.acess.token";
	/**
	 * Prefix plus the alias key forms the secured-store handle under which the refresh token is
	 * saved and looked up.
	 */
	private static final String REFRESH_TOKEN_HANDLE_PREFIX = "cloudstreamsOauth.refresh.token.handle.";
	public static final String REFRESH_ACCESS_METHOD_TYPE = "refreshAccessType";
	public static final String REFRESH_ACCESS_URL_METHOD_CUSTOM_SERVICE_NAME = "refreshRequestTypeCustomService";
	/**
	 * getRefreshResponse compares the custom service's spec with this name: an exact match builds
	 * the response from the service's output document, and any other spec is read as
	 * jsonResponse/status/statusMessage fields.
	 */
	public static final String LOOKUP_SPEC_OAUTH_REFRESH = "wm.cloudstreams.service.common.lookup.specs:oauthTokenRefreshServiceSpec";
	public static final String LOOKUP_SPEC_OAUTH_REFRESH_EXT = "wm.cloudstreams.service.common.lookup.specs:oauthTokenRefreshServiceSpecEx";
	/**
	 * Only other properties whose key starts with this prefix are passed to the custom refresh
	 * service by getCustomFields.
	 */
	public static final String OAUTH_CUSTOMFIELD_PREFIX ="oauth_v20.cx.";
	public static final String PROXY_ALIAS = "proxyAlias";

	// -------------------------------------------------------------------------------------------------------
	// Name: refreshToken
	// Description: The refresh token used to get new access token.
	// -------------------------------------------------------------------------------------------------------
	WmSecureString refreshToken;

	/**
	 * The WmBPGKeystoreManager handle to access BPG Certs/Keys during OAuth2 invocation
	 */
	IKeystoreManager keystoreManager;

	/**
	 * Whether the access token is refreshed.
	 */
	private boolean isRefreshAccessToken;// NOPMD

	/**
	 * The request type used for the refresh call.
	 */
	private String refreshUrlRequestType;
	
	/**
	 * Name of the service invoked on the ESB path; set only through
	 * setRefreshUrlRequestCustomService, so it stays null unless the second public constructor
	 * received a non-null name.
	 */
	private String refreshRequestTypeCustomService;
	
	/**
	 * The expires_in value of the last refresh response.
	 */
	
	private Long expires_in;
	
	/**
	 * The error message of the last refresh.
	 */
	private String errorMessage;

	/**
	 * Constructor.
	 * 
	 * @param inKey -
	 *            Add alias name
	 * @param inProviderId
	 * @param inClientId
	 * @param inClientSecret
	 * @param inAccessToken
	 * @param inRefreshToken
	 * @param inRefreshUrl
	 * @param inInstanceUrl
	 */
	public OauthV20AccessDetails(String inKey, String inProviderId, String inClientId, String inClientSecret,
			String inAccessToken, String inRefreshToken, String inRefreshUrl, String inInstanceUrl) {// NOPMD
		super(inKey, OauthVersion.V20, inProviderId, inClientId, inClientSecret, inAccessToken);
		this.setAuthorizationHeaderPrefix("Bearer");
		// The handle must be non-empty or setRefreshTokenHandle throws; getRefreshToken,
		// storeSecureFields and cleanUp all locate the refresh token through it.
		this.setRefreshTokenHandle(REFRESH_TOKEN_HANDLE_PREFIX + inKey);
		this.setRefreshToken(inRefreshToken);
		// The refresh flag field is still false here, so setRefreshUrl accepts a null or empty
		// URL.
		this.setRefreshUrl(inRefreshUrl);
		this.setInstanceUrl(inInstanceUrl);
	}

	/**
	 * Constructor with RefreshAccessType.
	 * 
	 * @param inKey
	 * @param inProviderId
	 * @param inClientId
	 * @param inClientSecret
	 * @param inAccessToken
	 * @param isRefreshAccessToken
	 * @param inRefreshToken
	 * @param inRefreshUrl
	 * @param refreshRequestType
	 * @param refreshAccessCustomService
	 * @param inInstanceUrl
	 */
	public OauthV20AccessDetails(String inKey, String inProviderId, String inClientId, String inClientSecret,
			String inAccessToken,boolean isRefreshAccessToken, String inRefreshToken, String inRefreshUrl,
			String refreshRequestType,String refreshAccessCustomService, String inInstanceUrl) {// NOPMD
		super(inKey, OauthVersion.V20, inProviderId, inClientId, inClientSecret, inAccessToken);
		this.setRefreshTokenHandle(REFRESH_TOKEN_HANDLE_PREFIX + inKey);
		this.setAuthorizationHeaderPrefix("Bearer");
		// Must run before setRefreshUrl and setRefreshUrlRequestType, because both throw
		// IllegalArgumentException on a null or empty value only when this flag field is already
		// true.
		this.setIsRefreshAccessToken(isRefreshAccessToken);
		this.setRefreshToken(inRefreshToken);
		this.setRefreshUrl(inRefreshUrl);
		this.setInstanceUrl(inInstanceUrl);
		// A null type leaves the property unset; refresh() then calls equals on a null type, and
		// that exception ends in its outer catch as an error message.
		if(refreshRequestType != null){
			this.setRefreshUrlRequestType(refreshRequestType);
		}
		if( refreshAccessCustomService != null){
			this.setRefreshUrlRequestCustomService(refreshAccessCustomService);
		}		
	}
	
	/**
	 * @return isRefreshAccessToken
	 */
	public boolean getIsRefreshAccessToken() {
		// Reads the property rather than the field, and only the exact string "true" counts; a
		// missing property or any other text yields false.
		String isRefreshAccessToken = super.getProperty(REFRESH_ACCESS_TOKEN_KEY);
		if ("true".equals(isRefreshAccessToken)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param isRefreshAccessToken
	 */

	private void setIsRefreshAccessToken(boolean isRefreshAccessToken) {
		// Keeps the field and the property in step: the field gates URL and request-type
		// validation, and the property is what the getter reads.
		this.isRefreshAccessToken = isRefreshAccessToken;
		if (isRefreshAccessToken) {
			super.setProperty(REFRESH_ACCESS_TOKEN_KEY, "true");
		} else {	
			super.setProperty(REFRESH_ACCESS_TOKEN_KEY, "false");
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param inKey
	 * @param inProviderId
	 * @param inClientId
	 * @param inClientSecret
	 * @param inAccessToken
	 * @param inInstanceUrl
	 */

	public OauthV20AccessDetails(String inKey, String inProviderId, String inClientId, String inClientSecret,
			String inAccessToken, String inInstanceUrl) {// NOPMD
		super(inKey, OauthVersion.V20, inProviderId, inClientId, inClientSecret, inAccessToken);
		this.setAuthorizationHeaderPrefix("Bearer");
		this.setInstanceUrl(inInstanceUrl);
		// Passes the field's own current value, which is false for a newly built object, so the
		// property is recorded as "false".
		this.setIsRefreshAccessToken(isRefreshAccessToken);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param inDetails
	 */
	OauthV20AccessDetails(OauthV20AccessDetails inDetails) {
		// The refreshToken field is not copied here; getRefreshToken fills it from the secured
		// store on first use. The refresh flag field is false at this point, so an empty refresh
		// URL is accepted.
		super(inDetails);
		this.setAuthorizationHeaderPrefix("Bearer");
		this.setRefreshUrl(inDetails.getRefreshUrl());
		this.setInstanceUrl(inDetails.getInstanceUrl());
	}

	/**
	 * Constructor.
	 */
	protected OauthV20AccessDetails() {// NOPMD
		// do nothing
	}

	/**
	 * Constructor.
	 * 
	 * @param inKey
	 * @param inProviderId
	 * @param inClientId
	 * @param inClientSecret
	 * @param clientSecretHandle
	 * @param inAccessToken
	 * @param accessTokenHandle
	 * @param isRefreshAccessToken
	 */
	public OauthV20AccessDetails(String inKey, String inProviderId, String inClientId, String inClientSecret,
			String clientSecretHandle, String inAccessToken, String accessTokenHandle, boolean isRefreshAccessToken) {// NOPMD
		super(inKey, OauthVersion.V20, inProviderId, inClientId, inClientSecret, inAccessToken);
		// Sets the access-token and client-secret handles from the caller; this constructor sets
		// no refresh-token handle, refresh URL or instance URL.
		this.setAccessTokenHandle(accessTokenHandle);
		this.setClientSecretHandle(clientSecretHandle);
		this.setIsRefreshAccessToken(isRefreshAccessToken);
		this
				.setAuthorizationHeaderPrefix("Bearer");

	}

	/**
	 * @return refreshTokenHandle
	 */
	public String getRefreshTokenHandle() {
		// Returns the secured-store handle stored under REFRESH_TOKEN_KEY, not the token itself.
		return super.getProperty(REFRESH_TOKEN_KEY);
	}

	/**
	 * @param inString
	 */
	void setRefreshTokenHandle(String inString) {
		// A null or empty handle is logged and rejected with IllegalArgumentException, using
		// localized message 0105.0065 with "refresh token handle" as its parameter.
		if (CollectionUtils.eitherNullOrEmpty(inString)) {
			Object[] params = { "refresh token handle" };
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", params);
			final LocalizedMessage msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES.newMessage("0105.0065", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		super.setProperty(REFRESH_TOKEN_KEY, inString);
	}

	/**
	 * Get a new access token from the refresh URL for this specific account.
	 * 
	 * @throws Exception
	 */
	@Override
	public void refresh() throws Exception {
		// Declared outside the try so the finally block can close the HTTP client on every path.
		HttpClientAndHCContexPair httpclientContextPair = null;
		try {
			// Cleared first so that, after the call, errorMessage describes only this attempt; it
			// stays null only when a non-empty access token was received and stored.
			this.errorMessage = null;
			// The request-type property picks the path: ESB goes through the custom service, and
			// any other value goes to setupRequest for an HTTP POST.
			String postMethod = getRefreshUrlAccessType();
			HttpPost request = null;
			String newToken = null;
			String responseRefreshToken = null;
			OauthV20RefreshResponse response = null;

			if (postMethod.equals(OAuthTokenRefreshRequestTypes.ESB.name())) {
				response = this.getRefreshResponse();
				if (!response.hasError()) {
					newToken = response.getAccessToken();
					if (newToken != null && newToken.length() > 0) {
						responseRefreshToken = response.getRefreshToken();
						this.expires_in = response.getExpiresIn();
					} else {
						this.errorMessage = "Either null value or empty access_token found while refreshing the token.";
						// Logs the service input rebuilt with isLogging set, so the access token,
						// client secret and refresh token are masked, after converting it to JSON
						// text.
						response.logErrorMessage(getRequestJSONString(prepareESBServiceInput(true)));
					}
				} else {
					this.errorMessage = response.getErrorMessage();
					response.logErrorMessage(getRequestJSONString(prepareESBServiceInput(true)));
				}

			} else {
				// setupRequest returns null for a type other than QUERYSTRING or POSTBODY.
				request = this.setupRequest(postMethod, false);
				// A configured key-store alias builds the client from the named key and trust
				// stores; otherwise the socket factory comes from the keystore manager or the
				// system default.
				String keystoreAlias = this.fileDetails.getProp("sslKeyStoreAlias");
				if (!CollectionUtils.eitherNullOrEmpty(keystoreAlias)) {
					String trustStoreAlias = this.fileDetails.getProp("sslTrustStoreAlias");
					ICloudStreamsLogger.sessionManagementLogger.debugString("Setting '" + keystoreAlias
							+ "' Keystore and '" + trustStoreAlias + "' TrustStore for the SSL context.");
					httpclientContextPair = CloseableHttpClientBuilder.getHttpClient(keystoreAlias, trustStoreAlias, this.fileDetails, request);
				} else {
					httpclientContextPair = CloseableHttpClientBuilder.getHttpClient(this.getSslSocketFactory(),
							this.fileDetails, request);
				}
				// override time out settings
				request.setConfig(httpclientContextPair.getHttpClientContext().getRequestConfig());

				HttpResponse httpResponse = null;
				try {
					// Any failure while sending, reading or parsing is caught here and turned into
					// a response with status 408 and reason "Request Timeout", so it follows the
					// same error handling as a failed HTTP reply.
					httpResponse = httpclientContextPair.getHttpClient().execute(request,
							httpclientContextPair.getHttpClientContext());
					StatusLine status = httpResponse.getStatusLine();
					// Gives a JSONObject for JSON text, the raw String for any other body, or
					// null; the three branches below build the response from each case.
					Object jSonResponse = this.getJSonResponse(httpResponse);
					if (jSonResponse != null && jSonResponse instanceof JSONObject) {
						response = new OauthV20RefreshResponse((JSONObject) jSonResponse, status.getStatusCode(),
								status.getReasonPhrase(), this.getKey(), this.getAccessToken(),
								this.getRefreshToken(), null);
					} else if (jSonResponse != null && jSonResponse instanceof String) {
						response = new OauthV20RefreshResponse(jSonResponse.toString(), status.getStatusCode(),
								status.getReasonPhrase(), this.getKey(), this.getAccessToken(),
								this.getRefreshToken(), null);
					} else {
						response = new OauthV20RefreshResponse("Found Empty Response.", status.getStatusCode(),
								status.getReasonPhrase(), this.getKey(), this.getAccessToken(), this.getRefreshToken(),
								null);
					}
				} catch (Exception e) {// NOPMD pass on the error accessing refresh URL
					// HttpStatus.SC_REQUEST_TIMEOUT is 408, and it is used for every exception
					// caught here, not only for timeouts.
					response = new OauthV20RefreshResponse(e.getLocalizedMessage(), HttpStatus.SC_REQUEST_TIMEOUT, "Request Timeout",
							this.getKey(), this.getAccessToken(), this.getRefreshToken(), null);
					ICloudStreamsLogger.sessionManagementLogger.error("0105.0054", e);
				}
				if (!response.hasError()) {
					newToken = response.getAccessToken();
					if (newToken != null && newToken.length() > 0) {
						responseRefreshToken = response.getRefreshToken();
						this.expires_in = response.getExpiresIn();
					} else {
						this.errorMessage = "Either null value or empty access_token found while refreshing the token.";
						// setupRequest is called again with isLogging set to build a copy of the
						// request with the secret and refresh token masked for the log; the
						// request that was actually sent is not reused.
						response.maskAndLog(this.setupRequest(postMethod, true), postMethod, getRequestToLog());
					}
				} else {
					this.errorMessage = response.getErrorMessage();
					response.maskAndLog(this.setupRequest(postMethod, true), postMethod, getRequestToLog());
				}
			}

			// New tokens are applied only on success. The refresh token is replaced only when the
			// response carried a non-empty one; otherwise the existing refresh token is kept.
			if (this.errorMessage == null && (newToken != null && newToken.length() > 0)) {
				this.setAccessToken(newToken);
				if (responseRefreshToken != null && responseRefreshToken.length() > 0) {
					this.setRefreshToken(responseRefreshToken);
				}
				// The setters change only in-memory fields; this call persists them to the secured
				// store.
				this.storeSecureFields();
			}
		} catch (Exception e) {// NOPMD pass on the error
			// Wraps the exception in a response object only to reuse its error-message format,
			// with status 408 and "Exception Caught", and then returns instead of rethrowing.
			this.errorMessage = new OauthV20RefreshResponse(e.getLocalizedMessage(), HttpStatus.SC_REQUEST_TIMEOUT, "Exception Caught",
					this.getKey(), this.getAccessToken(), this.getRefreshToken(), null).getErrorMessage();
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0054", e);
			return;
		} finally {
			// An exception thrown by close() is not caught, so it leaves refresh() through the
			// finally block.
			if (httpclientContextPair != null && httpclientContextPair.getHttpClient() != null) {
				httpclientContextPair.getHttpClient().close();
			}
		}
	}
	
	@Override
	public Map<String, WmSecureString> getTransientTokens() {
		// Each key is a handle with the fixed prefix stripped, so both handles must be at least
		// that long. Map.of throws NullPointerException if either token field is still null and
		// IllegalArgumentException if the two keys are equal.
		return Map.of(
				getAccessTokenHandle().substring("com.zallador.cloudstream.".length()),
				this.accessToken,
				getRefreshTokenHandle().substring("com.zallador.cloudstream.".length()),
				this.refreshToken);
	}

	/**
	 * Invokes the custom refresh service and builds the refresh response from its output.
	 * 
	 * @return the refresh response
	 */
	private OauthV20RefreshResponse getRefreshResponse() throws Exception {
		// Wraps the configured service name; its spec decides below how the service output is
		// read.
		RefreshURLRequestCustomService refreshURLRequestCustomService = new RefreshURLRequestCustomService(this.refreshRequestTypeCustomService);
		try {
			// Unmasked input, because this copy is sent to the service; the masked copy is built
			// only for logging.
			IData  serviceData = prepareESBServiceInput(false);
			RefreshURLRequestCustomServiceHandler serviceHandler = new RefreshURLRequestCustomServiceHandler(refreshURLRequestCustomService, serviceData,getKey());
			serviceHandler.invoke();
			IData returnData = serviceHandler.getCustomServiceData();
			if(LOOKUP_SPEC_OAUTH_REFRESH.equals(refreshURLRequestCustomService.getSpec())){
				return new OauthV20RefreshResponse(returnData, this.getKey(), this.getAccessToken(), this.getRefreshToken(),refreshURLRequestCustomService.getSpec());
			}else{
				String jsonResponse = ValuesEmulator.getString(returnData, "jsonResponse");
				int status = ValuesEmulator.getInt(returnData,"status");
				String statusMessage = ValuesEmulator.getString(returnData,"statusMessage");
				// A null or blank jsonResponse is logged and replaced with "{}" so that JSON
				// parsing succeeds; the resulting response carries no access_token.
				if (StringUtil.isNullEmptyOrBlankString(jsonResponse)) {
					ICloudStreamsLogger.sessionManagementLogger.error("0105.0054", "Recieved empty/null response '"
							+ jsonResponse + "' for access token refresh for connection alias: " + this.getKey());
					jsonResponse = "{}";
				}
				return new OauthV20RefreshResponse(new JSONObject(jsonResponse), status,
						statusMessage, this.getKey(), this.getAccessToken(), this.getRefreshToken(),refreshURLRequestCustomService.getSpec());
			}
		} catch (Exception e) {
			// Any failure while invoking the service or parsing its output becomes a response
			// carrying the exception text as its error message, so refresh() handles it like any
			// other error response.
			OauthV20RefreshResponse oauthV20RefreshResponse =  new OauthV20RefreshResponse(this.getKey(), this.getAccessToken(), this.getRefreshToken(),refreshURLRequestCustomService.getSpec());
			oauthV20RefreshResponse.setErrorMessage(e.toString());
			return oauthV20RefreshResponse;
		}

	}

	/**
	 * @param pipeline
	 * @return the pipeline as a JSON string
	 * @throws Exception
	 */
	private String getRequestJSONString(IData pipeline) throws Exception{
		
		// Access checking is disabled on this invoke state before calling the built-in JSON
		// service. The document goes in under "document", and the text comes back under
		// "jsonString".
		InvokeState invState = InvokeState.create();
		invState.setCheckAccess(false);
		IData input = IDataFactory.create();
		ValuesEmulator.put(input, "document", pipeline);
		IData jsonString = Service.doInvoke(NSName.create("pub.json:documentToJSONString"), input);
		return ValuesEmulator.getString(jsonString,"jsonString");
	}


	/**
	 * Builds the input of the custom refresh service; secrets are masked when used for logging.
	 * 
	 * @return the service input
	 */
	private IData prepareESBServiceInput(boolean isLogging) {
		// The key names form the input the refresh service reads. With isLogging set, the access
		// token, client secret and refresh token are masked, while the client id and the URL stay
		// in plain text.
		IData service = IDataFactory.create();
		ValuesEmulator.put(service, "access_token", isLogging ? this.mask(this.getAccessToken()) : this.getAccessToken());
		ValuesEmulator.put(service, "consumer_id", this.getClientId());
		ValuesEmulator.put(service, "consumer_secret", isLogging ? this.mask(this.getClientSecret()) : this.getClientSecret());
		ValuesEmulator.put(service, "refresh_token", isLogging ? this.mask(this.getRefreshToken()) : this.getRefreshToken());
		ValuesEmulator.put(service, "access_token_refresh_url", this.getRefreshUrl());
		// customFields is added only when at least one prefixed property exists, since
		// getCustomFields returns null rather than an empty array.
		IData[] customFields = this.getCustomFields();
		if(customFields!=null && customFields.length>0){
			ValuesEmulator.put(service, "customFields", this.getCustomFields());	
		}
		// The SSL aliases are read from the "cn." property names, not from the sslKeyStoreAlias
		// and sslTrustStoreAlias properties used on the HTTP path.
		ValuesEmulator.put(service, "sslKeyStoreAlias", this.fileDetails.getProp("cn.keystoreAlias"));
		ValuesEmulator.put(service, "sslKeyAlias", this.fileDetails.getProp("cn.clientKeyAlias"));
		ValuesEmulator.put(service, "sslTrustStoreAlias", this.fileDetails.getProp("cn.truststoreAlias"));
		return service;
	}

	/**
	 * @return the custom fields as name/value documents, or null if there are none
	 */
	private IData [] getCustomFields() {
		// Filters the other properties by OAUTH_CUSTOMFIELD_PREFIX and keeps the full key. For
		// example, "oauth_v20.cx.tenant"="a" and "region"="b" yield one document with name
		// "oauth_v20.cx.tenant" and value "a".
		Collection<TokenDetailsPair> otherProperties = this.getOtherProperties();
		List<IData> customFields = null;
		if(otherProperties!=null && otherProperties.size()>0){
			TokenDetailsPair[] entries = otherProperties.toArray(new TokenDetailsPair[otherProperties.size()]);
			if(entries!=null && entries.length>0){
				customFields = new ArrayList<IData>(1);
				for(TokenDetailsPair entry : entries){
					if(entry.getKey().startsWith(OauthV20AccessDetails.OAUTH_CUSTOMFIELD_PREFIX)){
						IData idataEntry = IDataFactory.create();
						ValuesEmulator.put(idataEntry, "name", entry.getKey());
						ValuesEmulator.put(idataEntry, "value", entry.getValue());
						customFields.add(idataEntry);
					}
					
				}
			}
		}
		// Returns null when no property matched, so callers must check for null and not only for
		// length.
		return (customFields != null && customFields.size()>0 )?customFields.toArray(new IData[customFields.size()]):null;
	}

	/**
	 * @param inResponse
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 */
	private Object getJSonResponse(HttpResponse inResponse) throws JSONException, IOException {
		String result = this.readResponse(inResponse);
		if (result == null) {
			return null;
		}
		try {
			// On a parse failure the error is logged and the raw text is returned. An empty body
			// also fails to parse, so it reaches refresh() as an empty String rather than as null.
			return new JSONObject(new JSONTokener(result));
		} catch (Exception e) {// NOPMD throw the raw fields as a message.
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", e);
			return result;
		}
	}

	/**
	 * @param inResponse
	 * @return
	 * @throws IOException
	 */
	private String readResponse(HttpResponse inResponse) throws IOException {
		BufferedReader reader = null;
		String result = null;
		try {
			// InputStreamReader without a charset decodes the body with the platform default
			// charset.
			reader = new BufferedReader(new InputStreamReader(inResponse.getEntity().getContent()));
			result = this.readAll(reader);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return result;
	}

	/**
	 * @param inReader
	 * @return String
	 * @throws IOException
	 */
	private String readAll(BufferedReader inReader) throws IOException {
		StringBuilder returnBuff = new StringBuilder();

		int buffSize = 2048;
		char[] charsBuff = new char[buffSize];

		// read returns -1 at end of stream, which ends the loop; each pass appends at most 2048
		// chars.
		int charsRead = inReader.read(charsBuff, 0, buffSize);
		while (charsRead >= 0) {
			returnBuff.append(charsBuff, 0, charsRead);
			charsRead = inReader.read(charsBuff, 0, buffSize);
		}
		return returnBuff.toString();
	}

	/**
	 * Build the HTTP POST request to send to the refresh URL
	 * 
	 * @return HttPost -- The POST request to send
	 * @param postMethod
	 * @param isLogging
	 * @throws URISyntaxException
	 * @throws UnsupportedEncodingException
	 */
	private HttpPost setupRequest(String postMethod, boolean isLogging) throws URISyntaxException,
			UnsupportedEncodingException {
		// The four pairs are URL-encoded as UTF-8 into one string. For example, client id abc,
		// secret xyz and refresh token r1 give
		// "grant_type=refresh_token&client_id=abc&client_secret=xyz&refresh_token=r1".
		NameValuePair[] nvps = new BasicNameValuePair[] { new BasicNameValuePair(GRANT_TYPE, REFRESH_TOKEN),
				new BasicNameValuePair(CLIENT_ID, this.getClientId()),
				new BasicNameValuePair(CLIENT_SECRET, isLogging ? this.mask(this.getClientSecret()) : this
						.getClientSecret()),
				new BasicNameValuePair(REFRESH_TOKEN, isLogging ? this.mask(this.getRefreshToken()) : this
						.getRefreshToken()) };
		List<NameValuePair> nvpList = Arrays.asList(nvps);
		String body = URLEncodedUtils.format(nvpList, Consts.UTF_8);
		HttpPost returnPost = null;
		// QUERYSTRING appends that string to the refresh URL after "?". POSTBODY sends it as a
		// form-encoded entity. Any other type leaves returnPost null.
		if (postMethod.equals(OAuthTokenRefreshRequestTypes.QUERYSTRING.name())) {
			returnPost = new HttpPost(this.getRefreshUrl() + "?" + body);
		} else if (postMethod.equals(OAuthTokenRefreshRequestTypes.POSTBODY.name())) {
			StringEntity entity = new StringEntity(body, "UTF-8");
			returnPost = new HttpPost(this.getRefreshUrl());
			returnPost.setHeader("Content-Type", OAUTH_POST_BODY_CONTENT_TYPE);
			returnPost.setEntity(entity);
		}
		return returnPost;
	}

	/**
	 * Build the HTTP POST request body to use in logs
	 * 
	 * @return String the POST request body
	 */
	private String getRequestToLog() {
		// Always masks the client secret and the refresh token, because this string is used only
		// in log output.
		NameValuePair[] nvps = new BasicNameValuePair[] { new BasicNameValuePair(GRANT_TYPE, REFRESH_TOKEN),
				new BasicNameValuePair(CLIENT_ID, this.getClientId()),
				new BasicNameValuePair(CLIENT_SECRET, this.mask(this.getClientSecret())),
				new BasicNameValuePair(REFRESH_TOKEN, this.mask(this.getRefreshToken())) };
		return URLEncodedUtils.format(Arrays.asList(nvps), Consts.UTF_8);
	}

	/**
	 * @return SSLConnectionSocketFactory the secure socket factory with the keystore and trusttore loaded.
	 * @throws Exception
	 */
	protected SSLConnectionSocketFactory getSslSocketFactory() throws Exception {
		// getKeystoreManager looks up the "keystore" bean on first use; if none is available, the
		// system socket factory is used.
		IKeystoreManager keyMgr = getKeystoreManager();
		return (keyMgr == null) ? SSLConnectionSocketFactory.getSystemSocketFactory()
				: getSslSocketFactoryUsingKeystoreManager(keyMgr);
	}

	/**
	 * @param keyMgr the keyMgr to create the socket factory
	 * @return the SSL socket factory
	 * @throws Exception 
	 */
	protected SSLConnectionSocketFactory getSslSocketFactoryUsingKeystoreManager(IKeystoreManager keyMgr)
			 throws Exception {
		SSLConnectionSocketFactory sslsf = null;
		if (keyMgr != null) {
			// Loads the key store with its password as key material and the trust store as trust
			// material; the null trust strategy adds no extra acceptance rule.
			SSLContext sslContext = SSLContexts.custom().loadKeyMaterial(keyMgr.getKeyStore(),
					keyMgr.getKeyStorePwd().toCharArray()).loadTrustMaterial(keyMgr.getTrustStore(), null).build();
			sslsf = new SSLConnectionSocketFactory(sslContext);
		}
		return sslsf;
	}

	/**
	 * @return refreshToken
	 */
	public String getRefreshToken() {
		if (this.refreshToken == null) {
			// Loaded lazily from the secured store, keyed by the packageName property and the
			// refresh-token handle, then cached in the field.
			this.refreshToken = retrieveFromSecuredStore(super.getProperty("packageName"), this.getRefreshTokenHandle());
		}
		return this.refreshToken.toString();
	}

	/**
	 * @param inString
	 */
	void setRefreshToken(String inString) {
		// Changes only the in-memory value; storeSecureFields persists it.
		this.refreshToken = new WmSecureString(inString);
	}

	/**
	 * @return instanceUrl
	 */
	public String getInstanceUrl() {
		return super.getProperty(INSTANCE_URL_KEY);
	}

	/**
	 * @param inString
	 */
	void setInstanceUrl(String inString) {
		// A null or empty URL is ignored, so any earlier value stays in place.
		if (!(CollectionUtils.eitherNullOrEmpty(inString))) {
			super.setProperty(INSTANCE_URL_KEY, inString);
		}

	}

	/**
	 * @return refreshUrl
	 */
	public String getRefreshUrl() {
		return super.getProperty(REFRESH_URL_KEY);
	}

	/**
	 * @param inString
	 */
	void setRefreshUrl(String inString) {
		// Validates only when the refresh flag field is true; otherwise a null or empty URL is
		// stored as given.
		if (this.isRefreshAccessToken && CollectionUtils.eitherNullOrEmpty(inString)) {
			
			Object[] params = { "refresh URL" };
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", params);
			final LocalizedMessage msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES.newMessage("0105.0065", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		super.setProperty(REFRESH_URL_KEY, inString);
	}

	/**
	 * @param inString
	 */
	void setRefreshUrlRequestType(String inString) {
		// Uses the same validation as setRefreshUrl, and the error parameter also reads "refresh
		// URL". The value is kept in both the field and the property.
		if (this.isRefreshAccessToken && CollectionUtils.eitherNullOrEmpty(inString)) {
			
			Object[] params = { "refresh URL" };
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", params);
			final LocalizedMessage msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES.newMessage("0105.0065", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		this.refreshUrlRequestType = inString;
		super.setProperty(REFRESH_ACCESS_METHOD_TYPE,  inString);
	}
	
	/**
	 * @param inString custom service name
	 */
	void setRefreshUrlRequestCustomService(String inString) {
		// The field feeds getRefreshResponse, and the property feeds
		// getRefreshUrlAccessCustomService.
		this.refreshRequestTypeCustomService = inString; 
		super.setProperty(REFRESH_ACCESS_URL_METHOD_CUSTOM_SERVICE_NAME,  inString);
	}

	public String getRefreshUrlAccessType() {
		// Read by refresh() to choose between ESB, QUERYSTRING and POSTBODY.
		return super.getProperty(REFRESH_ACCESS_METHOD_TYPE);
	}
	
	public String getRefreshUrlAccessCustomService() {
		return super.getProperty(REFRESH_ACCESS_URL_METHOD_CUSTOM_SERVICE_NAME);
	}

	@Override
	protected void storeSecureFields() {
		// The base class saves its own secrets first; the refresh token is saved only if it has
		// been set or loaded into the field.
		super.storeSecureFields();
		if (this.refreshToken != null) {
			saveToSecuredStore(super.getProperty("packageName"), this.getRefreshTokenHandle(), this.refreshToken.toString());
		}
	}

	// -------------------------------------------------------------------------------------------------------
	// Function Name: equals
	// Description: Compare one access details to another for equality.
	// -------------------------------------------------------------------------------------------------------
	/**
	 * @param inObj
	 * @return true or false
	 */
	@Override
	public boolean equals(Object inObj) {
		// Requires base equality first, then an equal instance URL, refresh token and refresh URL;
		// comparing refresh tokens may load them from the secured store.
		boolean rc = false;
		if (inObj instanceof OauthV20AccessDetails) {
			OauthV20AccessDetails candidate = (OauthV20AccessDetails) inObj;
			rc = super.equals(candidate);
			if (rc) {
				rc = (Objects.equals(candidate.getInstanceUrl(), this.getInstanceUrl())
						&& (candidate.getRefreshToken().equals(this.getRefreshToken())) && Objects.equals(candidate.getRefreshUrl(),
						this.getRefreshUrl()));
			}
		}
		return rc;
	}

	/**
	 * @return the keystoreManager
	 */
	public IKeystoreManager getKeystoreManager() {
		// Fetched from configuration on first use and cached; setKeystoreManager can replace the
		// cached manager.
		if ( keystoreManager == null ){
			keystoreManager = (IKeystoreManager)ConfigUtil.getInstance().getBean("keystore");
		}
		return keystoreManager;
	}

	/**
	 * @param keystoreManager
	 *            the keystoreManager to set
	 */
	public void setKeystoreManager(IKeystoreManager keystoreManager) {
		this.keystoreManager = keystoreManager;
	}

	@Override
	public int hashCode() {
		// Adds the string hashes of the same three fields used by equals to the base hash; int
		// overflow simply wraps.
		int hashCode = super.hashCode();
		if (this.getInstanceUrl() != null) {
			hashCode += this.getInstanceUrl().hashCode();
		}
		if (this.getRefreshToken() != null) {
			hashCode += this.getRefreshToken().hashCode();
		}

		if (this.getRefreshUrl() != null) {
			hashCode += this.getRefreshUrl().hashCode();
		}
		return hashCode;
	}

	@Override
	public void cleanUp() {
		// After base cleanup, the refresh token is removed from the secured store under its
		// handle.
		super.cleanUp();
		removeFromSecuredStore(super.getProperty("packageName"), this.getRefreshTokenHandle());
	}

	@Override
	void setClientSecret(String inString) {// NOPMD
		// A null secret is stored as an empty string, so the field is never null after this call.
		this.clientSecret = new WmSecureString((inString != null) ? inString : "");
	}
	
	@Override
	public Long getExpiresInTime() {
		// Set only by a successful refresh and not cleared when a later attempt fails; null until
		// the first success.
		return expires_in ;
	}
	
	@Override
	public String getErrorMessage() {
		// Null unless the last refresh failed.
		return errorMessage ;
	}

}
