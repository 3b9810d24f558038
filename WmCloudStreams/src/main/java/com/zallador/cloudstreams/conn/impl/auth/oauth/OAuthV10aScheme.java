package com.zallador.cloudstreams.conn.impl.auth.oauth;

import com.zallador.cloudstreams.config.oauth.OAuthorizationHeaderFactory;
import com.zallador.cloudstreams.config.oauth.RequestInfo;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.ContextAwareAuthScheme;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/** OAuth 1.0(a) Authentication Scheme adapter for the Http Client Framework
 *
 * OAuth 1.0a is a way for clients to authenticate requests to service providers
 * without relying on HttpBasic or other forms of encrypted user/password
 * authentication.
 *
 * This adapter for the Http Client uses the encoding toolkit,
 * {@link com.zallador.cloudstreams.config.oauth.OAuthorizationHeaderFactory
 * OAuthorizationHeaderFactory},
 * to build the Authorization header value.
 *
 */
public class OAuthV10aScheme implements ContextAwareAuthScheme {

    private String aliasName = null;

    public OAuthV10aScheme(String inAliasName) {
        aliasName = inAliasName;
    }

    /**Unused for a scheme activated by configuration*/
    public void processChallenge(Header header) throws MalformedChallengeException { }

    /**
     * This name is used as the registry key and the AuthScope scheme in OAuthActivator, so all
     * three must stay identical.
     */
    public String getSchemeName() { return "oauth"; }

    /** Unused by the non-iana scheme name "oauth"; always returns null. */
   public String getParameter(String name) { return null; }

    public String getRealm() { return null; }

    /**
     * The scheme is stateless, so each request is signed on its own.
     */
    public boolean isConnectionBased() { return false; /*false means stateless, true means stateful*/ }

    /** The scheme never reports the authentication process as complete. */
    public boolean isComplete() { return false; }

    /** Use the empty-state form of the newer method to send the httpClientContext */
    public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException {
        // Callers of the older two-argument form get a fresh, empty context.
        return authenticate(credentials, request, new BasicHttpContext());
    }

    /** Use toolkit methods to digest values into the encoded token value for the Authorization Header */
    public Header authenticate(
            final Credentials credentials,
            final HttpRequest request,
            final HttpContext context) throws AuthenticationException {
        String auth = null;
        try {
            if (credentials instanceof OAuthCredentials) {
                // create an instance of the credentials
                OAuthCredentials oauthCreds = (OAuthCredentials)credentials;
                // the password is set to the signing key
                String signingKey = oauthCreds.getPassword();
                // use the oauth authorization header factory
                OAuthorizationHeaderFactory factory = new OAuthorizationHeaderFactory(aliasName);
                // get the http authorization header
                auth = factory.headerFor(new RequestInfo() {
					// The method, URI, body and headers are exposed so the header factory can
					// compute the signature from the request as it will be sent.
					public String getMethod() {
						return request.getRequestLine().getMethod();
					}
					public String getRequestUri() {
						return request.getRequestLine().getUri();
					}
					// Requests without an entity contribute an empty body. An IOException while
					// reading is logged, and the body is then treated as "".
					public String getEntity(){
						String entity = "";
						if(request instanceof HttpEntityEnclosingRequest) {
							HttpEntityEnclosingRequest bodyRequest = (HttpEntityEnclosingRequest)request;
							HttpEntity he = bodyRequest.getEntity();
							if(he != null) {
								try{
									if(!he.isRepeatable()) {
										he = new BufferedHttpEntity(he);
										bodyRequest.setEntity(he);
									}
									entity = EntityUtils.toString(he);
								} catch(IOException e){
									ICloudStreamsLogger.coreLogger.error("0101.0307", e);
								}
							}
						}
						return entity;
					}
					public String getHttpHeaderValue(String headerName) {
						Header hdr = request.getFirstHeader(headerName);
						// A missing header is reported as "" rather than null.
						return hdr != null? hdr.getValue() : "";
					}
				}, signingKey);
            }

            return new BasicHeader("Authorization", auth);
        } catch (Exception e) {
            // Any failure while building the header reaches the caller as an
            // AuthenticationException, with the original cause kept.
            throw new AuthenticationException("error", e);
        }
    }
}
