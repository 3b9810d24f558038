package com.zallador.cloudstreams.streaming.api.client.security.external;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.client.security.IAuthnProvider;

/**
 * Interface that External Authn providers should extend
 */
public interface ExternalAuthnProvider extends IAuthnProvider, ICloudStreamsLogger {
  /**
   * Sets the error message on authentication call to external system
   */
  void setErrorMessage(String errorMessage);

  /**
   * Gets the error message on authentication call to external system
   */
  String getErrorMessage();
}
