package com.zallador.cloudstreams.conn.impl.auth.oauth;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/**
* Factory class for an OAuth V1.0a authentication scheme
*
*/
public class OAuthV10aSchemeFactory implements AuthSchemeFactory
{

  /**
   * Every scheme created here is bound to this alias.
   */
  private String aliasName     = null;

  /**
   * 
   * @param inAliasName the OAuth alias used by the created schemes
   */
  public OAuthV10aSchemeFactory(String inAliasName)
  {
    super();
    aliasName = inAliasName;
  } 
  
  /**
   * The HTTP params are ignored; each call returns a new scheme.
   */
  public AuthScheme newInstance(final HttpParams params) {
    OAuthV10aScheme oauthScheme = new OAuthV10aScheme(aliasName);
    return oauthScheme;
  }

} // class OAuthV10aSchemeFactory
