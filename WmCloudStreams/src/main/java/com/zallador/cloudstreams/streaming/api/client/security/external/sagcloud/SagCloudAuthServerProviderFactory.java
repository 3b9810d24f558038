/*
 * Chooses the cloud auth server provider from the auth details' scheme type, and returns null for
 * any scheme other than the one it knows.
 */
package com.zallador.cloudstreams.streaming.api.client.security.external.sagcloud;

import com.zallador.cloudstreams.streaming.api.client.security.external.ExternalAuthDetails;
import com.zallador.cloudstreams.streaming.api.client.security.external.ExternalAuthnProvider;

/**
 * Factory to get the authentication provider from SAG cloud auth server
 */
public class SagCloudAuthServerProviderFactory {

  private SagCloudAuthServerProviderFactory() {
  }

  public static ExternalAuthnProvider getSagCloudAuthServerProvider(ExternalAuthDetails authInputBean) {
    // A null scheme type throws NullPointerException, and matching is exact and case-sensitive, so
    // "OAuth2_0" returns null.
    switch (authInputBean.getAuthSchemeType()) {
      case "oauth2_0":
        return new SagCloudAuthServerOAuth20AuthnProvider(authInputBean);
      default:
        return null;
    }
  }
}
