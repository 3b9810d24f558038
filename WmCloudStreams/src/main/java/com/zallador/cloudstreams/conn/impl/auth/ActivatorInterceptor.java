package com.zallador.cloudstreams.conn.impl.auth;

/**
 * <P>
 * The instance of the class implementing this interface are intended to execute any additional logic associated with the activation of
 * specific Auth Scheme
 * </P>
 */
public interface ActivatorInterceptor {
    /**
     * Interceptor method to be applied before activation of a specific Auth Scheme Activator.
     * 
     * @throws Exception
     */
    public void preActivateInterceptor() throws Exception;
    
    /**
     * Interceptor method to be applied after activation of a specific Auth Scheme Activator.
     * 
     * @throws Exception
     */
    public void postActivateInterceptor() throws Exception;
}
