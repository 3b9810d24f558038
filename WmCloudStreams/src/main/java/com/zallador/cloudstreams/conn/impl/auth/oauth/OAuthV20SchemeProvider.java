/*
 * Supplies HttpClient with a fresh OAuthV20Scheme for the alias given at construction, used for
 * every OAuth 2 version; the context argument is not used.
 */
package com.zallador.cloudstreams.conn.impl.auth.oauth;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.protocol.HttpContext;

public class OAuthV20SchemeProvider  implements AuthSchemeProvider{
    private String aliasName;
    
    public OAuthV20SchemeProvider(String inAliasName) {
    	this.aliasName = inAliasName;
    }

    public AuthScheme create(HttpContext context){
        OAuthV20Scheme oauthScheme = new OAuthV20Scheme(aliasName);
        return oauthScheme;
    }
}
