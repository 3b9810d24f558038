/*
 * Holds the OAuth 2.0 settings for a connection that gets its access token by sending a signed JWT
 * as a client assertion. The issuer, subject and JWT settings live in a shared file-details object
 * as prefixed properties, and the setters check required values before storing them there.
 * refresh() builds an input document from those properties, including a newly signed assertion
 * from getJWTToken, runs the configured custom refresh service, and on success stores the new
 * access token and its expiry. On failure it records an error message and logs the same input,
 * rebuilt with secret values masked.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.security.WmSecureString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.codehaus.jettison.json.JSONObject;

/**
 * OAuth 2.0 access details using a JWT client assertion.
 */
public class OAuthV20JWTClientAssertionAccessDetails extends OAuthV20JWTAccessDetails {
	private static final long serialVersionUID = 1L;
	/**
	 * Kept in the parent's generic properties, not in the file details, and compared by equals and
	 * hashCode.
	 */
	public static final String INSTANCE_URL_KEY = "cloudstreamsOauth.instance.url";
	/**
	 * Property key for the name of the custom refresh service; setRefreshTokenRequestCustomService
	 * writes it and getRefreshResponse reads it.
	 */
	public static final String OAUTH_TOKEN_REFRESH_CUSTOM_ESB_SERVICE_NAME = "oauth_v20.accessTokenRefreshCustomESBService";
	/**
	 * Service that getJWTToken invokes to sign the assertion; its output carries the token in
	 * jwt_token and any failure in error.
	 */
	public static final String SERVICE_NAME_GET_JSON_WEB_TOKEN = "cloudstreams.oauth:getJsonWebToken";
	public static final String SERVICE_NAME_JWT_CLIENT_ASSERTION_FLOW = "cloudstreams.oauth:jwtClientAssertionFlow";
	public static final String OAUTH_CLIENT_ASSERTION = "client_assertion";
	public static final String OAUTH_CLIENT_ASSERTION_TYPE = "client_assertion_type";
	/**
	 * Sent as the client_assertion_type field next to the signed assertion.
	 */
	public static final String OAUTH_CLIENT_ASSERTION_TYPE_JWT_BEARER = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

	// Input property keys
	static final String HEADERS = "headers";
	/**
	 * Keys from HEADERS down to FIELDS name entries in the input documents sent to the signing and
	 * refresh services.
	 */
	static final String CLAIMS = "claims";
	static final String CUSTOM_FIELDS = "customFields";
	static final String AUTHENTICATION_SERVER_URL = "authenticationServerUrl";
	static final String KEYSTORE_ALIAS = "keyStoreAlias";
	static final String KEY_ALIAS = "keyAlias";
	static final String PROXY_ALIAS = "proxyAlias";
	static final String OMIT_PADDING = "omitPadding";
	static final String JWT_TOKEN = "jwt_token";
	static final String FIELDS = "fields";

	// JWT properties with prefix
	public static final String JWT_AUTHENTICATION_SERVER_URL = "jwt." + AUTHENTICATION_SERVER_URL;
	/**
	 * This stored key is spelled "keystoreAlias", unlike the pipeline key KEYSTORE_ALIAS
	 * ("keyStoreAlias"), so the two are not interchangeable.
	 */
	public static final String JWT_KEYSTORE_ALIAS = "jwt.keystoreAlias";
	public static final String JWT_KEY_ALIAS = "jwt." + KEY_ALIAS;
	public static final String JWT_PROXY_ALIAS = "jwt." + PROXY_ALIAS;
	public static final String JWT_OMIT_PADDING = "jwt." + OMIT_PADDING;

	/**
	 * Stored keys that start with this prefix go into the headers list of both input documents.
	 */
	static final String JWT_HEADER_PREFIX = "jwt" + ".header";

	/**
	 * Keys starting with "jwt.claim" become claims; "jwt.client.assertion..." keys do not match,
	 * because the text differs after "jwt.cl".
	 */
	static final String JWT_CLAIM_PREFIX = "jwt" + ".claim";

	/**
	 * Keys starting with this prefix go into the customFields list; keys that match none of the
	 * three prefixes are left out of all three lists.
	 */
	static final String JWT_CUSTOMFIELD_PREFIX = "jwt" + ".cx";

