/*
 * Carries the result of an OAuth 2.0 token refresh. It can be built from a service pipeline, from
 * a JSON body, from a JSON body with HTTP status, or from an error text with status. Getters for
 * the tokens and expiry log to the session management logger when a value is missing but still
 * return it. hasError decides success from the error text, the HTTP status and which refresh
 * service spec produced the response. getErrorMessage turns whichever error source is present into
 * a string, and maskAndLog logs the failed request with masked values.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Encapsulates OAuth V2.0 refresh tokens response data
 *
 */
public class OauthV20RefreshResponse
{

	//////////////////////////////////////////////////////////////////
	/////////////////////            Constants          /////////////
	//////////////////////////////////////////////////////////////////

	private static final String OAUTH_TOKEN_REFRESH_SERVICE_SPEC="wm.cloudstreams.service.common.lookup.specs:oauthTokenRefreshServiceSpec";
	/**
	 * hasError applies different failure rules depending on which of these specs is passed as
	 * spec.
	 */
	private static final String OAUTH_TOKEN_REFRESH_SERVICE_SPEC_EX="wm.cloudstreams.service.common.lookup.specs:oauthTokenRefreshServiceSpecEx";
	private static final String OAUTH_JWT_REFRESH_SERVICE_SPEC="wm.cloudstreams.service.common.lookup.specs:oauthJWTRefreshServiceSpec";
	private static final String ERROR_RESPONSE = "errorResponse";
	private static final String TOKEN_TYPE="token_type";
	private static final String REFRESH_TOKEN="refresh_token";
	private static final String ACCESS_TOKEN="access_token";
	private static final String EXPIRES_IN="expires_in";
	private static final String SCOPE="scope";

	//////////////////////////////////////////////////////////////////
	/////////////////////     Data Definitions          //////////////
	//////////////////////////////////////////////////////////////////

	private String tokenType;
	private String refreshToken;
	private String accessToken;
	private Long expiresIn;
	private String scope;
	private int status;
	private String connectionAlias;
	private String oldAccessToken;
	private String oldRefreshToken;
	private IData errorResponse;
    private String errorMessage;
    private JSONObject oauthJsonResponse;
    private String statusMessage;
    private String spec;
    
	//////////////////////////////////////////////////////////////////
	/////////////////////           Constructors        //////////////
	//////////////////////////////////////////////////////////////////

    // Use when authorization service returns IData
	public OauthV20RefreshResponse(IData pipeline, String connectionAlias, String oldAccessToken, String oldRefreshToken, String spec) throws Exception{
		this(connectionAlias, oldAccessToken, oldRefreshToken, spec);
		// A null or empty pipeline leaves every token field null and the status at 0.
		if(pipeline == null || ValuesEmulator.size(pipeline) <= 0){
			return;
		}
		// Reads the standard OAuth response keys plus an optional nested errorResponse document,
		// which hasError uses for the basic refresh spec.
		IDataMap authResponseMap = new IDataMap(pipeline);
		this.accessToken = authResponseMap.getAsString(ACCESS_TOKEN);
		this.refreshToken = authResponseMap.getAsString(REFRESH_TOKEN);
		this.tokenType = authResponseMap.getAsString(TOKEN_TYPE);
		this.expiresIn = authResponseMap.getAsLong(EXPIRES_IN);
		this.scope = authResponseMap.getAsString(SCOPE);
		this.errorResponse = authResponseMap.getAsIData(ERROR_RESPONSE);
	}

	// Use when authorization service response returns JSONObject
	public OauthV20RefreshResponse(JSONObject oauthJsonResponse, String connectionAlias, String oldAccessToken, String oldRefreshToken, String spec) throws Exception{
		this(connectionAlias, oldAccessToken, oldRefreshToken, spec);
		this.oauthJsonResponse = oauthJsonResponse;
		// Absent keys become null. A present expires_in that is not numeric makes getLong throw,
		// so construction fails.
		this.accessToken = oauthJsonResponse.has(OauthV20RefreshResponse.ACCESS_TOKEN) ? oauthJsonResponse.getString(OauthV20RefreshResponse.ACCESS_TOKEN) : null;
		this.tokenType = oauthJsonResponse.has(OauthV20RefreshResponse.TOKEN_TYPE) ? oauthJsonResponse.getString(OauthV20RefreshResponse.TOKEN_TYPE) : null;
		this.refreshToken = oauthJsonResponse.has(OauthV20RefreshResponse.REFRESH_TOKEN) ? oauthJsonResponse.getString(OauthV20RefreshResponse.REFRESH_TOKEN) : null;
		this.expiresIn = oauthJsonResponse.has(OauthV20RefreshResponse.EXPIRES_IN) ? oauthJsonResponse.getLong(OauthV20RefreshResponse.EXPIRES_IN) : null;
		this.scope = oauthJsonResponse.has(OauthV20RefreshResponse.SCOPE) ? oauthJsonResponse.getString(OauthV20RefreshResponse.SCOPE) : null;
	}

