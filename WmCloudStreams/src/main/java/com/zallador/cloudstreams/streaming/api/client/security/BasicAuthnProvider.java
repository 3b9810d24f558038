/*
 * Builds HTTP Basic authorization headers from a username, password and optional domain. The
 * three-argument constructor turns a null username or password into an empty string and stores the
 * password as bytes. The header method turns the bytes back into a string, joins the parts and
 * Base64-encodes the result. refresh does nothing, so the credential stays as constructed.
 */
package com.zallador.cloudstreams.streaming.api.client.security;

import com.zallador.cloudstreams.config.oauth.RequestInfo;

import org.apache.axiom.om.util.Base64;
import org.apache.commons.lang.StringUtils;

public class BasicAuthnProvider implements IAuthnProvider<UsernamePasswordCredential>
{
  protected UsernamePasswordCredential cred;
  protected String domainName;

  /**
   * Leaves cred and domainName null, so a subclass must assign the protected cred before
   * getAuthorizationHeader is called.
   */
  public BasicAuthnProvider()
  {}

  public BasicAuthnProvider( String uname, String pwd, String domainName )
  {
    String user = uname == null ? "" : uname;
    String pass = pwd == null ? "" : pwd;
    cred = new UsernamePasswordCredential( user, pass.getBytes() );
    this.domainName = domainName;
  }

  @Override
  public void refresh()
  {}

  @Override
  public UsernamePasswordCredential getCredential()
  { return cred; }

  @Override
  public String getAuthorizationHeader( RequestInfo reqInfo )
  { return "Basic " + getBase64EncodedAuthorization( cred.getUsername(), new String( cred.getPassword() ), domainName ); }

  protected String getBase64EncodedAuthorization( String user, String password, String domain )
  {
    StringBuilder sbUser = new StringBuilder();
    if ( StringUtils.isNotEmpty( domain) )
    {
      sbUser.append( domain ).append( "\\" );
    }
    sbUser.append( user ).append( ":" ).append( password );
    return Base64.encode( sbUser.toString().getBytes() );
  }
}
