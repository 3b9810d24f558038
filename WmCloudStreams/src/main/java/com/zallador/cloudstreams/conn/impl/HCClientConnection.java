/*
 * Sends HTTP requests through an Apache HttpClient taken from an HCClientAdapter, and keeps
 * per-connection state in an HttpClientContext that also serves as this connection's property
 * store. The constructor seeds the context from configured context properties and request headers.
 * createRequest copies those headers into a new HCRequest. invoke then applies proxy settings,
 * builds the concrete request for the method, activates authentication, trims idle pooled
 * connections and executes. Redirect statuses are followed by hand in a loop that enforces the
 * configured redirect limit and circular-redirect rule, and rejects local targets when a server
 * setting forbids them. Each invoke overwrites the request, response and redirect fields, and
 * releaseResourcesFromLastInvocation closes the entities they hold.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IContextProperty;
import com.zallador.cloudstreams.conn.api.IMethod;
import com.zallador.cloudstreams.conn.api.IRequest;
import com.zallador.cloudstreams.conn.api.IResponse;
import com.zallador.cloudstreams.conn.impl.auth.ActivatorInterceptor;
import com.zallador.cloudstreams.conn.impl.auth.ActivatorInterceptorFactory;
import com.zallador.cloudstreams.conn.impl.auth.AuthSchemeActivatorFactory;
import com.zallador.cloudstreams.conn.impl.auth.BaseAuthSchemeActivator;
import com.zallador.pg.axis2.PGAxisOperationClient;
import com.wm.net.ISProxySelector;
import com.wm.util.Config;
import com.wm.util.ISProxyManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectException;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.http.util.TextUtils;

public class HCClientConnection implements IClientConnection, ConnectionFieldConstants {

	/**
	 * Supplies the connection configuration, the HttpClient and fresh contexts; released at the
	 * end of releaseResourcesFromLastInvocation unless it reports itself registered.
	 */
	private HCClientAdapter hcClientAdapter = null;
	/**
	 * Carries caller properties (setProperty/getProperty) alongside HttpClient execution state
	 * such as cookies, credentials, auth cache and target host; removeProperties replaces it
	 * wholesale.
	 */
	private HttpClientContext httpClientContext = null;
	/**
	 * Response of the latest invoke; after a followed redirect chain it holds the final hop's
	 * response instead of the first.
	 */
	private HCResponse hcResponse = null;
	/**
	 * Package-private and set by invoke; prepareHttpUriRequest reads its properties as headers and
	 * the release method closes its entity.
	 */
	HCRequest hcRequest =null;
	private HCConnectionConfiguration hcConnCfg = null;
	/**
	 * Assigned only as a side effect of getTargetUri and handed to the auth activators.
	 */
	private URI targetUri = null;
	/**
	 * Proxy applied on the previous invoke; handleProxy compares the newly resolved proxy against
	 * it and then stores the new one.
	 */
	private HttpHost proxyHost = null;
	/**
	 * Most recent redirect hop request, cleared at the start of each invoke so the error handlers
	 * abort only this invocation's hop.
	 */
	private HttpUriRequest redirectRequest = null;
	
	public HCClientConnection(HCClientAdapter hcClientAdapter) {
		this.hcClientAdapter = hcClientAdapter;
		// The configuration must be read before initHttpClientContext, which pulls context
		// properties and request headers from it.
		hcConnCfg = hcClientAdapter.getHCConnCfg();
		initHttpClientContext();
	}

	@Override
	public IRequest createRequest() throws IOException {

		// The request is bound to the current context, so a later removeProperties leaves earlier
		// requests on the old context.
		HCRequest hcRequest = new HCRequest(httpClientContext);

		// Map stored under RH_REQUEST_HEADERS by initHttpClientContext; each entry becomes a
		// request property, e.g. Accept=application/json, which addRequestHeaders later turns into
		// an HTTP header.
		Map<String, String> headers = (Map) httpClientContext.getAttribute(ContextPropertyConstants.RH_REQUEST_HEADERS);
		if (headers != null) {
			for (String name : headers.keySet()) {
				hcRequest.addProperty(name, headers.get(name));
			}
		}

		return hcRequest;
	}

	/*
	 * Executes the given method using the http client against the target URI that is built from the provider URL and
	 * service context stored in the context.
	 */

	@Override
	public IResponse invoke(IMethod method, IRequest request) throws IOException, ConnectionFactoryException {

		// Declared outside the try so both catch blocks can abort it and free its connection.
		HttpUriRequest uriRequest = null;
		try {
			HttpResponse response = null;
			redirectRequest = null;
			// A method that is not an HCMethod is reported with code 0300.0020 and its class name,
			// or "null" when absent; request types are checked the same way.
			if (!(method instanceof HCMethod)) {
				String cname = (method == null) ? "null" : method.getClass().getName();
				ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0020", new Object[] { cname });
			}

			if (request instanceof HCRequest) {
				// Kept in the field so prepareHttpUriRequest can add its headers and the release
				// method can close its entity.
				this.hcRequest = (HCRequest) request;
			} else {
				String cname = (request == null) ? "null" : request.getClass().getName();
				ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0025", new Object[] { cname });
			}

			HttpEntity requestEntity = this.hcRequest.getEntity();
			// A body counts only when its length is known and positive; a chunked entity reports
			// -1, so GET and DELETE then use the plain body-less classes, while POST, PUT and
			// PATCH still get the entity attached.
			boolean entityEnclosed = requestEntity != null && requestEntity.getContentLength() > 0;

			// Runs before the request is built so the client and context already carry the current
			// proxy and its credentials when the request executes.
			handleProxy();

			// First hop: a null URI selects the target built from the provider URL and service
			// context, and the null response leaves the redirect branches unused.
			uriRequest = prepareHttpUriRequest(method, requestEntity, entityEnclosed, null, false, null, null, null);

			@SuppressWarnings("static-access")
			AuthSchemeActivatorFactory activatorFactory = new AuthSchemeActivatorFactory(hcConnCfg, httpClientContext);

			// Activation is serialized across every instance of this class, not only this
			// connection.
			synchronized (HCClientConnection.class) {
				activatorFactory.activate(uriRequest, targetUri);
			}

			CloseableHttpClient httpClient = hcClientAdapter.getHttpClient();

			/*
			 * Close idle connections
			 */
			int idleTimeout = (Integer) getProperty(CN_IDLE_TIMEOUT);
			// CN_IDLE_TIMEOUT must hold an Integer; unboxing a missing value throws
			// NullPointerException, which the generic handler below reports.
			closeIdleConnections(idleTimeout, httpClient);

			/*
			 * execute the request
			 */

			response = httpClient.execute(uriRequest, httpClientContext);

			// Redirect statuses are wrapped as HCRedirectionResponse, which is what makes
			// handleResponse follow them.
			createHCResponse(response, uriRequest);

			handleResponse(method, uriRequest, httpClient, requestEntity, entityEnclosed, activatorFactory, response);

		} catch (IOException ioe) {
			// Log when the request was already sent and retry on response failure is off
			boolean request_sent = httpClientContext.isRequestSent();
			// The extra log entry appears only when the request had already gone out and retry on
			// response failure is switched off.
			if (request_sent && hcConnCfg.getConnConfig() != null && hcConnCfg.getConnConfig().isRetryOnResponseFailure() == false) {
				ConnectionFactoryLogger.getInstance().getLogger().info("0300.0059", new Object[] { this.hcConnCfg.getAlias() });
			}
			// Aborting releases the connection held by the failed exchange, whether it failed on
			// the first hop or on a redirect hop.
			if (uriRequest != null) {
				uriRequest.abort();
			}
			if (redirectRequest != null) {
				redirectRequest.abort();
			}
			// Reported with the method name, connection alias and cause message, keeping the
			// original exception as the cause.
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0041", new Object[] { method.getName(), getConnectionAlias(), ioe.getMessage() }, ioe);
		} catch (Exception e) {
			if (uriRequest != null) {
				uriRequest.abort();
			}
			if (redirectRequest != null) {
				redirectRequest.abort();
			}
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0042", new Object[] { method.getName(), getConnectionAlias(), e.getMessage() }, e);
			if (uriRequest != null) {
				uriRequest.abort();
			}
		}
		// After redirects this is the last hop's response, built in handleResponse.
		return hcResponse;
	}

	private void handleDuplicateHeaders(HttpUriRequest uriRequest) {
		uriRequest.setHeaders(uriRequest.getAllHeaders());
		Header[] allHeaders = uriRequest.getAllHeaders();
		if (allHeaders != null && allHeaders.length > 0) {
			for (Header header : allHeaders) {
				if (header instanceof BasicHeader) {
					Header[] duplicateHeaders = uriRequest.getHeaders(header.getName());
					if (duplicateHeaders != null && duplicateHeaders.length > 1) {
						List<String> uniqueValues = new ArrayList<String>();
						for (int i = 0; i < duplicateHeaders.length; i++) {
							if (!uniqueValues.contains(duplicateHeaders[i].getValue())) {
								uniqueValues.add(duplicateHeaders[i].getValue());
							}
						}
						StringBuffer uniqueValBuf = new StringBuffer();
						for (String uniqueValue : uniqueValues) {
							uniqueValBuf.append(uniqueValue);
							uniqueValBuf.append(",");
						}
						String updatedVal = uniqueValBuf.substring(0, uniqueValBuf.length() - 1);
						BasicHeader mergedHeader = new BasicHeader(header.getName(), updatedVal);
						uriRequest.removeHeaders(header.getName());
						uriRequest.addHeader(mergedHeader);
					}
				}
			}
		}

	}

	/**
	 * Chooses between the per-connection and global idle timeouts in milliseconds. Global 0: any
	 * per-connection value but -1 is used, including 0. Global positive: a positive per-connection
	 * value wins and -1 falls back to the global value, e.g. 30000 closes connections idle longer
	 * than 30 seconds. Any other pairing, such as global 0 with -1, closes nothing.
	 */
	private void closeIdleConnections(int idleTimeout, CloseableHttpClient httpClient) {
		int globalIdleTimeout = PGAxisOperationClient.getGlobalIdleTimeout();
		if ((globalIdleTimeout == 0 && idleTimeout != -1) || (globalIdleTimeout > 0 && idleTimeout > 0)) {
			httpClient.getConnectionManager().closeIdleConnections(idleTimeout, TimeUnit.MILLISECONDS);
			ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0139", new String[] { "Setting idle time out as: " + idleTimeout });
		} else if (globalIdleTimeout > 0 && idleTimeout == -1) {
			httpClient.getConnectionManager().closeIdleConnections(globalIdleTimeout, TimeUnit.MILLISECONDS);
			ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0139", new String[] { "Setting idle time out with given global time out as: " + globalIdleTimeout });
		}
	}

	private HttpUriRequest prepareHttpUriRequest(IMethod method, HttpEntity requestEntity, boolean entityEnclosed, String reqUri, boolean isRedirect, HttpResponse response, HttpUriRequest uriReq, URI uri) throws Exception {
		HttpUriRequest uriRequest = null;
		// With no response the status defaults to 500, so a first-hop call never matches the
		// redirect branches.
		int status = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		if (response != null) {
			status = response.getStatusLine().getStatusCode();
		}
		
		// Branch order matters: a disallowed 301, and a 302 or 303 after a POST, are rebuilt as
		// GET (HEAD stays HEAD) at the redirect URI. Any other redirect, e.g. a 307 after POST,
		// repeats the original method at reqUri.
		if (isRedirect && status == HttpStatus.SC_MOVED_PERMANENTLY && !PGAxisOperationClient.is301RedirectAllowed()) {
			uriRequest = getHttpRequestIn301Redirect(uriReq, uri);
		} else if (isRedirect && (status == HttpStatus.SC_MOVED_TEMPORARILY || status == HttpStatus.SC_SEE_OTHER) && ((HCMethod) method).getHttpMethod() == HCMethod.HttpMethod.POST) {
			uriRequest = getHttpRequestIn301Redirect(uriReq, uri);
		} else if (isRedirect) {
			uriRequest = createHttpUriRequest(((HCMethod) method).getHttpMethod(), entityEnclosed, reqUri);
		}

		else  {
			uriRequest = createHttpUriRequest(((HCMethod) method).getHttpMethod(), entityEnclosed, reqUri);
		}

		if (uriRequest instanceof HttpRequestBase) {
			((HttpRequestBase) uriRequest).setProtocolVersion((ProtocolVersion) httpClientContext.getAttribute(PR_PROTOCOL_VERSION));
		}

		// Only entity-enclosing requests receive the body, so a POST turned into GET by a 302
		// drops it, while a 307-repeated POST resends the same entity.
		if (uriRequest instanceof HttpEntityEnclosingRequest) {
			((HttpEntityEnclosingRequest) uriRequest).setEntity(requestEntity);
		}
		// Headers are added on every hop, so redirected requests carry the same caller headers as
		// the first one.
		addRequestHeaders(uriRequest, hcRequest);
		return uriRequest;
	}

	private void createHCResponse(HttpResponse response, HttpUriRequest uriRequest) throws IOException {
		int statusCode = response.getStatusLine().getStatusCode();
		// The wrapper type chosen here is the only signal handleResponse uses to decide whether to
		// follow a redirect.
		boolean isRedirected = isRedirectResponse(statusCode);
		if (isRedirected) {
			hcResponse = new HCRedirectionResponse(uriRequest, response);
		} else {
			hcResponse = new HCResponse(uriRequest, response);
		}
	}

	private void handleResponse(IMethod method, HttpUriRequest uriRequest, CloseableHttpClient httpClient, HttpEntity requestEntity, boolean entityEnclosed, AuthSchemeActivatorFactory activatorFactory,
			HttpResponse response) throws ProtocolException, URISyntaxException, Exception, IOException, ClientProtocolException {
		// Non-redirect responses skip the loop and stay as built by createHCResponse.
		if (hcResponse instanceof HCRedirectionResponse) {
			boolean isRedirectAgain = true;
			int redirectCount = 0;
			RedirectLocations redirectLocations = new RedirectLocations();
			while (isRedirectAgain) {

				// uriRequest is replaced by the latest redirected request after each hop. Every
				// round therefore resolves Location against that request's line and the context's
				// current target host.
				if (this.validateRedirect(uriRequest, uriRequest, response)) {

					// Runs before the hop limit check, so a forbidden local target fails even on
					// the first redirect.
					validateLocalRedirect(response);

					RequestConfig config = httpClientContext.getRequestConfig();
					int maxRedirects = config.getMaxRedirects();
					// The count is checked before incrementing: with a maximum of 2, two hops are
					// followed and a third redirect response throws; a maximum of 0 rejects the
					// first redirect.
					if (redirectCount >= maxRedirects) {
						String maxRedirectsConfigured = String.valueOf(maxRedirects);
						Object[] params = { maxRedirectsConfigured };
						String errorMessage = ConnectionFactoryLogger.getInstance().getResourceMessage("0300.0141", params);
						throw new RedirectException(errorMessage);
					}
					redirectCount++;

					// The context's target host was set by the execution that produced the current
					// response, so the absolute URI describes the hop just made.
					URI absoluteRequestURI = getAbsoluteRequestURI(uriRequest);

					URI redirectURI = getRedirectURIFromResponse(response, absoluteRequestURI);

					// Only Location targets are recorded, within this call alone; for A to B to A,
					// the second A is already present and the chain is rejected.
					if (!config.isCircularRedirectsAllowed()) {
						if (redirectLocations.contains(redirectURI)) {
							String errorMessage = ConnectionFactoryLogger.getInstance().getResourceMessage("0300.0154", null);
							throw new RedirectException(errorMessage);
						}
						redirectLocations.add(redirectURI);
					}
					// handleRedirect stores the new hop in redirectRequest, which is then adopted
					// as the request for the next round.
					response = handleRedirect(method, uriRequest, requestEntity, entityEnclosed, activatorFactory, response, httpClient, redirectURI, absoluteRequestURI);
					uriRequest = redirectRequest;
					isRedirectAgain = needToFollowUp(response);
					if (!isRedirectAgain) {
						// The final non-redirect response replaces the redirection wrapper so
						// callers see the last hop.
						hcResponse = new HCResponse(uriRequest, response);
						redirectCount = 0;
					}
				} else {
					// When validation does not pass, the loop ends and hcResponse keeps the
					// redirection wrapper with the unfollowed response.
					isRedirectAgain = false;
					redirectCount = 0;
				}
			}
		}

	}

	/**
	 * Status 308 is not listed, so it is treated as a final response and not followed.
	 */
	private boolean isRedirectResponse(int statusCode) {
		switch (statusCode) {
		case HttpStatus.SC_MOVED_PERMANENTLY: // 301
		case HttpStatus.SC_MOVED_TEMPORARILY: // 302
		case HttpStatus.SC_SEE_OTHER: // 303
		case HttpStatus.SC_TEMPORARY_REDIRECT: // 307
			return true;
		default:
			return false;
		}
	}

	/**
	 * A null response ends the redirect loop rather than failing.
	 */
	private boolean needToFollowUp(HttpResponse response) {
		if (response == null) {
			return false;
		}
		int status = response.getStatusLine().getStatusCode();
		if (isRedirectResponse(status)) {
			return true;
		}
		return false;
	}

	/**
	 * Disabled redirects raise a RedirectException (0300.0155). Otherwise the result is true only
	 * when CloudStreamsRedirectStrategy.isRedirected returns false, and handleResponse follows a
	 * hop only on true; the first parameter is not read.
	 */
	private boolean validateRedirect(HttpUriRequest uriRequest, HttpUriRequest request, HttpResponse response) throws ProtocolException, RedirectException {
		boolean handleRedirects = false;
		RequestConfig requestConfig = httpClientContext.getRequestConfig();
		handleRedirects = requestConfig.isRedirectsEnabled();
		if (!handleRedirects) {
			String errorMessage = ConnectionFactoryLogger.getInstance().getResourceMessage("0300.0155", null);
			throw new RedirectException(errorMessage);
		}
		RedirectStrategy redirectStrategy = new CloudStreamsRedirectStrategy();
		boolean isRedirected = redirectStrategy.isRedirected(request, response, httpClientContext);
		return handleRedirects && !isRedirected;

	}

	/**
	 * HEAD stays HEAD and any other method becomes a body-less GET at the given URI.
	 */
	private HttpUriRequest getHttpRequestIn301Redirect(HttpUriRequest request, URI uri) throws ProtocolException {
		String method = request.getRequestLine().getMethod();
		if (method.equalsIgnoreCase(HttpHead.METHOD_NAME)) {
			return new HttpHead(uri);
		} else if (method.equalsIgnoreCase(HttpGet.METHOD_NAME)) {
			return new HttpGet(uri);
		} else { 
			return new HttpGet(uri);
		}
	}

	/**
	 * Builds and sends one redirect hop and returns its response. If the first activation produced
	 * no activator, a fresh factory activates against the original target URI. Otherwise an
	 * interceptor is attached and the activator runs preActivate on the previous hop's absolute
	 * URI before activating for the redirect URI.
	 */
	public HttpResponse handleRedirect(IMethod method, HttpUriRequest uriRequest, HttpEntity requestEntity, boolean entityEnclosed, AuthSchemeActivatorFactory activatorFactory, HttpResponse response, CloseableHttpClient httpClient,
			URI redirectURI, URI absoluteRequestURI) throws ProtocolException, URISyntaxException, Exception, IOException, ClientProtocolException {
		try {
			String reqUri = redirectURI.toString();
			uriRequest = prepareHttpUriRequest(method, requestEntity, entityEnclosed, reqUri, true, response, uriRequest, redirectURI);
			// Recorded before execution so invoke's error handlers can abort this hop if execute
			// fails.
			redirectRequest = uriRequest;
			BaseAuthSchemeActivator activator = activatorFactory.getActivator();
			if (activator == null) {
				AuthSchemeActivatorFactory activatorfactory = new AuthSchemeActivatorFactory(hcConnCfg, httpClientContext);
				activatorfactory.activate(uriRequest, targetUri);
			} else {
				ActivatorInterceptor activatorInterceptor = ActivatorInterceptorFactory.createActivatorInterceptor(activator, httpClientContext, response, uriRequest, redirectURI);
				activator.setActivatorInterceptor(activatorInterceptor);
				activator.preActivate(response, uriRequest, absoluteRequestURI);

				activator.activate(uriRequest, redirectURI);
			}
			try {
				// Consuming the previous hop's body returns its connection to the pool before the
				// next request needs one.
				EntityUtils.consume(response.getEntity());
				response = httpClient.execute(uriRequest, httpClientContext);
			} catch (ClientProtocolException e) {
				throw e;
			} catch (IOException e) {
				throw e;
			} finally {
				if (activator != null) {
					// Runs even when execute throws, in which case postActivate receives the
					// previous hop's response.
					activator.postActivate(response);
				}
			}
			
		} catch (Exception e) {
			throw e;
		} 
		return response;

	}

	private URI getRedirectURIFromResponse(HttpResponse response, URI absoluteRequestURI) throws ProtocolException {
		URI uri;
		// Header lookup ignores case, so a Location header matches; a missing header raises a
		// ProtocolException with message 0300.0140.
		Header locationHeader = response.getFirstHeader("location");
		if (locationHeader == null) {
			String errorMessage = ConnectionFactoryLogger.getInstance().getResourceMessage("0300.0140", null);
			throw new ProtocolException(errorMessage);
		}
		String location = locationHeader.getValue();

		uri = createLocationURI(location);

		// Relative locations resolve against the current request, e.g. request path /v1/items with
		// Location ../login yields /login on the same scheme and host.
		uri = URIUtils.resolve(absoluteRequestURI, uri);
		return uri;
	}

	private URI getAbsoluteRequestURI(HttpUriRequest uriRequest) throws URISyntaxException {
		HttpHost target = httpClientContext.getTargetHost();
		URI requestURI = new URI(uriRequest.getRequestLine().getUri());
		// Scheme, host and port come from the context's target host; false keeps any fragment.
		URI absoluteRequestURI = URIUtils.rewriteURI(requestURI, target, false);
		return absoluteRequestURI;
	}

	/**
	 * Normalizes dot segments, lowercases the host with Locale.ROOT so no locale-specific case
	 * rule applies, and gives an empty path "/". For example, a Location of ?page=2 becomes
	 * /?page=2 before resolution, so it resolves to the root path. Bad syntax becomes a
	 * ProtocolException.
	 */
	protected URI createLocationURI(String location) throws ProtocolException {
		try {
			final URIBuilder b = new URIBuilder(new URI(location).normalize());
			final String host = b.getHost();
			if (host != null) {
				b.setHost(host.toLowerCase(Locale.ROOT));
			}
			final String path = b.getPath();
			if (TextUtils.isEmpty(path)) {
				b.setPath("/");
			}
			return b.build();
		} catch (URISyntaxException ex) {
			throw new ProtocolException("Invalid redirect URI: " + location, ex);
		}
	}

	@Override
	public void releaseResourcesFromLastInvocation() {
		HttpEntity httpEntity = null;
		InputStream is = null;

		// Failures in either block below are only logged, so release always reaches the adapter
		// step.
		ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0060", new Object[] { hcConnCfg.getAlias() });

		try {
			if (hcRequest != null) {
				httpEntity = hcRequest.getEntity();
				if (httpEntity != null) {
					is = httpEntity.getContent();
					if (is != null) {
						try {
							is.close();
						} catch (Exception streamE) {
							ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0023", new Object[] { getConnectionAlias(), streamE.getMessage() }, streamE);
						}
					}
				}
			}

		} catch (Exception e) {
			ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0023", new Object[] { getConnectionAlias(), e.getMessage() }, e);
		}

		try {
			// close and consume the response entity.
			if (hcResponse != null) {
				httpEntity = hcResponse.getEntity();
				if (httpEntity != null) {
					// Streaming content is closed explicitly, then consume drains whatever remains
					// of the entity.
					if (httpEntity.isStreaming()) {
						is = httpEntity.getContent();
						if (is != null) {
							is.close();
						}
					}
					EntityUtils.consume(httpEntity);
				}
			}
		} catch (Exception e) {
			ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0024", new Object[] { getConnectionAlias(), e.getMessage() }, e);
		}
		// Registered adapters stay open for reuse; others are released after every invocation.
		if (!hcClientAdapter.isRegistered()) {
			hcClientAdapter.release();
		}
	}

	@Override
	public void setProperty(String key, Object value) {
		if (key == null)
			throw new IllegalArgumentException("key is a required parameter");
		this.httpClientContext.setAttribute(key, value);
	}

	@Override
	public Object getProperty(String key) {
		if (key == null)
			throw new IllegalArgumentException("key is a required parameter");
		return this.httpClientContext.getAttribute(key);
	}

	@Override
	public void removeProperty(String key) {
		if (key == null)
			throw new IllegalArgumentException("key is a required parameter");
		this.httpClientContext.removeAttribute(key);
	}

	@Override
	public void removeProperties() {
		// Replaces the whole context, dropping cookies, credentials and auth state along with
		// caller properties, then re-seeds configured properties and headers.
		this.initHttpClientContext();
	}

	@Override
	public String getConnectionAlias() {
		return hcConnCfg.getAlias();
	}

	private void initHttpClientContext() {
		httpClientContext = hcClientAdapter.createHttpClientContext();

		// initialize httpClientContext from the configured context props (if any)
		Collection<IContextProperty> ctxProps = hcConnCfg.getContextProperties();
		if (ctxProps != null) {
			for (IContextProperty ctxProp : ctxProps) {
				// Configured properties are set before the headers map, so a context property
				// under RH_REQUEST_HEADERS would be overwritten by it.
				httpClientContext.setAttribute(ctxProp.getKey(), ctxProp.getValue());
			}
		}

		// store the configured request headers, or an empty map if none are configured
		RequestHeadersConfig rhConfig = hcConnCfg.getRequestHeadersConfig();
		Map<String, String> headersMap = null;
		// An empty map keeps the header attribute present even without header configuration.
		if (rhConfig == null) {
			headersMap = new HashMap<String, String>();
		} else {
			headersMap = rhConfig.getHeadersMap();
		}
		httpClientContext.setAttribute(ContextPropertyConstants.RH_REQUEST_HEADERS, headersMap);
	}

	
	private HttpUriRequest createHttpUriRequest(HCMethod.HttpMethod method, boolean entityEnclosed, String reqUri) throws Exception {
		Object request = null;
		String uri="";
		// A non-empty URI (a redirect target) is used as given; otherwise the target is rebuilt
		// from provider URL and service context.
		if (!StringUtils.isEmpty(reqUri)) {
		  uri = reqUri;
		} else {
		 uri = getTargetUri().toString();
		}

		if (method == HCMethod.HttpMethod.POST) {
			request = new HttpPost(uri);
		} else if (method == HCMethod.HttpMethod.GET) {
			// GET and DELETE with a body use the inner entity-enclosing subclasses so
			// prepareHttpUriRequest can attach the entity.
			request = (entityEnclosed) ? new HttpGetWithBody(uri) : new HttpGet(uri);
		} else if (method == HCMethod.HttpMethod.PUT) {
			request = new HttpPut(uri);
		} else if (method == HCMethod.HttpMethod.DELETE) {
			request = (entityEnclosed) ? new HttpDeleteWithBody(uri) : new HttpDelete(uri);
		} else if (method == HCMethod.HttpMethod.TRACE) {
			request = new HttpTrace(uri);
		} else if (method == HCMethod.HttpMethod.OPTIONS) {
			request = new HttpOptions(uri); 
		} else if (method == HCMethod.HttpMethod.HEAD) {
			request = new HttpHead(uri); 
		} else if (method == HCMethod.HttpMethod.PATCH) {
			request = new HttpPatch(uri); 
		}
		RequestLine reqLine = ((HttpUriRequest) request).getRequestLine();
		if (reqLine != null) {
			ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0009", new Object[] { reqLine.toString() });
		}

		return (HttpUriRequest) request;
	}

	private void addRequestHeaders(HttpUriRequest uriRequest, HCRequest hcRequest) {
		// addHeader appends, so a name already on the request gains a second header instead of
		// replacing the first.
		for (String key : hcRequest.getProperties().keySet()) {
			uriRequest.addHeader(key, hcRequest.getProperties().get(key));
		}
	}

	public URI getTargetUri() throws ConnectionFactoryException {
		StringBuilder uriStr = null;
		URL ep = null;
		String ctx = null;
		Object epObj = null;
		String epStr = null;

		try {
			// The provider URL may be a URL or a String; a value of another type fails the cast
			// and is reported through 0300.0040 like any other error here.
			epObj = getProperty(CN_PROVIDER_URL);
			// With no provider URL the field keeps whatever an earlier call stored, possibly null.
			if (epObj == null) {
				ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0050");
			} else {
				if (epObj instanceof URL) {
					ep = (URL) epObj;
				} else {
					epStr = (String) epObj; // assumed
					ep = new URL(epStr.trim());
				}
				ctx = (String) getProperty(CN_SERVICE_CONTEXT);
				if (StringUtils.isNotEmpty(ctx)) {
					epStr = ep.toString();
					// The slash check uses the URL before the context is trimmed or joined.
					boolean epHasSlash = (epStr.charAt(epStr.length() - 1) == '/');
					uriStr = new StringBuilder(epStr);

					// append the context string to url and also handle single
					// slash situations

					ctx = ctx.trim();
					// Joining examples: path /api/ with / stays /api/; /api/ with /v1 skips one
					// slash to give /api/v1; /api with v1 gains a slash to give /api/v1; /api with
					// / gives /api/.
					if (epStr.endsWith("/") && ctx.startsWith("/") && ctx.length() == 1) {
						// ignore cases where both the provider url and context
						// string end with / and context string is only /
					} else {
						// calculate the true start position in the context str
						// (in case of leading /)
						int startPos = 0;
						if (ctx.length() > 1) { // ignore if the context is just
							// a slash
							if (ctx.charAt(0) == '/') {
								startPos = (epHasSlash ? 1 : 0);
							} else if (!epHasSlash) {
								ctx = '/' + ctx; // need to add the missing
								// slash inorder to have a
								// valid URI
							}
						}
						uriStr.append(ctx.substring(startPos));
					}
					// A joined string that is not a valid URI is reported through 0300.0040.
					targetUri = new URI(uriStr.toString());
				} else {
					targetUri = ep.toURI();
				}
			}

		} catch (Exception e) {
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0040", new Object[] { ep, ctx, e.getMessage() }, e);
		}

		return targetUri;
	}

	CookieStore getCookieStore() {
		return httpClientContext.getCookieStore();
	}

	/**
	 * Returns the first cookie whose name matches exactly, case included, or null when none
	 * matches.
	 */
	Cookie findCookie(String name) {
		Cookie cookieToReturn = null;
		List<Cookie> cookies = getCookieStore().getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					cookieToReturn = cookie;
					break;
				}
			}
		}
		return cookieToReturn;
	}

	/**
	 * GET variant that can carry an entity; URI.create throws IllegalArgumentException on an
	 * invalid URI.
	 */
	private class HttpGetWithBody extends HttpEntityEnclosingRequestBase {

		public static final String METHOD_NAME = "GET";

		@Override
		public String getMethod() {
			return METHOD_NAME;
		}

		public HttpGetWithBody(String uri) {
			super();
			setURI(URI.create(uri));
		}
	}

	/**
	 * DELETE variant that can carry an entity, built the same way as the GET variant.
	 */
	private class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

		public static final String METHOD_NAME = "DELETE";

		@Override
		public String getMethod() {
			return METHOD_NAME;
		}

		public HttpDeleteWithBody(String uri) {
			super();
			setURI(URI.create(uri));
		}
	}
	
	/*
	 * Class to hold realm details like username and domain name for NTLM authentication.
	 */
	private class RealmDetails {
		private String domainName = null;
		private String userName = null;

		public String getDomainName() {
			return domainName;
		}

		public String getUserName() {
			return userName;
		}

		public void setDomainName(String domainName) {
			this.domainName = domainName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}
	}

	private void handleProxy() {

		// The bypass check below uses the provider URL from the connection configuration, not the
		// context property.
		ConnectionConfig connectionConfig = hcConnCfg.getConnConfig();
		HttpHost requestProxyHost = null;

		BaseWebProxy proxyHelper = null;
		String proxyAlias = getProxyAlias(connectionConfig);

		if (StringUtils.isNotBlank(proxyAlias)) {

			if (!ISProxySelector.bypassProxy(connectionConfig.getProviderUrl().getHost())) {
				proxyHelper = getProxyHelper(proxyAlias);
				requestProxyHost = proxyHelper.getProxyHost();
			} else {
				ConnectionFactoryLogger.getInstance().getLogger().info("0300.0136", new Object[] { proxyAlias, hcConnCfg.getAlias() });
			}
		}

		// True whenever either the newly resolved proxy or the cached one is non-null, so the
		// adapter is updated on every invoke that has or had a proxy and skipped only when both
		// are null.
		boolean changeInProxy = requestProxyHost != null || proxyHost !=null || requestProxyHost != null && !requestProxyHost.equals(proxyHost) || proxyHost != null && !proxyHost.equals(requestProxyHost);
		if(changeInProxy){
			//update the proxy in the httpclient
			hcClientAdapter.handleProxy(requestProxyHost);
			
			//if there is a proxy - update creds if there are any
			if(requestProxyHost != null){
				// Without stored credentials the provider is null and the context's credentials
				// and scheme registry are left as they were.
				CredentialsProvider proxyCredentialProvider = getProxyCredentialProvider(proxyHelper);
				if(proxyCredentialProvider != null){
					httpClientContext.setCredentialsProvider(proxyCredentialProvider);
					httpClientContext.setAuthSchemeRegistry(buildProxyAuthProviderRegistry());
				}
			} else { //no proxy configured, reset the auth cache, schemes and proxy auth state
				// Clears cached schemes and gives the proxy auth state attribute a fresh AuthState
				// so a previous proxy's login is not reused.
				httpClientContext.setAuthCache(null);
				httpClientContext.setAuthSchemeRegistry(null);				
				httpClientContext.setAttribute("http.auth.proxy-scope", new AuthState());
			}
			
			//cache proxyhost
			proxyHost = requestProxyHost;
		} 
	}
	
	
	/**
	 * Registers only Basic and NTLM, keyed by the scheme names of fresh instances, for proxy
	 * challenges.
	 */
	private Registry<AuthSchemeProvider> buildProxyAuthProviderRegistry(){
		RegistryBuilder<AuthSchemeProvider> registryBuilder = RegistryBuilder.<AuthSchemeProvider>create();
		//register basic and ntlm schemes
		registryBuilder.register(new BasicScheme().getSchemeName(), new BasicSchemeFactory());
		registryBuilder.register(new NTLMScheme().getSchemeName(), new NTLMSchemeFactory());
		return registryBuilder.build();		
	}

	// Method to get the proxy alias, first preference is given to the proxy server alias specified at connection definition
	// If the proxy alias from connection definition is empty then default proxy is picked.
	private String getProxyAlias(ConnectionConfig connConfig) {
		// When no alias is set here, the default HTTP alias is tried, then the HTTPS one only if
		// the HTTP alias is null; either is used only when enabled, otherwise the blank alias
		// means no proxy.
		String proxyAlias = connConfig.getWebproxyAlias();
		if (StringUtils.isBlank(proxyAlias)) {
			String defAlias = ISProxyManager.getDefaultHTTPProxyAlias();
			if (defAlias == null) {
				defAlias = ISProxyManager.getDefaultHTTPSProxyAlias();
			}
			if (ISProxyManager.isProxyEnabled(defAlias)) {
				proxyAlias = defAlias;
			}
		}
		return proxyAlias;
	}

	// Method to get the web proxy with the details of the given alias loaded
	private BaseWebProxy getProxyHelper(String aliasName) {
		// A web proxy that cannot load details for the alias is reported with code 0300.0051.
		BaseWebProxy proxyHelper = hcConnCfg.getWebProxy();
		if (proxyHelper == null) {
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0051", new Object[] { this.hcConnCfg.getAlias(), aliasName });
		}
		if (!proxyHelper.loadProxyDetails(aliasName)) {
			ConnectionFactoryLogger.getInstance().raiseException("0300.0051", new Object[] { this.hcConnCfg.getAlias(), aliasName });
		}
		return proxyHelper;
	}

	/**
	 * Builds NTCredentials from the user name split by populateRealmDetails, using the proxy host
	 * name as workstation. The scope pins host and port, uses the domain as realm (null means any
	 * realm) and accepts any scheme, so the same credentials serve both Basic and NTLM.
	 */
	private CredentialsProvider getProxyCredentialProvider(BaseWebProxy proxyHelper) {
		CredentialsProvider credsProvider = null;
		UsernamePasswordCredentials creds = proxyHelper.getCreds();
		if (creds != null) {
			credsProvider = new BasicCredentialsProvider();
			RealmDetails realm = populateRealmDetails(proxyHelper);

			Credentials genCreds = new NTCredentials(realm.getUserName(), creds.getPassword(), proxyHelper.getProxyHost().getHostName(), realm.getDomainName());
			
			//the auth scope matches any scheme on the proxy host
			AuthScope genScope = new AuthScope(proxyHelper.getProxyHost().getHostName(), proxyHelper.getProxyHost().getPort(), realm.getDomainName(), AuthScope.ANY_SCHEME);
			credsProvider.setCredentials(genScope, genCreds);
		}

		return credsProvider;
	}

	private RealmDetails populateRealmDetails(BaseWebProxy proxyHelper) {
		String proxyName = proxyHelper.getCreds().getUserName();
		String separator = "\\";
		String[] tokenizedProxyUserName = proxyName.split(Pattern.quote(separator));
		String domainName = null;
		String userName = null;
		RealmDetails realm = new RealmDetails();
		if (tokenizedProxyUserName.length == 2) {
			domainName = tokenizedProxyUserName[0];
			userName = tokenizedProxyUserName[1];
		} else if (tokenizedProxyUserName.length == 1) {
			userName = tokenizedProxyUserName[0];
		} else {

			ConnectionFactoryLogger.getInstance().raiseException("0300.0129", new Object[] { this.getProxyAlias(this.hcConnCfg.getConnConfig()) });
		}
		realm.setDomainName(domainName);
		realm.setUserName(userName);
		return realm;
	}
	
	/**
	 * Resolves the Location host through DNS. Site-local, loopback, wildcard, link-local and
	 * multicast addresses all count as local. A relative Location is resolved against the
	 * context's current target host.
	 */
	private boolean isRedirectToLocal(HttpResponse response) throws UnknownHostException, MalformedURLException {
		Header locationHeader = response.getFirstHeader("location");
		if (locationHeader == null) {
			return false;
		}
		String location = locationHeader.getValue();

		String msg = "A redirect request was sent with location header as: " + location;
		ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0139", new Object[] { msg });
		try {
			// The Location is resolved against the target host, so a relative Location points back
			// at that host and counts as local whenever the target itself resolves to a local
			// address. An absolute Location replaces the host. The second lookup takes a literal
			// address and needs no DNS.
			String requestAddress = InetAddress.getByName(new URL(new URL(httpClientContext.getTargetHost().toURI()), location).getHost()).getHostAddress();
			InetAddress inetAddress = InetAddress.getByName(requestAddress);
			return (inetAddress.isSiteLocalAddress() || inetAddress.isLoopbackAddress() || inetAddress.isAnyLocalAddress() || inetAddress.isLinkLocalAddress() || inetAddress.isMulticastAddress());

		} catch (UnknownHostException e) {
			throw e;
		} catch (MalformedURLException e) {
			throw e;
		}
	}
	
private void validateLocalRedirect(HttpResponse response) throws UnknownHostException, MalformedURLException, Exception {
        // Defaults to true, so local redirect targets are rejected only when
        // watt.wst.privateip.allowRedirect is set to false.
        boolean isPrivateIpAllowed = Config.getBooleanProperty(true, "watt.wst.privateip.allowRedirect");
        if (!isPrivateIpAllowed && isRedirectToLocal(response)) {
            String errorMessage = ConnectionFactoryLogger.getInstance().getResourceMessage("0300.0152", null);
            throw new Exception(errorMessage);
        }
    }
 

}
