/*
 * Builds a pub.client:http request from pipeline inputs, runs it, and copies the response status,
 * headers and body text back into the same pipeline. On failure it writes an error result through
 * OAuthTokenGenerationHelper instead. The other two methods write fixed descriptor structures. One
 * describes the fields of an authorization_code or client_credentials client. The other lists
 * those two client types under the same names that describeAPIMetadata branches on. A client key
 * and chain may be set through OAuthTokenGenerationHelper before the HTTP call, and they are
 * cleared in a finally block after it.
 */
package com.zallador.cloudstreams.config;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.io.InputStream;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.Level;

public class OAuthV21ServiceHelper {

    private static final String END_POINT = "endpoint";
    private static final String BODY_PARAMS = "bodyParams";
    private static final String HTTP_METHOD = "httpMethod";
    /**
     * Kept as a String because it goes straight into the service input, where it is used for both
     * the read timeout and the connect timeout.
     */
    private static final String TIME_OUT = "30000";
    
    /**
	 * This method is to invoke the public API http client service through a single service.
	 *
	 * @param pipeline
	 *            IData pipeline input
	 */
    public static void invokePubClientHttp(IData pipeline) {
        // Inputs are read from the caller's pipeline, but the request is assembled in a separate
        // IData so that unrelated pipeline keys are not passed to pub.client:http.
        IDataCursor pipelineCursor = pipeline.getCursor();
        String endpoint = IDataUtil.getString(pipelineCursor, END_POINT);
        String httpMethod = IDataUtil.getString(pipelineCursor, HTTP_METHOD);
        IData[] bodyParams = IDataUtil.getIDataArray(pipelineCursor, BODY_PARAMS);
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        IDataUtil.put(inputCursor, "url", endpoint);
        IDataUtil.put(inputCursor, "method", httpMethod);
        // Asking for a stream makes the response body arrive as an InputStream under body/stream,
        // which is read and closed further down.
        IDataUtil.put(inputCursor, "loadAs", "stream");
        IDataUtil.put(inputCursor, "timeout", TIME_OUT);
        IDataUtil.put(inputCursor, "connectTimeout", TIME_OUT);
        String followRedirect = IDataUtil.getString(pipelineCursor, "followRedirect");
        if (Objects.nonNull(followRedirect)) {
            IDataUtil.put(inputCursor, "followRedirect", followRedirect);
        }
        // The data entry is always added; when bodyParams is absent it is an empty IData, so no
        // body string is sent.
        IData data = IDataFactory.create();
        if (Objects.nonNull(bodyParams)) {
        	IDataCursor dataCursor = data.getCursor();
            // The body string is built from the bodyParams records by
            // OAuthTokenGenerationHelper.formatQueryString.
            IDataUtil.put(dataCursor, "string", OAuthTokenGenerationHelper.formatQueryString(bodyParams));
            dataCursor.destroy();
        }
        IDataUtil.put(inputCursor, "data", data);
        IData[] requestHeaders = IDataUtil.getIDataArray(pipelineCursor, "headers");
        if (Objects.nonNull(requestHeaders)) {
            IData headers = IDataFactory.create();
            IDataCursor headersCursor = headers.getCursor();
            for (IData httpHeader : requestHeaders) {
                // Each header record contributes its name and value. IDataUtil.put replaces an
                // existing key, so if two records share a name, the later value wins.
                IDataUtil.put(headersCursor, ValuesEmulator.getString(httpHeader, "name"), ValuesEmulator.getString(httpHeader, "value"));
            }
            IDataUtil.put(inputCursor, "headers", headers);
            headersCursor.destroy();
        }
        // All four auth fields are copied even when absent, in which case the entry is null.
        IData authInput = IDataUtil.getIData(pipelineCursor, "auth");
        if (Objects.nonNull(authInput)) {
            IData auth = IDataFactory.create();
            IDataCursor authCursor = auth.getCursor();
            IDataUtil.put(authCursor, "type", ValuesEmulator.getString(authInput, "type"));
            IDataUtil.put(authCursor, "user", ValuesEmulator.getString(authInput, "user"));
            IDataUtil.put(authCursor, "pass", ValuesEmulator.getString(authInput, "pass"));
            IDataUtil.put(authCursor, "token", ValuesEmulator.getString(authInput, "token"));
            IDataUtil.put(inputCursor, "auth", auth);
            authCursor.destroy();
        }
        String twoWaySSLKeystoreAlias = IDataUtil.getString(pipelineCursor, "sslKeyStoreAlias");
        // A client key is set only when a non-blank keystore alias is given; sslKeyAlias is read
        // only in that case. Whatever is set here is cleared in the finally block below.
        if (!StringUtil.isNullEmptyOrBlankString(twoWaySSLKeystoreAlias)) {
            String twoWaySSLKeyAlias = IDataUtil.getString(pipelineCursor, "sslKeyAlias");
            OAuthTokenGenerationHelper.setKeyAndChain(twoWaySSLKeystoreAlias, twoWaySSLKeyAlias);
        }

        String truststoreAlias = IDataUtil.getString(pipelineCursor, "sslTrustStoreAlias");
        if (!StringUtil.isNullEmptyOrBlankString(truststoreAlias)) {
            IDataUtil.put(inputCursor, "trustStore", truststoreAlias);
        }
        String proxyAlias = IDataUtil.getString(pipelineCursor, "proxyAlias");
        if (!StringUtil.isNullEmptyOrBlankString(proxyAlias)) {
            IDataUtil.put(inputCursor, "proxyAlias", proxyAlias);
        }
        
        // The cursors can be released here because later writes to the pipeline go through
        // ValuesEmulator on the IData itself, not through pipelineCursor.
        pipelineCursor.destroy();
        inputCursor.destroy();
        // A missing bodyParams is replaced by an empty array so the debug log below can report a
        // count of 0 instead of failing on length.
        if (Objects.isNull(bodyParams)) {
            bodyParams = new IData[0];
        }
        // The log shows the endpoint, the number of body parameters and the proxy alias.
        String [] logObjects = new String[] {endpoint, String.valueOf(bodyParams.length), proxyAlias};
        ICloudStreamsLogger.coreLogger.log(Level.DEBUG, "0101.0319", logObjects);
        try {
            // Runs the pub.client:http service with the assembled input. Any exception it throws,
            // or any thrown while reading the response, goes to the catch below.
            IData output = Service.doInvoke("pub.client", "http", input);
            IDataCursor outputCursor = output.getCursor();
            IData header = IDataUtil.getIData(outputCursor, "header");
            // Without a header record, status, statusMessage and headers are left as they were in
            // the pipeline. When the record is present, the response header lines replace the
            // request headers array under the same "headers" key.
            if (header != null) {
                IDataCursor headerCursor = header.getCursor();
                ValuesEmulator.put(pipeline, "status", IDataUtil.getString(headerCursor, "status"));
                ValuesEmulator.put(pipeline, "statusMessage", IDataUtil.getString(headerCursor, "statusMessage"));
                ValuesEmulator.put(pipeline, "headers", IDataUtil.getIData(headerCursor, "lines"));
                headerCursor.destroy();
            }
            IData body = IDataUtil.getIData(outputCursor, "body");
            if (Objects.nonNull(body)) {
                IDataCursor bodyCursor = body.getCursor();
                // The try-with-resources closes the response stream once it has been read. A null
                // stream is allowed there, and then JSONResponse is simply not set.
                try (InputStream stream = (InputStream) IDataUtil.get(bodyCursor, "stream")) {
                    if (Objects.nonNull(stream)) {
                        // The whole body is read as UTF-8 into one String and stored as
                        // JSONResponse, whatever the response content type.
                        ValuesEmulator.put(pipeline, "JSONResponse", IOUtils.toString(stream, "UTF-8"));
                    }
                }
                bodyCursor.destroy();
            }
            outputCursor.destroy();
        } catch (Exception e) {
        	ICloudStreamsLogger.coreLogger.log(Level.ERROR, "0101.0320", new String[] {e.getLocalizedMessage()}, e);
        	// The first two entries of the message array become the JSON error body, and the
        	// status is set to "400" for every exception, whatever the remote side returned.
        	String [] error = OAuthTokenGenerationHelper.getExceptionMessage(e);
            OAuthTokenGenerationHelper.outputPipeline(pipeline, "400", e.getMessage(), OAuthTokenGenerationHelper.getJSONError(error[0], error[1]));
        	return;
        } finally {
			// Runs after success, after the early return in the catch, and after any other
			// exception, so the key and chain set above do not stay active after this call.
			OAuthTokenGenerationHelper.clearKeyAndChain();
		}
    }
    
