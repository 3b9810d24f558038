/*
 * Runs a local HTTP server that stands in for a native CloudStreams service in tests. The
 * constructor builds a LocalTestServerRequestHandler whose registerHandlers hook puts one handler
 * on the inherited localServer at WEB_CONTEXT, and startProvider and stopProvider call its
 * register and unregister. Each request is checked against the expected body, then answered with
 * the given status, headers, buffered entity and cookies, and serviceInvocationCount goes up by
 * one.
 */
package com.zallador.cloudstreams;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.impl.BaseHCRuntime;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;

/**
 * Local test server that mocks a native CloudStreams service.
 * 
 */
public class CloudStreamsNativeServiceProvider extends BaseHCRuntime {

	/**
	 * Handler serving WEB_CONTEXT.
	 * 
	 */
	LocalTestServerRequestHandler serviceHandler = null;

	/**
	 * Context path served by the mock provider.
	 */
	public static final String WEB_CONTEXT = "/cloudstreams/";

	public CloudStreamsNativeServiceProvider(int responseCode, HttpEntity responseEntity) {
		// Passing a null request entity turns off the body check, and null headers and cookies add
		// nothing.
		this(responseCode, null, responseEntity, null, null);
	}

	public CloudStreamsNativeServiceProvider(int responseCode, HttpEntity responseEntity, Header[] headers) {
		this(responseCode, null, responseEntity, headers, null);
	}

	/**
	 * The anonymous handler classes capture these parameters, so each request gets the same canned
	 * answer.
	 */
	public CloudStreamsNativeServiceProvider(int responseCode, final HttpEntity requestEntity, final HttpEntity responseEntity, final Header[] responseHeaders, final Cookie[] cookies) {
		// Parameters used by the anonymous inner classes must be final.
		this.serviceHandler = new LocalTestServerRequestHandler(this) {
			@Override
			protected void registerHandlers()
			{
				CloudStreamsNativeServiceProvider.this.localServer.register(CloudStreamsNativeServiceProvider.WEB_CONTEXT, new HttpRequestHandler()
				{
					public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) throws HttpException, IOException
					{
						ConnectionFactoryLogger.getInstance().getLogger().infoString(CloudStreamsNativeServiceProvider.WEB_CONTEXT + " handler called");

						// Verify the received request body against the expected one.
						if (requestEntity != null && (request instanceof HttpEntityEnclosingRequest))
						{
							HttpEntity receivedEntity = ((HttpEntityEnclosingRequest)request).getEntity();
							// A request with no entity skips the comparison even when an expected
							// body was given.
							if (receivedEntity != null)
							{
								// EntityUtils.toString reads the expected entity's content on
								// every call, so a provider hit more than once needs a repeatable
								// request entity.
								String expectedString = EntityUtils.toString(requestEntity);
								String receivedString = EntityUtils.toString(receivedEntity);
								if (!expectedString.equals(receivedString))
									throw new RuntimeException("Expected: " + expectedString + ", but received: " + receivedString);
							}
						}

						if (responseHeaders != null)
							for (Header header : responseHeaders)
								response.addHeader(header);

						response.setStatusCode(responseCode);

						// BufferedHttpEntity keeps the content of a non-repeatable responseEntity
						// in memory, so the response can be written from it.
						HttpEntity bufEnt = new BufferedHttpEntity(responseEntity);
						response.setEntity(bufEnt);
						// The counter goes up before cookies are added, so it counts every request
						// that gets past the body check.
						CloudStreamsNativeServiceProvider.this.serviceInvocationCount++;

						// Add cookies
						if (cookies != null)
						{
							for (Cookie cookie : cookies)
							{
								// BasicClientCookie2 extends BasicClientCookie, so it must be
								// excluded here to reach the Set-Cookie2 branch. Other Cookie
								// types are dropped.
								if (cookie instanceof BasicClientCookie && !(cookie instanceof BasicClientCookie2))
									response.addHeader(new BasicHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue() + "; Path=\"" + CloudStreamsNativeServiceProvider.WEB_CONTEXT + "\"; Version=1"));
								else if (cookie instanceof BasicClientCookie2)
									response.addHeader(new BasicHeader("Set-Cookie2", cookie.getName() + "=" + cookie.getValue() + "; Path=\"" + CloudStreamsNativeServiceProvider.WEB_CONTEXT + "\"; Version=" + cookie.getVersion()));
							}
						}
					}

				});
			}
		};
	}

	public void startProvider() throws Exception {
		// Must be called before requests are sent, since the handler only serves once it is
		// registered.
		this.serviceHandler.register();
	}

	public void stopProvider() throws Exception {
		this.serviceHandler.unregister();
	}

	public URL getCloudStreamsEndpoint() throws MalformedURLException {
		return new URL(getProviderURL().toString() + CloudStreamsNativeServiceProvider.WEB_CONTEXT);
	}

	@Override
	public URL getRootEndpoint() throws MalformedURLException {
		return getProviderURL();
	}

}
