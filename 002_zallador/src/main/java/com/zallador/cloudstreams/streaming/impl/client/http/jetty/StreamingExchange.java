/*
 * Receives the Jetty response and request callbacks for one subscriber's streaming request and
 * turns them into events on the bus: status events on success or failure, content events for each
 * non-empty chunk, and connection-error events on request failure. Each callback first stores the
 * request it is given, and stop aborts that stored request, so stop works only after some callback
 * has run. Authentication failures on async requests are retried through the configured retry
 * algorithm; other 4xx/5xx statuses, and authentication failures on sync requests, record an error
 * that getError exposes and abort the request.
 */
package com.zallador.cloudstreams.streaming.impl.client.http.jetty;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.client.ClientOptions;
import com.zallador.cloudstreams.streaming.api.client.StringMessage;
import com.zallador.cloudstreams.streaming.api.client.security.IAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.ICredential;
import com.zallador.cloudstreams.streaming.api.events.Event;
import com.zallador.cloudstreams.streaming.api.events.EventBus;
import com.zallador.cloudstreams.streaming.api.events.http.HttpConnectionErrorEvent;
import com.zallador.cloudstreams.streaming.api.events.http.HttpResponseContentEvent;
import com.zallador.cloudstreams.streaming.api.events.http.HttpResponseStatusEvent;
import com.zallador.cloudstreams.streaming.api.exceptions.ConnectionException;
import com.zallador.cloudstreams.streaming.api.exceptions.StreamingException;
import com.zallador.cloudstreams.utils.retry.IRetryAlgorithm;
import com.zallador.cloudstreams.utils.retry.RetryException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.http.HttpVersion;

/**
* Contains logic for dealing with a response from the streaming feed. A response from the streaming feed can be one of the following:<br>
*      - http status along with request details<br>
*      - content of a full batch of messages<br>
*      - http state failure along with exception details<br>
*      - http error such as disconnection<br>
*
*/
public class StreamingExchange implements ICloudStreamsLogger
{
	String subscriber; 
	JettyHttpClient client;
	/**
	 * Stays null until a callback sets it; stop dereferences it.
	 */
	Request request = null;
	Response response;
	EventBus bus;
	Boolean eventTriggered = false;
    /**
     * Set through setError, which also aborts the request; read by callers through getError.
     */
    Throwable error;

	public StreamingExchange(String subscriber, EventBus bus, JettyHttpClient client){
		this.bus = bus;
		this.subscriber = subscriber;
		this.client =client;
	}


	/**
	 * Without a bus, events are dropped rather than failing.
	 */
	protected <T extends Event> void postEvent(T evt) {
		if (bus != null) {
			bus.post(evt);
		}
	}

	protected void onResponseBegin(final Response res, final Request request, final AbstractJettyRequest channelReq) {
		this.request=request;
		int status = res.getStatus();
		String reason = res.getReason();

		ClientOptions opts = this.client.getClientOpts();
		// Checks if authentication failure occurred if yes then retries based on Retry options
		if (this.isAuthenticationError(status, reason)) {
			// Async requests retry the authentication. Sync requests fail at once with a
			// StreamingException.
			if (opts.isAsyncRequest()) {
				IRetryAlgorithm retry = opts.getRetryAlgorithm();
				if(retry!=null){
					try {
						// Each attempt stops the current channel request, refreshes credentials if
						// a provider is configured, and sends the same request again. A
						// RetryException from the algorithm becomes the recorded error.
						retry.retry(new Callable<Object>() {
							public Object call() throws Exception {
								channelReq.stop(new Exception());
								ClientOptions opts = client.getClientOpts();
								IAuthnProvider<? extends ICredential> authnProvider = opts.getAuthnProvider();
								if (authnProvider != null)
									authnProvider.refresh();
								client.send(channelReq);
								return null;
							}
						});
					}
					catch (RetryException e) {
						setError(e);
					}
				}
			}
			else {
				String message = STREAMING_LOG_RES.newMessage("0103.0069", new Object[]{status, reason}).getMessage();
				streamingLogger.trace("0103.0069", new Object[]{status, reason});
				setError(new StreamingException(message));
			}
		}
		else if (isHttpError(status)) {
			// Covers 4xx/5xx statuses that are not authentication errors. For example, 403 gives a
			// ConnectionException, while 401 took the branch above and 302 sets nothing.
			setError(new ConnectionException(STREAMING_LOG_RES.newMessage("0103.0067", new Object[]{status, reason}).getMessage()));			
		}
	}

	protected void onResponseFailure(final Response res, Request request) {
		this.request=request;
		int status = res.getStatus();
		String reason = res.getReason();
		// A response without a version reports an empty version string.
		String version = (res.getVersion()!=null) ? res.getVersion().toString() : "";
		streamingLogger.trace("0103.0073", new Object[]{status, reason, version});
		HttpResponseStatusEvent.StatusMessage msg = new HttpResponseStatusEvent.StatusMessage(status, reason, version);
		postEvent(new HttpResponseStatusEvent(msg, subscriber));
	}

	protected void onResponseSuccess(final Response res, Request request) {
		this.request=request;
		int status = res.getStatus();
		String reason = res.getReason();
		HttpVersion version = res.getVersion();
		String versionText = (version!=null) ? version.toString() : "";
		streamingLogger.trace("0103.0073", new Object[]{status, reason, versionText});
		HttpResponseStatusEvent.StatusMessage msg = new HttpResponseStatusEvent.StatusMessage(status, reason, versionText);
		postEvent(new HttpResponseStatusEvent(msg, subscriber));
		ClientOptions opts = this.client.getClientOpts();
		
		// Sync requests end the exchange after the first successful response by aborting the
		// stored request.
		if(!opts.isAsyncRequest()) {
			this.stop(new Exception());
		}
		
	}

	// Retrieve the bytes in the content and send it to interested handlers
	protected void onResponseContent(Response res, ByteBuffer content, Request request) {
		this.request=request;
		String data="";
		try {
			// Reads through a duplicate, so the position of Jetty's content buffer is not
			// advanced. Each chunk is decoded as UTF-8 on its own.
			byte[] bytes = new byte[content.remaining()];
			content.duplicate().get(bytes);
			data = new String(bytes,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		streamingLogger.trace("0103.0071", data);
		// Empty chunks are logged but produce no content event.
		if (StringUtils.isNotEmpty(data)) {
			HttpResponseContentEvent event = new HttpResponseContentEvent(new StringMessage(data), subscriber);
			event.setEndpoint(client.getClientOpts().getEndpoint());
			postEvent(event);
		}
	}

	// in case of http disconnect
	protected void onRequestFailure(Request rq, Throwable failure, Request request){
		// Stores the third argument, not rq, as the request that stop will abort.
		this.request=request;
		postEvent(new HttpConnectionErrorEvent(subscriber, failure));
		setError(failure);

	}

	private boolean isAuthenticationError(int status, String reason) {
		// Matches the reason case-insensitively, so a reason containing "Unauthorized" counts even
		// when the status is not 401.
		return (status==401) || (reason!=null && reason.toLowerCase().contains("unauthorized"));
	}

	private boolean isHttpError(int status) {
		// Together the two ranges are 400 to 599 inclusive.
		return ((status>=400) && (status<=499)) || ((status>=500) && (status<=599));
	}
	
	/**
	 * Records the error before aborting, so getError returns it even while the abort runs.
	 */
	private void setError(Throwable t) {
		this.error=t;
		this.stop(t);
	}
	
	public Throwable getError() {
		return this.error;
	}

	public void stop(Throwable t) {
		request.abort(t);
	}

}
