package com.zallador.cloudstreams.streaming.api.client.security;

import com.zallador.cloudstreams.config.oauth.RequestInfo;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.exceptions.ConnectionException;

/**
 * Interface for Authn providers
 */
public interface IAuthnProvider<T extends ICredential> extends ICloudStreamsLogger {

  T getCredential();

  void refresh() throws ConnectionException;

  /**
   * Gets the value of the authorization header for the given request
   */
  String getAuthorizationHeader(RequestInfo reqInfo);
}