	public OauthV20RefreshResponse(JSONObject oauthJsonResponse, int status, String statusMessage,  String connectionAlias, String oldAccessToken, String oldRefreshToken, String spec) throws Exception{
		this(oauthJsonResponse, connectionAlias, oldAccessToken, oldRefreshToken, spec);
		// Status and message are set after the body is parsed; the shorter constructors leave
		// status at 0.
		this.status = status;
		this.statusMessage =statusMessage;
	}

	public OauthV20RefreshResponse(String errorMessage, int status,  String statusMessage,  String connectionAlias, String oldAccessToken, String oldRefreshToken, String spec) throws Exception{
		// No token data is set; the non-null errorMessage alone makes hasError return true.
		this(connectionAlias, oldAccessToken, oldRefreshToken, spec);
        this.status = status;
        this.statusMessage =statusMessage;
		this.errorMessage =errorMessage;
	}

	public OauthV20RefreshResponse(String connectionAlias, String oldAccessToken, String oldRefreshToken, String spec) {
		this.connectionAlias = connectionAlias;
		this.oldAccessToken = oldAccessToken;
		this.oldRefreshToken = oldRefreshToken;
		this.spec = spec;
	}

	public String getTokenType()
	{
		return(tokenType);
	}

	public String getRefreshToken()
	{
		// Missing fields are logged but null is still returned; the case where both are missing is
		// logged once, in the first branch.
		if(refreshToken == null && expiresIn == null){
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0054", "Response doesn't contain \"refresh_token\" and \"expires_in\" for the connection \"" + connectionAlias);
		}else if(refreshToken == null){
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0054", "Response doesn't contain \"refresh_token\" for the connection \"" + connectionAlias);
		}
		return(refreshToken);
	}