	/**
	 * Puts the API metadata for the given client type into the pipeline.
	 *
	 * @param pipeline
	 *            IData pipeline input
	 */
    public static void describeAPIMetadata(IData pipeline) {
        String connectionType = ValuesEmulator.getString(pipeline, "connectionType");
        String clientType = ValuesEmulator.getString(pipeline, "clientType");
        String connectorId = ValuesEmulator.getString(pipeline, "connectorId");
        
        // If clientType matches neither branch, this stays empty and an empty apiMetadataDetails
        // is still written to the pipeline.
        IDataMap apiMetadataDetails = new IDataMap();
        // authorization_code describes two calls. The first is the authorization request: the
        // user-entered auth endpoint, a hidden response_type fixed to "code", and an optional
        // scope. The second is the token request, which carries a hidden grant_type.
        if("authorization_code".equals(clientType)) {
        	
        	IDataMap authEndpoint = new IDataMap();
        	
        	authEndpoint.put("name", "authEndpoint");
        	authEndpoint.put("displayName", "Authorization Server Endpoint");
        	authEndpoint.put("isHidden", false);
        	authEndpoint.put("isRequired", true);
        	authEndpoint.put("isEncrypted", false);
        	authEndpoint.put("defaultValue", "");
        	authEndpoint.put("isFixed", false);
        	
        	IDataMap responseType = new IDataMap();
        	
        	responseType.put("name", "response_type");
        	responseType.put("displayName", "Response Type");
        	// Hidden with a default, so the user never enters it but it is still sent as a
        	// required parameter.
        	responseType.put("isHidden", true);
        	responseType.put("isRequired", true);
        	responseType.put("isEncrypted", false);
        	responseType.put("defaultValue", "code");
        	responseType.put("isFixed", false);
        	
        	IDataMap scope = new IDataMap();
        	
        	scope.put("name", "scope");
        	scope.put("displayName", "Scope");
        	scope.put("isHidden", false);
        	scope.put("isRequired", false);
        	scope.put("isEncrypted", false);
        	scope.put("defaultValue", "");
        	scope.put("isFixed", false);        	
        	
        	// The array order is the order in which the parameters are listed: response_type
        	// first, then scope.
        	IData [] requestParams = new IData[2];
        	requestParams[0] = responseType.getIData();
        	requestParams[1] = scope.getIData();
        	
        	IDataMap authCodeAPIMetaData = new IDataMap();
        	authCodeAPIMetaData.put("url", authEndpoint);
			authCodeAPIMetaData.put("requestParams", requestParams);
			
        	IDataMap tokenEndpoint = new IDataMap();
         	tokenEndpoint.put("name", "tokenEndpoint");
         	tokenEndpoint.put("displayName", "Authentication Server Endpoint");
         	tokenEndpoint.put("isHidden", false);
         	tokenEndpoint.put("isRequired", true);
         	tokenEndpoint.put("isEncrypted", false);
         	tokenEndpoint.put("defaultValue", "");
         	tokenEndpoint.put("isFixed", false);

        	IDataMap tokenAuthHeaderDetails = new IDataMap();
    		// Signals that the token call's auth header is built from the client id and secret;
    		// the same flag is used in both branches.
    		tokenAuthHeaderDetails.put("useClientIdAndSecret", true);
         	
         	IDataMap grantType = new IDataMap();
         	
         	grantType.put("name", "grant_type");
         	grantType.put("displayName", "Grant Type");
         	grantType.put("isHidden", true);
         	grantType.put("isRequired", true);
         	grantType.put("isEncrypted", false);
         	// The grant_type value matches the clientType string that selected this branch.
         	grantType.put("defaultValue", "authorization_code");
         	grantType.put("isFixed", false);
         	
         	IData [] tokenApiRequestParams = new IData[1];
         	tokenApiRequestParams[0] = grantType.getIData();
         	
         	IDataMap tokenAPIMetadata = new IDataMap();
         	tokenAPIMetadata.put("url", tokenEndpoint);
         	tokenAPIMetadata.put("authHeader", tokenAuthHeaderDetails.getIData());
         	tokenAPIMetadata.put("requestParams", tokenApiRequestParams);
        	
        	// Both call descriptions go into the result under separate keys; this branch sets no
        	// pkceRequired entry.
        	apiMetadataDetails.put("authCodeAPIMetadata", authCodeAPIMetaData.getIData());
        	apiMetadataDetails.put("tokenAPIMetadata", tokenAPIMetadata.getIData());
        	
        	
        } else if ("client_credentials".equals(clientType)) {
        	
        	// client_credentials has no authorization step, so only the token endpoint and token
        	// request are described, and scope moves into the token request.
        	IDataMap tokenEndpoint = new IDataMap();
         	tokenEndpoint.put("name", "tokenEndpoint");
         	tokenEndpoint.put("displayName", "Authentication Server Endpoint");
         	tokenEndpoint.put("isHidden", false);
         	tokenEndpoint.put("isRequired", true);
         	tokenEndpoint.put("isEncrypted", false);
         	tokenEndpoint.put("defaultValue", "");
         	tokenEndpoint.put("isFixed", false);
         	
        	IDataMap tokenAuthHeaderDetails = new IDataMap();
    		tokenAuthHeaderDetails.put("useClientIdAndSecret", true);

         	IDataMap grantType = new IDataMap();         	
         	grantType.put("name", "grant_type");
         	grantType.put("displayName", "Grant Type");
         	grantType.put("isHidden", true);
         	grantType.put("isRequired", true);
         	grantType.put("isEncrypted", false);
         	grantType.put("defaultValue", "client_credentials");
         	grantType.put("isFixed", false);         	

        	IDataMap scope = new IDataMap();        	
        	scope.put("name", "scope");
        	scope.put("displayName", "Scope");
        	scope.put("isHidden", false);
        	scope.put("isRequired", false);
        	scope.put("isEncrypted", false);
        	scope.put("defaultValue", "");
        	scope.put("isFixed", false);        	
         	
         	IData [] tokenApiRequestParams = new IData[2];
         	tokenApiRequestParams[0] = grantType.getIData();
         	tokenApiRequestParams[1] = scope.getIData();
         	
         	IDataMap tokenAPIMetadata = new IDataMap();
         	tokenAPIMetadata.put("url", tokenEndpoint);
         	tokenAPIMetadata.put("authHeader", tokenAuthHeaderDetails.getIData());
         	tokenAPIMetadata.put("requestParams", tokenApiRequestParams);
        	
         	// Explicitly false for this grant type.
         	apiMetadataDetails.put("pkceRequired", false);
        	apiMetadataDetails.put("tokenAPIMetadata", tokenAPIMetadata.getIData());
        }
        
        // The whole description is returned to the caller under the single key apiMetadataDetails.
        ValuesEmulator.put(pipeline, "apiMetadataDetails", apiMetadataDetails.getIData());
    }
    
	
    /**
	 * Puts the supported client types into the pipeline.
	 * @param pipeline
	 *            IData pipeline input
	 */
    public static void listClientTypes(IData pipeline) {
    	String connectionType = ValuesEmulator.getString(pipeline, "connectionType");
        String connectorId = ValuesEmulator.getString(pipeline, "connectorId");
        // Each entry pairs the internal name, which describeAPIMetadata matches exactly, with a
        // label for display.
        IDataMap authorizationCodeType = new IDataMap();
        authorizationCodeType.put("name", "authorization_code");
        authorizationCodeType.put("displayName", "Authorization Code Grant");
        
        IDataMap clientCredentialsType = new IDataMap();
        clientCredentialsType.put("name", "client_credentials");
        clientCredentialsType.put("displayName", "Client Credentials Grant");
        
		// A fixed size of two; adding a client type means enlarging this array and adding a
		// matching branch in describeAPIMetadata.
		IData[] clientTypes = new IData[2];
				  
		clientTypes[0] = authorizationCodeType.getIData();
        clientTypes[1] = clientCredentialsType.getIData();
        
    	// Any existing clientTypes value in the pipeline is replaced.
    	ValuesEmulator.put(pipeline, "clientTypes", clientTypes);
    }

}
