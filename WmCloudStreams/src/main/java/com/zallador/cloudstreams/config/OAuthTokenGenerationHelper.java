/*
 * Runs the OAuth 2.0 token requests and the helpers they need. Each flow method reads its inputs
 * from an IData pipeline and answers the first missing required input with status "400" and a JSON
 * error. It can restore stored secrets from the outbound password manager when a connection is
 * edited, form-encodes the body parameters, and posts them through invokeHttpClient. It then
 * copies status, statusMessage and JSONResponse back into the pipeline. For the JWT bearer grant,
 * createJWT first builds and signs a token with a keystore key. Each flow clears any two-way SSL
 * key set with setKeyAndChain in its finally block, while cacheCode stores or reads authorization
 * codes by state and generateX5T computes certificate thumbprints.
 */
package com.zallador.cloudstreams.config;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpInputStream;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.Level;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 This class contains helper functions for OAuth 2.0 token generation.
 */
public final class OAuthTokenGenerationHelper {
    /**
     * URL-safe Base64 alphabet, using '-' and '_' in place of '+' and '/', and keeping '='
     * padding.
     */
    static final Base64.Encoder BASE64_URL_ENCODER = Base64.getUrlEncoder();
    /**
     * Same alphabet without '=' padding; base64URLEncode picks it when omitPadding is true.
     */
    static final Base64.Encoder BASE64_URL_ENCODER_WITHOUT_PADDING = BASE64_URL_ENCODER.withoutPadding();
    /**
     * Cache manager and cache in which cacheCode keeps authorization codes or errors under the
     * OAuth state value.
     */
    static final String CACHE_MANAGER = "ZallaDor.IS.CloudStreams";
    static final String CACHE_NAME = "OAuthAuthorizationCodeCache";
    /**
     * Value sent as grant_type in the body built by jwtQueryStringBodyParams.
     */
    static final String JWT_URN = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    static final String CHARSET_UTF_8 = "UTF-8";
    static final String AUTHENTICATION_SERVER_URL = "authenticationServerUrl";
    static final String BODY_PARAMS = "params";
    static final String OMIT_PADDING = "omitPadding";
    static final String PROXY_ALIAS = "proxyAlias";
	static final String KEYSTORE_ALIAS = "keyStoreAlias";
	static final String KEY_ALIAS = "keyAlias";
    static final String SSL_KEYSTORE_ALIAS = "sslKeyStoreAlias";
    static final String SSL_KEY_ALIAS = "sslKeyAlias";
    static final String SSL_TRUSTSTORE_ALIAS = "sslTrustStoreAlias";
    static final String ACCESS_TOKEN_REFRESH_CUSTOM_ESB_SERVICE = "accessTokenRefreshCustomESBService";
    static final String HEADERS = "headers";
    static final String CLAIMS = "claims";
    static final String CUSTOM_FIELDS = "customFields";
	static final String ERROR_MESSAGE = "error";
	static final String ERROR_DESCRIPTION = "error_description";
	static final String JSON_RESPONSE = "JSONResponse";
	static final String STATUS = "status";
	static final String STATUS_MESSAGE = "statusMessage";
	static final String JWT_TOKEN = "jwt_token";
	/**
	 * Pipeline path that generateX5T reads to get the Content-Type header of the incoming HTTP
	 * request, which carries the multipart boundary.
	 */
	static final String TRANSPORT_HTTP_REQUEST_HEADERS_CONTENT_TYPE = "transport/http/requestHdrs/Content-Type";
	static final String NAME = "name";
	static final String VALUE = "value";
	static final String REMOVE_PADDING = "removePadding";
	static final String ALGORITHM = "algorithm";
	static final String CERTIFICATE_STRING = "certificateString";
	static final String CERTIFICATE_FILE = "certFile";

	/**
	 * Maps the JWT "alg" header value to the JCA algorithm name passed to sign. A value not listed
	 * here gives null from get, which createJWT reports as a missing input.
	 */
	static Map<String, String>  ALOGORITHM_MAP = new HashMap<>();
	static {
		ALOGORITHM_MAP.put("RS256", "SHA256withRSA");
		ALOGORITHM_MAP.put("RS384", "SHA384withRSA");
		ALOGORITHM_MAP.put("RS512", "SHA512withRSA");
		ALOGORITHM_MAP.put("HS256", "HmacSHA256");
		ALOGORITHM_MAP.put("HS384", "HmacSHA384");
		ALOGORITHM_MAP.put("HS512", "HmacSHA512");
	}

    /**
     * Shared instance returned by getInstance; every method of the class is static, so the
     * instance holds no state.
     */
    static final OAuthTokenGenerationHelper _instance = new OAuthTokenGenerationHelper();

    /**
     * Plain cast that throws ClassCastException for any object of another type.
     */
    static OAuthTokenGenerationHelper _cast(final Object o) {
        return (OAuthTokenGenerationHelper) o;
    }

    static OAuthTokenGenerationHelper getInstance() {
        return _instance;
    }

    /**
     * Accepts and caches the OAuth 2.0 Authorization Code redirect url query string parameter received.
     *
     * @param pipeline IData
     * @throws ServiceException if there is an issue in caching the code to be used for generate access token request
     */
    public static final void cacheCode(IData pipeline)
            throws ServiceException {

        final IDataCursor pipelineCursor = pipeline.getCursor();
        // state, code and error are read with getNonEmptyString, so an empty value counts as
        // absent. error_description uses getString, so an empty string still counts as present.
        String state = IDataUtil.getNonEmptyString(pipelineCursor, "state");
        String code = IDataUtil.getNonEmptyString(pipelineCursor, "code");
        String error = IDataUtil.getNonEmptyString(pipelineCursor, ERROR_MESSAGE);
        String errorDescription = IDataUtil.getString(pipelineCursor, ERROR_DESCRIPTION);
        final Map<String, String> errorMap = new HashMap<>();

        // The error map is filled when either error field is present. One of its two entries may
        // then be null.
        if (error != null || errorDescription != null) {
            errorMap.put(ERROR_MESSAGE, error);
            errorMap.put(ERROR_DESCRIPTION, errorDescription);
        }

        // Store branch: a redirect that has a state and either a code or an error. Any other call,
        // including one with no state, falls to the lookup branch below.
        if (state != null && (code != null || !errorMap.isEmpty())) {
            final IData input = IDataFactory.create();
            final IDataCursor inputCursor = input.getCursor();
            IDataUtil.put(inputCursor, "cacheManagerName", CACHE_MANAGER);
            IDataUtil.put(inputCursor, "cacheName", CACHE_NAME);
            IDataUtil.put(inputCursor, "key", state);

            // When a redirect carries both a code and an error, only the code is stored.
            if (code != null) {
                IDataUtil.put(inputCursor, VALUE, code);
            } else {
                IDataUtil.put(inputCursor, VALUE, errorMap);
            }

            // Only the cursor is released; the input IData keeps its three or four entries for the
            // invoke.
            inputCursor.destroy();
            try {
                // putIfAbsent keeps the first value cached for a state, so a repeated redirect
                // with the same state does not replace it.
                Service.doInvoke("pub.cache.atomic", "putIfAbsent", input);
            } catch (final Exception e) {
                throw new ServiceException(e);
            }
        } else {
            // Lookup branch: reads whatever was cached under the state taken from the caller's
            // pipeline.
            final IData input = IDataFactory.create();
            final IDataCursor inputCursor = input.getCursor();
            IDataUtil.put(inputCursor, "cacheManagerName", CACHE_MANAGER);
            IDataUtil.put(inputCursor, "cacheName", CACHE_NAME);
            IDataUtil.put(inputCursor, "key", state);
            inputCursor.destroy();

            IData output = IDataFactory.create();
            try {
                output = Service.doInvoke("pub.cache", "get", input);
            } catch (final Exception e) {
                throw new ServiceException(e);
            }

            final IDataCursor outputCursor = output.getCursor();
            final Object value = IDataUtil.get(outputCursor, VALUE);

            // A Map value means the redirect reported an error, so its two entries go to the
            // pipeline as error and error_description. Any other value, the code or whatever the
            // cache returned, is written as code.
            if (value instanceof Map) {
                IDataUtil.put(pipelineCursor, ERROR_MESSAGE, ((Map) value).get(ERROR_MESSAGE));
                IDataUtil.put(pipelineCursor, ERROR_DESCRIPTION, ((Map) value).get(ERROR_DESCRIPTION));
            } else {
                IDataUtil.put(pipelineCursor, "code", value);
            }

            outputCursor.destroy();
        }

        // Both branches write into the caller's pipeline through this cursor, so it is released
        // only at the end.
        pipelineCursor.destroy();
    }

