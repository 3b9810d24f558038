/*
 * Raw-typed authentication provider that also accepts a service name, registered under the bean
 * name esbCallbackAuthnProvider.
 */
package com.zallador.cloudstreams.streaming.api.client.security;

public interface IEsbCallbackAuthnProvider extends IAuthnProvider
{
  public final static String BEAN_NAME = "esbCallbackAuthnProvider";

  public void setServiceName( String serviceName );
}
