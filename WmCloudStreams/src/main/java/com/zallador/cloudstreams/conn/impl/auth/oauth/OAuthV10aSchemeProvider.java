/*
 * Creates a new OAuthV10aScheme bound to the alias given at construction each time HttpClient asks
 * for one; the context argument is ignored.
 */
package com.zallador.cloudstreams.conn.impl.auth.oauth;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.protocol.HttpContext;

public class OAuthV10aSchemeProvider implements AuthSchemeProvider {
    private String aliasName;
    public OAuthV10aSchemeProvider(String inAliasName) {
        aliasName = inAliasName;
    }
    public AuthScheme create(HttpContext context){
        OAuthV10aScheme oauthScheme = new OAuthV10aScheme(aliasName);
        return oauthScheme;
    }
}