    /**
     * To invoke HTTP client and handles the error, if any.
     *
     * @param pipeline IData
     * @return IData
     */
    public static final IData invokeHttpClient(IData pipeline) {

        final IDataCursor pipelineCursor = pipeline.getCursor();
        // The pipeline must already hold params as a form-encoded String, not the IData array. The
        // flows convert it with formatQueryString first.
        String authenticationServerUrl = IDataUtil.getString(pipelineCursor, AUTHENTICATION_SERVER_URL);
        String bodyParams = IDataUtil.getString(pipelineCursor, BODY_PARAMS);
        String proxyAlias = IDataUtil.getString(pipelineCursor, PROXY_ALIAS);
        String truststoreAlias = IDataUtil.getString(pipelineCursor, SSL_TRUSTSTORE_ALIAS);
        // The caller's pipeline is not read again after this point.
        pipelineCursor.destroy();
        IData input = IDataFactory.create();
        final IDataCursor inputCursor = input.getCursor();
        // Request for pub.client:http. With loadAs set to "stream", the response body comes back
        // as an InputStream under body/stream.
        IDataUtil.put(inputCursor, "url", authenticationServerUrl);
        IDataUtil.put(inputCursor, "method", "post");
        IDataUtil.put(inputCursor, "loadAs", "stream");
        IData data = IDataFactory.create();
        final IDataCursor dataCursor = data.getCursor();
        IDataUtil.put(dataCursor, "string", bodyParams);
        IDataUtil.put(inputCursor, "data", data);
        dataCursor.destroy();
        IData headers = IDataFactory.create();
        final IDataCursor headersCursor = headers.getCursor();
        // The body is sent as application/x-www-form-urlencoded, matching the string built by
        // formatQueryString.
        IDataUtil.put(headersCursor, "Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());
        IDataUtil.put(inputCursor, "headers", headers);
        headersCursor.destroy();
        // Read and connect timeouts, both 30000 ms. The proxy and truststore aliases may be null
        // when the caller gave none.
        IDataUtil.put(inputCursor, "timeout", "30000");
        IDataUtil.put(inputCursor, "connectTimeout", "30000");
        IDataUtil.put(inputCursor, "proxyAlias", proxyAlias);
        IDataUtil.put(inputCursor, "trustStore", truststoreAlias);
        inputCursor.destroy();

        // the body may carry client secrets or assertions, so it is masked in the log
        String[] logObjects = new String[] { authenticationServerUrl, "********", proxyAlias };
        ICloudStreamsLogger.coreLogger.log(Level.DEBUG, "0101.0319", logObjects);
        IData output = null;
        IData outputPipeline = IDataFactory.create();
        try {
            // Any exception from the call becomes status "400", with a JSON error naming the cause
            // class and its message.
            output = Service.doInvoke("pub.client", "http", input);
        } catch (Exception e) {
            ICloudStreamsLogger.coreLogger.log(Level.ERROR, "0101.0320", new String[] { e.getLocalizedMessage() }, e);
            String[] error = getExceptionMessage(e);
            return outputPipeline(outputPipeline, "400", e.getMessage(), getJSONError(error[0], error[1]));
        }
        // These empty defaults are returned when the response has no header or no body stream.
        String status = "", statusMessage = "", jsonResponse = "";
        final IDataCursor outputCursor = output.getCursor();
        final IData header = IDataUtil.getIData(outputCursor, "header");
        if (header != null) {
            final IDataCursor headerCursor = header.getCursor();
            status = IDataUtil.getString(headerCursor, "status");
            statusMessage = IDataUtil.getString(headerCursor, "statusMessage");
            headerCursor.destroy();
        }
        final IData body = IDataUtil.getIData(outputCursor, "body");
        if (body != null) {
            final IDataCursor bodyCursor = body.getCursor();
            try {
                if (IDataUtil.get(bodyCursor, "stream") != null) {
                    // The whole stream is read as UTF-8 text. The token endpoint's JSON is
                    // returned as raw text without parsing.
                    jsonResponse = IOUtils.toString((InputStream) IDataUtil.get(bodyCursor, "stream"), CHARSET_UTF_8);
                }
            } catch (IOException e) {
                ICloudStreamsLogger.coreLogger.log(Level.ERROR, "0101.0320", new String[] { e.getLocalizedMessage() }, e);
                return outputPipeline(outputPipeline, "400", e.getMessage(), getJSONError(e.getLocalizedMessage(), e.getCause() != null ? e.getCause().getMessage() : ""));
            } finally {
                // The finally block closes the stream on both the success and the error path. It
                // runs before the catch block's return takes effect.
                IOUtils.closeQuietly((InputStream) IDataUtil.get(bodyCursor, "stream"));
            }
            bodyCursor.destroy();
        }
        outputCursor.destroy();
        // The server's own status is passed through, so a non-2xx answer such as "401" with its
        // JSON error body is not turned into an exception here.
        return outputPipeline(outputPipeline, status, statusMessage, jsonResponse);
    }

    /**
     * The class name and message reported here come from the cause when there is one, otherwise
     * from the exception itself.
     */
    static String[] getExceptionMessage(Exception e) {
        String[] error = new String[2];
        // Only one level of cause is used. For example, an IOException wrapping an
        // UnknownHostException gives "Exception caught: UnknownHostException" with the inner
        // message.
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        error[0] = "Exception caught: " + cause.getClass().getSimpleName();
        error[1] = cause.getMessage();
        return error;
    }

    /**
     * Formats BodyParams from IData Array to String urlencoded.
     *
     * @param params IData []
     * @return String
     */
    public static final String formatQueryString(IData[] params) {

        // Parameters keep their array order, and duplicate names are all kept. params must not be
        // null; the flows check for an empty array before calling.
        final List<NameValuePair> paramsList = new ArrayList<>();

        try {
            // An empty base URI makes getRawQuery return only the joined, form-encoded parameters, in array order.
            // For example, grant_type=client_credentials and scope=read give
            // "grant_type=client_credentials&scope=read". A URISyntaxException yields null.
            URIBuilder builder = new URIBuilder("");
            for(IData param : params) {
                String name = ValuesEmulator.getString(param, NAME);
                String value = ValuesEmulator.getString(param, VALUE);

                paramsList.add(new BasicNameValuePair(name, value));
            }
            return builder.addParameters(paramsList).build().getRawQuery();
        } catch (final URISyntaxException e) {
            return null;
        }
    }

    public static IData outputPipeline(IData outputPipeline, String status, String statusMessage,
            String jsonResponse) {
        // Overwrites any status, statusMessage and JSONResponse already in the given IData.
        // Callers pass either a fresh IData or their own pipeline.
        ValuesEmulator.put(outputPipeline, STATUS, status);
        ValuesEmulator.put(outputPipeline, STATUS_MESSAGE, statusMessage);
        ValuesEmulator.put(outputPipeline, JSON_RESPONSE, jsonResponse);
        return outputPipeline;
    }

    /**
     * @param error Error
     * @param error_description Error Description
     * @return JSOnError Object
     */
    public static final String getJSONError(String error, String error_description) {
        // Builds the same shape an OAuth error response has, for example
        // {"error":"invalid_input","error_description":"..."}, so callers can treat local failures
        // like server errors.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ERROR_MESSAGE, error);
            jsonObject.put(ERROR_DESCRIPTION, error_description);
        } catch (JSONException e) {

        }
        return jsonObject.toString();
    }

