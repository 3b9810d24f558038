package com.zallador.cloudstreams.streaming.impl.client.http.jetty;

import com.zallador.cloudstreams.streaming.api.client.ClientOptions;
import com.zallador.cloudstreams.streaming.api.client.IProxyConfigurer;
import com.zallador.cloudstreams.streaming.api.exceptions.ConnectionException;
import com.zallador.cloudstreams.streaming.api.exceptions.StreamingException;
import com.zallador.cloudstreams.streaming.impl.client.AbstractClient;
import com.zallador.pg.util.ConfigUtil;
import com.wm.net.ISProxySelector;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.client.AuthenticationStore;
import org.eclipse.jetty.client.BasicAuthentication;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.client.transport.HttpClientTransportDynamic;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.ExecutorThreadPool;

/**
* Jetty client implementation that delegates to Jetty's HttpClient. 
*
* By default streaming API library does NOT have support for SSL ==> HTTPS, but this class implements
* basic SSL/HTTPS support in case it is required to encrypt the traffic or authenticate
* to the endpoint using client certificates (client authentication).
*/
public class JettyHttpClient extends AbstractClient<AbstractJettyRequest> {

    private HttpClient httpClient;
    
    protected Exception exception = null;
	
    /**
    * Jetty based HTTP client.
    */
    public JettyHttpClient() {
    	// Null options are passed up to the superclass. The client is started in the constructor
    	// either way.
    	this(null);
    }

    /**
    * Jetty based HTTP client.
    */
    public JettyHttpClient(ClientOptions opts) {
        super(opts);
        // The start call needs clientOpts, so it must come after super(opts).
        start();
    }
	
    /**
     * Start the client, in order to send requests it has to be started. After Client has been used, 
     * it is mandatory to stop it using stop() method.
    */
    public void start() throws ConnectionException {
    	try {
    		// Builds the Jetty client only when none is held. After stop() clears the field, start
    		// builds a new one.
    		if(httpClient == null) {
    			initHttpClient();
    		}
    	}
    	catch(Exception e) {//NOSONAR
    		throw new ConnectionException(e);
    	}
    }
    
    /**
    * Stop all client opened connections, this need to be called at the end of Client usage.
    */
    @Override
    public void stop() throws ConnectionException {  	
		try {
			if(httpClient != null && !httpClient.isStopped()) {
				httpClient.stop();
			}
		}catch(Exception e) {//NOSONAR
			throw new ConnectionException(e);
		}
        finally {
        	// Cleared even when stopping fails, so the next start builds a fresh client.
        	httpClient = null;
        }
    }
    
    @Override
    public void stop(boolean setClientNull) throws ConnectionException {
    	try {
    		if(httpClient != null && !httpClient.isStopped()) {
    			httpClient.stop();
    		}
    	}catch (Exception e) {
    		throw new ConnectionException(e);
    	}
        finally {
        	// With setClientNull false, the stopped instance is kept, and start() will not rebuild
        	// it because the field is not null.
        	if(setClientNull) {
        		httpClient = null;
        	}
}
	}
    
	@Override
	public void send(AbstractJettyRequest request) throws ConnectionException, StreamingException {
		request.invoke(this);
	}

	/**
	 * Configure Jetty HttpClient via the available client options.
	 *
	 * @throws Exception
	 */
	protected HttpClient initHttpClient() throws Exception {
		SslContextFactory.Client sslCtxFac = getSslContextFactoryClient(clientOpts);

		ClientConnector clientConnector = new ClientConnector();
		clientConnector.setSslContextFactory(sslCtxFac);

		// The field is assigned before configProxy, which reads httpClient. Proxy and executor are
		// configured before start.
		httpClient = new HttpClient(new HttpClientTransportDynamic(clientConnector));

		httpClient.setConnectTimeout((int)clientOpts.getConnectTimeout());

		// connection timeout in case of connecting to an non responding
		// service which does not close the connection.
		// ==> configure jetty's thread pool with at least #endpoints threads
		ThreadPoolExecutor threadPoolExecutor = clientOpts.getThreadPoolExecutor();
		if (threadPoolExecutor != null) {
			// Jetty then runs on the same executor that ChannelRequest uses for async sends.
			ExecutorThreadPool pool = new ExecutorThreadPool(threadPoolExecutor);
			httpClient.setExecutor(pool);
		}
		configProxy(clientOpts);

		httpClient.start();
		return httpClient;
	}

	/**
	 * Lookup proxy settings.
	 */
	protected void configProxy(ClientOptions clientOpts) {
		// Proxy settings
		IProxyConfigurer proxyConfigurer = getProxyConfigurer();
		if (proxyConfigurer != null) {
			IProxyConfigurer.ProxyInfo proxyInfo = proxyConfigurer.getProxyInfo(clientOpts.getProxyConfig());
			// A malformed endpoint makes bypassProxy false, so the proxy is used.
			boolean bypassProxy = bypassProxy(clientOpts, proxyInfo);
			if (proxyInfo != null && !bypassProxy) {
				ProxyConfiguration proxyConfig = httpClient.getProxyConfiguration();
				HttpProxy proxy = new HttpProxy(proxyInfo.host, proxyInfo.port);
				proxyConfig.getProxies().add(proxy);

				// configure if proxy authentication is set in proxy connections
				// under Integration Server Administrator -> Setting -> Proxy
				// server alias.
				if (StringUtils.isNotEmpty(proxyInfo.username)) {
					AuthenticationStore auth = httpClient.getAuthenticationStore();
					try {
						streamingLogger.debug("0103.0086");
						// These credentials apply to any realm at this proxy URI. If adding them
						// fails, the error is logged and the proxy is still used without
						// authentication.
						auth.addAuthentication(new BasicAuthentication(proxy.getURI(), BasicAuthentication.ANY_REALM,
								proxyInfo.username, proxyInfo.password));
					} catch (Exception e) {
						streamingLogger.error("0103.0045", e);
					}
				}
			}
		}
	}
	
	private boolean bypassProxy(ClientOptions clientOpts, IProxyConfigurer.ProxyInfo proxyInfo) {
		boolean bypassProxy = false;
		try {
			URL endpointURL = new URL(clientOpts.getEndpoint());
			bypassProxy = ISProxySelector.bypassProxy(endpointURL.getHost());
			if (bypassProxy) {
				streamingLogger.debug("0103.0085", endpointURL.getHost());
			}
		} catch (MalformedURLException e) {

		}
		return bypassProxy;
	}

	/**
	 * This is a hook for dependency injection.
	 */
	protected SslContextFactory.Client getSslContextFactoryClient(ClientOptions clientOpts) {
		return new SslContextFactoryCreator().configSSL(clientOpts);
	}

	/**
	 * This is a hook for dependency injection.
	 */
	protected IProxyConfigurer getProxyConfigurer() {
    	return (IProxyConfigurer) ConfigUtil.getInstance().getBean(IProxyConfigurer.BEAN_NAME);
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}
	
	public Exception getException() {
		return exception;
	}

	protected void setException(Exception exception) {
		this.exception = exception;
	}

}
