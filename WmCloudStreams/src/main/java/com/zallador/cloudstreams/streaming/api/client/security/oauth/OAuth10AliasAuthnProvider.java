package com.zallador.cloudstreams.streaming.api.client.security.oauth;

import com.zallador.cloudstreams.config.oauth.BaseOauthAccessDetails;
import com.zallador.cloudstreams.config.oauth.EncodedParam;
import com.zallador.cloudstreams.config.oauth.OAuthorizationHeaderFactory;
import com.zallador.cloudstreams.config.oauth.OauthV10aAccessDetails;
import com.zallador.cloudstreams.config.oauth.RequestInfo;

/**
 * An OAuth 1.0/1.0a authentication provider - uses @OAuthorizationHeaderFactory to obtain an Authorization header
 */
public class OAuth10AliasAuthnProvider extends AbstractOAuthAliasAuthProvider {

  public OAuth10AliasAuthnProvider(String oauth10Alias) {
    super(oauth10Alias);
  }

  @Override
  public TokenCredential getCredential() {
    return new TokenCredential(getAccessToken());
  }

  @Override
  public void refresh() {
  }

  /**
   * Retrieves fresh Authn details and return Authz header @OAuthorizationHeaderFactory is finally employed for actually creating the
   * Authorization header but the essential part is getting fresh keys
   *
   * @return an Authorization header or empty string in case it couldn't be created
   */
  @Override
  public String getAuthorizationHeader(RequestInfo reqInfo) {
    String authzHdr = "";

    final BaseOauthAccessDetails details = getOAuthDetails();
    if (details != null) {
      final String signKey = getOAuth10SigningKey(details);
      streamingLogger.trace("0103.0060", "****");

      try {
        // to "simulate" an abstract factory implementation - simply
        // subclass @OAuthorizationHeaderFactory in place
        final OAuthorizationHeaderFactory oauthHFactory = new OAuthorizationHeaderFactory(getOAuthAlias()) {
          @Override
          protected BaseOauthAccessDetails getDetails() {
            return details;
          }
        };
        authzHdr = oauthHFactory.headerFor(reqInfo, signKey);
      } catch (Exception e) {
        streamingLogger.error("0103.0059", e);
      }

    }

    streamingLogger.trace("0103.0061", authzHdr);
    return authzHdr;
  }

  /**
   * Get OAuth 1.0a signing key based on supplied @BaseOauthAccessDetails
   *
   * @return signing key string or empty string in case no (parseable signing key) could be obtained
   */
  protected String getOAuth10SigningKey(BaseOauthAccessDetails details) {
    String signingKey = "";
    if (details instanceof OauthV10aAccessDetails oauthDetails) {
      signingKey = String.format("%s&%s", EncodedParam.encode(oauthDetails.getClientSecret()), EncodedParam.encode(oauthDetails.getAccessTokenSecret()));
    }
    return signingKey;
  }

}
