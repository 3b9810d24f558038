/*
 * Holds one fixed user name and password pair, set once in the constructor and only read
 * afterwards through the two getters.
 */
package com.zallador.cloudstreams.streaming.api.client.security;

/**
 * A user name with its password, kept as bytes.
 */
public class UsernamePasswordCredential implements IUsernameCredential
{
  private final String username;
  private final byte[] password;

  public UsernamePasswordCredential( String username, byte[] password )
  {
    this.username = username;
    // The array is kept as passed, and getPassword returns that same array.
    this.password = password;
  }

  @Override
  public String getUsername()
  { return username; }

  public byte[] getPassword()
  { return password; }
}
