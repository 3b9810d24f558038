/*
 * Builds a Jetty HTTP request for one subscribed channel and sends it, handing response events to
 * a StreamingExchange that publishes them on the client's event bus. invoke first aborts any
 * earlier request held by this object. createRequest then sets the endpoint, with query values
 * re-encoded by encodeEndpoint, along with the method, content type, body, an optional
 * authorization header and the channel's custom headers. The send runs on the caller thread or,
 * for async options, on a pool or new thread, and waits until the response begins or the read
 * timeout passes. The request field is the shared state that stop aborts.
 */
package com.zallador.cloudstreams.streaming.impl.client.http.jetty;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.client.ClientOptions;
import com.zallador.cloudstreams.streaming.api.client.request.DefaultChannel;
import com.zallador.cloudstreams.streaming.api.client.request.Header;
import com.zallador.cloudstreams.streaming.api.client.security.IAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.ICredential;
import com.zallador.cloudstreams.streaming.api.events.EventBus;
import com.zallador.cloudstreams.streaming.api.exceptions.EmptyException;
import com.zallador.cloudstreams.streaming.api.exceptions.StreamingException;
import com.wm.util.Config;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.client.Result;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpHeader;

/*
* Channel request implementation using jetty library, this class knows how to make exact HTTP  requests, subscribe for events and process them when they arrive.
*/
public class ChannelRequest extends AbstractJettyRequest  {

	/**
	 * Compared case-insensitively in addCustomHeader, so a channel header with this name never
	 * overrides the content type taken from the channel.
	 */
	public static final String CONTENT_TYPE = "Content-Type";

	/**
	 * The current request; replaced on each createRequest and aborted by stop and by the next
	 * invoke.
	 */
	private Request         request;

	EventBus                bus;
	String                  subscriber;

	Throwable               error;
	JettyHttpClient        client;

	/**
	 * Set to this in invoke so the response-begin handler inside the anonymous Runnable can pass
	 * this request object to the exchange.
	 */
	AbstractJettyRequest    channelReq = null;
	int                     timeCounter = 0;

	public ChannelRequest(String subscriberName, DefaultChannel channel) {
		super(subscriberName, channel);
	}

