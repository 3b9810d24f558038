/*
 * Sends one HTTP request per channel subscription through a Jetty client and passes its response
 * events to a StreamingExchange. invoke aborts any earlier request, then has createRequest build a
 * new one from the client options and the channel: the endpoint with its query values re-encoded,
 * the method, content type, body, timeout and an optional Authorization header. A task then sends
 * the request and waits for the response to begin. In synchronous mode that task runs on the
 * caller's thread and, once a response has begun without error, switches the shared options to
 * asynchronous and invokes again. In asynchronous mode the task runs on the options' executor or
 * on a new thread.
 */
package com.zallador.cloudstreams.streaming.impl.client.http.jetty;

import com.zallador.cloudstreams.config.oauth.RequestInfo;
import com.zallador.cloudstreams.streaming.api.client.ClientOptions;
import com.zallador.cloudstreams.streaming.api.client.request.DefaultChannel;
import com.zallador.cloudstreams.streaming.api.client.security.IAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.ICredential;
import com.zallador.cloudstreams.streaming.api.events.EventBus;
import com.zallador.cloudstreams.streaming.api.exceptions.StreamingException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Wrapper class for Jetty HTTP messages.
 * Instances are created by ChannelSubscriber classes.
 */
public class ChannelRequest extends AbstractJettyRequest {

	public static final String CONTENT_TYPE = "Content-Type";
	
	private Request request;
	
	EventBus bus;
	String subscriber;
	Throwable error;
	JettyHttpClient client;
	/**
	 * Set to this object in invoke so the response-begin listener can pass the wrapper to the
	 * exchange.
	 */
	AbstractJettyRequest channelReq = null;
	int timeCounter = 0;
	
	/**
	 * Creates a request for the given subscriber and channel.
	 */
	public ChannelRequest(String subscriberName, DefaultChannel channel)
	{
		super(subscriberName, channel);
	}
	
	
	/**
	 * Invokes the channel request on the specified client.
	 * @param client
	 */
	@Override
	public void invoke(JettyHttpClient client)
	{
		this.channelReq = this;
		this.client = client;
		// Released by the response-begin listener and made anew on each invoke, so listeners of an
		// earlier request cannot end a later wait.
		CountDownLatch latch = new CountDownLatch(1);

		try {
			// first cancel actual request if not null
			if (this.request != null)
			{
				this.stop(new Exception());
			}
			
			this.createRequest(client);
			
			final StreamingExchange exchange = new StreamingExchange(subscriber, bus, client);
			
			ClientOptions clientOpts = client.getClientOpts();
			Runnable runnable = new Runnable()
			{
				@Override
				public void run() 
				{
					try 
					{
						// The request field is read when each event fires, and every listener
						// forwards to the exchange; all of them are attached before send.
						ChannelRequest.this.request.onResponseBegin((res) -> {
							exchange.onResponseBegin(res, ChannelRequest.this.request, ChannelRequest.this.channelReq);
							latch.countDown();
						})
						.onRequestFailure((rq, failure) -> exchange.onRequestFailure(rq, failure, ChannelRequest.this.request))
						.onResponseSuccess((res) -> exchange.onResponseSuccess(res, ChannelRequest.this.request))
						.onResponseFailure((res, failure) -> exchange.onResponseFailure(res, ChannelRequest.this.request))
						.onResponseContent((res, content) -> exchange.onResponseContent(res, content, ChannelRequest.this.request))
						.send(new Response.CompleteListener () 
						{
							// Nothing to do on completion: outcomes already reach the exchange
							// through the listeners above, and send with a listener returns at
							// once.
							@Override
							public void onComplete(Result result) 
							{
							}
						});
						
						// wait for the response to begin, at most the read timeout
						boolean begun = latch.await(clientOpts.getReadTimeout(), TimeUnit.MILLISECONDS);
						
						// Example: with a read timeout of 30000 ms and no response begun, await
						// returns false after 30000 ms and a TimeoutException is raised; an error
						// the exchange recorded comes first.
						Throwable err = exchange.getError();
						if (err == null && !begun)
							err = new TimeoutException("No response began within the read timeout");
						if (err != null)
						{
							final StreamingException ex;
							if (err instanceof StreamingException)
								ex = (StreamingException) err;
							else
								ex = new StreamingException(err);
							throw ex;
						}
						else if (!clientOpts.isAsyncRequest())
						{
							// resend the request asynchronously
							streamingLogger.debug( "0103.0068" );
							// This changes the client's shared options, so the re-invoke and later
							// invokes with these options take the asynchronous branch; the
							// re-invoke aborts the request just sent and builds a new one.
							clientOpts.setAsyncRequest(true);
							ChannelRequest.this.invoke(client);
						}
					} 
					catch (Exception e) 
					{
						StreamingException ex = null;
						if (! (e instanceof StreamingException))
							ex = new StreamingException(e);
						else
							ex = (StreamingException) e;
						
						// On the async path this never reaches invoke's caller; it ends the
						// executor's or the plain thread's task.
						throw ex;
					} 
				
				};
			};
			
			// Asynchronous mode returns right after scheduling, so failures stay on that thread;
			// synchronous mode runs the task inline, and its exception reaches the catch below.
			if (clientOpts.isAsyncRequest())
			{
				ExecutorService execSvc = clientOpts.getExecutorService();
				if (execSvc != null)
					execSvc.execute(runnable);
				else
					new Thread(runnable).start();
			}
			else
				runnable.run();
		}
		catch (Exception e)
		{
			// An ExecutionException is logged and rethrown as its cause; a StreamingException
			// passes through unchanged, and anything else is wrapped with code 0103.0046.
			Throwable err = e;
			if (err instanceof ExecutionException)
				err = e.getCause();
			streamingLogger.error("0103.0046", err);
	
			final StreamingException ex;
			if (! (err instanceof StreamingException))
				ex = new StreamingException("0103.0046", err);
			else
				ex = (StreamingException) err;
			
			throw ex;
		}
			
	}
	
