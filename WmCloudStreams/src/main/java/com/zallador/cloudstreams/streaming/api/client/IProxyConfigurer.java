package com.zallador.cloudstreams.streaming.api.client;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.config.ProxyConfig;
import com.zallador.cloudstreams.streaming.api.exceptions.ConnectionException;

public interface IProxyConfigurer extends ICloudStreamsLogger
{
  static final public String BEAN_NAME = "proxyConfigurer";

  /**
   * Plain mutable holder for the proxy details that getProxyInfo resolves. The fields are public
   * and not validated.
   */
  static public class ProxyInfo
  {
    public String host, username, password;
    public int port;
  }

  /**
   * Obtains network proxy information from the given proxy configuration.
   *
   * @param config Proxy configuration
   * @return Proxy information
   * @exception ConnectionException Thrown if cannot obtain proxy info
   */
  ProxyInfo getProxyInfo( ProxyConfig config ) throws ConnectionException;
}