	public String getAccessToken()
	{
		// An empty token is logged the same way as a missing one and returned unchanged.
		if (accessToken == null || accessToken.isEmpty()) {
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0054", "Either null or empty \"access_token\" found while refreshing the token" +
					" for the connection "+connectionAlias+". Passman will not be updated. Only makes sense to update the access_token, refresh_token" +
					" and expires_in if access_token is present");
		}
		return(accessToken);
	}

	public Long getExpiresIn() {
		// The assignments leave null unchanged. Only a missing expires_in with a refresh token
		// present is logged, since getRefreshToken already reports the case where both are
		// missing.
		if (expiresIn == null && refreshToken == null) {
			expiresIn = null;
		}
		else if(expiresIn == null){
			expiresIn = null;
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0054", "Response doesn't contain \"expires_in\" for the connection connection " + connectionAlias);
		}
		return(expiresIn);
	}
	
    public String getErrorMessage() {
        // An explicit error text comes first. With status 400 or above it is wrapped in a JSON
        // object holding status, statusMessage and error; below 400 the plain text is returned.
        if(this.errorMessage != null && !this.errorMessage.isEmpty()) {
			if(this.status >= HttpStatus.SC_BAD_REQUEST) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("status", this.status);
					jsonObject.put("statusMessage", this.statusMessage);
					jsonObject.put("error", this.errorMessage);
					return jsonObject.toString();
				}catch(JSONException e) {
					return this.errorMessage;
				}
				
			}
            return this.errorMessage;
        }
		// Next the JSON body is used. It is changed in place by adding status and statusMessage,
		// which replaces any keys of those names the provider sent.
		if(oauthJsonResponse != null) {
            try {
                oauthJsonResponse.put("status", this.status);
                oauthJsonResponse.put("statusMessage", this.statusMessage);
                return oauthJsonResponse.toString();
            } catch (JSONException e) {
                return oauthJsonResponse.toString();
            }
		}
		// Keys and values are quoted, e.g. error=invalid_grant
		// gives {"error":"invalid_grant"}. The length check adds commas only after the first entry.
		if(errorResponse != null && ValuesEmulator.size(errorResponse) > 0) {
			String[] keys = ValuesEmulator.getKeys(errorResponse);
			StringBuffer sb = new StringBuffer("{");
			for (String key : keys) {
				if(sb.length() > 1) {
					sb.append(',');
				}
				sb.append(JSONObject.quote(key));
				sb.append(':');
				sb.append(JSONObject.quote(ValuesEmulator.getString(errorResponse, key)));
			}
			sb.append('}');
			return sb.toString();
		}
		// Null means none of the three error sources is present.
		return null;
    }

    public int getStatus() {
		return this.status;
	}

    public String getScope() {
		return this.scope;
	}

	public boolean hasError(){
		// Any explicit error text wins before the spec is checked. For the basic refresh spec only
		// a nested errorResponse counts as an error, and any other non-empty spec not named here
		// gives false.
		if(this.errorMessage != null) {
			return true;
		}
		if(spec != null && !spec.isEmpty()) {
			if(OAUTH_TOKEN_REFRESH_SERVICE_SPEC.equals(spec) && this.errorResponse != null) {
				return true;
			}
			if(OAUTH_JWT_REFRESH_SERVICE_SPEC.equals(spec) || OAUTH_TOKEN_REFRESH_SERVICE_SPEC_EX.equals(spec)) {
				// hasRequiredMappings runs first and can fill errorMessage as a side effect.
				// Status 0 means none was set, and -1 also counts as a failure.
				if(!hasRequiredMappings() || this.status == 0 || this.status == -1 || this.status >= HttpStatus.SC_BAD_REQUEST ) {
					return true;
				}	
			}
		}else {
			// Without a spec only the status decides, so a response built without one (status 0)
			// is an error.
			if(this.status == 0 || this.status == -1 || this.status >= HttpStatus.SC_BAD_REQUEST ) {
				return true;
			}
		}
		return false;
	}

	public boolean hasRequiredMappings(){
		// Short-circuit order means keys() is reached only when status and statusMessage are
		// present; a JSON body with no keys counts as missing.
		if(this.status == 0 || this.status == -1 || this.statusMessage == null ||  !this.oauthJsonResponse.keys().hasNext()) {
			String missingResponseDetails = "Missing required response fields \"status\", \"statusMessage\" or \"jsonResponse\". Please check the implementation service which is used to refresh the token.";
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0054", missingResponseDetails);
			
			
			// Keeps an existing error text and fills in this one only when none is set.
			if(StringUtil.isNullEmptyOrBlankString(this.errorMessage)) {
				this.errorMessage = missingResponseDetails;
			}
			return false;
		}
		return true;
	}

	public void logErrorMessage(String requestPayload) {
		// The old access token is masked before logging. getErrorMessage can add status keys to
		// the stored JSON body as a side effect.
		ICloudStreamsLogger.sessionManagementLogger.error("0105.0054", "Did not receive successful HTTP response while refreshing the connection \"" + connectionAlias + "\"."+
				" Request Payload: [" + requestPayload + "], " +
				"Response: [" + getErrorMessage() + "], " +
				"Old Access Token: [" + BaseOauthAccessDetails.mask(this.oldAccessToken) + "]");
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public void maskAndLog(HttpPost request, String postMethod, String requestBody) {
		
		// postMethod is compared with the enum constant's name, so it must match that name
		// exactly.
		if (postMethod.equals(OAuthTokenRefreshRequestTypes.QUERYSTRING.name())) {
			// the query string carries the token parameters, so it is left out of the log
			URI uri = request.getURI();
			this.logErrorMessage(request.getMethod() + " " + uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath());
		} else {
			StringBuilder buffer = new StringBuilder();
			buffer.append(request.toString());
			buffer.append(" Headers:[");
			// Header names are kept and only their values are masked, so the log shows which
			// headers were sent.
			for (Header s : request.getAllHeaders()) {
				buffer.append(s.getName() + ":" + BaseOauthAccessDetails.mask(s.getValue()));
			}
			buffer.append("] ");
			// The whole body is masked as one string, not field by field.
			buffer.append("body:" + BaseOauthAccessDetails.mask(requestBody));
			this.logErrorMessage(buffer.toString());

		}
	}

}
