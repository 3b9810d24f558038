/*
 * Reacts to the Bayeux meta-channel replies of one subscriber and keeps the shared CometdClient's
 * subscription flag, error state, retry counters and runtime state in step with them. Each
 * instance is bound to one event object, and its runtime type (handshake, connection or
 * subscription) selects the branches taken in onMessage. A successful handshake clears state, a
 * successful subscription marks the listener connected and closes any open recovery, every reply
 * is logged, and a failed reply goes through handleErrors. handleErrors records the error text and
 * then ignores it, resets the replay option and rehandshakes, retries by rehandshaking, or posts a
 * failure callback and stops the client once retries run out.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.google.common.base.Strings;
import com.zallador.cloudstreams.client.common.SubscriberRuntimeState;
import com.zallador.cloudstreams.client.common.SubscriberRuntimeStateContextFactory;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.client.TypedMessage;
import com.zallador.cloudstreams.streaming.api.config.ErrorEventEsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.config.listener.errorhandler.CometDListenerErrorData;
import com.zallador.cloudstreams.streaming.api.events.ConnectionEvent;
import com.zallador.cloudstreams.streaming.api.events.Event;
import com.zallador.cloudstreams.streaming.api.events.HandshakeEvent;
import com.zallador.cloudstreams.streaming.api.events.ListenerCallbackEvent;
import com.zallador.cloudstreams.streaming.api.events.MetaSubscriptionEvent;
import com.wm.util.Config;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.common.JettyJSONContextClient;

/**
 * Listener for CometD meta channel events (handshake, connect/disconnect, subscribe/unsubscribe).
 * Logs the events, drives the subscription after a handshake and handles error recovery.
 */
public class ChannelMetaEventListener implements ClientSessionChannel.MessageListener, ICloudStreamsLogger {


	/**
	 * Labels returned by getMetaEventLabel and written into the error log entries made in
	 * setErrorAndExceptionInClient.
	 */
	private static final String META_EVENT_LABEL_CONNECT = "CONNECT";
	private static final String META_EVENT_LABEL_DISCONNECT = "DISCONNECT";
	private static final String META_EVENT_LABEL_SUBSCRIBE = "SUBSCRIBE";
	private static final String META_EVENT_LABEL_UNSUBSCRIBE = "UNSUBSCRIBE";
	private static final String META_EVENT_LABEL_HANDSHAKE = "HANDSHAKE";
	
	
	/**
	 * SUCCESS and FAILURE are the status values passed to ListenerCallbackEvent; FAILURE_REASON is
	 * read from the "sfdc" ext map to extend the recorded error text.
	 */
	private static final String SUCCESS = "success";
	private static final String FAILURE = "failure";
	private static final String ERROR_RECOVERED_SUCCESSFULLY = "error recovered successfully";
	private static final String ERROR_RECOVERY_MAX_RETRIES_REACHED = "error recovery attempts reached maximum retries, disabling of listener initiated";
	private static final String SFDC_EXT = "sfdc";
	private static final String FAILURE_REASON = "failureReason";
	
	/**
	 * Its runtime type (HandshakeEvent, ConnectionEvent or MetaSubscriptionEvent) decides which
	 * branches, log keys and labels apply to each reply.
	 */
	Event<TypedMessage> event;
	/**
	 * Shared client whose subscribed flag, error, exception, retry counters and recovery context
	 * this listener reads and writes.
	 */
	CometdClient client = null;


	public ChannelMetaEventListener(Event<TypedMessage> evt) {
		this(evt, null);
	}
	
	


	public ChannelMetaEventListener(Event<TypedMessage> evt, CometdClient client) {
		this.event = evt;
		this.client = client;
	}
	