    /**
     * Sets the keystore and key alias that the later pub.client:http call can present for two-way
     * SSL. A failure is logged only at debug level, so the request still goes out without that
     * key.
     */
    public static void setKeyAndChain(String keystoreAlias, String keyAlias) {

        final IData input = IDataFactory.create();
        final IDataCursor inputCursor = input.getCursor();
        IDataUtil.put(inputCursor, KEYSTORE_ALIAS, keystoreAlias);
        IDataUtil.put(inputCursor, KEY_ALIAS, keyAlias);
        inputCursor.destroy();
        try {
            Service.doInvoke("pub.security.keystore", "setKeyAndChain", input);
        } catch (Exception e) {
            ICloudStreamsLogger.coreLogger
            .debugString("Error occured while setting KeyStore and key alias. " + e.getLocalizedMessage());
        }
    }

    /**
     * Called from the finally block of each flow, even when setKeyAndChain never ran. Failures are
     * logged at debug level and never thrown.
     */
    public static void clearKeyAndChain() {
        try {
            final IData input = IDataFactory.create();
            Service.doInvoke("pub.security", "clearKeyAndChain", input);
        } catch (Exception e) {
            ICloudStreamsLogger.coreLogger
            .debugString("Error occured while clearing KeyStore and key alias. " + e.getLocalizedMessage());
        }
    }

    /**
     * To invoke OAuth 2.0 Authorization Code flow.
     *
     * @param pipeline IData
     */
    public static final void authorizationCodeFlow(IData pipeline) {
        try {
            final IDataCursor pipelineCursor = pipeline.getCursor();
            Locale locale = InvokeState.getCurrentLocale();
            // Localized text from the core message resource; it is used both as statusMessage and
            // as the error field of the JSON.
            String invalid_input = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.INVALID_INPUT").getMessage(locale);
            String authenticationServerUrl = IDataUtil.getString(pipelineCursor, AUTHENTICATION_SERVER_URL);
            // Each validation failure writes status "400" into the caller's pipeline and returns
            // before any HTTP call. The finally block still clears the key chain.
            if (StringUtil.isNullEmptyOrBlankString(authenticationServerUrl)) {
                String error_description = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0321").getMessage(locale);
                outputPipeline(pipeline, "400", invalid_input, getJSONError(invalid_input, error_description));
                return;
            }
            IData[] bodyParams = IDataUtil.getIDataArray(pipelineCursor, BODY_PARAMS);
            if (ArrayUtils.isEmpty(bodyParams)) {
                String error_description = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0322").getMessage(locale);
                outputPipeline(pipeline, "400", invalid_input, getJSONError(invalid_input, error_description));
                return;
            }

            // Editing a connection with passwordChange "false" means the secret was not
            // re-entered. The stored secret is fetched from the outbound password manager under
            // "com.zallador.cloudstream." plus the handle, and written into the client_secret
            // body param. Only the handle named oauth.consumerSecret is read. If retrieval fails,
            // it is logged and the param keeps its current value.
            if (ValuesEmulator.getBoolean(pipeline, "editConnection")) {
                String passwordChange = ValuesEmulator.getString(pipeline, "passwordChange");
                if (!StringUtil.isNullEmptyOrBlankString(passwordChange) && "false".equalsIgnoreCase(passwordChange)) {
                    // passmanFields may be absent. The null check below then skips the handle
                    // loop, and retrievedSecureValue stays null.
                    IData passmanFields = (IData) ValuesEmulator.get(pipeline, "passmanFields");
                    String packageName = ValuesEmulator.getString(passmanFields, "packageName");
                    WmSecureString retrievedSecureValue = null;
                    String pwdHandle = "";
                    if (passmanFields != null) {
                        IData[] passmanHandles = IDataUtil.getIDataArray(passmanFields.getCursor(),
                                "passmanHandles");
                        if (passmanHandles != null && passmanHandles.length > 0) {
                            // If several handles are named oauth.consumerSecret, the last one read
                            // decides the secret.
                            for (int i = 0; i < passmanHandles.length; i++) {
                                String name = ValuesEmulator.getString(passmanHandles[i], NAME);
                                if (name.equals("oauth.consumerSecret")) {
                                    pwdHandle = ValuesEmulator.getString(passmanHandles[i],
                                            VALUE);
                                    try {
                                        retrievedSecureValue = OutboundPasswordManager.retrievePassword(packageName,
                                                "com.zallador.cloudstream." + pwdHandle);
                                    } catch (PasswordManagerException e) {
                                        ICloudStreamsLogger.CORE_LOG_RES.logger().errorString(e.getLocalizedMessage());
                                    }

                                }
                            }
                        }
                    }

                    // client_secret is replaced only when a secret was retrieved; otherwise it
                    // keeps the value the caller sent.
                    for (IData param : bodyParams) {
                        if (ValuesEmulator.getString(param, NAME).equals("client_secret")
                                && retrievedSecureValue != null) {
                            ValuesEmulator.put(param, VALUE, retrievedSecureValue.toString());
                        }
                    }
                }
            }

            // The IData array under params is replaced by the encoded string, because
            // invokeHttpClient reads params as a String.
            IDataUtil.put(pipelineCursor, BODY_PARAMS, formatQueryString(bodyParams));
            String twoWaySSLKeystoreAlias = IDataUtil.getString(pipelineCursor, SSL_KEYSTORE_ALIAS);
            // Two-way SSL is set up only when a keystore alias is given. The key alias may still
            // be blank and is passed as it is.
            if (!StringUtil.isNullEmptyOrBlankString(twoWaySSLKeystoreAlias)) {
                String twoWaySSLKeyAlias = IDataUtil.getString(pipelineCursor, SSL_KEY_ALIAS);
                setKeyAndChain(twoWaySSLKeystoreAlias, twoWaySSLKeyAlias);
            }
            // The whole pipeline is handed over, so it must also hold authenticationServerUrl,
            // proxyAlias and sslTrustStoreAlias under those keys.
            IData output = invokeHttpClient(pipeline);
            ValuesEmulator.put(pipeline, STATUS, ValuesEmulator.getString(output, STATUS));
            ValuesEmulator.put(pipeline, STATUS_MESSAGE, ValuesEmulator.getString(output, STATUS_MESSAGE));
            ValuesEmulator.put(pipeline, JSON_RESPONSE, ValuesEmulator.getString(output, JSON_RESPONSE));
        } catch (final Exception e) {    // NOSONAR
            ValuesEmulator.put(pipeline, STATUS, "failure");
            ValuesEmulator.put(pipeline, STATUS_MESSAGE, e.getLocalizedMessage());
        } finally {
            clearKeyAndChain();
        }
    }

