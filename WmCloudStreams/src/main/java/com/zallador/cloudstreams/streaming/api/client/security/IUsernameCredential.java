/*
 * Credential that exposes a username.
 */
package com.zallador.cloudstreams.streaming.api.client.security;

public interface IUsernameCredential extends ICredential
{
  public String getUsername();
}