	/*
	 * This method is invoked for the meta channel messages this listener is registered on,
	 * e.g. when a handshake occurs or when a subscription is established.
	 */
	public void onMessage(final ClientSessionChannel channel, final Message message) {
		
		
		//HANDSHAKE meta event received in response from server
		if (this.metaHandshakeEvent() && message.isSuccessful()) {
			//handshake successful, reset subscription and error state
			client.setSubscribed(false);
			// With subscribed set to false and errors cleared, the subscribe step at the end of
			// onMessage can fire for this same handshake reply.
			client.setException(null);
			client.setError(null);
		}
		
		//successful subscription event
		if (message.isSuccessful() && event instanceof MetaSubscriptionEvent) {
			// Runtime state becomes CONNECTED on each successful subscription reply, including
			// after a recovery.
			client.setSubscriberRuntimeStateContext(SubscriberRuntimeStateContextFactory.get(SubscriberRuntimeState.CONNECTED,
                	"Listener is successfully subscribed to events. "));
			//subscription successful, now register for meta connects
			this.onSuccessfulSubscriptionAddMetaConnectListener();
			
			// Counters are reset here and not on a handshake, so retries counted during a recovery
			// carry over until a subscription actually succeeds.
			client.resetErrorRetryCount();
			client.resetRehandshakeRetryCount();
			
			// Posts a success callback only when a recovery context exists, that is, when this
			// subscription ends an earlier recovery.
			invokeCallbackServiceForSuccessfulErrorRecovery();
		}
		
		// Logging runs for every reply, successful or not, before any error handling.
		final String subscriberName = event.getSubscriber();
		handleMetaEventLogging(message, subscriberName);
		
		if (!message.isSuccessful()) {
			
			handleErrors(message, subscriberName);
		}
		
		//subscribe channel as a part of handshake
		if (client != null && client.getClientOpts() != null && !client.isSubscribed() && !client.containsExceptionError()
				&& message.isSuccessful()) {

			// Any successful reply while the client is unsubscribed and free of errors triggers a
			// subscribe request for the configured channel, so the subscription follows a
			// handshake automatically.
			ChannelSubscribeRequest subRequest = new ChannelSubscribeRequest(subscriberName,
					client.getClientOpts().getChannel());
			client.send(subRequest);
		}
		
		//unsubscribe listener from channel, in case design time instance is running
		if ((this.metaSubscriptionEvent() && !metaUnsubscribeEvent() && client.isSubscribed() && !(Config.getBooleanProperty(true, "watt.wst.listener.subscribe")))) {
			
			unSubscribeForDesignTimeISInstance();
		}
		
		
	}
	



	private boolean metaHandshakeEvent() {
		return event instanceof HandshakeEvent;
	}
	
	private void handleMetaEventLogging(Message message, String subscriberName) {
		// The empty key for other event types means no log entry is written; failed replies are
		// logged at ERROR and successful ones at DEBUG, each with the whole message rendered as
		// JSON.
		String messageKey = metaHandshakeEvent() ? "0103.0002" : metaConnectionEvent() 
								? getConnectionEventKey() : metaSubscriptionEvent() ?  getMetaSubscriptionKey() : "" ;
		
        if(StringUtils.isNotEmpty(messageKey)) {
        	      if(!message.isSuccessful())
        	    	  streamingLogger.log(Level.ERROR, messageKey, new Object[]{subscriberName, new JettyJSONContextClient().getGenerator().generate(message)} );
        	      else 
        	    	  streamingLogger.log(Level.DEBUG, messageKey, new Object[]{subscriberName, new JettyJSONContextClient().getGenerator().generate(message)} );
        }
	}

	private boolean metaSubscriptionEvent() {
		return event instanceof MetaSubscriptionEvent;
	}
	
	private boolean metaConnectionEvent() {
		return event instanceof ConnectionEvent;
	}
	
