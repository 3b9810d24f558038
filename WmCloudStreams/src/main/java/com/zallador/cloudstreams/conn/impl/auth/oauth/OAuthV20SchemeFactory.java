/*
 * Lets HttpClient create OAuthV20Scheme objects on demand, each carrying the alias this factory
 * was built with; the HttpParams are ignored and every call returns a new scheme.
 */
package com.zallador.cloudstreams.conn.impl.auth.oauth;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/**
 * Creates instances of OAuthV20Scheme.
 * 
 */
public class OAuthV20SchemeFactory implements AuthSchemeFactory {
    
private String aliasName;
    
    public OAuthV20SchemeFactory(String inAliasName){
    	this.aliasName = inAliasName;
    }
    @Override
    public AuthScheme newInstance(HttpParams params) {
        OAuthV20Scheme oauthScheme = new OAuthV20Scheme(aliasName);
        return oauthScheme;
    }
}