	/**
	 * Replaces the request field and sets bus and subscriber for the exchange, so it must run
	 * before the listeners are attached.
	 */
	private Request createRequest (JettyHttpClient client) throws MalformedURLException 
	{
		if (client == null)
			throw new IllegalArgumentException("JettyHttpClient parameter is required!");
		
		ClientOptions clientOpts = client.getClientOpts();
		String endpoint = clientOpts.getEndpoint();
		String encodedEndpoint = encodeEndpoint(endpoint);
		
		this.bus = client.getBus();
		this.subscriber = this.getSubscriberName();

		URI uri = URI.create(encodedEndpoint);
		this.request = client.getHttpClient().newRequest(uri);

		DefaultChannel channel = this.getChannel();
		String entity = channel.getEntity();
		
		this.request.method(channel.getMethod().name());  
		this.request.header(HttpHeader.CONTENT_TYPE, channel.getContentType());
		this.request.content(new StringContentProvider(entity));
		this.request.timeout(clientOpts.getReadTimeout(), TimeUnit.MILLISECONDS);
		
		// Authorization comes last because the provider sees this already-filled request through
		// JettyRequestInfo; a null or empty header value adds nothing.
		IAuthnProvider<? extends ICredential> authnProvider = clientOpts.getAuthnProvider();
		
		if (authnProvider != null)
		{
			RequestInfo reqInfo = new JettyRequestInfo(this.request);
			String authzHdr = authnProvider.getAuthorizationHeader(reqInfo);
			
			if (StringUtils.isNotEmpty(authzHdr))
				this.request.header( HttpHeader.AUTHORIZATION, authzHdr);
		}
		
	    return request;
	}

	@Override
	public void stop(Throwable ex) 
	{
		// Needs an earlier invoke, since only createRequest sets request.
		request.abort(ex);
	}
	
	private static String encodeEndpoint(String endpoint) throws MalformedURLException {
		// The parameters of the end point URLs may contain special characters. Let's encode those too for the destinations
		StringBuilder sb = new StringBuilder();

		// The URL becomes (url, key-value pairs)
		if (endpoint.contains("?")) {
			URL url = new URL(endpoint);
			
			String query = url.getQuery();
			String host = endpoint.substring(0, endpoint.indexOf("?"));
			sb.append(host).append("?");

			
			String encodedQueryStr = null;
			
			// For each parameter, let's encode its value. If it has no value, let's discard that parameter
			String[] parameters = query.split("\\&+");
			int count = 0;
			for (String param : parameters)
			{
				String[] qsParam = param.split("\\=+", 2);

				encodedQueryStr = qsParam.length > 1 && !qsParam[1].isEmpty() ? encode(qsParam[1]) : null;

				if (encodedQueryStr != null) {
					if (count>0) sb.append("&");
					sb.append(qsParam[0]).append("=").append(encodedQueryStr);
					count++;
				}
				
			}
			return sb.toString();

		}

		// The URL is identical to the end point
		return endpoint;
	}

	
	/**
	 * Encodes the string using UTF-8 encoding
	 * @param strToEncode
	 * @return
	 */
	private static String encode(String strToEncode) throws StreamingException
	{
		String encodedString = null;
		final String ENCODING = "UTF-8";
		
		try 
		{
			// A URIException becomes a StreamingException with message 0503.0225 naming the value
			// and the charset.
			encodedString = URIUtil.encodeWithinQuery(strToEncode, ENCODING);
			STREAMING_LOG_RES.logger().debug( "0503.0260", new String[] {"Encoded parameter before applying extra encoding: " + encodedString} );

			// URIUtil.encode function of httpClient does not handle encoding of certain character, so we are supplying it separately
			encodedString = applyExtraEncoding(encodedString);
			STREAMING_LOG_RES.logger().debug( "0503.0260", new String[] {"Encoded parameter after applying extra encoding: " + encodedString} );
			
			return encodedString;
			
		} catch (URIException e1) {
			String msg = STREAMING_LOG_RES
					.newMessage("0503.0225", new Object[] { strToEncode, ENCODING, e1.getLocalizedMessage() }).getMessage();
			throw new StreamingException(msg);
		}
	}
	
	private static String applyExtraEncoding(String encodedStr)
	{
		// Keys are quoted so they match literally; the order does not matter because no
		// replacement text contains a key character.
		for(Map.Entry<String, String> entry : getAdditionalEncoding().entrySet())
		{
			encodedStr = encodedStr.replaceAll(Pattern.quote((String) entry.getKey()), (String)entry.getValue());
		}
		
		return encodedStr;
	}
	
	//TODO: Add other special characters here
	private static Map<String, String> getAdditionalEncoding()
	{
		Map<String, String> extraEncoding = new HashMap<String, String>();
		extraEncoding.put("'", "%27");
		extraEncoding.put(",", "%2C");
		
		return extraEncoding;
	}
}
