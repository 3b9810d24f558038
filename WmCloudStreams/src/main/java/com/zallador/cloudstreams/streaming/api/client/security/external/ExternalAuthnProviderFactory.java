/*
 * Maps an external session management provider name to a provider built from the given auth
 * details, and returns null for any name it does not recognise.
 */
package com.zallador.cloudstreams.streaming.api.client.security.external;

import com.zallador.cloudstreams.streaming.api.client.security.external.sagcloud.SagCloudAuthServerProviderFactory;

/**
 * Factory to get the External Authentication Provider
 */
public class ExternalAuthnProviderFactory {

  public static final String SAG_CLOUD_AUTH_SERVER = "sagcloud_auth_server";

  private ExternalAuthnProviderFactory() {
  }

  public static ExternalAuthnProvider getExternalAuthnProvider(ExternalAuthDetails authInputBean,
                                                               String externalSessionManagementProvider) {
    // A switch on a String throws NullPointerException for a null name, so callers must pass a
    // non-null provider name.
    switch (externalSessionManagementProvider) {
      case SAG_CLOUD_AUTH_SERVER:
        return SagCloudAuthServerProviderFactory.getSagCloudAuthServerProvider(authInputBean);
      default:
        return null;
    }
  }
}
