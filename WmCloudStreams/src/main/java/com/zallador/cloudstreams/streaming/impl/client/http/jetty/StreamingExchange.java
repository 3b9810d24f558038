/*
 * Turns Jetty response and request callbacks for one subscriber's channel into events on an
 * EventBus, and into aborts of the underlying request. Each callback first stores the Jetty
 * request it was given, because stop() and setError() abort through that field. Status and failure
 * callbacks post status or error events. onResponseContent decodes each body chunk and runs it
 * through the inherited attribute-extraction and pre/post-processing steps, whose process() step
 * posts the event. Errors are recorded and end the exchange, except that authentication failures
 * on asynchronous requests go through the configured retry algorithm, which refreshes credentials
 * and resends.
 */
package com.zallador.cloudstreams.streaming.impl.client.http.jetty;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.client.ClientOptions;
import com.zallador.cloudstreams.streaming.api.client.StringMessage;
import com.zallador.cloudstreams.streaming.api.client.security.IAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.ICredential;
import com.zallador.cloudstreams.streaming.api.config.ErrorEventEsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.config.listener.errorhandler.HTTPListenerErrorData;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.Attribute;
import com.zallador.cloudstreams.streaming.api.events.Event;
import com.zallador.cloudstreams.streaming.api.events.EventBus;
import com.zallador.cloudstreams.streaming.api.events.ListenerErrorEvent;
import com.zallador.cloudstreams.streaming.api.events.http.HttpClientErrorEvent;
import com.zallador.cloudstreams.streaming.api.events.http.HttpConnectionErrorEvent;
import com.zallador.cloudstreams.streaming.api.events.http.HttpResponseContentEvent;
import com.zallador.cloudstreams.streaming.api.events.http.HttpResponseStatusEvent;
import com.zallador.cloudstreams.streaming.api.exceptions.ConnectionException;
import com.zallador.cloudstreams.streaming.api.exceptions.EmptyException;
import com.zallador.cloudstreams.streaming.api.exceptions.StreamingException;
import com.zallador.cloudstreams.streaming.impl.client.AbstractChannelListener;
import com.zallador.cloudstreams.utils.retry.IRetryAlgorithm;
import com.zallador.cloudstreams.utils.retry.RetryException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;

