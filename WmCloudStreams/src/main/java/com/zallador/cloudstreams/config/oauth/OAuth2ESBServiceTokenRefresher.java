/*
 * Refreshes an OAuth 2.0 access token by invoking a named service. refresh asks getRefreshResponse
 * to build the service input from the inherited credentials and connection properties, run it
 * through RefreshURLRequestCustomServiceHandler, and wrap the returned data in an
 * OauthV20RefreshResponse. On success the new access token, refresh token and expiry are stored in
 * inherited fields; otherwise errorMessage is set and the request is logged with its tokens and
 * secret masked. The inherited credential fields and oauthFileDetails must be populated before
 * refresh is called.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.util.Objects;

import org.codehaus.jettison.json.JSONObject;

public class OAuth2ESBServiceTokenRefresher extends AbstractOauthV2TokenRefresher {

	private final String serviceName;
	/**
	 * Optional extra inputs handed to the service as customFields; null or an empty array leaves
	 * that key out of the input.
	 */
	private final IData[] customFields;

	public OAuth2ESBServiceTokenRefresher(String serviceName, IData[] customFields) {
		this.serviceName = serviceName;
		this.customFields = customFields;
	}

	@Override
	public void refresh() throws Exception {
		OauthV20RefreshResponse response = getRefreshResponse();

		if (!response.hasError()) {
			// Assigned before the check, so when the token is null or empty this field holds that
			// value while errorMessage is set.
			this.accessTokenFromResponse = response.getAccessToken();
			if (Objects.nonNull(accessTokenFromResponse) && !accessTokenFromResponse.isEmpty()) {
				this.refreshTokenFromResponse = response.getRefreshToken();
				this.accessTokenExpiresIn = response.getExpiresIn();
			} else {
				this.errorMessage = "Either null value or empty access_token found while refreshing the token.";
				// Rebuilds the input with masked tokens and secret for the log; the JSON
				// conversion here can throw, and that exception propagates out of refresh.
				response.logErrorMessage(getRequestJSONString(prepareESBServiceInput(true)));
			}
		} else {
			this.errorMessage = response.getErrorMessage();
			response.logErrorMessage(getRequestJSONString(prepareESBServiceInput(true)));
		}
	}

	/**
	 * Does not throw: any failure while preparing, invoking or parsing becomes a response whose
	 * error message is the exception's localized message.
	 */
	private OauthV20RefreshResponse getRefreshResponse() {
		RefreshURLRequestCustomService refreshURLRequestCustomService = new RefreshURLRequestCustomService(this.serviceName);
		try {
			IData serviceData = prepareESBServiceInput(false);
			RefreshURLRequestCustomServiceHandler serviceHandler = new RefreshURLRequestCustomServiceHandler(
					refreshURLRequestCustomService, serviceData, this.nodeName);
			serviceHandler.invoke();
			IData returnData = serviceHandler.getCustomServiceData();

			// For the internal lookup spec the response is built directly from the returned IData.
			if("wm.cloudstreams.service.common.lookup.specs:oauthTokenRefreshServiceSpec".equals(refreshURLRequestCustomService.getSpec())) {
				// On this path jsonResponse, status and statusMessage are not read; the response
				// is built from the raw returned data.
				return new OauthV20RefreshResponse(returnData, this.nodeName, this.accessToken, this.refreshToken, refreshURLRequestCustomService.getSpec());
			}

			String jsonResponse = ValuesEmulator.getString(returnData, "jsonResponse");
			int status = ValuesEmulator.getInt(returnData, "status");
			String statusMessage = ValuesEmulator.getString(returnData, "statusMessage");
			if (StringUtil.isNullEmptyOrBlankString(jsonResponse)) {
				ICloudStreamsLogger.sessionManagementLogger.error("0105.0054",
										"Received empty/null response '" + jsonResponse
												+ "' for access token refresh for connection alias: "
												+ this.nodeName);
				// A blank reply is logged and replaced with an empty JSON object, so the
				// JSONObject constructor still succeeds and OauthV20RefreshResponse decides the
				// outcome.
				jsonResponse = "{}";
			}
			return new OauthV20RefreshResponse(new JSONObject(jsonResponse), status, statusMessage, this.nodeName,
					this.accessToken, this.refreshToken, refreshURLRequestCustomService.getSpec());
		} catch (Exception e) {
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0054",
									"Error while getting response from ESB service token refresh for connection alias: "
											+ this.nodeName, e);
			OauthV20RefreshResponse oauthV20RefreshResponse = new OauthV20RefreshResponse(this.nodeName, this.accessToken,
					this.refreshToken, refreshURLRequestCustomService.getSpec());
			oauthV20RefreshResponse.setErrorMessage(e.getLocalizedMessage());
			return oauthV20RefreshResponse;
		}
	}

	/**
	 * With isLogging true, only the access token, client secret and refresh token pass through
	 * mask; consumer_id, the refresh URL and the SSL aliases are written as stored in both modes.
	 */
	IData prepareESBServiceInput(boolean isLogging) {
		IData serviceData = IDataFactory.create();
		ValuesEmulator.put(serviceData, "access_token", isLogging ? BaseOauthAccessDetails.mask(this.accessToken) : this.accessToken);
		ValuesEmulator.put(serviceData, "consumer_id", this.clientId);
		ValuesEmulator.put(serviceData, "consumer_secret", isLogging ? BaseOauthAccessDetails.mask(this.clientSecret) : this.clientSecret);
		ValuesEmulator.put(serviceData, "refresh_token", isLogging ? BaseOauthAccessDetails.mask(this.refreshToken) : this.refreshToken);
		ValuesEmulator.put(serviceData, "access_token_refresh_url", this.oauthFileDetails.getProp("cloudstreamsOauth.refresh.url"));

		if (customFields != null && customFields.length > 0) {
			ValuesEmulator.put(serviceData, "customFields", customFields);
		}

		ValuesEmulator.put(serviceData, "sslKeyStoreAlias", this.oauthFileDetails.getProp("cn.keystoreAlias"));
		ValuesEmulator.put(serviceData, "sslKeyAlias", this.oauthFileDetails.getProp("cn.clientKeyAlias"));
		ValuesEmulator.put(serviceData, "sslTrustStoreAlias", this.oauthFileDetails.getProp("cn.truststoreAlias"));
		return serviceData;
	}

	private String getRequestJSONString(IData pipeline) throws Exception {
		InvokeState invState = InvokeState.create();
		// Access checking is turned off on the created invoke state before the built-in service
		// converts the pipeline document to a JSON string.
		invState.setCheckAccess(false);
		IData input = IDataFactory.create();
		ValuesEmulator.put(input, "document", pipeline);
		IData jsonString = Service.doInvoke(
				NSName.create("pub.json:documentToJSONString"), input);
		return ValuesEmulator.getString(jsonString, "jsonString");
	}
}
