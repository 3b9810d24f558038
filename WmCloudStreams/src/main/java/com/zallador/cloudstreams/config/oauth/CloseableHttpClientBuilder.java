/*
 * Builds an Apache HttpClient and a matching HttpClientContext for one POST request, with SSL set
 * up either from Integration Server keystore and truststore aliases or from a socket factory the
 * caller has already built. Both entry points register plain HTTP and the given HTTPS factory in a
 * single-connection manager. createHttpClientAndContext then reads the timeouts and the proxy
 * alias from the OauthFileDetails properties and checks the request host against the proxy bypass
 * list. Timeouts, proxy and proxy credentials are set only on the context, not on the client, so
 * the caller must run the request with the returned context for them to take effect.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.net.ISProxySelector;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.ISProxyManager;
import com.wm.util.Values;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;

public class CloseableHttpClientBuilder {
	
	public static final String HTTP = "http";
	public static final String HTTPS = "https";
	public static final String CN_CONNECT_TIMEOUT = "cn.connectTimeout";
	public static final String CN_SOCKET_READ_TIMEOUT = "cn.readTimeout";
	public static final String CN_PROXY_ALIAS = "cn.webproxyAlias";

	/**
	 * The request is used only for its host, to decide on the proxy. The fileDetails properties
	 * supply the timeouts and the proxy alias.
	 */
	public static HttpClientAndHCContexPair getHttpClient(String keystoreAlias, String trustStoreAlias, OauthFileDetails fileDetails, HttpPost request)
			throws Exception {
		KeyStore keyStore = ISKeyStoreAccessorUtil.getKeyStore(keystoreAlias);
		KeyStore trustStore = null;

		if (!CollectionUtils.eitherNullOrEmpty(trustStoreAlias)) {
			/*
			 * Use a separate truststore when an alias is set; otherwise the
			 * default trust material is used.
			 */

			trustStore = ISKeyStoreAccessorUtil.getTrustStore(trustStoreAlias);
		}

		// Set name of handle used to look up keystore password.
		// Note: This is a password manager handle, which is based on the
		// keystore's alias
		String keyStorePasswordHandle = "wm.security.keystore." + keystoreAlias;
		PasswordManager pm = ISKeyStoreAccessorUtil.getKeystorePasswordManager();
		WmSecureString pWord = pm.retrievePassword(keyStorePasswordHandle);

		// The key material is unlocked with the password stored under the alias-based handle.
		// Passing a null trust strategy keeps standard certificate checking against trustStore.
		SSLContext sslContext = SSLContexts.custom().loadKeyMaterial(keyStore, pWord.getChars())
				.loadTrustMaterial(trustStore, null).build();

		SSLConnectionSocketFactory sslConnectionFactory = new SSLConnectionSocketFactory(sslContext);

		BasicHttpClientConnectionManager connManager = 
				CloseableHttpClientBuilder.getBasicHttpClientConnectionManager(sslConnectionFactory);
		return CloseableHttpClientBuilder.createHttpClientAndContext(connManager, fileDetails, request);

	}

	/**
	 * Skips every keystore lookup and uses the given factory for "https" as it is. It is otherwise
	 * identical to the alias-based variant.
	 */
	public static HttpClientAndHCContexPair getHttpClient(ConnectionSocketFactory sslSocketFactory,
			OauthFileDetails fileDetails, HttpPost request) throws Exception {

		BasicHttpClientConnectionManager connManager = 
				CloseableHttpClientBuilder.getBasicHttpClientConnectionManager(sslSocketFactory);
		return CloseableHttpClientBuilder.createHttpClientAndContext(connManager, fileDetails, request);
	}

	protected static BasicHttpClientConnectionManager getBasicHttpClientConnectionManager(
			ConnectionSocketFactory sslConnectionFactory) {
		// Only the "http" and "https" schemes are registered, so a request URI with any other
		// scheme cannot be routed.
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register(CloseableHttpClientBuilder.HTTP, new PlainConnectionSocketFactory())
				.register(CloseableHttpClientBuilder.HTTPS, sslConnectionFactory).build();
		// BasicHttpClientConnectionManager manages a single connection, so the resulting client is
		// suited to sequential requests rather than concurrent ones.
		BasicHttpClientConnectionManager connManager = new BasicHttpClientConnectionManager(registry);
		return connManager;
	}

	protected static HttpClientAndHCContexPair createHttpClientAndContext(BasicHttpClientConnectionManager connManager,
			OauthFileDetails fileDetails, HttpPost request) {
		HttpClientContext context = HttpClientContext.create();
		CloseableHttpClient hc = null;

		// Assign default values for connection and socket time out.
		RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
		// -1 stays when a property is blank or missing, and HttpClient reads a negative timeout as
		// undefined. Both values are parsed in one try block. For example, with cn.connectTimeout
		// "abc" and cn.readTimeout "5000", the first parse throws and the second is skipped, so
		// both remain -1.
		int connTimeOut = -1;
		int socketTimeOut = -1;

		String connectTimeoutString = fileDetails.getProp(CloseableHttpClientBuilder.CN_CONNECT_TIMEOUT);
		String socketReadTimeoutString = fileDetails.getProp(CloseableHttpClientBuilder.CN_SOCKET_READ_TIMEOUT);

		try {
			if(StringUtils.isNotBlank(connectTimeoutString)) {
				connTimeOut = Integer.parseInt(connectTimeoutString);
			}
			if(StringUtils.isNotBlank(socketReadTimeoutString)) {
				socketTimeOut = Integer.parseInt(socketReadTimeoutString);
			}
		} catch (NumberFormatException e) {
			ICloudStreamsLogger.sessionManagementLogger.error("0105.0054", "Error parsing timeout values: "+e.getLocalizedMessage()
					+". cn.readTimeout="+socketReadTimeoutString
					+" and cn.connectTimeout="+connectTimeoutString, e);
		}
		// Log the effective values for connection and socket timeout
		ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054", 
				"Creating RequestConfig with connTimeOut="+connTimeOut+" and socketTimeOut="+socketTimeOut);
		// The connect timeout also serves as the timeout for leasing a connection from the
		// manager. HttpClient takes all three values in milliseconds.
		requestConfigBuilder.setSocketTimeout(socketTimeOut).setConnectionRequestTimeout(connTimeOut)
				.setConnectTimeout(connTimeOut);

		// Check proxy bypass and if not bypassed then set proxy to requestConfig
		boolean bypassProxy = ISProxySelector.bypassProxy(request.getURI().getHost());
		// A bypassed host never gets a proxy, even when cn.webproxyAlias is set.
		if(!bypassProxy) {
			String proxyAlias = fileDetails.getProp(CloseableHttpClientBuilder.CN_PROXY_ALIAS);
			// A blank cn.webproxyAlias falls back to the server default, which can still be null.
			// In that case no proxy is configured.
			if(StringUtils.isBlank(proxyAlias)) {
				proxyAlias = CloseableHttpClientBuilder.getDefaultProxyAlias();
			} 
			if(StringUtils.isNotBlank(proxyAlias)) {
				ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054", 
					"Configuring proxy details for the target host '" + request.getURI().getHost());
	
				Values proxyDetails = ISProxyManager.getProxyDetails(proxyAlias);
				// Only aliases whose status is "Enabled", in any case, are applied. A null lookup
				// or any other status is only traced, and the request goes direct.
				if(proxyDetails != null && "Enabled".equalsIgnoreCase(proxyDetails.getString("status"))) {
					String proxyProtocol = proxyDetails.getString("protocol");
					String proxyHostname = proxyDetails.getString("host");
					String proxyPort = proxyDetails.getString("port");
					String proxyUser = proxyDetails.getString("username");
	
					// -1 leaves the port unset on the HttpHost, so the scheme default applies. A
					// non-numeric port is not caught here and propagates out of this method.
					int port = -1;
					if(StringUtils.isNotEmpty(proxyPort)) {
						port = Integer.parseInt(proxyPort);
					}
	
					// The proxy host is always reached over plain HTTP.
					proxyProtocol = CloseableHttpClientBuilder.HTTP;
	
					// proxyProtocol was overwritten just above, so the "protocol" entry from
					// proxyDetails never reaches the HttpHost.
					HttpHost proxy = new HttpHost(proxyHostname, port, proxyProtocol);
					/**
					 * Preferred proxy authentication schemes, in order of precedence.
					 */
					List<String> authSchemes = Arrays.asList("Basic", "NTLM");
					// Basic is tried before NTLM when the proxy offers both.
					requestConfigBuilder.setProxy(proxy).setProxyPreferredAuthSchemes(authSchemes);
					// Without a username, the proxy is used with no credentials and no custom
					// scheme registry.
					if(StringUtils.isNotEmpty(proxyUser)) {
						context.setCredentialsProvider(CloseableHttpClientBuilder.getProxyCredentialProvider(proxyDetails, proxyAlias, proxy));
						context.setAuthSchemeRegistry(CloseableHttpClientBuilder.buildProxyAuthProviderRegistry());
					}
					ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054", 
						"Added proxy host " + proxy.toString() + " to RequestConfig.");
				} else if(proxyDetails == null) {
					ICloudStreamsLogger.sessionManagementLogger.trace("0105.0054", "Details is null for proxy alias "+proxyAlias);
				} else {
					ICloudStreamsLogger.sessionManagementLogger.trace("0105.0054", "Proxy alias '"+proxyAlias+"' status: "+proxyDetails.getString("status"));
				}
			}
		} else {
			ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054", 
					"Target host/domain '" + request.getURI().getHost() + "' is in proxy bypass list.");
		}
		context.setRequestConfig(requestConfigBuilder.build());
		// The client is built with only the connection manager. Everything request-specific lives
		// in the returned context.
		hc = HttpClients.custom().setConnectionManager(connManager).build();
		return new HttpClientAndHCContexPair(hc, context);
	}

	// Basic and NTLM authentication support for the proxy.
	private static Registry<AuthSchemeProvider> buildProxyAuthProviderRegistry() {
		// Keys come from the schemes' own names, so they match the "Basic" and "NTLM" entries in
		// the preferred scheme list.
		RegistryBuilder<AuthSchemeProvider> registryBuilder = RegistryBuilder.<AuthSchemeProvider>create();
		registryBuilder.register(new BasicScheme().getSchemeName(), new BasicSchemeFactory());
		registryBuilder.register(new NTLMScheme().getSchemeName(), new NTLMSchemeFactory());
		return registryBuilder.build();
	}

	private static String getDefaultProxyAlias() {
		String proxyAlias = null;
		// Use the default proxy alias if it is enabled.
		if(StringUtils.isBlank(proxyAlias)) {
			// The HTTP default alias is used when one exists. The HTTPS default is consulted only
			// when the HTTP one is null. The chosen alias is returned only if it is enabled;
			// otherwise the result is null.
			String defAlias = ISProxyManager.getDefaultHTTPProxyAlias();
			if(defAlias == null) {
				defAlias = ISProxyManager.getDefaultHTTPSProxyAlias();
			}
			if(ISProxyManager.isProxyEnabled(defAlias)) {
				proxyAlias = defAlias;
			}
		}
		return proxyAlias;
	}

	/**
	 * For NTLM and Basic proxy authentication, the authdomain and authhost
	 * values in the proxyDetails Values object are ignored.
	 */
	private static CredentialsProvider getProxyCredentialProvider(Values proxyDetails, String proxyAlias,
			HttpHost proxyHost) {
		CredentialsProvider credsProvider = new BasicCredentialsProvider();

		// Proxy password handle based on proxy alias
		String handle = ISProxyManager.getPasswordHandle(proxyAlias);
		String proxyHostname = proxyDetails.getString("host");
		String proxyPort = proxyDetails.getString("port");
		String proxyUser = proxyDetails.getString("username");
		// The password is looked up through the handle derived from the alias, not read from
		// proxyDetails.
		String proxyPass = ISProxyManager.getProxyPassword(handle);
		UsernamePasswordCredentials creds = null;
		if(StringUtils.isNotEmpty(proxyUser)) {
			creds = new UsernamePasswordCredentials(proxyUser, proxyPass);
			// First scope: the exact proxy HttpHost used in the RequestConfig.
			credsProvider.setCredentials(new AuthScope(proxyHost), creds);
		}

		// Second scope, built from the stored host and port with any realm and any scheme. A blank
		// port gives -1, which AuthScope treats as any port. A non-numeric port throws
		// NumberFormatException.
		AuthScope genScope = new AuthScope(proxyHostname, StringUtils.isNotEmpty(proxyPort) ? Integer.parseInt(proxyPort) : -1, AuthScope.ANY_REALM,
				AuthScope.ANY_SCHEME);
		// Both scopes get the same credentials, so a lookup matches either way. Callers pass this
		// method only aliases with a username, so creds is set.
		credsProvider.setCredentials(genScope, creds);
		return credsProvider;
	}
}