    /**
     * To invoke the JWT bearer flow.
     *
     * @param pipeline IData
     */
    public static final void jwtFlow(IData pipeline) {

        IData output = null;
        try {
            final IDataCursor pipelineCursor = pipeline.getCursor();
            Locale locale = InvokeState.getCurrentLocale();
            // Same localized text for every missing input below; the error_description names the
            // missing part.
            String missing_input = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.MISSING_INPUT").getMessage(locale);
            String authenticationServerUrl = IDataUtil.getString(pipelineCursor, AUTHENTICATION_SERVER_URL);
            if (StringUtil.isNullEmptyOrBlankString(authenticationServerUrl)) {
                String error_description = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0321").getMessage(locale);
                outputPipeline(pipeline, "400", missing_input, getJSONError(missing_input, error_description));
                return;
            }
            IData[] headersArray = IDataUtil.getIDataArray(pipelineCursor, HEADERS);
            if (ArrayUtils.isEmpty(headersArray)) {
                String error_description = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0323", new String[] { "headers" }).getMessage(locale);
                outputPipeline(pipeline, "400", missing_input, getJSONError(missing_input, error_description));
                return;
            }
            IData[] claimsArray = IDataUtil.getIDataArray(pipelineCursor, CLAIMS);
            if (ArrayUtils.isEmpty(claimsArray)) {
                String error_description = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0323", new String[] { "claims" }).getMessage(locale);
                outputPipeline(pipeline, "400", missing_input, getJSONError(missing_input, error_description));
                return;
            }
            String keyStoreAlias = IDataUtil.getString(pipelineCursor, KEYSTORE_ALIAS);
            String keyAlias = IDataUtil.getString(pipelineCursor, KEY_ALIAS);
            // Both aliases are needed because createJWT signs with the private key read from the
            // keystore.
            if (StringUtil.isNullEmptyOrBlankString(keyStoreAlias) || StringUtil.isNullEmptyOrBlankString(keyAlias)) {
                String error_description = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0324").getMessage(locale);
                outputPipeline(pipeline, "400", missing_input, getJSONError(missing_input, error_description));
                return;
            }
            // handlePassmanFields writes stored secrets into the claims and customFields values.
            // Its wrapped exception reaches the outer catch and gives status "failure".
            if (ValuesEmulator.getBoolean(pipeline, "editConnection")) {
                handlePassmanFields(pipeline);
            }
            String svcName = ValuesEmulator.getString(pipeline, ACCESS_TOKEN_REFRESH_CUSTOM_ESB_SERVICE);
            // A custom refresh service, when named, replaces the whole built-in request. Its
            // output must carry status, statusMessage and JSONResponse, which are copied back
            // below.
            if (!StringUtil.isEmpty(svcName)) {
                // The key is removed before the call, so the pipeline handed to that service no
                // longer names it.
                ValuesEmulator.remove(pipeline, ACCESS_TOKEN_REFRESH_CUSTOM_ESB_SERVICE);
                final NSName svc = NSName.create(svcName);
                output = Service.doInvoke(svc, pipeline);
            } else {
                String proxyAlias = IDataUtil.getString(pipelineCursor, PROXY_ALIAS);
                IData[] bodyParams = null;
                try {
                    // createJWT does not throw for its own failures. It writes jwt_token on
                    // success or error on failure, so the result is checked through jwt_token.
                    createJWT(pipeline);
                    String jwtToken = ValuesEmulator.getNonEmptyString(pipeline, JWT_TOKEN);
                    if (!StringUtil.isNullEmptyOrBlankString(jwtToken)) {
                        bodyParams = jwtQueryStringBodyParams(jwtToken);
                    } else {
                        // On failure the JSONResponse is the exception chain text that createJWT
                        // put under error.
                        outputPipeline(pipeline, "400", ERROR_MESSAGE, ValuesEmulator.getNonEmptyString(pipeline, ERROR_MESSAGE));
                        return;
                    }
                } catch (Exception e) {
                    String message = e.getMessage();
                    String cause = e.getCause() != null ? e.getCause().getMessage() : "";
                    outputPipeline(pipeline, "400", e.getMessage(), getJSONError(message, cause));
                    return;
                }
                // A fresh IData holds only the four inputs invokeHttpClient reads. The caller's
                // pipeline keeps its claims and keeps the jwt_token written by createJWT.
                IData requestIData = IDataFactory.create();
                ValuesEmulator.put(requestIData, AUTHENTICATION_SERVER_URL, authenticationServerUrl);
                ValuesEmulator.put(requestIData, BODY_PARAMS, formatQueryString(bodyParams));
                ValuesEmulator.put(requestIData, PROXY_ALIAS, proxyAlias);
                ValuesEmulator.put(requestIData, SSL_TRUSTSTORE_ALIAS, IDataUtil.getString(pipelineCursor, SSL_TRUSTSTORE_ALIAS));
                String twoWaySSLKeystoreAlias = IDataUtil.getString(pipelineCursor, SSL_KEYSTORE_ALIAS);
                if (!StringUtil.isNullEmptyOrBlankString(twoWaySSLKeystoreAlias)) {
                    String twoWaySSLKeyAlias = IDataUtil.getString(pipelineCursor, SSL_KEY_ALIAS);
                    setKeyAndChain(twoWaySSLKeystoreAlias, twoWaySSLKeyAlias);
                }
                output = invokeHttpClient(requestIData);
            }
            // The same three results are copied back whether they came from the custom service or
            // from the HTTP call.
            ValuesEmulator.put(pipeline, STATUS, ValuesEmulator.getString(output, STATUS));
            ValuesEmulator.put(pipeline, STATUS_MESSAGE, ValuesEmulator.getString(output, STATUS_MESSAGE));
            ValuesEmulator.put(pipeline, JSON_RESPONSE, ValuesEmulator.getString(output, JSON_RESPONSE));
        } catch (final Exception e) { //NOSONAR
            ValuesEmulator.put(pipeline, STATUS, "failure");
            ValuesEmulator.put(pipeline, STATUS_MESSAGE, e.getLocalizedMessage());
        } finally {
            clearKeyAndChain();
        }
    }