	protected String getMetaEventLabel() {
		return metaHandshakeEvent()  ? META_EVENT_LABEL_HANDSHAKE : metaConnectionEvent() 
						? getConnectionEventLabel() : metaSubscriptionEvent() ?  getMetaSubscriptionEventLabel() : ""  ;
	}

	
	/**
	 * Records the failure on the client first, so every later branch decides from
	 * client.getError() and getException() rather than from the raw message.
	 */
	protected void handleErrors(Message message ,String subscriberName) {
		if (message!=null){
			streamingLogger.info("9999.9999", "CometD client error received in channel = ["+message.getChannel()+"] for listener = " + subscriberName);
		}
		onFailedSubscriptionRemoveMetaConnectListener(message);
		setErrorAndExceptionInClient(message, subscriberName);

		// When the property reads false, the error is still recorded above, but no recovery or
		// callback follows.
		if(!(Config.getBooleanProperty(true, "watt.wst.listener.subscribe"))){
			streamingLogger.warnString("Current Integration Server instance identified as IC Design-Time instance, hence not handling error");
			return;
		}
		
		 // Options entry may be null; that is checked only when deciding handleError, so a null
		 // handler leads to neither retry nor callback.
		 ErrorEventEsbServiceDestination errorHandler = (ErrorEventEsbServiceDestination) client.getClientOpts().get("errorCallbackConfig");
         // An exception without an error string is only logged and never triggers recovery.
         if(client.containsOnlyException()){
             if(client.getException() != null && client.getException().getClass() != null) {
                 streamingLogger.info("9999.9999", "CometD client received only exception = "+client.getException().getClass().getCanonicalName()+" : "+client.getException().getMessage());
             }
         }else if(client.containsError()){
        	 if(client.listenerEnabled()){
        		 // A 403 unknown-client error is dropped by clearing it and returning, so no retry
        		 // is counted and no callback is sent.
        		 if(is403UnknownClientError(client.getError())){
        			 streamingLogger.info("9999.9999", "Not handling error code of value = "+ client.getError() +" for listener = "+ client.getClientOpts().getSubscriberName());
        			 client.setError(null);
        			 return;
        		 }
        		 else if(shouldRecoverInvalidReplayIDError()){
        			 resetReplayOptionAndRehandshake(message);
        			 return;
        		 }
        		 streamingLogger.info("9999.9999", "CometD client received error code of value = "+ client.getError() +" for listener = "+ client.getClientOpts().getSubscriberName());
        		 // Errors on /meta/disconnect (compared case-insensitively) are never retried.
        		 boolean isDisconnectChannel = (message != null && message.getChannel() != null && message.getChannel().equalsIgnoreCase("/meta/disconnect"));
        		 boolean handleError =  errorHandler != null && errorHandler.isErrorHandlerEnabled() && !isDisconnectChannel;
        		 if(handleError) {
        			 CometDListenerErrorData listenerErrorData = new CometDListenerErrorData(client, message, event.getSubscriber());
        			 // A false result from continueRetry with the configured retry count ends
        			 // recovery: the state becomes DISCONNECTED, a failure callback is posted and
        			 // the client is stopped.
        			 if(!client.continueRetry(errorHandler.getRetryCount())){
        			 
        				 streamingLogger.warn("9999.9999", "Max retries reached. Stopping listener "+ client.getClientOpts().getSubscriberName());

            	             		String errorDetails = String.format(" Reason : { %s } ", client.getError());
            	             		client.setSubscriberRuntimeStateContext(SubscriberRuntimeStateContextFactory.get(SubscriberRuntimeState.DISCONNECTED,
            	                        "Listener is suspended. " + errorDetails + " Recovery Status: Failed, Action: Please re-enable the listener to resume subscription."));
            	             		stopBayeuxClientAndCallback(errorHandler, listenerErrorData, ERROR_RECOVERY_MAX_RETRIES_REACHED);
            	             		return;
        			 }
        			 // Stores a recovery context built from this error's data; its start time is
        			 // later read by the success or failure callback.
        			 client.setErrorRecoveryContextForListener(new ListenerErrorRecoveryContext(listenerErrorData));
                         
        			 streamingLogger.info("9999.9999", "Retry Attempt Count = "+ client.getErrorRetryCount()+" to recover from "
                                 +client.getError()+" for "+ client.getClientOpts().getSubscriberName());
                         
        			 String errorDetails = String.format(" Reason : { %s } ", client.getError());
        			 client.setSubscriberRuntimeStateContext(SubscriberRuntimeStateContextFactory.get(SubscriberRuntimeState.RECONNECTING,
                             "Listener is suspended. " + errorDetails + " Recovery Status: In Progress, Action: Please wait until the recovery operation has completed."));

        			 // Recovery continues through the handshake and subscription replies that
        			 // onMessage handles.
        			 client.rehandshake();
        
        		 } else if(errorHandler != null && !errorHandler.isErrorHandlerEnabled()){
        			 streamingLogger.info("9999.9999", "CometD client NOT handling error, as errorHandler is disabled for listener = "+ client.getClientOpts().getSubscriberName());
        		 }else if(isDisconnectChannel){
        			 streamingLogger.info("9999.9999", "CometD client NOT handling error received for DISCONNECT for listener = "+ client.getClientOpts().getSubscriberName());
        		 }
        	 }else {
        		 streamingLogger.info("9999.9999", "listener = "+ client.getClientOpts().getSubscriberName()+" is disabled, not handling errors");
        	 }
         }
	}

