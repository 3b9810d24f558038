/*
 * Adapts the cloud auth server handler to the provider interface with a token credential. Each
 * getCredential call makes a new request to the server and wraps its access_token value. Any
 * failure is recorded as the provider's error message and yields null instead of an exception.
 */
package com.zallador.cloudstreams.streaming.api.client.security.external.sagcloud;

import com.zallador.cloudstreams.streaming.api.client.security.external.AbstractExternalAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.external.ExternalAuthDetails;
import com.zallador.cloudstreams.streaming.api.client.security.oauth.TokenCredential;

import org.codehaus.jettison.json.JSONObject;

/**
 * Handles OAuth 2.0 type auth processing from SAG cloud auth server
 */
public class SagCloudAuthServerOAuth20AuthnProvider extends AbstractExternalAuthnProvider<TokenCredential> {

  private static final String AUTH_UNIQUE_KEY = "authId";
  /**
   * Key of the token field read from the server's JSON response.
   */
  private static final String AUTH_ACCESS_TOKEN = "access_token";

  public SagCloudAuthServerOAuth20AuthnProvider(ExternalAuthDetails authInputBean) {
    super(authInputBean);
  }

  @Override
  public TokenCredential getCredential() {
    try {
      //Calling SAG Cloud Auth Server
      JSONObject jsonObject = SagCloudAuthServerHandler.getResponse(this.authDetails);
      // getString throws JSONException when the key is absent, and this lands in the catch block
      // below like any other failure.
      return new TokenCredential(jsonObject.getString(AUTH_ACCESS_TOKEN));
    } catch (Exception e) {
      // Stores the failure text through setErrorMessage, so callers that get null can read the
      // reason afterwards.
      setErrorMessage(e.getLocalizedMessage());
      streamingLogger.error("9999.9999", "Error getting token from SAG cloud auth server", e);
    }
    return null;
  }
}