    /**
     * To invoke JWT Client Assertion flow.
     *
     * @param pipeline IData
     */
    public static void jwtClientAssertionFlow(IData pipeline) {

        IData output = null;
        try {
            final IDataCursor pipelineCursor = pipeline.getCursor();
            Locale locale = InvokeState.getCurrentLocale();
            String missing_input = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.MISSING_INPUT").getMessage(locale);
            String authenticationServerUrl = IDataUtil.getString(pipelineCursor, AUTHENTICATION_SERVER_URL);
            if (StringUtil.isNullEmptyOrBlankString(authenticationServerUrl)) {
                String error_description = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0321").getMessage(locale);
                outputPipeline(pipeline, "400", missing_input, getJSONError(missing_input, error_description));
                return;
            }
            // The fields array is sent as the token request body as it is; no JWT is built or
            // signed in this method.
            IData[] fieldsArray = IDataUtil.getIDataArray(pipelineCursor, "fields");
            if (ArrayUtils.isEmpty(fieldsArray)) {
                String error_description = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0323", new String[] { "fields" }).getMessage(locale);
                outputPipeline(pipeline, "400", missing_input, getJSONError(missing_input, error_description));
                return;
            }
            // handlePassmanFields updates only the claims and customFields arrays of the pipeline.
            if (ValuesEmulator.getBoolean(pipeline, "editConnection")) {
                handlePassmanFields(pipeline);
            }
            String svcName = ValuesEmulator.getString(pipeline, ACCESS_TOKEN_REFRESH_CUSTOM_ESB_SERVICE);
            if (!StringUtil.isEmpty(svcName)) {
                ValuesEmulator.remove(pipeline, ACCESS_TOKEN_REFRESH_CUSTOM_ESB_SERVICE);
                final NSName svc = NSName.create(svcName);
                output = Service.doInvoke(svc, pipeline);
            } else {
                String proxyAlias = IDataUtil.getString(pipelineCursor, PROXY_ALIAS);

                IData requestIData = IDataFactory.create();

                ValuesEmulator.put(requestIData, AUTHENTICATION_SERVER_URL, authenticationServerUrl);
                // fields is encoded here rather than written back into the pipeline, because the
                // request uses its own IData.
                ValuesEmulator.put(requestIData, BODY_PARAMS, formatQueryString(fieldsArray));
                ValuesEmulator.put(requestIData, PROXY_ALIAS, proxyAlias);
                ValuesEmulator.put(requestIData, SSL_TRUSTSTORE_ALIAS, IDataUtil.getString(pipelineCursor, SSL_TRUSTSTORE_ALIAS));
                String twoWaySSLKeystoreAlias = IDataUtil.getString(pipelineCursor, SSL_KEYSTORE_ALIAS);
                if (!StringUtil.isNullEmptyOrBlankString(twoWaySSLKeystoreAlias)) {
                    String twoWaySSLKeyAlias = IDataUtil.getString(pipelineCursor, SSL_KEY_ALIAS);
                    setKeyAndChain(twoWaySSLKeystoreAlias, twoWaySSLKeyAlias);
                }
                output = invokeHttpClient(requestIData);
            }
            ValuesEmulator.put(pipeline, STATUS, ValuesEmulator.getString(output, STATUS));
            ValuesEmulator.put(pipeline, STATUS_MESSAGE, ValuesEmulator.getString(output, STATUS_MESSAGE));
            ValuesEmulator.put(pipeline, JSON_RESPONSE, ValuesEmulator.getString(output, JSON_RESPONSE));
        } catch (final Exception e) {    //NOSONAR
            ValuesEmulator.put(pipeline, STATUS, "failure");
            ValuesEmulator.put(pipeline, STATUS_MESSAGE, e.getLocalizedMessage());
        } finally {
            clearKeyAndChain();
        }
    }

