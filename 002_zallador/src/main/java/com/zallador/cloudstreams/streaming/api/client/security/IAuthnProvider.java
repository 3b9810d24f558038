/*
 * Supplies a credential of type T, a refresh hook, and the Authorization header value for a given
 * request, and also carries the logging interface.
 */
package com.zallador.cloudstreams.streaming.api.client.security;

import com.zallador.cloudstreams.config.oauth.RequestInfo;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

public interface IAuthnProvider<T extends ICredential> extends ICloudStreamsLogger
{
  public T getCredential();

  public void refresh();

  public String getAuthorizationHeader( RequestInfo reqInfo );
}
