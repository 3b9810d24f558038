/*
 * Wraps a Jetty HttpClient built from the client options: SSL context, connect timeout, optional
 * executor and an optional proxy with basic credentials. The constructor starts it at once; stop
 * shuts it down and clears the field, so a later start builds a fresh one. send hands each request
 * back to its own invoke, which reads the Jetty client through getHttpClient.
 */
package com.zallador.cloudstreams.streaming.impl.client.http.jetty;

import com.zallador.cloudstreams.streaming.api.client.ClientOptions;
import com.zallador.cloudstreams.streaming.api.client.IProxyConfigurer;
import com.zallador.cloudstreams.streaming.api.exceptions.ConnectionException;
import com.zallador.cloudstreams.streaming.api.exceptions.StreamingException;
import com.zallador.cloudstreams.streaming.impl.client.AbstractClient;
import com.zallador.pg.util.ConfigUtil;
import com.wm.net.ISProxySelector;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.client.api.AuthenticationStore;
import org.eclipse.jetty.client.util.BasicAuthentication;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.ExecutorThreadPool;

public class JettyHttpClient extends AbstractClient<AbstractJettyRequest> 
{
	private HttpClient httpClient;

	public JettyHttpClient()
	{
		this((ClientOptions)null);
	}
	public JettyHttpClient(ClientOptions opts) {
		super (opts);

		this.start();
	}

	public void start() throws ConnectionException {
		try
		{
			// Creates the client only when none exists, so repeated start calls do nothing; any
			// failure, including one from Jetty's start, becomes a ConnectionException.
			if (httpClient == null)
				initHttpClient();
		}
		catch (Exception e)
		{
			throw new ConnectionException(e);
		}
	}

	@Override
	public void stop() throws ConnectionException {
		try
		{
			if (httpClient != null && ! httpClient.isStopped())
				httpClient.stop();
		}
		catch (Exception e)
		{
			throw new ConnectionException(e);
		}
		finally {
			// Cleared even if Jetty's stop throws, so getHttpClient returns null until start runs
			// again.
			httpClient = null;
		}
	}

	@Override
	public void send(AbstractJettyRequest request) throws ConnectionException, StreamingException {
		request.invoke(this);
	}

	protected HttpClient initHttpClient() throws Exception {
		
		SslContextFactory sslCtxFac = getSslContextFactory(clientOpts);
		httpClient = new HttpClient( sslCtxFac );
		httpClient.setConnectTimeout((int)clientOpts.getConnectTimeout());
		
		ExecutorService execSvc = clientOpts.getExecutorService();
		
		// With an executor in the options, Jetty's own work runs on it through an
		// ExecutorThreadPool; otherwise Jetty uses its default pool.
		if (execSvc != null)
		{
			ExecutorThreadPool pool = new ExecutorThreadPool( execSvc );
			httpClient.setExecutor( pool );
		}
		
		configProxy(clientOpts);
		
		httpClient.start();
		return httpClient;
	}

	protected void configProxy(ClientOptions clientOpts) {
		IProxyConfigurer proxyConfigurer = getProxyConfigurer();
		
		// A proxy is added only when the configurer bean exists, it returns proxy info and the
		// endpoint host is not on the bypass list. Basic credentials for realm ProxyRealm are
		// added only with a non-empty user name, and a failure there is logged, not thrown.
		if(proxyConfigurer != null) {
			IProxyConfigurer.ProxyInfo proxyInfo = proxyConfigurer.getProxyInfo(clientOpts.getProxyConfig());
			boolean bypassProxy = bypassProxy(clientOpts, proxyInfo);
			
			if (proxyInfo != null && !bypassProxy) {
				ProxyConfiguration proxyConfig = httpClient.getProxyConfiguration();
				HttpProxy proxy = new HttpProxy(proxyInfo.host, proxyInfo.port);
				proxyConfig.getProxies().add(proxy);
				
				if (StringUtils.isNotEmpty(proxyInfo.username)) {
					AuthenticationStore auth = httpClient.getAuthenticationStore();
					
					try {
						streamingLogger.debug( "0103.0086" );
						auth.addAuthentication(new BasicAuthentication(proxy.getURI(), "ProxyRealm", proxyInfo.username, proxyInfo.password));
					} 
					catch (Exception e) {
						streamingLogger.error("0103.0045", e);
					}
				}
			}
		}
	}
	
	private boolean bypassProxy(ClientOptions clientOpts , IProxyConfigurer.ProxyInfo proxyInfo) {
		boolean bypassProxy = false;
		
		// A malformed endpoint leaves the result false, so the proxy is used.
		try {
			URL endpointURL = new URL(clientOpts.getEndpoint());
			bypassProxy = ISProxySelector.bypassProxy(endpointURL.getHost());
			
			if(bypassProxy) {
				streamingLogger.debug( "0103.0085" , endpointURL.getHost());
			}
			
		} 
		catch (MalformedURLException e) 
		{
			//Leave bypassProxy  false and continue;
		}
		
		return bypassProxy;
	}
	
	protected SslContextFactory getSslContextFactory(ClientOptions clientOpts) {
		return new SslContextFactoryCreator().configSSL(clientOpts);
	}

	protected IProxyConfigurer getProxyConfigurer(){
		return (IProxyConfigurer)ConfigUtil.getInstance().getBean(IProxyConfigurer.BEAN_NAME);
	}
	
	public HttpClient getHttpClient() {
		return httpClient;
	}
}