    /**
     * All three must hold: a 400 invalid-ID error, replay configured as last-received, and no
     * user-given replay ID; with a user ID such as "42", the normal error path is taken instead.
     */
    private boolean shouldRecoverInvalidReplayIDError() {
        return is400InvalidReplayIDError(client.getError()) && CometdExtensionManager.isConfiguredWithLastReceived(client.getClientOpts())
                && Strings.isNullOrEmpty(CometdExtensionManager.getUserGivenReplayID(client.getClientOpts()));
    }

    
    /**
     * Error and exception are recorded independently, so both may be set. For example, error
     * "403::Handshake denied" with ext sfdc failureReason "X" becomes "403::Handshake denied
     * (Reason: X)".
     */
    private void setErrorAndExceptionInClient(Message message, String subscriberName) {
		if(Objects.nonNull(message.get("error"))) {
			StringBuffer error = new StringBuffer((String)message.get("error"));
			if(Objects.nonNull(message.getExt()) && message.getExt().containsKey(SFDC_EXT)) {
				Map<String,String> sfdc = (HashMap)message.getExt().get(SFDC_EXT);
				if(Objects.nonNull(sfdc) && sfdc.containsKey(FAILURE_REASON)) {
					error.append(" (Reason: ").append(sfdc.get(FAILURE_REASON)).append(")");
				}
			}
			client.setError(error.toString());
			streamingLogger.log(Level.ERROR,"0103.0003", new Object[]{getMetaEventLabel() ,subscriberName, error});
		}
		// The "exception" entry is cast to Exception; it is only recorded and logged with its
		// stack trace when present.
		final Exception ex = (Exception) message.get("exception");
		if(ex != null) {
			client.setException(ex);
			streamingLogger.log(Level.ERROR,"0103.0003", new Object[]{getMetaEventLabel() , subscriberName, ex.getMessage()}, ex);
		}
	}



	/**
	 * Acts only for subscription events. On failure, removing every /meta/connect listener lets
	 * the next successful subscription register a fresh one, because the add step runs only when
	 * the list is empty.
	 */
	private void onFailedSubscriptionRemoveMetaConnectListener(Message message) {
		if (event instanceof MetaSubscriptionEvent) {
			if (!message.isSuccessful()) {
				client.setSubscribed(false);
				
				//failed so remove meta connects
				for (ClientSessionChannel.ClientSessionChannelListener msg_listener : client.getBayeuxClient().getChannel("/meta/connect").getListeners()) {
					client.getBayeuxClient().getChannel("/meta/connect").removeListener(msg_listener);
				}
			} else {
				client.setSubscribed(true);
			}
		}
	}
	
	
	/**
	 * The failure callback is posted before the client is stopped, so it still reads the live
	 * error and recovery context.
	 */
	private void stopBayeuxClientAndCallback(ErrorEventEsbServiceDestination errorHandler, CometDListenerErrorData listenerErrorData, String errorNonRecoveryStatus) {
		streamingLogger.info("9999.9999", "Attempting to stop bayeuxClient of listener, since error " + client.getError() + " should not be recovered, for listener = "+ client.getClientOpts().getSubscriberName());
		invokeCallbackServiceForFailedRecovery(errorHandler, listenerErrorData, errorNonRecoveryStatus);
		forceStopBayeuxClient();
		
	}