public class StreamingExchange extends AbstractChannelListener implements
         ICloudStreamsLogger {
   
   /**
    * Subscriber name stamped on every event this exchange posts, so handlers can pick out their
    * own.
    */
   String subscriber;
   JettyHttpClient client;
   /**
    * Latest request handed to a callback. It stays null until the first callback runs, and stop()
    * aborts through it.
    */
   Request request = null;
   Response response;
   EventBus bus;
   Boolean eventTriggered = Boolean.FALSE;
   
   /**
    * Last error passed to setError, read back through getError.
    */
   Throwable error;
   
   public StreamingExchange(String subscriber,EventBus bus,JettyHttpClient client) {
      this.bus = bus;
      this.subscriber = subscriber;
      this.client = client;
   }
   
   /**
    * Posting is skipped when no bus was supplied, so a null bus silently drops status, content and
    * error events.
    */
   protected <T extends Event> void postEvent(T evt) {
      if (bus != null)
         bus.post(evt);
   }

   // ===========================================================================
   // Callback for collecting response headers
   // ===========================================================================

   protected void onResponseBegin(Response res,Request request,final AbstractJettyRequest channelReq) {
	   
      // Interested in the status and error situations only..
      this.request = request;
      int status = res.getStatus();
      String reason = res.getReason();
      ClientOptions opts = client.getClientOpts();
      
      // Authentication is tested before the generic 4xx/5xx check, so a 401 never becomes a
      // ConnectionException. A status 200 whose reason contains "Unauthorized" in any case also
      // takes this branch.
      if (isAuthenticationError(status,reason)) {
    	//refresh session in async mode
    	if(opts.isAsyncRequest()){
	    	 // When the request is asynchronous but no retry algorithm is configured, the
	    	 // authentication error is neither recorded nor aborted here.
	    	 IRetryAlgorithm retry = opts.getRetryAlgorithm();
	    	 if(retry != null){
	    		 try {
	   				retry.retry(
	   							new Callable<Object>() {
	   								// Each attempt first aborts the current request with
	   								// EmptyException, which onResponseFailure does not report. It
	   								// then refreshes the credential provider if one is set and
	   								// resends the same channel request through the client.
	   								public Object call() throws Exception {
	   									//If the session is invalid then immediately stop the session
	   									channelReq.stop(new EmptyException());
	   									
	   									//now let refresh_retry policy to do the session refresh and trigger the request
	   									//by calling send(channelReq)
	   									ClientOptions opts = client.getClientOpts();
	   									IAuthnProvider<? extends ICredential> authnProvider = opts.getAuthnProvider();
	   									if(authnProvider != null){
	   										authnProvider.refresh();
	   									}
	   									client.send(channelReq);
	   								    //Now let the listener restart, since its stopped at first.
	   									return null;
	   								}
	   							});
	   		} catch (RetryException e) {
	   			// Reached when the retry algorithm gives up; recording the error also aborts the
	   			// request.
	   			setError(e);
	   		}
    	 }
	   }else{
		   // Synchronous requests get no refresh: the 401 is logged and recorded as a
		   // StreamingException, which aborts the request.
		   String message = STREAMING_LOG_RES.newMessage("0103.0069", new Object[]{status, reason})
					 .getMessage();
	   	   streamingLogger.trace("0103.0069", new Object[]{status, reason});
	       setError(new StreamingException(message));
	   	} 
     } else if( 
    		  isHttpError(status)) {
         // Connections errors...
         setError(new ConnectionException(STREAMING_LOG_RES.newMessage("0103.0067", new Object[]{status, reason})
                 .getMessage()));
      }
   }
   /**
    * If any error occurs while connecting/at client side, 
    * then call the global error callback if enabled.
    */
   protected void onResponseFailure(Response res, Throwable failure,Request request) {
	   
	   this.request = request;
	      
	      // Interested in the status and error situations only..
	      int status = res.getStatus();
	      String reason = res.getReason();
	      // The version may be absent, in which case an empty string is logged.
	      String version = res.getVersion() != null ? res.getVersion().toString() : "";
	      
	      streamingLogger.trace("0103.0073", new Object[]{status, reason,
			         version});
	      // The client error event is posted for every failure, EmptyException aborts included;
	      // only the listener error callback below is filtered.
	      postEvent(new HttpClientErrorEvent(subscriber, failure));
	      ErrorEventEsbServiceDestination errorHandler = (ErrorEventEsbServiceDestination)client.getClientOpts()
	    		  							.get("errorCallbackConfig");
	      // EmptyException marks aborts this class starts itself, after a synchronous success or
	      // inside the auth retry, so those are not reported as listener errors. The callback also
	      // needs an errorCallbackConfig entry whose handler is enabled.
	      boolean handleError = !(failure instanceof EmptyException) 
										  		 && errorHandler != null
										  		 && errorHandler.isErrorHandlerEnabled();
	      if(handleError){	   
	    	  setError(failure);		 
	    	  HTTPListenerErrorData listenerErrorData = new HTTPListenerErrorData(client, subscriber, status, failure);
	    	  ListenerErrorEvent listenerError = new ListenerErrorEvent(subscriber, ClientType.HTTP, listenerErrorData);
	    	  // Posted to the client's own bus, not to this exchange's bus field.
	    	  client.getBus().post(listenerError);
	        
	      }
   }

   protected void onResponseSuccess(Response res,Request request) {
	      // Interested in the status and error situations only..
	      this.request = request;
	      int status = res.getStatus();
	      String reason = res.getReason();
	      String version = res.getVersion() != null ? res.getVersion().toString() : "";
	      
	      streamingLogger.trace("0103.0073", new Object[]{status, reason,
	         version});
	      
	      HttpResponseStatusEvent.StatusMessage msg = new HttpResponseStatusEvent.StatusMessage(status, reason, version);
	      postEvent(new HttpResponseStatusEvent(msg, subscriber));
	      ClientOptions opts = client.getClientOpts();
	      // A synchronous request is finished once its response succeeds, so the exchange aborts
	      // it with EmptyException. Asynchronous requests stay open for further content.
	      if(!opts.isAsyncRequest()){
	    	 //All the request has been streamed for this channel request, no need to keep it open.
	    	 stop(new EmptyException());
	      }
   }

   protected void onResponseContent(Response res, ByteBuffer content,Request request) {
	  this.request = request;
	  String data = "";
	  try {
			// the readable part of the buffer only; Jetty 12 hands out direct and read-only buffers
			byte[] bytes = new byte[content.remaining()];
			// duplicate() copies the remaining bytes without moving the original buffer's
			// position, and works on direct or read-only buffers that expose no array.
			content.duplicate().get(bytes);
			data = new String(bytes, "UTF-8");
	  } catch (UnsupportedEncodingException e1) {
		 // Every Java platform must support UTF-8, so this path is not expected. If it ran, data
		 // would stay empty and be skipped below.
		 e1.printStackTrace();
	  }
	  streamingLogger.trace("0103.0071", data);
  	  // Empty chunks produce no event.
  	  if(StringUtils.isNotEmpty(data)){
	      HttpResponseContentEvent event =  new HttpResponseContentEvent(new StringMessage(data), subscriber);
	      event.setEndpoint(client.getClientOpts().getEndpoint());
	      event.setAttributeExtractor(client.getClientOpts().getEventAttributeExtractor());
	      event.setPreprocessors(client.getClientOpts().getEventPreProcessors());
	      event.setPostprocessors(client.getClientOpts().getEventPostProcessors());
	      // Attributes stay null when no extractor is configured, and the later steps receive that
	      // null.
	      Map<String, Attribute> attributes = null;
	      if(event.getAttributeExtractor() != null){
	    	  attributes = extractAttributes(event);
	      }
	      if(null != event.getPreprocessors()){
	    	  // With preprocessors, the event is posted and postprocessed only if preprocess
	    	  // returns true. Without them, it is posted and no postprocessing runs.
	    	  if(preprocess(attributes, event)){
		    	  process(attributes, event);
		    	  postprocess(attributes, event);
		      }
	      }else{
	    	  process(attributes, event);
	      }
  	   }
   }
   protected void onRequestFailure(Request rq, Throwable failure,Request request) {
      this.request = request;
	  // A request-level failure is posted as a connection error and then recorded, which also
	  // aborts the request.
	  postEvent(new HttpConnectionErrorEvent(subscriber, failure));
      setError(failure);
   }
   
   private boolean isAuthenticationError(int status, String reason){
	   // For example, 403 with reason "Forbidden" gives false, while 200 with reason
	   // "UNAUTHORIZED" gives true, because the reason is lowercased first.
	   return (status == 401 || (reason != null && reason.toLowerCase().contains("unauthorized")));
   }
   
   private boolean isHttpError(int status) {
	  // Inclusive 400–599 range: 404 and 503 count as errors, 399 and 600 do not.
	  return (status >= 400 && status <= 499)
			  || (status >= 500 
			  && status <= 599);  
   }
  
   /**
    * Every recorded error also ends the exchange by aborting the current request. A later call
    * overwrites the earlier error.
    */
   private void setError(Throwable t) {
      this.error = t;
      stop(t);
   }

   public Throwable getError() {
      return error;
   }
   
   public void stop(Throwable t){
	   // Aborts the most recently stored request with t as the cause. The field is null until some
	   // callback has stored a request.
	   request.abort(t);
   }
	@Override
	public void process(Map<String, Attribute> attributes, Event event) {
		// In this class, the processing step of the inherited pipeline only posts the event to
		// this exchange's bus.
		postEvent(event);
	}

	@Override
	public String getMessageContent(Event event) {
		// Valid only for events whose message is a StringMessage, which is what the content events
		// built in onResponseContent carry.
		return ((StringMessage)event.getMessage()).getContent();
	}

}