    private static void handlePassmanFields(IData pipeline) throws Exception {
        // passwordChange is "false", blank, or a delimited list of field names whose secrets were
        // re-entered. Listed fields keep the values in the pipeline. Every other handle is read
        // back from the outbound password manager.
        Map<String, String> passManHandlesMap = new HashMap<>();
        IData passmanFields = (IData) ValuesEmulator.get(pipeline, "passmanFields");
        String packageName = ValuesEmulator.getString(passmanFields, "packageName");
        String passwordChange = ValuesEmulator.getString(pipeline, "passwordChange");
        List<String> passwordChangedFields = new ArrayList<>();
        // A blank value or "false" leaves the list empty, so every handle is fetched. For example,
        // with handles A and B and passwordChange naming A, only B is fetched.
        if (!StringUtil.isNullEmptyOrBlankString(passwordChange) && !"false".equalsIgnoreCase(passwordChange)) {
            passwordChangedFields = Arrays.asList(StringUtil.splitDelimitedString(passwordChange));
        }
        WmSecureString retrievedSecureValue = null;
        String pwdHandle = "";
        try {
            if (passmanFields != null) {
                IData[] passmanHandles = IDataUtil.getIDataArray(passmanFields.getCursor(), "passmanHandles");
                if (passmanHandles != null && passmanHandles.length > 0) {
                    for (int i = 0; i < passmanHandles.length; i++) {
                        String name = ValuesEmulator.getString(passmanHandles[i], NAME);
                        if (!passwordChangedFields.contains(name)) {
                            pwdHandle = ValuesEmulator.getString(passmanHandles[i], VALUE);
                            try {
                                // Secrets are stored under "com.zallador.cloudstream." plus the
                                // handle value, inside the package named in passmanFields.
                                retrievedSecureValue = OutboundPasswordManager.retrievePassword(packageName, "com.zallador.cloudstream." + pwdHandle);
                                // A null secret leaves the matching field untouched.
                                if (retrievedSecureValue != null) {
                                    passManHandlesMap.put(name, retrievedSecureValue.toString());
                                }
                            } catch (PasswordManagerException e) {
                                ICloudStreamsLogger.CORE_LOG_RES.logger().errorString(e.getLocalizedMessage());
                            }
                        }
                    }
                }
                final IDataCursor pipelineCursor = pipeline.getCursor();
                IData[] claims = IDataUtil.getIDataArray(pipelineCursor, CLAIMS);
                if (claims != null) {
                    for (int i = 0; i < claims.length; i++) {
                        final IDataCursor claimsCursor = claims[i].getCursor();
                        String name = IDataUtil.getString(claimsCursor, NAME);
                        // Matching is by exact name, against the name of each passman handle.
                        if (passManHandlesMap.containsKey(name)) {
                            IDataUtil.put(claimsCursor, VALUE, passManHandlesMap.get(name));
                        }
                        claimsCursor.destroy();
                    }
                }
                IData[] customFields = IDataUtil.getIDataArray(pipelineCursor, CUSTOM_FIELDS);
                if (customFields != null) {
                    for (int i = 0; i < customFields.length; i++) {
                        final IDataCursor customFieldsCursor = customFields[i].getCursor();
                        String name = IDataUtil.getString(customFieldsCursor, NAME);
                        if (passManHandlesMap.containsKey(name)) {
                            IDataUtil.put(customFieldsCursor, VALUE, passManHandlesMap.get(name));
                        }
                        customFieldsCursor.destroy();
                    }
                }
            }
        } catch (Exception e) {
            // pwdHandle is the last handle tried, or "" if none was reached, so the message names
            // where retrieval stopped.
            throw new Exception(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0117", new String[] { pwdHandle }).getMessage(), e); //NOSONAR
        }
    }

    /**
     * Creates the JWT with the specified headers and claims.
     *
     * @param pipeline IData
     */
    public static final void createJWT(IData pipeline) {

        final JSONObject headers = new JSONObject();
        final JSONObject claims = new JSONObject();
        String signing_algorithm = null;
        String keyStoreAlias = null;
        String keyAlias = null;
        boolean omitPadding = false;

        final IDataCursor pipelineCursor = pipeline.getCursor();
        keyStoreAlias = IDataUtil.getString(pipelineCursor, KEYSTORE_ALIAS);
        keyAlias = IDataUtil.getString(pipelineCursor, KEY_ALIAS);
        // When omitPadding is true, '=' is dropped from all three parts of the token.
        omitPadding = IDataUtil.getBoolean(pipelineCursor, OMIT_PADDING);
        IData[] headersArray = IDataUtil.getIDataArray(pipelineCursor, HEADERS);
        try {
            if (headersArray != null) {
                for (int i = 0; i < headersArray.length; i++) {
                    // getHeaderName strips an 11-character prefix from each field name. Header
                    // values are always put as JSON strings.
                    String name = getHeaderName(ValuesEmulator.getString(headersArray[i], NAME));
                    String value = ValuesEmulator.getString(headersArray[i], VALUE);
                    headers.put(name, value);
                    // If several alg entries are given, the last one decides the algorithm. For
                    // example, RS256 maps to SHA256withRSA.
                    if (name.equalsIgnoreCase("alg")) {
                        signing_algorithm = ALOGORITHM_MAP.get(value);
                    }
                }
            }
            // No alg entry, or an alg value missing from ALOGORITHM_MAP, stops here. The exception
            // is caught below and becomes the error chain text.
            if (StringUtil.isNullEmptyOrBlankString(signing_algorithm)) {
                String error_description = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0325")
                        .getMessage(InvokeState.getCurrentLocale());
                String missing_input = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.MISSING_INPUT")
                        .getMessage(InvokeState.getCurrentLocale());
                throw new Exception(missing_input, new IllegalArgumentException(error_description)); //NOSONAR
            }
            IData[] claimsArray = IDataUtil.getIDataArray(pipelineCursor, CLAIMS);
            if (claimsArray != null) {
                for (int i = 0; i < claimsArray.length; i++) {
                    String name = getClaimName(ValuesEmulator.getString(claimsArray[i], NAME));
                    String value = ValuesEmulator.getString(claimsArray[i], VALUE);
                    // The exp value is a number of minutes and is replaced by absolute times. For
                    // "5" at epoch second 1000, iat is 1000 and exp is 1300. A value that is not
                    // an integer makes parseInt throw, which becomes the error.
                    if (name.equalsIgnoreCase("exp")) {
                        long iat = Instant.now(Clock.systemUTC()).getEpochSecond();
                        long expTime = Instant.now().plusSeconds(60 * Integer.parseInt(value)).getEpochSecond();
                        claims.put("iat", iat);
                        claims.put("exp", expTime);
                    } else if (!"true".equals(value) && !"false".equals(value)) {
                        claims.put(name, value);
                    } else {
                        claims.put(name, Boolean.parseBoolean(value));
                    }
                }
            }
            pipelineCursor.destroy();

            // getPrivateKey needs both aliases; jwtFlow has already checked them for blanks.
            PrivateKey privateKey = getPrivateKey(keyStoreAlias, keyAlias);
            String jwtToken = encodedSignedJWToken(headers, claims, privateKey, signing_algorithm, omitPadding);
            // On success only jwt_token is written; on failure only error is written. Callers
            // check for jwt_token.
            ValuesEmulator.put(pipeline, JWT_TOKEN, jwtToken);
        } catch (Exception e) {
            ValuesEmulator.put(pipeline, ERROR_MESSAGE,
                    getExceptionMessageChain(e.getLocalizedMessage(), e.getCause()));
        }
    }

    /**
     * Encodes and signs the JWT with the provided headers, claims, private key and signing algorithm.
     *
     * @param headers JSONObject
     * @param claims JSONObject
     * @param privateKey PrivateKey
     * @param signAlgorithm String
     * @param omitPadding boolean
     * @return String
     * @throws Exception if encoding, signing failed.
     */
    protected static String encodedSignedJWToken(JSONObject headers, JSONObject claims, PrivateKey privateKey,
            String signAlgorithm, boolean omitPadding) throws Exception { // NOSONAR

        final StringBuffer token = new StringBuffer();
        // The signing input is base64url(header) + "." + base64url(claims), encoded from the UTF-8
        // JSON text.
        token.append(base64URLEncode(headers.toString(), omitPadding)).append(".").append(base64URLEncode(claims.toString(), omitPadding));
        // The signature bytes get the same padding choice as the other two parts, and are appended
        // as the third part.
        String signedPayload = base64URLEncode(sign(token.toString(), privateKey, signAlgorithm), omitPadding);
        token.append(".").append(signedPayload);
        return token.toString();
    }

    /**
     * Builds body params for the token request.
     *
     * @param token String
     * @return IData []
     * @throws UnsupportedEncodingException if Charset is not supported.
     */
    public static IData[] jwtQueryStringBodyParams(String token) throws UnsupportedEncodingException {
        // Two parameters in fixed order, grant_type and then assertion. formatQueryString keeps
        // that order in the body.
        final IData[] params = new IData[2];
        // Populate grant_type
        params[0] = IDataFactory.create();
        ValuesEmulator.put(params[0], NAME, "grant_type");
        // The grant type and the assertion are stored as they are. formatQueryString encodes
        // them, so the colons become %3A, as in
        // "urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Ajwt-bearer".
        ValuesEmulator.put(params[0], VALUE, JWT_URN);
        // Populate assertion
        params[1] = IDataFactory.create();
        ValuesEmulator.put(params[1], NAME, "assertion");
        ValuesEmulator.put(params[1], VALUE, token);
        return params;
    }

    /**
     * Signs the given string with the provided key, using HMAC for "Hmac" algorithms and a signature otherwise.
     *
     * @param encodedHeadersDotClaims String
     * @param privateKey PrivateKey
     * @param algorithm algorithm to be used
     * @return the signature bytes
     * @throws Exception if signing failed.
     */
    public static byte[] sign(String encodedHeadersDotClaims, PrivateKey privateKey, String algorithm) throws Exception {
        // JWT algorithm names starting with "Hmac" use a Mac keyed with the encoded bytes of the
        // keystore key, as a Mac takes only a secret key. The RS names use a java.security.Signature.
        if(algorithm.startsWith("Hmac")) {
            // Mac.getInstance throws NoSuchAlgorithmException for an unknown name. The HS names
            // from ALOGORITHM_MAP are standard JCA names.
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(privateKey.getEncoded(), algorithm));
            mac.update(encodedHeadersDotClaims.getBytes(CHARSET_UTF_8));
            return mac.doFinal();
        }
        Signature signature = Signature.getInstance(algorithm);
        // initSign throws InvalidKeyException when the key does not fit the algorithm, for example
        // a non-RSA key with SHA256withRSA.
        signature.initSign(privateKey);
        signature.update(encodedHeadersDotClaims.getBytes(CHARSET_UTF_8));
        return signature.sign();
    }

