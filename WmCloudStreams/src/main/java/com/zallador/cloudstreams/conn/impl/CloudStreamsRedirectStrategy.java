package com.zallador.cloudstreams.conn.impl;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.LaxRedirectStrategy;

/**
 * Redirect strategy which does not follow redirects automatically for the PUT, GET, DELETE, POST
 * and HEAD methods; any other method is handled by {@link LaxRedirectStrategy}.
 * 
 */
public class CloudStreamsRedirectStrategy extends LaxRedirectStrategy {

    @Override
    protected boolean isRedirectable(final String method) {
        // These five methods are never redirected automatically. Only other methods reach
        // LaxRedirectStrategy's own rule.
        if (for2Polymorphic(method)) {
            return false;
        }
        return super.isRedirectable(method);
    }

    private boolean for2Polymorphic(final String method) {
        // The comparison is exact and case-sensitive against the HttpClient method name constants,
        // so "get" does not match "GET".
        if (HttpPut.METHOD_NAME.equals(method) || HttpGet.METHOD_NAME.equals(method) || HttpDelete.METHOD_NAME.equals(method) || HttpPost.METHOD_NAME.equals(method) || HttpHead.METHOD_NAME.equals(method)) {
            return true;
        }
        return false;
    }
}
