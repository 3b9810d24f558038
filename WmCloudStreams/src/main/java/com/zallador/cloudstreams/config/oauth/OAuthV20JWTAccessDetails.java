/*
 * Holds the details of an OAuth 2.0 JWT connection and renews its access token by calling an
 * Integration Server service that can be configured. Issuer, subject and JWT settings live in an
 * OAuthJWTFileDetails object, which is also handed to the base class. The instance URL and the
 * refresh service name are kept as base-class properties. refresh() calls getRefreshResponse,
 * which builds the service pipeline with prepareESBServiceInput, invokes the service and wraps its
 * JSON reply. A usable reply replaces the token and expiry and stores the secure fields again;
 * otherwise errorMessage is set and the masked request is logged as JSON.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.WmSecureString;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.passman.PasswordManagerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.codehaus.jettison.json.JSONObject;

public class OAuthV20JWTAccessDetails extends BaseOauthAccessDetails {

	private static final long serialVersionUID = 1L;
	/**
	 * Kept in the base-class property map rather than in fileDetails, so it takes part in equals
	 * and hashCode through getInstanceUrl.
	 */
	public static final String INSTANCE_URL_KEY = "cloudstreamsOauth.instance.url";
	public static final String OAUTH_TOKEN_REFRESH_CUSTOM_ESB_SERVICE_NAME = "oauth_v20.accessTokenRefreshCustomESBService";
	/**
	 * Top-level keys of the IData pipeline that prepareESBServiceInput builds for the refresh
	 * service.
	 */
	static final String HEADERS = "headers";
	static final String CLAIMS = "claims";
	static final String CUSTOM_FIELDS = "customFields";
	static final String AUTHENTICATION_SERVER_URL = "authenticationServerUrl";
	static final String KEYSTORE_ALIAS = "keyStoreAlias";
	static final String KEY_ALIAS = "keyAlias";
	static final String PROXY_ALIAS = "proxyAlias";
	static final String OMIT_PADDING = "omitPadding";
	/**
	 * Property names under which the JWT settings are stored in fileDetails through addProp and
	 * read back with getProp.
	 */
	public static final String JWT_AUTHENTICATION_SERVER_URL = "jwt.authenticationServerUrl";
	public static final String JWT_KEYSTORE_ALIAS = "jwt.keystoreAlias";
	public static final String JWT_KEY_ALIAS = "jwt.keyAlias";
	public static final String JWT_PROXY_ALIAS = "jwt.proxyAlias";
	public static final String JWT_OMIT_PADDING = "jwt.omitPadding";
	/**
	 * Key prefixes that route each extra property into the headers, claims or custom-field list;
	 * for example "jwt.claim.aud" goes to claims and "jwt.cx.tenant" to customFields.
	 */
	static final String JWT_HEADER_PREFIX = "jwt.header";
	static final String JWT_CLAIM_PREFIX = "jwt.claim";
	static final String JWT_CUSTOMFIELD_PREFIX = "jwt.cx";
	/**
	 * Shared with the base class through setFileDetails, so updates made here are visible there;
	 * the no-argument constructor leaves it null, and every getter and setter below dereferences
	 * it.
	 */
	OAuthJWTFileDetails fileDetails;
	/**
	 * Null until a refresh yields a non-empty token, and then holds the response's expiresIn
	 * value.
	 */
	private Long expires_in;
	/**
	 * Set only by a failed refresh and returned by getErrorMessage.
	 */
	private String errorMessage = null;

	/**
	 * Public constructor
	 * 
	 * @param inKey               - {@link String} containing the key
	 * @param inProviderId        - {@link String} providerId
	 * @param inIssuer            - {@link String} issuer.
	 * @param inSubject           - {@link String} subject.
	 * @param inAccessToken       - {@link String} accessToken.
	 * @param inAccessTokenHandle - {@link String} containing the access token handle.
	 */
	public OAuthV20JWTAccessDetails(final String inKey, final String inProviderId, final String inIssuer,
			final String inSubject, final String inAccessToken, final String inAccessTokenHandle) {
		// fileDetails must exist before setIssuer and setSubject run, because they write into it;
		// both setters throw IllegalArgumentException when the value is rejected, so construction
		// fails for a missing issuer or subject.
		this.fileDetails = new OAuthJWTFileDetails(inKey, inProviderId, inIssuer, inSubject, inAccessTokenHandle);
		super.setFileDetails(fileDetails);
		super.setKey(inKey);
		super.setProviderId(inProviderId);
		setIssuer(inIssuer);
		setSubject(inSubject);
		setAccessToken(inAccessToken);
		setAuthorizationHeaderPrefix("Bearer");
	}

	/**
	 * Copy constructor
	 * 
	 * @param inDetails - The source data
	 */
	OAuthV20JWTAccessDetails(final OAuthV20JWTAccessDetails inDetails) {
		super(inDetails);
		if (inDetails.fileDetails != null) {
			// The copy gets its own OAuthJWTFileDetails built from the source's and registers it
			// with the base class; if the source has none, the copy's fileDetails stays null.
			this.fileDetails = new OAuthJWTFileDetails(inDetails.fileDetails);
			super.setFileDetails(fileDetails);
		}
		// Applied whatever the source's prefix was, so every copy sends "Bearer" tokens.
		setAuthorizationHeaderPrefix("Bearer");
	}

	/**
	 * Protected constructor
	 */
	protected OAuthV20JWTAccessDetails() {

	}

	/**
	 * Get the issuer
	 * 
	 * @return the issuer {@link String} object
	 */
	public String getIssuer() {
		return fileDetails.getIssuer();
	}

	/**
	 * Set the issuer
	 * 
	 * @param inIssuer - issuer {@link String} to set.
	 */
	public void setIssuer(final String inIssuer) {
		// Rejects values that CollectionUtils.eitherNullOrEmpty flags: it logs message 0105.0065
		// with the field label, then throws IllegalArgumentException carrying the same localized
		// text, leaving fileDetails unchanged. The other required setters below follow the same
		// pattern.
		if (CollectionUtils.eitherNullOrEmpty(inIssuer)) {
			
			Object[] params = { "Issuer" };
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", params);
			LocalizedMessage msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES
					.newMessage("0105.0065", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		fileDetails.setIssuer(inIssuer);
	}

	/**
	 * Get the subject
	 * 
	 * @return the subject
	 */
	public String getSubject() {
		return fileDetails.getSubject();
	}

	/**
	 * Set the subject
	 * 
	 * @param inSubject - subject to set.
	 *
	 */
	public void setSubject(final String inSubject) {
		if (CollectionUtils.eitherNullOrEmpty(inSubject)) {
			Object[] params = { "Subject" };
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", params);
			LocalizedMessage msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES
					.newMessage("0105.0065", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		fileDetails.setSubject(inSubject);
	}

	public void setAuthenticationServerUrl(String prop) {
		if (CollectionUtils.eitherNullOrEmpty(prop)) {
			
			Object[] params = { "Authentication Server URL" };
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", params);
			LocalizedMessage msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES
					.newMessage("0105.0065", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		fileDetails.addProp(JWT_AUTHENTICATION_SERVER_URL, prop);
	}

	public String getAuthenticationServerUrl() {
		return fileDetails.getProp(JWT_AUTHENTICATION_SERVER_URL);
	}

	public void setKeystoreAlias(String prop) {
		if (CollectionUtils.eitherNullOrEmpty(prop)) {
			
			Object[] params = { "Keystore Alias" };
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", params);
			LocalizedMessage msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES
					.newMessage("0105.0065", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		fileDetails.addProp(JWT_KEYSTORE_ALIAS, prop);
	}

	public String getKeystoreAlias() {
		return fileDetails.getProp(JWT_KEYSTORE_ALIAS);
	}

	public void setKeyAlias(String prop) {
		if (CollectionUtils.eitherNullOrEmpty(prop)) {
			
			Object[] params = { "Key Alias" };
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0065", params);
			LocalizedMessage msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES
					.newMessage("0105.0065", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		fileDetails.addProp(JWT_KEY_ALIAS, prop);
	}

	public String getKeyAlias() {
		return fileDetails.getProp(JWT_KEY_ALIAS);
	}

	/**
	 * No validation is done here; any string, including null, is stored as given.
	 */
	public void setOmitPadding(String value) {
		fileDetails.addProp(JWT_OMIT_PADDING, value);
	}

	public boolean getOmitPadding() {
		// Boolean.parseBoolean yields true only for "true" in any letter case, so an unset, null
		// or "yes" value gives false.
		return Boolean.parseBoolean(fileDetails.getProp(JWT_OMIT_PADDING));
	}

	/**
	 * Optional, so unlike the alias setters above it accepts null or empty values without
	 * complaint.
	 */
	public void setProxyAlias(final String prop) {
		fileDetails.addProp(JWT_PROXY_ALIAS, prop);
	}

	public String getProxyAlias() {
		return fileDetails.getProp(JWT_PROXY_ALIAS);
	}

	/**
	 * Get instance URL
	 * 
	 * @return {@link String} object
	 * 
	 */
	public String getInstanceUrl() {
		return super.getProperty(INSTANCE_URL_KEY);
	}

	/**
	 * Set isntanceUrl
	 * 
	 * @param inString - {@link String} object
	 * 
	 */
	public void setInstanceUrl(final String inString) {
		// Null or empty input is ignored, so the previous instance URL, if any, stays in place.
		if (!CollectionUtils.eitherNullOrEmpty(inString)) {
			super.setProperty(INSTANCE_URL_KEY, inString);
		}
	}

	@Override
	void setClientSecret(String inString) {
		// Do nothing, we don't use the shared secret.
	}

	@Override
	protected void storeSecureFields() {
		super.storeSecureFields();
	}

	@Override
	public boolean equals(final Object inObj) {
		boolean rc = false;
		if (inObj instanceof OAuthV20JWTAccessDetails) {
			OAuthV20JWTAccessDetails candidate = (OAuthV20JWTAccessDetails) inObj;
			rc = super.equals(candidate);
			if (rc) {
				// Equality requires the base-class state to match and the instance URLs to match
				// too; two null URLs count as equal through Objects.equals.
				rc = Objects.equals(candidate.getInstanceUrl(), getInstanceUrl());
			}
		}

		return rc;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: the URL term is added only when one is present. For example, a
		// base hash h and URL u give h + u.hashCode() + "JWT".hashCode().
		int hashCode = super.hashCode();
		if (getInstanceUrl() != null) {
			hashCode = hashCode + getInstanceUrl().hashCode() + "JWT".hashCode();
		}
		return hashCode;
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
	}

	/**
	 * Set the custom ESB service that is invoked to refresh the OAuth2.0 JWT access token
	 * 
	 * @param refreshJwtTokenCustomService
	 */
	public void setRefreshTokenRequestCustomService(String refreshJwtTokenCustomService) {
		// Read back by getRefreshResponse to name the service that performs the token request.
		super.setProperty(OAUTH_TOKEN_REFRESH_CUSTOM_ESB_SERVICE_NAME, refreshJwtTokenCustomService);
	}

	@Override
	public void refresh() throws Exception {

		OauthV20RefreshResponse response;
		String newToken = null;
		response = getRefreshResponse();
		// The token is replaced only when the response has its required mappings, reports no error
		// and carries a non-empty token; in every other case the old token is kept.
		if (response.hasRequiredMappings() && !response.hasError()) {
			// Extract the access token and expiresIn
			newToken = response.getAccessToken();
			if (!StringUtil.isEmpty(newToken)) {
				// The expiry is recorded before the new token, and storeSecureFields runs last so
				// the stored secure data holds the new token.
				this.expires_in = response.getExpiresIn();
				super.setAccessToken(newToken);
				storeSecureFields();
			} else {
				this.errorMessage = "Access Token found either null or empty while refreshing the token.";
				// Passing true makes the logged request hold masked secrets instead of the real
				// token and passwords.
				response.logErrorMessage(getRequestJSONString(prepareESBServiceInput(true)));
			}
		} else {
			// Log error message via response.logErrorMessage if could not extract new token
			this.errorMessage = response.getErrorMessage();
			response.logErrorMessage(getRequestJSONString(prepareESBServiceInput(true)));
		}

	}

	@Override
	public Map<String, WmSecureString> getTransientTokens() {
		// The key is the access token handle minus the "com.zallador.cloudstream." prefix, e.g.
		// "com.zallador.cloudstream.abc" becomes "abc". Map.of throws NullPointerException if
		// the handle or token is null.
		return Map.of(getAccessTokenHandle().substring("com.zallador.cloudstream.".length()), accessToken);
	}

	/**
	 * Call the custom sevice which should hit the refresh url and obtain the new access token
	 * 
	 * @return the response with new access token or the list of error that could occured while refreshing the
	 *         token
	 * @throws Exception
	 */
	private OauthV20RefreshResponse getRefreshResponse() throws Exception {
		String accessTokenRefreshCustomESBService = super
				.getProperty(OAUTH_TOKEN_REFRESH_CUSTOM_ESB_SERVICE_NAME);
		final RefreshURLRequestCustomService refreshRequestTypeCustomService = new RefreshURLRequestCustomService(
				accessTokenRefreshCustomESBService);
		try {
			// Get all the required data from file detail to prepare the service input
			IData serviceData = prepareESBServiceInput(false);
			final RefreshURLRequestCustomServiceHandler serviceHandler = new RefreshURLRequestCustomServiceHandler(
					refreshRequestTypeCustomService, serviceData, OauthVersion.V20_JWT, getKey());
			serviceHandler.invoke();
			IData returnData = serviceHandler.getCustomServiceData();
			ICloudStreamsLogger.sessionManagementLogger.trace("0105.0054", new Object[] { returnData });
			// The service is expected to return the raw JSON reply, an HTTP-style status and a
			// status message under these pipeline keys.
			String jsonResponse = ValuesEmulator.getString(returnData, "JSONResponse");
			int status = ValuesEmulator.getInt(returnData, "status");
			String statusMessage = ValuesEmulator.getString(returnData, "statusMessage");
			if (StringUtil.isNullEmptyOrBlankString(jsonResponse)) {
				ICloudStreamsLogger.sessionManagementLogger.error("0105.0054", "Recieved empty/null response '"
						+ jsonResponse + "' for access token refresh for connection alias: " + fileDetails.aliasKey);
				// convert null to string to allow validation by OauthV20RefreshResponse
				jsonResponse = "{}";
			}
			// The current token and the service spec are passed in so the response can report them
			// along with any error.
			return new OauthV20RefreshResponse(new JSONObject(jsonResponse), status, statusMessage, getKey(),
					getAccessToken(), null, refreshRequestTypeCustomService.getSpec());
		} catch (Exception e) {
			// Any exception from building the input or invoking the service is turned into an
			// error response holding e.toString(), so refresh takes its failure branch instead of
			// propagating it.
			OauthV20RefreshResponse oauthV20RefreshResponse = new OauthV20RefreshResponse(getKey(), getAccessToken(),
					null, refreshRequestTypeCustomService.getSpec());
			oauthV20RefreshResponse.setErrorMessage(e.toString());
			return oauthV20RefreshResponse;
		}
	}

	private String getRequestJSONString(IData pipeline) throws Exception {

		// Access checks are turned off so the built-in pub.json:documentToJSONString service can
		// run whatever the caller's permissions; the pipeline is sent as "document" and the
		// "jsonString" output is returned.
		InvokeState invState = InvokeState.create();
		invState.setCheckAccess(false);
		IData input = IDataFactory.create();
		ValuesEmulator.put(input, "document", pipeline);
		IData jsonString = Service.doInvoke(NSName.create("pub.json:documentToJSONString"), input);
		return ValuesEmulator.getString(jsonString, "jsonString");
	}

	private IData prepareESBServiceInput(boolean isLogging) throws PasswordManagerException {
		IData serviceData = IDataFactory.create();

		// Used as a set of handle names: values are always null, and only containsKey is consulted
		// when classifying property values.
		Map<String, Object> passmanHandlesKeyMap = new HashMap<>();
		if (getPassmanHandles() != null && getPassmanHandles().length > 0) {
			for (String key : getPassmanHandles()) {
				passmanHandlesKeyMap.put(key, null);
			}
		}

		// Takes a snapshot of the extra properties, so each one becomes one name/value entry in
		// the pipeline.
		TokenDetailsPair[] entries = fileDetails.otherProps
				.toArray(new TokenDetailsPair[fileDetails.otherProps.size()]);
		final List<IData> headers = new ArrayList<>();
		final List<IData> claims = new ArrayList<>();
		final List<IData> customFields = new ArrayList<>();

		// "iss" and "sub" always come first in the claims list, ahead of any "jwt.claim"
		// properties taken from fileDetails.
		IData issuerEntry = IDataFactory.create();
		ValuesEmulator.put(issuerEntry, "name", JWT_CLAIM_PREFIX + ".iss");
		ValuesEmulator.put(issuerEntry, "value", fileDetails.getIssuer());
		claims.add(issuerEntry);

		IData subjectEntry = IDataFactory.create();
		ValuesEmulator.put(subjectEntry, "name", JWT_CLAIM_PREFIX + ".sub");
		ValuesEmulator.put(subjectEntry, "value", fileDetails.getSubject());
		claims.add(subjectEntry);

		for (TokenDetailsPair entry : entries) {
			String packageName = fileDetails.getProp("packageName");
			IData idataEntry = IDataFactory.create();
			ValuesEmulator.put(idataEntry, "name", entry.getKey());
			// A property whose value is a known handle stands for a secret and is resolved; any
			// other value is passed through literally.
			if (passmanHandlesKeyMap.containsKey(entry.getValue())) {
				// The access-token handle resolves to the in-memory token, not to the password
				// manager.
				if (entry.getValue().equals(getAccessTokenHandle())) {
					ValuesEmulator.put(idataEntry, "value",
							isLogging ? mask(accessToken.toString()) : accessToken.toString());
				} else {
					// Other handles are read from the password manager under packageName, with
					// "com.zallador.cloudstream." prepended to the handle.
					com.wm.util.security.WmSecureString retrievedSecureValue = OutboundPasswordManager
							.retrievePassword(packageName,
									"com.zallador.cloudstream." + entry.getValue());
					// The password manager is asked under the package named by the "packageName"
					// property, and masking applies only when building the log copy.
					ValuesEmulator.put(idataEntry, "value", isLogging
							? mask(retrievedSecureValue.toString())
							: retrievedSecureValue.toString());
				}
			} else {
				ValuesEmulator.put(idataEntry, "value", entry.getValue());
			}

			// Entries whose key matches none of the three prefixes are left out of all three
			// lists; only the named settings below reach the service.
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
		// Scalar settings go at the top level; the SSL aliases come from the "cn." properties, and
		// omitPadding is passed as a boolean.
		ValuesEmulator.put(serviceData, AUTHENTICATION_SERVER_URL, getAuthenticationServerUrl());
		ValuesEmulator.put(serviceData, OMIT_PADDING, getOmitPadding());
		ValuesEmulator.put(serviceData, KEYSTORE_ALIAS, getKeystoreAlias());
		ValuesEmulator.put(serviceData, KEY_ALIAS, getKeyAlias());
		ValuesEmulator.put(serviceData, "sslKeyStoreAlias", fileDetails.getProp("cn.keystoreAlias"));
		ValuesEmulator.put(serviceData, "sslKeyAlias", fileDetails.getProp("cn.clientKeyAlias"));
		ValuesEmulator.put(serviceData, "sslTrustStoreAlias", fileDetails.getProp("cn.truststoreAlias"));
		ValuesEmulator.put(serviceData, PROXY_ALIAS, getProxyAlias());
		return serviceData;
	}

	@Override
	public Long getExpiresInTime() {
		return this.expires_in;
	}

	/**
	 * Handles saved here are the ones prepareESBServiceInput treats as secrets to resolve.
	 */
	void setPassmanHandles(String[] passmanHandles) {
		fileDetails.setPassmanHandles(passmanHandles);
	}

	String[] getPassmanHandles() {
		return fileDetails.getPassmanHandles();
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

}
