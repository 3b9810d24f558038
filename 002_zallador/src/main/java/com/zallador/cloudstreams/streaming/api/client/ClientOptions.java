/*
 * Carries the settings a streaming client is built from: endpoint, session and subscriber
 * identity, channel, authentication provider, timeouts, SSL and proxy configuration, retry
 * algorithm, backoff and size limits, and an executor. The class extends HashMap, but every typed
 * setting lives in its own field, and no setter or getter reads or writes map entries, so the two
 * stores stay independent. Setters store values exactly as given, with no range or null checks.
 * The one exception to plain storage is getExecutorService, which creates and keeps a thread pool
 * when no live one is present.
 */
package com.zallador.cloudstreams.streaming.api.client;

import com.zallador.cloudstreams.streaming.api.client.request.DefaultChannel;
import com.zallador.cloudstreams.streaming.api.client.security.IAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.ICredential;
import com.zallador.cloudstreams.streaming.api.config.ProxyConfig;
import com.zallador.cloudstreams.streaming.api.config.SSLConfig;
import com.zallador.cloudstreams.utils.retry.IRetryAlgorithm;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ClientOptions extends HashMap<String, Object>
{
  /**
   * Both defaults are in milliseconds: 30 * 1000 = 30000 and 5 * 60 * 1000 = 300000.
   */
  public static final long DEFAULT_CONNECT_TIMEOUT = 30 * 1000; // 30 seconds
  public static final long DEFAULT_READ_TIMEOUT = 5 * 60 * 1000; // 5 minutes

  /**
   * Fields start from these defaults; a negative or zero timeout passed to a setter is kept
   * unchanged.
   */
  long connectTimeout = DEFAULT_CONNECT_TIMEOUT;
  long readTimeout = DEFAULT_READ_TIMEOUT;
  String apiVersion;

  String endpoint;
  String sessionId;
  String subscriberName;
  DefaultChannel channel;
  IAuthnProvider<? extends ICredential> authnProvider;
  boolean isDebugEnabled;
  boolean isAsyncRequest;
  boolean isNotifyMetaEvents;
  boolean useCookies;
  SSLConfig sslConfig;
  ProxyConfig proxyCfg;

  ExecutorService executorService;
  IRetryAlgorithm retryAlgorithm;
  /**
   * Defaults are 1000, 30000, 1048576 (1024 * 1024) and 10000; the units and how they are applied
   * belong to whatever client reads them.
   */
  long backoffIncrement = 1000l;
  long maxBackoff = 30000l;
  long maxMessageSize = 1048576l;
  long maxNetworkDelay = 10000l;

  public IRetryAlgorithm getRetryAlgorithm()
  {
    return retryAlgorithm;
  }

  public void setRetryAlgorithm( IRetryAlgorithm retryAlgorithm )
  { this.retryAlgorithm = retryAlgorithm; }

  public String getSubscriberName()
  { return subscriberName; }

  public void setSubscriberName( String subscriberName )
  { this.subscriberName = subscriberName; }

  public boolean isNotifyMetaEvents()
  { return isNotifyMetaEvents; }

  public void setNotifyMetaEvents( boolean notifyMetaEvents )
  { isNotifyMetaEvents = notifyMetaEvents; }

  public IAuthnProvider<? extends ICredential> getAuthnProvider()
  { return authnProvider; }

  public void setAuthnProvider( IAuthnProvider<? extends ICredential> authnProvider )
  { this.authnProvider = authnProvider; }

  public boolean isDebugEnabled()
  { return isDebugEnabled; }

  public void setDebugEnabled( boolean debugEnabled )
  { isDebugEnabled = debugEnabled; }

  public void setSessionId( String ssnId )
  { sessionId = ssnId; }

  public String getSessionId()
  { return sessionId; }

  public void setEndpoint( String ep )
  { endpoint = ep; }

  public String getEndpoint()
  { return endpoint; }

  public void setChannel( DefaultChannel ch )
  { channel = ch; }

  public DefaultChannel getChannel()
  { return channel; }

  public void setConnectTimeout( long timeout )
  { connectTimeout = timeout; }

  public long getConnectTimeout()
  { return connectTimeout; }

  public void setReadTimeout( long timeout )
  { readTimeout = timeout; }

  public long getReadTimeout()
  { return readTimeout; }

  public void setApiVersion( String version )
  { apiVersion = version; }

  public String getApiVersion()
  { return apiVersion; }

  public void setUseCookies( boolean useCookies )
  { this.useCookies = useCookies; }

  public boolean isUseCookies()
  { return useCookies; }

  public void setSslConfig( SSLConfig sslCfg )
  { this.sslConfig = sslCfg; }

  public SSLConfig getSslConfig()
  { return this.sslConfig; }

  public ProxyConfig getProxyConfig()
  { return proxyCfg; }

  public void setProxyConfig( ProxyConfig proxyCfg )
  { this.proxyCfg = proxyCfg; }

  public void setExecutorService( ExecutorService executorService )
  { this.executorService = executorService; }

  /**
   * A pool given through setExecutorService is returned as is while it is running. If it is null
   * or has been shut down, a new cached thread pool is created and stored in the field, so later
   * calls return that same pool. Passing null to the setter therefore makes the next call build a
   * fresh pool.
   */
  public ExecutorService getExecutorService()
  {
    // Without the isShutdown check, a pool closed elsewhere would be handed back and would reject
    // new tasks.
    if ( this.executorService == null || this.executorService.isShutdown() )
    {
      // start a threadpool if something has not been supplied
      this.executorService = Executors.newCachedThreadPool();
    }
    return this.executorService;
  }

  public boolean isAsyncRequest()
  { return isAsyncRequest; }

  public void setAsyncRequest( boolean asyncRequest )
  { isAsyncRequest = asyncRequest; }

  public long getBackoffIncrement() {
    return backoffIncrement;
  }

  public void setBackoffIncrement(long backoffIncrement) {
    this.backoffIncrement = backoffIncrement;
  }

  public long getMaxBackoff() {
    return maxBackoff;
  }

  public void setMaxBackoff(long maxBackoff) {
    this.maxBackoff = maxBackoff;
  }

  public long getMaxMessageSize() {
    return maxMessageSize;
  }

  public void setMaxMessageSize(long maxMessageSize) {
    this.maxMessageSize = maxMessageSize;
  }

  public long getMaxNetworkDelay() {
    return maxNetworkDelay;
  }

  public void setMaxNetworkDelay(long maxNetworkDelay) {
    this.maxNetworkDelay = maxNetworkDelay;
  }
}