	/**
	 * Expects the client to hold a recovery context, whose start time becomes the callback's
	 * start, with the current time as its end; the context is destroyed afterwards.
	 */
	private void invokeCallbackServiceForFailedRecovery(ErrorEventEsbServiceDestination errorHandler,
			CometDListenerErrorData listenerErrorData, String errorNonRecoveryStatus) {
		
		ListenerCallbackEvent callbackEvent = new ListenerCallbackEvent(listenerErrorData,
                event.getSubscriber(), ClientType.COMET, 
                errorNonRecoveryStatus, FAILURE,
                client.getErrorRecoveryContextForListener().getStartRecoveryTime(), new Date(), errorHandler.getConnectorId());
        
        //post event to the bus
        client.getBus().post(callbackEvent);
			streamingLogger.info("9999.9999","CometD client error code= "+ client.getError() +" is NOT recovered, destroying error context, for listener = "+ client.getClientOpts().getSubscriberName());
			streamingLogger.info("9999.9999", "Recovery failed for following listener: " + client.getClientOpts().getSubscriberName() + " Errors: error is not recoverable " + client.getError());

        client.destroyErrorRecoveryContext();
	}



	/**
	 * A null context means no recovery was in progress, so nothing is posted or destroyed.
	 */
	private void invokeCallbackServiceForSuccessfulErrorRecovery() {
		ListenerErrorRecoveryContext errorRecoveryContext = client.getErrorRecoveryContextForListener();
             if(errorRecoveryContext != null) {
               // errorCallbackConfig may be absent; the callback is posted only when it is set,
               // since getConnectorId() is called on it.
               ErrorEventEsbServiceDestination errorHandler = (ErrorEventEsbServiceDestination) client.getClientOpts().get("errorCallbackConfig");
               if(errorHandler != null) {
               ListenerCallbackEvent callbackEvent = new ListenerCallbackEvent(errorRecoveryContext.getListenerErrorData(),
                    event.getSubscriber(), ClientType.COMET, 
                    ERROR_RECOVERED_SUCCESSFULLY, SUCCESS,
                    errorRecoveryContext.getStartRecoveryTime(), new Date(), errorHandler.getConnectorId());
             
              //post event to the bus
              client.getBus().post(callbackEvent);
               }
              streamingLogger.info("9999.9999","CometD client error recovery successful, destroying context for listener = "+ event.getSubscriber());
              client.destroyErrorRecoveryContext(); 
           }
		
	}

    /**
     * Marks the rehandshake to replay implicitly from the last received ID and starts a recovery
     * context, so the later successful subscription posts a success callback.
     */
    private void resetReplayOptionAndRehandshake(Message message) {
        streamingLogger.info("9999.9999", "Handling invalid replayID error code of value = " + client.getError() + " for listener = "
                + client.getClientOpts().getSubscriberName());

        client.setRehandshakeWithLastReceivedReplayIDImplicit(true);
        CometDListenerErrorData listenerErrorData = new CometDListenerErrorData(client, message, event.getSubscriber());
        client.initializeErrorRecoveryContextForSubscriber(listenerErrorData);
        String errorDetails = String.format(" Reason : { %s } ", client.getError());
        client.setSubscriberRuntimeStateContext(SubscriberRuntimeStateContextFactory.get(SubscriberRuntimeState.RECONNECTING,
                "Listener is suspended. " + errorDetails + " Recovery Status: In Progress, Action: Please wait until the recovery operation has completed."));
        client.rehandshake(); 
    }



	
	/**
	 * Unsubscribes from the configured channel's endpoint on the client's Bayeux channel object.
	 */
	private void unSubscribeForDesignTimeISInstance() {
		streamingLogger.log(Level.INFO, "9999.9999","Current Integration Server instance identified as IC Design-Time instance. Unsubscribing from channel " + client.getClientOpts().getChannel().getEndpoint());
		client.getBayeuxClient().getChannel(client.getClientOpts().getChannel().getEndpoint()).unsubscribe();
		
	}
	
