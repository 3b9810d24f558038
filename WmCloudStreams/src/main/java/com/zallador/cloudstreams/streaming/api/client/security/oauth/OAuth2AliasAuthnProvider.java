package com.zallador.cloudstreams.streaming.api.client.security.oauth;

import com.zallador.cloudstreams.config.oauth.BaseOauthAccessDetails;
import com.zallador.cloudstreams.config.oauth.OAuthorizationHeaderFactory;
import com.zallador.cloudstreams.config.oauth.RequestInfo;
import com.zallador.cloudstreams.streaming.api.exceptions.ConnectionException;
import com.webmethods.sc.WmSecureString;

import java.util.Map;

/**
 * An OAuth authentication provider which returns an OAuth access token for a given oauth alias; can be used with http clients
 * which support usage of an OAuth access token as Authorization header
 */
public class OAuth2AliasAuthnProvider extends AbstractOAuthAliasAuthProvider {

  BaseOauthAccessDetails details = null;

  public OAuth2AliasAuthnProvider(final String oauthAlias) {
    super(oauthAlias);
  }

  @Override
  public void refresh() throws ConnectionException {
    details = getOAuthDetails();
    try {
      details.refresh();
    } catch (Exception e) {
      streamingLogger.error("0103.0079", new String[]{e.getLocalizedMessage()});
      streamingLogger.error("0103.0050", e);
    }
  }

  @Override
  public TokenCredential getCredential() {
    return new TokenCredential(getAccessToken());
  }

  @Override
  public String getAuthorizationHeader(RequestInfo reqInfo) {
    return new OAuthorizationHeaderFactory(getOAuthAlias()).headerFor();
  }

  public Long getExpiresTime() {
    return details.getExpiresInTime();
  }

  public String getErrorMessage() {
    return details.getErrorMessage();
  }

  public Map<String, WmSecureString> getTransientTokens() {
    return details.getTransientTokens();
  }

}