	/**
	 * Backing store for the issuer, subject, passman handles and every prefixed JWT property; each
	 * accessor below delegates to it.
	 */
	OAuthJWTClientAssertionFileDetails fileDetails;
	/**
	 * Null until a refresh returns a non-empty token.
	 */
	private Long expires_in;
	/**
	 * Set by a failed refresh and not cleared by a later successful one.
	 */
	private String errorMessage = null;

	/**
	 * Constructor.
	 *
	 * @param inKey         String key value for the credential store
	 * @param inProviderId  String providerId value to enable grouping in the credential store
	 * @param inIssuer      issuer for OAuth JWT access
	 * @param inSubject     Subject for OAuth JWT access
	 * @param inAccessToken String AccessToken to be used - this is likely only valid for a short period of time
	 */
	public OAuthV20JWTClientAssertionAccessDetails(final String inKey, final String inProviderId, final String inIssuer, final String inSubject,
			final String inAccessToken, final String inAccessTokenHandle) {

		// fileDetails must exist before setIssuer and setSubject run, because both write into it.
		fileDetails = new OAuthJWTClientAssertionFileDetails(inKey, inProviderId, inIssuer, inSubject, inAccessTokenHandle);

		// Registers the same object with the parent so that parent logic and this class see one
		// set of properties.
		super.setFileDetails(fileDetails);

		super.setKey(inKey);
		super.setProviderId(inProviderId);
		// The issuer and subject are already given to the file details; they are set again through
		// the setters so that a null or empty value throws here.
		this.setIssuer(inIssuer);
		this.setSubject(inSubject);
		super.setAccessToken(inAccessToken);

		super.setAuthorizationHeaderPrefix("Bearer");

	}

	/**
	 * Copy Constructor.
	 *
	 * @param inDetails Object to copy from
	 */
	OAuthV20JWTClientAssertionAccessDetails(final OAuthV20JWTClientAssertionAccessDetails inDetails) {

		super(inDetails);
		fileDetails = new OAuthJWTClientAssertionFileDetails(inDetails.fileDetails);
		super.setFileDetails(fileDetails);
		super.setAuthorizationHeaderPrefix("Bearer");

	}

	/**
	 * Constructor - this is for internal use.
	 *
	 */
	protected OAuthV20JWTClientAssertionAccessDetails() {

		// do nothing
	}

	@Override
	public String getIssuer() {

		return fileDetails.getIssuer();
	}

	@Override
	public void setIssuer(final String inIssuer) {

		// A null or empty value logs message 0105.0065 with the field name and throws
		// IllegalArgumentException, leaving the stored value unchanged; setSubject and the three
		// alias/URL setters below follow the same pattern.
		if (CollectionUtils.eitherNullOrEmpty(inIssuer)) {
			final Object[] params = { "Issuer" };
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", params);
			LocalizedMessage msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES.newMessage("0105.0065", params);
			throw new IllegalArgumentException(msg.getMessage());
		}

		fileDetails.setIssuer(inIssuer);
	}

	@Override
	public String getSubject() {

		return fileDetails.getSubject();
	}

	@Override
	public void setSubject(final String inSubject) {

		if (CollectionUtils.eitherNullOrEmpty(inSubject)) {
			final Object[] params = { "Subject" };
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", params);
			LocalizedMessage msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES.newMessage("0105.0065", params);
			throw new IllegalArgumentException(msg.getMessage());
		}

		fileDetails.setSubject(inSubject);
	}