	/**
	 * Registering only when no /meta/connect listener exists avoids duplicates when subscriptions
	 * succeed repeatedly; a null list adds nothing.
	 */
	private void onSuccessfulSubscriptionAddMetaConnectListener() {
		List<ClientSessionChannel.ClientSessionChannelListener> metaConnectListeners = client.getBayeuxClient().getChannel("/meta/connect").getListeners();

		//if no listeners after subscribing, we add the meta connect listener
		if (metaConnectListeners != null && metaConnectListeners.size() == 0) {
			
				client.registerMetaChannelListeners(client.getClientOpts().getSubscriberName(), MetaChannel.CONNECT); 
				
		}
		
	}
	
	/**
	 * "403::Unknown client" returns true because the check is lowercased; "403::Handshake denied"
	 * and null both return false.
	 */
	private boolean is403UnknownClientError(String error){
		if(error != null){
			if(error.startsWith("403")){
				return error.toLowerCase().contains("unknown client");
			}
		}
		return false;
	}
	
	/**
	 * Unlike the 403 check, the phrase match here is case-sensitive; null or empty input returns
	 * false.
	 */
	private boolean is400InvalidReplayIDError(String error) {
        // 400 error returned by the server when the replay ID used for subscribing is not valid
        if(!Strings.isNullOrEmpty(error)) {
            if(error.startsWith("400")) {
                return error.contains("Please provide a valid ID");
            }
        }
        return false;
	}
	
	/**
	 * Exceptions from stop are logged and not rethrown, so the error path still returns normally.
	 */
	private void forceStopBayeuxClient(){
		streamingLogger.info("9999.9999", "Stopping bayeuxClient for listener = "+ client.getClientOpts().getSubscriberName());
		if(client != null && client.getClientOpts() != null){
			streamingLogger.info("9999.9999", "Stopping bayeux client to avoid background retries for listener = "+ client.getClientOpts().getSubscriberName());
			try{
				client.stop();
			}catch(Exception e){
				streamingLogger.error("9999.9999", "Got exception while stopping bayeuxClient for listener = "+ client.getClientOpts().getSubscriberName(), e);
			}
		}
	}



	private String getMetaSubscriptionEventLabel() {
		// Callers reach this only for subscription events, since metaUnsubscribeEvent casts
		// without checking.
		return metaUnsubscribeEvent() ? META_EVENT_LABEL_UNSUBSCRIBE : META_EVENT_LABEL_SUBSCRIBE;
	}



	private boolean metaUnsubscribeEvent() {
		 return ((MetaSubscriptionEvent) event).isUnsubscribe();
	}



	private String getConnectionEventLabel() {
		// The cast holds because getMetaEventLabel calls this only after metaConnectionEvent() is
		// true.
		return ((ConnectionEvent) event).isDisconnect() ? META_EVENT_LABEL_DISCONNECT : META_EVENT_LABEL_CONNECT;
	}



	private String getMetaSubscriptionKey() {
		// Message key for subscription events, chosen the same way as the label: the unsubscribe
		// key or the subscribe key.
		return ((MetaSubscriptionEvent) event).isUnsubscribe() ? "0103.0093" : "0103.0005" ;
	}



	private String getConnectionEventKey() {
		// Message key for connection events, chosen by the disconnect flag the same way as
		// getConnectionEventLabel.
		return ((ConnectionEvent) event).isDisconnect() ? "0103.0092" : "0103.0004" ;
	}

}