    /**
     * Encodes the given bytes using Base64 URL encoding.
     *
     * @param content bytes
     * @param omitPadding boolean
     * @return String
     */
    public static String base64URLEncode(byte[] content, boolean omitPadding) {
        // For example, the 2 bytes of "{}" encode to "e30=" with padding and "e30" without it.
        if(omitPadding) {
            return BASE64_URL_ENCODER_WITHOUT_PADDING.encodeToString(content);
        }
        return BASE64_URL_ENCODER.encodeToString(content);
    }

    /**
     * Encodes the given string using Base64 URL encoding.
     *
     * @param content String
     * @param omitPadding boolean
     * @return String
     * @throws UnsupportedEncodingException if Charset is not supported.
     */
    public static String base64URLEncode(String content, boolean omitPadding) throws UnsupportedEncodingException {
        // Encodes the string as UTF-8 bytes first, so the JSON text of headers and claims is
        // encoded the same way on any platform.
        return base64URLEncode(content.getBytes(CHARSET_UTF_8), omitPadding);
    }

    /**
     * Returns the private key from the provided keystore alias and key alias.
     *
     * @param keyStoreAlias String
     * @param keyAlias String
     * @return PrivateKey
     * @throws Exception if the key could not be retrieved.
     */
    public static PrivateKey getPrivateKey(String keyStoreAlias, String keyAlias) throws Exception { // NOSONAR
        IData keyStoreDetails = IDataFactory.create();
        ValuesEmulator.put(keyStoreDetails, KEYSTORE_ALIAS, keyStoreAlias);
        ValuesEmulator.put(keyStoreDetails, KEY_ALIAS, keyAlias);
        // The key comes from pub.security.keystore:getKeyAndChain. The result is null when the
        // output has no privateKey entry, and a ClassCastException is thrown for any other type.
        IData output = Service.doInvoke("pub.security.keystore", "getKeyAndChain", keyStoreDetails);
        final IDataCursor outputCursor = output.getCursor();
        return (PrivateKey) IDataUtil.get(outputCursor, "privateKey");
    }

    /**
     * Returns the part of the name after the last dot.
     */
    protected static String getName(String name) {
        // With no dot, lastIndexOf gives -1 and the whole name is returned. For example, "a.b.c"
        // gives "c".
        return name.substring(name.lastIndexOf(".") + 1);
    }

    /**
     * Strips the 11-character prefix from a header field name.
     */
    protected static String getHeaderName(String name) {
        // A 14-character name yields its last 3 characters. A name exactly 11 characters long
        // yields an empty string, which then becomes an empty JSON key.
        if (StringUtil.isEmpty(name) || name.length() < 11) {
            throw new IllegalArgumentException("Invalid header name: " + name);
        }
        return name.substring(11);
    }

    /**
     * Strips the 10-character prefix from a claim field name.
     */
    protected static String getClaimName(String name) {
        // A 13-character name yields its last 3 characters. A name exactly 10 characters long
        // yields an empty string.
        if (StringUtil.isEmpty(name) || name.length() < 10) {
            throw new IllegalArgumentException("Invalid claim name: " + name);
        }
        return name.substring(10);
    }