	/**
	 * Set the Authentication Server URL
	 * 
	 * @param prop Authentication Server URL to be set
	 */
	@Override
	public void setAuthenticationServerUrl(String prop) {
		if (CollectionUtils.eitherNullOrEmpty(prop)) {
			final Object[] params = { "Authentication Server URL" };
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", params);
			LocalizedMessage msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES.newMessage("0105.0065", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		fileDetails.addProp(JWT_AUTHENTICATION_SERVER_URL, prop);
	}

	/**
	 * @return Authentication Server URL
	 */
	@Override
	public String getAuthenticationServerUrl() {
		return fileDetails.getProp(JWT_AUTHENTICATION_SERVER_URL);
	}

	/**
	 * Set the Keystore Alias
	 * 
	 * @param prop Keystore Alias to be set
	 */
	@Override
	public void setKeystoreAlias(String prop) {
		if (CollectionUtils.eitherNullOrEmpty(prop)) {
			final Object[] params = { "Keystore Alias" };
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", params);
			LocalizedMessage msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES.newMessage("0105.0065", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		fileDetails.addProp(JWT_KEYSTORE_ALIAS, prop);
	}

	/**
	 * @return Keystore Alias
	 */
	@Override
	public String getKeystoreAlias() {
		return fileDetails.getProp(JWT_KEYSTORE_ALIAS);
	}

	/**
	 * Set the Key Alias
	 * 
	 * @param prop Key Alias to be set
	 */
	@Override
	public void setKeyAlias(String prop) {
		if (CollectionUtils.eitherNullOrEmpty(prop)) {
			final Object[] params = { "Key Alias" };
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", params);
			LocalizedMessage msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES.newMessage("0105.0065", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		fileDetails.addProp(JWT_KEY_ALIAS, prop);
	}

	/**
	 * @return Key Alias
	 */
	@Override
	public String getKeyAlias() {
		return fileDetails.getProp(JWT_KEY_ALIAS);
	}

	/**
	 * Set Omit Padding
	 * 
	 * @param value to be set
	 */
	@Override
	public void setOmitPadding(String value) {
		// Not validated; getOmitPadding parses the stored text, so null or anything other than
		// "true" (any case) reads back as false.
		fileDetails.addProp(JWT_OMIT_PADDING, value);
	}

	/**
	 * @return Omit Padding
	 */
	@Override
	public boolean getOmitPadding() {
		return Boolean.parseBoolean(fileDetails.getProp(JWT_OMIT_PADDING));
	}

	/**
	 * Set the Proxy Alias
	 * 
	 * @param prop Proxy Alias to be set
	 */
	@Override
	public void setProxyAlias(String prop) {
		// Optional and not validated; it is passed to the refresh service as proxyAlias.
		fileDetails.addProp(JWT_PROXY_ALIAS, prop);
	}

	/**
	 * @return Proxy Alias
	 */
	@Override
	public String getProxyAlias() {
		return fileDetails.getProp(JWT_PROXY_ALIAS);
	}

	@Override
	public String getInstanceUrl() {

		return super.getProperty(INSTANCE_URL_KEY);
	}

	@Override
	public void setInstanceUrl(final String inString) {

		// A null or empty URL is ignored, so an earlier value is kept rather than cleared.
		if (CollectionUtils.eitherNullOrEmpty(inString)) {
			return;
		}

		super.setProperty(INSTANCE_URL_KEY, inString);
	}

	/**
	 * The assertion flow sends no client secret, so any value passed here is discarded.
	 */
	@Override
	void setClientSecret(final String inString) {

		// do nothing
	}

	@Override
	protected void storeSecureFields() {
		super.storeSecureFields();
	}

	@Override
	public boolean equals(final Object inObj) {

		// check type
		boolean rc = false;

		if (inObj instanceof OAuthV20JWTClientAssertionAccessDetails) {
			OAuthV20JWTClientAssertionAccessDetails candidate = (OAuthV20JWTClientAssertionAccessDetails) inObj;
			// Equal only if the parent's comparison holds and the instance URLs match;
			// Objects.equals counts two null URLs as equal.
			rc = super.equals(candidate);
			if (rc) {

				rc = Objects.equals(candidate.getInstanceUrl(), this.getInstanceUrl());
			}
		}

		return rc;
	}

	@Override
	public int hashCode() {

		// call parent
		int hashCode = super.hashCode();

		// Adds to the hash only when a URL is set, so objects that are equal under equals hash
		// alike.
		if (this.getInstanceUrl() != null) {
			hashCode += this.getInstanceUrl().hashCode() + "JWT".hashCode();
		}
		return hashCode;
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
	}

	/**
	 * Set the custom service used to refresh the Access Token
	 * 
	 * @param refreshJwtTokenCustomService service name
	 */
	@Override
	public void setRefreshTokenRequestCustomService(String refreshJwtTokenCustomService) {
		// Not validated; if it is never set, getRefreshResponse passes a null service name to
		// RefreshURLRequestCustomService.
		super.setProperty(OAUTH_TOKEN_REFRESH_CUSTOM_ESB_SERVICE_NAME, refreshJwtTokenCustomService);
	}

	/**
	 * Refresh the Access Token using the configured custom service
	 */
	@Override
	public void refresh() throws Exception {
		String newToken = null;
		// getRefreshResponse turns exceptions thrown inside its try block into an error response,
		// so most failures arrive here as response.hasError().
		final OauthV20RefreshResponse response = getRefreshResponse();
		if (response.hasRequiredMappings() && !response.hasError()) {
			newToken = response.getAccessToken();
			if (!StringUtil.isEmpty(newToken)) {
				// The expiry is taken only together with a non-empty token; storeSecureFields runs
				// after setAccessToken so that the new token is what gets saved.
				expires_in = response.getExpiresIn();
				this.setAccessToken(newToken);
				this.storeSecureFields();
			} else {
				this.errorMessage = "Access Token found either null or empty while refreshing the token.";
				// The input is rebuilt with isLogging true so handle values and the assertion are
				// masked; this calls getJWTToken again, and any exception from that call leaves
				// refresh.
				response.logErrorMessage(getRequestJSONString(prepareESBServiceInput(true)));
			}
		} else {
			this.errorMessage = response.getErrorMessage();
			response.logErrorMessage(getRequestJSONString(prepareESBServiceInput(true)));
		}
	}
	
	/**
	 * Retrieve response from the custom refresh service.
	 * @return OauthV20RefreshResponse
	 * @throws Exception
	 */
	private OauthV20RefreshResponse getRefreshResponse() throws Exception {
		// The service name may be null if setRefreshTokenRequestCustomService was never called.
		final String accessTokenRefreshCustomESBService = super.getProperty(OAUTH_TOKEN_REFRESH_CUSTOM_ESB_SERVICE_NAME);
		RefreshURLRequestCustomService refreshRequestTypeCustomService = new RefreshURLRequestCustomService(
				accessTokenRefreshCustomESBService);
		try {
			// isLogging false: the input holds real secret values and an unmasked assertion, so it
			// is only passed to the service, never logged.
			final IData serviceData = prepareESBServiceInput(false);
			final RefreshURLRequestCustomServiceHandler serviceHandler = new RefreshURLRequestCustomServiceHandler(
					refreshRequestTypeCustomService, serviceData, OauthVersion.V20_JWT_CLIENT_ASSERTION, getKey());
			serviceHandler.invoke();
			final IData returnData = serviceHandler.getCustomServiceData();
			ICloudStreamsLogger.sessionManagementLogger.trace("0105.0054", new Object[] { returnData });

			// The custom service is expected to return JSONResponse, status and statusMessage in
			// its output.
			String jsonResponse = ValuesEmulator.getString(returnData, "JSONResponse");
			int status = ValuesEmulator.getInt(returnData, "status");
			String statusMessage = ValuesEmulator.getString(returnData, "statusMessage");
			if (StringUtil.isNullEmptyOrBlankString(jsonResponse)) {
				ICloudStreamsLogger.sessionManagementLogger.error(
						"0105.0054",
						"Recieved empty/null response '" + jsonResponse + "' for access token refresh for connection alias: "
								+ this.fileDetails.aliasKey);
				// A blank response becomes "{}" so the JSONObject parse succeeds and a response
				// object can still carry the status and status message.
				jsonResponse = "{}";
			}

			return new OauthV20RefreshResponse(new JSONObject(jsonResponse), status, statusMessage, this
					.getKey(), this.getAccessToken(), null, refreshRequestTypeCustomService.getSpec());

		} catch (final Exception e) {
			final OauthV20RefreshResponse oauthV20RefreshResponse = new OauthV20RefreshResponse(this.getKey(),
					this.getAccessToken(), null, refreshRequestTypeCustomService.getSpec());
			oauthV20RefreshResponse.setErrorMessage(e.toString());
			return oauthV20RefreshResponse;
		}
	}

	private String getRequestJSONString(IData pipeline) throws Exception {

		InvokeState invState = InvokeState.create();
		invState.setCheckAccess(false);

		IData input = IDataFactory.create();

		ValuesEmulator.put(input, "document", pipeline);

		// Uses the built-in documentToJSONString service to turn the masked input into text;
		// refresh uses the result only for error logging.
		IData jsonString = Service.doInvoke(NSName.create("pub.json:documentToJSONString"), input);

		return ValuesEmulator.getString(jsonString, "jsonString");
	}

	private IData prepareESBServiceInput(boolean isLogging) throws Exception {
		final IData serviceData = IDataFactory.create();
		// Only the keys matter: each value is null, and the map is used to ask whether an entry's
		// value names a handle.
		Map<String, Object> passmanHandlesKeyMap = new HashMap<String, Object>();
		if (this.getPassmanHandles() != null && this.getPassmanHandles().length > 0) {
			for (String key : this.getPassmanHandles()) {
				passmanHandlesKeyMap.put(key, null);
			}
		}
		// A snapshot array is taken before the loop, since the loop calls into the password store
		// and the file details.
		TokenDetailsPair[] entries = this.fileDetails.otherProps
				.toArray(new TokenDetailsPair[this.fileDetails.otherProps.size()]);
		List<IData> headers = new ArrayList<IData>();
		List<IData> claims = new ArrayList<IData>();
		List<IData> customFields = new ArrayList<IData>();
		// iss and sub are always the first two claims, ahead of any configured claims.
		IData issuerEntry = IDataFactory.create();
		ValuesEmulator.put(issuerEntry, "name", JWT_CLAIM_PREFIX + ".iss");
		ValuesEmulator.put(issuerEntry, "value", this.fileDetails.getIssuer());
		claims.add(issuerEntry);
		IData subjectEntry = IDataFactory.create();
		ValuesEmulator.put(subjectEntry, "name", JWT_CLAIM_PREFIX + ".sub");
		ValuesEmulator.put(subjectEntry, "value", this.fileDetails.getSubject());
		claims.add(subjectEntry);

		for (TokenDetailsPair entry : entries) {
			String packageName = this.fileDetails.getProp("packageName");
			IData idataEntry = IDataFactory.create();
			ValuesEmulator.put(idataEntry, "name", entry.getKey());
			// value should be masked only if it is passman handle.
			if (passmanHandlesKeyMap.containsKey(entry.getValue())) {
				// The access token handle is resolved from the in-memory access token instead of
				// the password store, so a token that was just refreshed is used.
				if (entry.getValue().equals(this.getAccessTokenHandle())) {
					// use access token's value only
					ValuesEmulator.put(idataEntry, "value", isLogging ? mask(accessToken.toString()) : accessToken.toString());
				} else {
					// The store key is the handle with a fixed prefix, e.g. handle "h1" is looked
					// up as "com.zallador.cloudstream.h1" in the package named by the
					// "packageName" prop.
					WmSecureString retrievedSecureValue = OutboundPasswordManager.retrievePassword(packageName,
							(new StringBuilder()).append("com.zallador.cloudstream.").append(entry.getValue()).toString());
					ValuesEmulator.put(idataEntry, "value", isLogging ? mask(retrievedSecureValue.toString()) : retrievedSecureValue.toString());
				}
			} else {
				ValuesEmulator.put(idataEntry, "value", entry.getValue());
			}

			// For example "jwt.header.kid" goes to headers, "jwt.claim.aud" to claims,
			// "jwt.cx.tenant" to customFields, and "jwt.keyAlias" to none of them.
			if (entry.getKey().startsWith(JWT_HEADER_PREFIX)) {
				headers.add(idataEntry);
			} else if (entry.getKey().startsWith(JWT_CLAIM_PREFIX)) {
				claims.add(idataEntry);
			} else if (entry.getKey().startsWith(JWT_CUSTOMFIELD_PREFIX)) {
				customFields.add(idataEntry);
			}
		}
		ValuesEmulator.put(serviceData, HEADERS, headers.toArray(new IData[headers.size()]));
		ValuesEmulator.put(serviceData, CLAIMS, claims.toArray(new IData[claims.size()]));
		ValuesEmulator.put(serviceData, CUSTOM_FIELDS, customFields.toArray(new IData[customFields.size()]));
		ValuesEmulator.put(serviceData, AUTHENTICATION_SERVER_URL, this.getAuthenticationServerUrl());
		ValuesEmulator.put(serviceData, OMIT_PADDING, Boolean.valueOf(this.getOmitPadding()));
		ValuesEmulator.put(serviceData, KEYSTORE_ALIAS, this.getKeystoreAlias());
		ValuesEmulator.put(serviceData, KEY_ALIAS, this.getKeyAlias());
		// The SSL aliases come from "cn." properties, not from the JWT signing aliases above.
		ValuesEmulator.put(serviceData, "sslKeyStoreAlias", this.fileDetails.getProp("cn.keystoreAlias"));
		ValuesEmulator.put(serviceData, "sslKeyAlias", this.fileDetails.getProp("cn.clientKeyAlias"));
		ValuesEmulator.put(serviceData, "sslTrustStoreAlias", this.fileDetails.getProp("cn.truststoreAlias"));
		ValuesEmulator.put(serviceData, PROXY_ALIAS, this.getProxyAlias());
		List<IData> fieldsData = new ArrayList<IData>();
		Iterator<TokenDetailsPair> iterator = this.fileDetails.otherProps.iterator();
		while (iterator.hasNext()) {
			TokenDetailsPair item = iterator.next();
			// For example "jwt.client.assertion.scope" adds a field named "scope"; these values
			// are sent as stored and are not resolved through handles.
			if (item.propertyKey.startsWith("jwt.client.assertion")) {
				String name = item.propertyKey.substring(item.propertyKey.lastIndexOf(".") + 1);
				final IData entry = getNameValueIData(name, item.propertyValue);
				fieldsData.add(entry);
			}
		}
		// A new assertion is signed on every call, including the logging rebuild.
		String jwtToken = getJWTToken(isLogging);
		// the signed assertion is a credential, so it is masked when logging
		fieldsData.add(getNameValueIData(OAUTH_CLIENT_ASSERTION, isLogging && jwtToken != null ? mask(jwtToken) : jwtToken));
		// The assertion and its type are added after the configured fields, so they come last in
		// the list.
		fieldsData.add(getNameValueIData(OAUTH_CLIENT_ASSERTION_TYPE, OAUTH_CLIENT_ASSERTION_TYPE_JWT_BEARER));
		ValuesEmulator.put(serviceData, FIELDS, fieldsData.toArray(new IData[fieldsData.size()]));
		return serviceData;
	}

	/**
	 * Create IData with name-value pairs
	 * 
	 * @param name
	 * @param value
	 * @return IData
	 */
	public IData getNameValueIData(String name, String value) {
		// The name/value document shape is the same one used for header, claim and custom-field
		// entries.
		final IData entry = IDataFactory.create();
		ValuesEmulator.put(entry, "name", name);
		ValuesEmulator.put(entry, "value", value);
		return entry;
	}

	/**
	 * Gets the JSON Web Token
	 * 
	 * @param isLogging whether secure values are masked
	 * @return the JSON Web Token
	 * @throws Exception if the token service reports an error
	 */
	protected String getJWTToken(boolean isLogging) throws Exception {
		// Builds the same headers, claims and custom fields as prepareESBServiceInput, except that
		// every handle, including the access token handle, is looked up in the password store; no
		// server URL, proxy or SSL aliases are sent.
		final IData jwtHeadersClaimsData = IDataFactory.create();
		Map<String, Object> passmanHandlesKeyMap = new HashMap<String, Object>();
		if (this.getPassmanHandles() != null && this.getPassmanHandles().length > 0) {
			for (String key : this.getPassmanHandles()) {
				passmanHandlesKeyMap.put(key, null);
			}
		}
		TokenDetailsPair[] entries = this.fileDetails.otherProps
				.toArray(new TokenDetailsPair[this.fileDetails.otherProps.size()]);
		List<IData> headers = new ArrayList<IData>();
		List<IData> claims = new ArrayList<IData>();
		List<IData> customFields = new ArrayList<IData>();
		IData issuerEntry = IDataFactory.create();
		ValuesEmulator.put(issuerEntry, "name", JWT_CLAIM_PREFIX + ".iss");
		ValuesEmulator.put(issuerEntry, "value", this.fileDetails.getIssuer());
		claims.add(issuerEntry);
		IData subjectEntry = IDataFactory.create();
		ValuesEmulator.put(subjectEntry, "name", JWT_CLAIM_PREFIX + ".sub");
		ValuesEmulator.put(subjectEntry, "value", this.fileDetails.getSubject());
		claims.add(subjectEntry);

		for (TokenDetailsPair entry : entries) {
			String packageName = this.fileDetails.getProp("packageName");
			IData idataEntry = IDataFactory.create();
			ValuesEmulator.put(idataEntry, "name", entry.getKey());
			// value should be masked only if it is passman handle.
			if (passmanHandlesKeyMap.containsKey(entry.getValue())) {
				// The handle is looked up with the same prefix and the same packageName property
				// as in prepareESBServiceInput.
				WmSecureString retrievedSecureValue = OutboundPasswordManager.retrievePassword(packageName,
						(new StringBuilder()).append("com.zallador.cloudstream.").append(entry.getValue()).toString());
				ValuesEmulator.put(idataEntry, "value", isLogging ? mask(retrievedSecureValue.toString()) : retrievedSecureValue.toString());
			} else {
				ValuesEmulator.put(idataEntry, "value", entry.getValue());
			}

			if (entry.getKey().startsWith(JWT_HEADER_PREFIX)) {
				headers.add(idataEntry);
			} else if (entry.getKey().startsWith(JWT_CLAIM_PREFIX)) {
				claims.add(idataEntry);
			} else if (entry.getKey().startsWith(JWT_CUSTOMFIELD_PREFIX)) {
				customFields.add(idataEntry);
			}
		}
		ValuesEmulator.put(jwtHeadersClaimsData, HEADERS, headers.toArray(new IData[headers.size()]));
		ValuesEmulator.put(jwtHeadersClaimsData, CLAIMS, claims.toArray(new IData[claims.size()]));
		ValuesEmulator.put(jwtHeadersClaimsData, CUSTOM_FIELDS, customFields.toArray(new IData[customFields.size()]));
		ValuesEmulator.put(jwtHeadersClaimsData, OMIT_PADDING, Boolean.valueOf(this.getOmitPadding()));
		ValuesEmulator.put(jwtHeadersClaimsData, KEYSTORE_ALIAS, this.getKeystoreAlias());
		ValuesEmulator.put(jwtHeadersClaimsData, KEY_ALIAS, this.getKeyAlias());

		// Runs under the caller's invoke context, with no access-check change made here.
		final IData jwtResponse = Service.doInvoke(NSName.create(SERVICE_NAME_GET_JSON_WEB_TOKEN), jwtHeadersClaimsData);
		final String jwtToken = ValuesEmulator.getString(jwtResponse, JWT_TOKEN);
        final String jwtError = ValuesEmulator.getString(jwtResponse, "error");
        // A non-blank error output becomes an exception; otherwise jwt_token is returned, which is
        // null if the service left it out.
        if(!StringUtil.isNullEmptyOrBlankString(jwtError)){
        	throw new Exception(jwtError);
        }
        return jwtToken;
	}

	@Override
	public Long getExpiresInTime() {
		// Null until a refresh succeeds; it then holds whatever getExpiresIn returned.
		return expires_in;
	}

	@Override
	void setPassmanHandles(String[] passmanHandles) {
		// Stored in the file details, where both input builders read them back to decide which
		// values are handles.
		this.fileDetails.setPassmanHandles(passmanHandles);
	}

	@Override
	String[] getPassmanHandles() {
		return this.fileDetails.getPassmanHandles();
	}

	@Override
	public String getErrorMessage() {
		// Holds the message from the most recent failed refresh, or null if no refresh has failed.
		return this.errorMessage;
	}

}
