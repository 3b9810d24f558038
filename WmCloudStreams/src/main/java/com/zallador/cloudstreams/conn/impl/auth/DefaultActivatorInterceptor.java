/*
 * Holds the HTTP context, response, request and URI it was built with, and its pre- and
 * post-activation hooks do nothing; ActivatorInterceptorFactory returns it for any activator that
 * is not an AWS V4 one, and BaseAuthSchemeActivator's preActivate and postActivate call these
 * hooks.
 */
package com.zallador.cloudstreams.conn.impl.auth;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * <P>
 * A default implementation of ActivatorInterceptor
 * </P>
 */
public class DefaultActivatorInterceptor implements ActivatorInterceptor {

    /**
     * Protected so subclasses can read the state captured at construction; this class never reads
     * it.
     */
    protected HttpResponse response;
    protected HttpContext httpContext;
    protected HttpUriRequest uriRequest;
    protected URI uri;
    /**
     * @param httpContext
     * @param response
     * @param uriRequest
     * @param uri
     */
    public DefaultActivatorInterceptor(HttpContext httpContext, HttpResponse response,
            HttpUriRequest uriRequest, URI uri) {
        // Arguments are stored as given with no null check, so any of them may be null.
        this.httpContext = httpContext;
        this.response = response;
        this.uriRequest = uriRequest;
        this.uri = uri;
    }
    
    /**
     * @see com.zallador.cloudstreams.conn.impl.auth.ActivatorInterceptor#preActivateInterceptor()
     */
    @Override
    public void preActivateInterceptor() throws Exception {
    }

    /**
     * @see com.zallador.cloudstreams.conn.impl.auth.ActivatorInterceptor#postActivateInterceptor()
     */
    @Override
    public void postActivateInterceptor() throws Exception {
    }

}