    /**
     * Generates the x5t URL-Safe B64 (Base64) thumbprint of a certificate, using SHA-1 unless another algorithm is given
     * @param pipeline
     * @throws ServiceException
     */
    public static final void generateX5T(IData pipeline) throws ServiceException {  //NOSONAR
        // The response holds either value with the thumbprint or error with a localized message,
        // and is always put under "response". Every exception is caught, so the declared
        // ServiceException is not thrown here.
        IData response = IDataFactory.create();
        String errorMsg;
        try {
            // Defaults used when no algorithm or removePadding input is given: SHA-1 with padding
            // kept.
            String hashAlgo = "SHA-1";
            boolean removePadding = false;
            byte[] clientCert = new byte[0];

            // A contentStream means the input came as a multipart HTTP request. Otherwise the
            // inputs are read from the arguments name/value array.
            HttpInputStream stream = (HttpInputStream) ValuesEmulator.get(pipeline, "contentStream");
            if (stream != null) {
                ContentType contentType = ContentType
                        .parse((String) IDataWmPathProcessor.getNode(pipeline, TRANSPORT_HTTP_REQUEST_HEADERS_CONTENT_TYPE));
                // The whole request body is buffered in memory before parsing.
                ByteArrayInputStream streamBytes = new ByteArrayInputStream(stream.readAllBytes());

                // Get the boundary string; it's included in the content type.
                // Should look something like "------------------------12012133613061"
                byte[] multiPartBoundaryBytes = contentType.getParameter("boundary").getBytes();

                // Create a matcher with an input stream and the boundary string
                MultipartStream multipartStream = new MultipartStream(streamBytes, multiPartBoundaryBytes, 1024, null);


                // skipPreamble is true when a first part exists, and readBoundary is true while
                // more parts follow. Headers and body must be read in that order for each part.
                for (boolean nextPart = multipartStream.skipPreamble(); nextPart;
                        nextPart = multipartStream.readBoundary()) {

                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // Parse mime element with over all headers of multipart
                    String partHeaders = multipartStream.readHeaders();

                    // read body data
                    multipartStream.readBodyData(output);

                    // The part name is the name parameter found in the part's header text. If a
                    // name repeats, the last part with it wins.
                    if (CERTIFICATE_FILE.equals(ContentType.parse(partHeaders).getParameter(NAME))) {
                        clientCert = output.toByteArray();
                    }
                    if (ALGORITHM.equals(ContentType.parse(partHeaders).getParameter(NAME))) {
                        // toString decodes the bytes with the platform default charset.
                        hashAlgo = output.toString();
                    }
                    if (REMOVE_PADDING.equals(ContentType.parse(partHeaders).getParameter(NAME))) {
                        // parseBoolean is true only for "true" in any case. Anything else keeps
                        // padding.
                        removePadding = Boolean.parseBoolean(output.toString());
                    }
                }
            } else {
                IData[] arguments = IDataUtil.getIDataArray(pipeline.getCursor(), "arguments");
                if (arguments != null) {
                    for (IData iData : arguments) {
                        String name = ValuesEmulator.getString(iData, NAME);
                        // Argument names are compared ignoring case, unlike the multipart part
                        // names above. Later arguments with the same name replace earlier ones.
                        if (CERTIFICATE_STRING.equalsIgnoreCase(name)) {
                            clientCert = ValuesEmulator.getString(iData, VALUE).getBytes();
                        }
                        if (ALGORITHM.equalsIgnoreCase(name)) {
                            hashAlgo = ValuesEmulator.getString(iData, VALUE);
                        }
                        if (REMOVE_PADDING.equalsIgnoreCase(name)) {
                            removePadding = ValuesEmulator.getBoolean(iData, VALUE);
                        }
                    }
                }
            }

            X509Certificate certificate;
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509"); // NOSONAR
            try {
                // try to create the fpr from the PEM format encoded certificate
                certificate =(X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(clientCert));
            } catch (Exception e) {
                // if the above fails, the certificate is passed as B64 encoded string.  try to decode and then build the fpr
                clientCert = java.util.Base64.getDecoder().decode(clientCert);
                certificate = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(clientCert));
            }
            // Build the thumbprint
            String base64X5TUrl = getCertificateDigestAsURLSafeB64EncodedString(
                    certificate,
                    hashAlgo,
                    removePadding);
            // The thumbprint string, for example 28 characters for SHA-1 with padding.
            ValuesEmulator.put(response, VALUE, base64X5TUrl);
        } catch (Exception e) {
            // Localized message with the exception text filled in.
            errorMsg = ICloudStreamsLogger.CORE_LOG_RES
                    .newMessage(
                            "0101.0327",
                            new String[] { e.getMessage() })
                    .getMessage();
            ValuesEmulator.put(response, ERROR_MESSAGE, errorMsg);
        }
        ValuesEmulator.put(pipeline, "response", response);
    }

    /**
     * This method will return the URL-Safe B64 (Base64) string of the certificate digest
     *
     * @param cert  certificate
     *
     * @param hashAlgo digest algorithm
     *
     * @param removePadding
     *
     *
     * @return URL-Safe B64 (Base64) encoded string of the digest of the encoded certificate
     *
     * @throws NoSuchAlgorithmException
     * @throws CertificateEncodingException
     */
    public static String getCertificateDigestAsURLSafeB64EncodedString(X509Certificate cert, String hashAlgo,
            boolean removePadding) throws NoSuchAlgorithmException, CertificateEncodingException {
        // The digest covers the DER encoding of the whole certificate. SHA-1 gives 20 bytes, which
        // encode to 28 characters ending in one '=' (27 without it). SHA-256 gives 32 bytes, which
        // encode to 44 characters (43 without it).
        byte[] certificateEncoded = cert.getEncoded();
        // An unknown algorithm name throws NoSuchAlgorithmException, which generateX5T turns into
        // its error entry.
        byte[] msgDigest = MessageDigest.getInstance(hashAlgo).digest(certificateEncoded);
        return toBase64URLSafe(msgDigest, removePadding);
    }

    /**
     * This method encodes the given bytes as a
     * URL-Safe Base64 encoded string
     *
     * @param bytes byte array containing bytes to be Base64 URL-Safe encoded string
     *
     * @param removePadding
     *
     * @return URL-Safe Base64 encoded string
     */
    public static String toBase64URLSafe(byte[] bytes, boolean removePadding) {
        String base64URLSafeString = Base64.getUrlEncoder().encodeToString(bytes);
        // Trimming the '=' afterwards gives the same text as encoding without padding.
        return removePadding ? trimTrailingEquals(base64URLSafeString) : base64URLSafeString;
    }

    public static String trimTrailingEquals(String b64EncodedString) {
        // A null input is returned unchanged. Surrounding whitespace is trimmed before the check.
        if (b64EncodedString != null) {
            b64EncodedString = b64EncodedString.trim();

            // now remove up to two trailing equal signs
            if (b64EncodedString.endsWith("==")) {
                return b64EncodedString.substring(0, b64EncodedString.length() - 2);
            } else if (b64EncodedString.endsWith("=")) {
                return b64EncodedString.substring(0, b64EncodedString.length() - 1);
            }
        }
        return b64EncodedString;
    }

    /**
     * Return the detailed error message with all message from all causing exceptions
     */
    public static String getExceptionMessageChain(Throwable throwable) {
        // toString of each throwable gives its class name and message. For example, an Exception
        // "a" caused by an IOException "b" gives "java.lang.Exception: a; caused by
        // java.io.IOException: b".
        StringBuilder detailedExceptionMessage = new StringBuilder(throwable.toString());
        while((throwable = throwable.getCause()) != null) {
            detailedExceptionMessage.append("; caused by ")
            .append(throwable);
        }
        return detailedExceptionMessage.toString();
    }

    /**
     * The chain starts with the given throwable after msg, then follows its causes. A null
     * throwable adds nothing after msg.
     */
    public static String getExceptionMessageChain(String msg, Throwable throwable) {
        // For createJWT's missing-alg case this gives the missing-input text followed by "; caused
        // by java.lang.IllegalArgumentException: " and the description.
        StringBuilder detailedExceptionMessage = new StringBuilder(msg);
        while (throwable != null) {
            detailedExceptionMessage.append("; caused by ")
            .append(throwable);
            // Stops at the first null cause; Throwable returns null rather than itself for a
            // throwable with no cause.
            throwable = throwable.getCause();
        }
        return detailedExceptionMessage.toString();
    }
}