	/*
	* Invoke the request (using asynch or not depending on the ClientOptions).
	*/
	public void invoke(JettyHttpClient client) {
		channelReq = this;
		this.client = client;
	    // Counted down only when the response begins, so the sending thread waits for the response
	    // headers, not for the whole streaming body.
	    final CountDownLatch latch = new CountDownLatch(1);
		try {
			// Aborts the request from a previous invoke before building a new one; this also
			// happens when the sync attempt below calls invoke again in async mode.
			if (request != null)
				stop(new EmptyException());

			createRequest(client);

			final StreamingExchange exchange = new StreamingExchange(subscriber, bus, client);

			final ClientOptions clientOpts = client.getClientOpts();

			Runnable runnable = new Runnable() {
				public void run() {
					try {
						// The handlers forward Jetty callbacks to the exchange; the response-begin
						// handler also releases the latch.
						Request configuredRequest = request.onResponseBegin(res -> {
							exchange.onResponseBegin(res, request, channelReq);
							latch.countDown();
						}).onRequestFailure((rq, failure) -> exchange.onRequestFailure(rq, failure, request));
						// Needed registration of response content handlers is ignored on Design Time. 
						if (Config.getBooleanProperty(true, "watt.wst.listener.subscribe")) {
							configuredRequest = configuredRequest
									.onResponseSuccess(res -> exchange.onResponseSuccess(res, request))
									.onResponseFailure((res, failure) -> exchange.onResponseFailure(res, failure, request))
									.onResponseContent((res, content) -> exchange.onResponseContent(res, content, request));
						}
						else {
							ICloudStreamsLogger.streamingLogger.debug("9999.9999", "Current Integration Server instance identified as IC Design-Time instance."
									+ "Response content handlers will not be registered");
						}		
						// The complete listener is empty; all outcome handling goes through the
						// handlers registered above.
						configuredRequest.send(new Response.CompleteListener() {
							@Override
							public void onComplete(Result result) {
							}
						});
						// Returns when the response begins or after the read timeout in
						// milliseconds; the boolean result is not checked, so the error check
						// below runs in both cases.
						latch.await(clientOpts.getReadTimeout(), TimeUnit.MILLISECONDS);
						// An error recorded by the exchange is rethrown as a StreamingException,
						// used as it is if it already is one.
						Throwable err = exchange.getError();
						if (err != null) {
							StreamingException ex;
							if (err instanceof StreamingException) {
								ex = ((StreamingException)err);
							} else {
								ex = new StreamingException(err);
							}
							throw ex;
						}
						// check if request was sent as a sync request
						if (!clientOpts.isAsyncRequest() && (Config.getBooleanProperty(true, "watt.wst.listener.subscribe"))) {
							// A sync request that got this far switches the options to async and
							// calls invoke again, which aborts the request just sent and sends a
							// new one from another thread.
							streamingLogger.debug("0103.0068");
							clientOpts.setAsyncRequest(true);
							invoke(client);
						}
						return;
					} catch (Exception e) {
						StreamingException ex=null;
						if(!(e instanceof StreamingException)) {
							ex = new StreamingException(e);
						}
						else {
							ex = (StreamingException)e;
						}
						throw ex;
					}
				}
			};
			// In async mode, exceptions thrown by the Runnable stay on the worker thread and never
			// reach the catch below; in sync mode they do.
			if (clientOpts.isAsyncRequest()) {
				ThreadPoolExecutor threadPoolExecutor = clientOpts.getThreadPoolExecutor();
				if (threadPoolExecutor != null) {
					threadPoolExecutor.execute(runnable);
				} else {
					Thread thread = new Thread(runnable);
					thread.start();
				}
			} else {
				runnable.run();
			}
		} catch (Exception e) {
			// Unwraps an ExecutionException to its cause before logging it and wrapping it with
			// message key 0103.0046.
			Throwable err = e;
			if (err instanceof ExecutionException) {
				err = e.getCause();
			}
			streamingLogger.error("0103.0046", err);
			StreamingException ex;
			if (!(err instanceof StreamingException)) {
				ex = new StreamingException("0103.0046", err);
			} else {
				ex = ((StreamingException)err);
			}
			throw ex;
		}
	}

	/*
	 * Create the request.
	 */
	private Request createRequest(JettyHttpClient client) throws MalformedURLException {
		if (client == null) {
			throw new IllegalArgumentException("JettyHttpClient parameter is required!");
		}
		ClientOptions   clientOpts = client.getClientOpts();

		String          endpoint = clientOpts.getEndpoint();
		// The endpoint is re-encoded before URI.create, which would reject unescaped characters in
		// the query.
		String encodedEndpoint = encodeEndpoint(endpoint);
		this.bus = client.getBus();
		this.subscriber = getSubscriberName();

		URI uri = URI.create(encodedEndpoint);
		this.request = client.getHttpClient().newRequest(uri);
		DefaultChannel channel = getChannel();
		String entity = channel.getEntity();
		this.request.method(channel.getMethod().name());
		// The content type comes from the channel itself, not from its header list.
		this.request.headers(x -> x.put(HttpHeader.CONTENT_TYPE,channel.getContentType()));
		this.request.body(new StringRequestContent(entity));

		IAuthnProvider<? extends ICredential> authnProvider = clientOpts.getAuthnProvider();
		if(authnProvider!=null) {
			// The provider gets a view of the request after the URI, method, content type and body
			// are set, but before the custom headers are added.
			String authzHdr = authnProvider.getAuthorizationHeader(new JettyRequestInfo(this.request));
			if (StringUtils.isNotEmpty(authzHdr)) {
				this.request.headers(x -> x.put(HttpHeader.AUTHORIZATION, authzHdr));
			}
		}

		// Added last; because headers put replaces a field of the same name, a custom
		// Authorization header replaces the provider's one.
		addCustomHeader(channel);
		return this.request;
	}

