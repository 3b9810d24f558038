/*
 * Supplies an HttpClient authentication scheme that adds an Authorization header to each request
 * it authenticates. The header value comes from an OAuthorizationHeaderFactory built for the alias
 * given at construction. Server challenges, credentials and the request itself play no part. Both
 * authenticate forms end in the two-argument one, which builds a new factory on every call.
 */
package com.zallador.cloudstreams.conn.impl.auth.oauth;

import com.zallador.cloudstreams.config.oauth.OAuthorizationHeaderFactory;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.ContextAwareAuthScheme;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

/**
 * Implementation of OAuthV20  scheme for HttpClient.
 * 
 */
public class OAuthV20Scheme implements ContextAwareAuthScheme {
    /**
     * Name of the custom auth scheme.
     */
    public static final String AUTH_NAME = "oauth_2.0";
    
    /**
     * Alias handed to each new header factory; it is set once in the constructor, exactly as
     * passed, so a null argument stays null.
     */
    private String aliasName = null;
    
    public OAuthV20Scheme(String inAliasName) {
        this.aliasName = inAliasName;
    }
    
    /**
     * Not used; challenges are ignored.
     */
    @Override
    public void processChallenge(Header header)
            throws MalformedChallengeException {
    }

    @Override
    public String getSchemeName() {
        return "oauth";
    }

    @Override
    public String getParameter(String name) {
        return null;
    }

    @Override
    public String getRealm() {
        return null;
    }

    @Override
    public boolean isConnectionBased() {
        return false;
    }

    /**
     * Always reports incomplete, since the scheme keeps no challenge state of its own.
     */
    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public Header authenticate(Credentials inCreds, HttpRequest request)
            throws AuthenticationException {
        // A fresh factory is built per call, so nothing is cached in this scheme between requests.
        OAuthorizationHeaderFactory factory = new OAuthorizationHeaderFactory(aliasName);
        String auth = factory.headerFor();
        return new BasicHeader("Authorization", auth);
    }

    /**
     * The context is not used; OAuthActivator builds its header through this form.
     */
    @Override
    public Header authenticate(Credentials inCreds, HttpRequest request, HttpContext context)
            throws AuthenticationException {
        return authenticate(inCreds, request);
    }
}
