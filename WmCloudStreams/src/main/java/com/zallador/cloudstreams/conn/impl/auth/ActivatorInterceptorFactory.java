package com.zallador.cloudstreams.conn.impl.auth;

import com.zallador.cloudstreams.conn.impl.auth.aws.AWSAccessKeyV4Activator;
import com.zallador.cloudstreams.conn.impl.auth.aws.AWSV4ActivatorInterceptor;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * <P>
 * A factory class to return instances of Interceptors for an instance of BaseAuthSchemeActivator
 * </P>
 */
public class ActivatorInterceptorFactory {
    
    /**
     * Factory method to return a instance of ActivatorInterceptor. AWS V4 activators get an AWSV4ActivatorInterceptor, all others a
     * DefaultActivatorInterceptor.
     */
    public static ActivatorInterceptor createActivatorInterceptor(BaseAuthSchemeActivator activator, HttpContext httpContext,
            HttpResponse response, HttpUriRequest uriRequest, URI uri) {
        // The default interceptor is used for every activator, including null, except AWS V4 ones.
        // The instanceof check also matches subclasses of AWSAccessKeyV4Activator.
        ActivatorInterceptor interceptor = new DefaultActivatorInterceptor(httpContext, response, uriRequest, uri);
        
        if (activator instanceof AWSAccessKeyV4Activator) {
            interceptor = new AWSV4ActivatorInterceptor(httpContext, response, uriRequest, uri);
        }
        return interceptor;
    }
    
}