	private void addCustomHeader(DefaultChannel channel)
	{
		List<Header> headers = channel.getHeaders();
		if(headers!=null && headers.size() > 0 )
		{
			for(Header header : headers)
			{
				// Eliminate duplication of content-type header.
				// content type header is considered already while creating request.
				if(!header.getName().equalsIgnoreCase(CONTENT_TYPE))	
				this.request.headers(x -> x.put(header.getName(), header.getValue()));
			}
		}
	}

	@Override
	public void stop(Throwable t) {
		// No request is there to abort when createRequest failed before making one.
		if (this.request != null)
			this.request.abort(t);
	}


	private static String encodeEndpoint(String endpoint) throws MalformedURLException {
		StringBuilder sb = new StringBuilder();

		if (endpoint.contains("?")) {
			// URL.getQuery supplies only the query text, without any '#' fragment; an endpoint
			// that URL cannot parse throws MalformedURLException.
			URL url = new URL(endpoint);
			String query = url.getQuery();
			String host = endpoint.substring(0, endpoint.indexOf("?"));
			sb.append(host).append("?");

			String encodedQueryStr = null;
			String[] parameters = query.split("\\&+");
			int count = 0;
			for (String param : parameters) {
				if (count > 0) {
					sb.append("&");
				}

				// Only the first '=' separates name and value. A parameter without '=' is kept
				// as it is.
				String[] qsParam = param.split("\\=+", 2);
				if (qsParam.length < 2) {
					sb.append(param);
					count++;
					continue;
				}
				encodedQueryStr = encode(qsParam[1]);

				if (encodedQueryStr != null) {
					sb.append(qsParam[0]).append("=").append(encodedQueryStr);
					count++;
				}
			}

			return sb.toString();
		}

		return endpoint;
	}

	/**
	 * Encodes a value for the query part with UTF-8 and then applies applyExtraEncoding; a
	 * URIException becomes a StreamingException with message key 0503.0225.
	 */
	private static String encode(String strToEncode) throws StreamingException {
		String encodedString = null;
		final String ENCODING = "UTF-8";
		try {

			encodedString = URIUtil.encodeWithinQuery(strToEncode, ENCODING);
			STREAMING_LOG_RES.logger().debug("0503.0260", new String[]{"Encoded parameter before applying extra encoding: "+encodedString});
			encodedString = applyExtraEncoding(encodedString);
			STREAMING_LOG_RES.logger().debug("0503.0260", new String[]{"Encoded parameter after applying extra encoding: "+encodedString});
		} catch (URIException e) {
			String msg = STREAMING_LOG_RES.newMessage("0503.0225", new Object[] { strToEncode, ENCODING, e.getLocalizedMessage() }).getMessage();
			throw new StreamingException(msg);
		}

		return encodedString;
	}

	/**
	 * Additional encoding for single quote (%27) and comma (%2C).
	 */
	private static String applyExtraEncoding(String encodedStr) {
		for (Map.Entry<String, String> entry : getAdditionalEncoding().entrySet()) {
			// Pattern.quote makes each key match literally. Example: "a'b,c" becomes "a%27b%2Cc".
			encodedStr = encodedStr.replaceAll(Pattern.quote(entry.getKey()), entry.getValue());
		}
		return encodedStr;
	}

	private static Map<String, String> getAdditionalEncoding() {
		// A new map is built on every call; neither replacement contains the other's key, so
		// HashMap iteration order does not change the result.
		Map<String, String> extraEncoding = new HashMap<String, String>();
		extraEncoding.put("'", "%27");
		extraEncoding.put(",", "%2C");
		return extraEncoding;
	}

}
