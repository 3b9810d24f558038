/*
 * Handles each message that arrives on a subscribed CometD channel: it wraps the message in a
 * TypedMessage and stores it on the single Event instance held by the listener, replacing the
 * previous message for every delivery. If the event has an attribute extractor, attributes are
 * extracted from it. The current invoke state is then tagged with tenant and stage IDs taken from
 * the subscriber alias. Next, the event is recorded in the database as RECEIVED unless the
 * listener uses the cache. Finally, preprocess, process and postprocess run in order, and process
 * posts the event to the EventBus.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.streaming.api.client.TypedMessage;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.Attribute;
import com.zallador.cloudstreams.streaming.api.events.ChannelSubscribeEvent;
import com.zallador.cloudstreams.streaming.api.events.Event;
import com.zallador.cloudstreams.streaming.api.events.EventBus;
import com.zallador.cloudstreams.streaming.api.exceptions.EventProcessingException;
import com.zallador.cloudstreams.streaming.impl.client.AbstractChannelListener;
import com.zallador.pg.axis2.PGAxisOperationClient;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;

import java.sql.SQLException;
import java.util.Map;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.common.JettyJSONContextClient;

public class ChannelSubscribeEventListener extends AbstractChannelListener implements ClientSessionChannel.MessageListener {
	

	Event<TypedMessage> event;
	EventBus bus;
	
	public ChannelSubscribeEventListener(Event<TypedMessage> evt, EventBus bus) {
		this.event = evt;
		this.bus = bus;
	}
	
	@Override
	public void onMessage(ClientSessionChannel channel, Message message) {
		if (streamingLogger.isDebugEnabled()) {
			logReceivedMessage(message);
		} 

		TypedMessage<Message> msg = new TypedMessage<>(message);
		event.setMessage(msg);

		Map<String,Attribute> attributes = null;
		//There can be listeners which don't have attribute extractor defined
		boolean extractFailed = false;
		if (event.getAttributeExtractor() != null) {
			try {
				 attributes = extractAttributes(event);
			} catch (EventProcessingException e) {
				// A failed extraction is logged together with the raw message as JSON. The event
				// is still persisted below, but the flag keeps it from being processed.
				streamingLogger.error("0103.0102", new Object[] {new JettyJSONContextClient().getGenerator().generate(message),e.getLocalizedMessage()});
				extractFailed = true;
			}				
		}
		
		//Set up tenant and stage info derived from the listener alias
		setUpTenantAndStageInfo();
		// Persistence runs before the preprocess check, so it also happens when extraction failed
		// or when preprocess rejects the event.
		persistReceivedEventEntry(attributes, message);
		// Short-circuit order means preprocess is never called after a failed extraction. When no
		// extractor is configured, attributes stay null; the event is still processed, and the
		// warning below is logged first.
		if (!extractFailed && preprocess(attributes, event)) {
			if (attributes == null) {
				String listenerAlias = event.getSubscriber();
				String warnMsg = String.format("No attributes extracted for this listener %s, no entry to put", listenerAlias);
				streamingLogger.warn("9999.9999", warnMsg);
			}
			process(attributes, event);
			postprocess(attributes, event);
		}
		
	}

	/***
	 * Sets up tenant and stage info with the extracted values from listener alias
	 */
	private void setUpTenantAndStageInfo() {
		streamingLogger.trace("0103.0054", "Inside setUpTenantAndStageInfo method");
		// Tagging happens only when Server.inILive() reports true; otherwise the method only
		// traces.
		if (Server.inILive()) {
			InvokeState priorInvokeState = InvokeState.getCurrentState();
			if (priorInvokeState == null) {
				streamingLogger.trace("0103.0054", "Prior invoke state is null");
			} else {
				streamingLogger.trace("0103.0054", "Prior invoke state is not null");
			}
			InvokeState invokeState = (InvokeState.getCurrentState() == null) ? InvokeState.create()
					: InvokeState.getCurrentState();
			
			// The current state is read again after the create call. Tenant and stage are set only
			// when this read returns a state; otherwise an error is logged and nothing is set.
			InvokeState currentState = InvokeState.getCurrentState();
			if (currentState == null) {
				streamingLogger.error("0103.0054", "Getting current invoke state as null");
			} else {
				streamingLogger.trace("0103.0054", "Got non null current invoke state");
				String subscriber = event.getSubscriber();
				String[] nsFolders = subscriber.split("\\.");
				if (nsFolders != null && nsFolders.length > 0) {
					//Get the first element in the array, expected as <prefix>_<tenantID>_<stageID>
					String[] tokens = nsFolders[0].split("_");
					if (tokens != null && tokens.length == 3) {
						String tenantID = tokens[1];
						streamingLogger.trace("0103.0054", "Setting tenantID as " + tenantID +
								" for listener alias: " + subscriber );
						
						currentState.setTenantID(tenantID);
						String stageID = tokens[2];
						streamingLogger.trace("0103.0054", "Setting stageID as " + stageID +
								" for listener alias: " + subscriber );
						currentState.setStageID(stageID);
					}
				}
			}
		}
	}

	private void logReceivedMessage(Message message) {
		String messageChannelSuffix = message.getChannel();
		// Only channels that start with a slash are logged. For example, "/topic/Orders" becomes
		// "TOPIC_ORDERS"; a blank channel, or one without a leading slash, logs nothing.
		if (!StringUtil.isNullEmptyOrBlankString(messageChannelSuffix) && messageChannelSuffix.startsWith("/")) {
			messageChannelSuffix = messageChannelSuffix.substring(1).toUpperCase().replace("/", "_");
			streamingLogger.debug("9999.9999", "[ CHANNEL:"+messageChannelSuffix+":"+event.getSubscriber()+"]:"+new JettyJSONContextClient().getGenerator().generate(message));
		}
	}
	
	@Override
	public void process(Map<String, Attribute> attributes, Event event) {
		// The cast requires the event to be a ChannelSubscribeEvent; any other Event type raises
		// ClassCastException here.
		bus.post((ChannelSubscribeEvent)event);
	}

	@Override
	public String getMessageContent(Event event) {
		// This expects the event content to be a CometD Message, as set in onMessage, and returns
		// it serialized as JSON.
		Message messageContent = (Message) ((TypedMessage) event.getMessage()).getContent();
		return new JettyJSONContextClient().getGenerator().generate(messageContent);
	}
	
	private void persistReceivedEventEntry(Map<String,Attribute> attributes, Message message) {
		// In cache mode the method returns before any event ID, content or DB lookup is computed.
		boolean listenerUseCacheConfiguration = PGAxisOperationClient.isListenerToUseCache();
		if (listenerUseCacheConfiguration) {
			//No DB entry is persisted when the listener uses the cache
			return;
		}
		String listenerAlias = event.getSubscriber();
		String eventID = NotificationPersistenceUtil.getEventId(attributes);
		String eventData = getMessageContent(event);
		// If the lookup below throws, the state stays NO_DATA, so the method falls through to
		// writing a RECEIVED entry.
		String processingState = NotificationPersistenceUtil.NO_DATA;
		try {
			//Fetch processing state for the same eventID
			processingState = NotificationPersistenceUtil.getEventProcessingState(listenerAlias, eventID);
			streamingLogger.debug("0103.0054", "Found event for listenerAlias: " + listenerAlias +
					", in this state: " + processingState);
		} catch (SQLException sqlException) {
			streamingLogger.error("0103.0054", "Got this error: "+sqlException.getLocalizedMessage() + " while persisting event processing state in DB for listener alias: " + listenerAlias + " and eventID: "+ eventID);
		} catch (Exception e) {
			streamingLogger.error("0103.0054", "Got this error: "+e.getLocalizedMessage() + " while persisting event processing state in DB for listener alias: " + listenerAlias + " and eventID: "+ eventID);
		}
		// An entry already handed over for this event ID is not set back to RECEIVED. Any other
		// state, including NO_DATA, is overwritten with RECEIVED and the JSON payload.
		if (processingState.equals(NotificationPersistenceUtil.PROCESSING_STATE_HANDED_OVER)) {
			//not taking any action
			streamingLogger.debug("0103.0054", "Found one event entry with " + processingState + " state for listenerAlias: " + listenerAlias  +
					", so skipping updating it. ");
		} else {
			// Write errors are only logged, so onMessage carries on to processing even when
			// nothing was stored.
			try {
				String status = NotificationPersistenceUtil.PROCESSING_STATE_RECEIVED;
				NotificationPersistenceUtil.persistEventProcessingState(listenerAlias, eventID, status, eventData);
				
			} catch (SQLException e) {
				streamingLogger.error("0103.0054","Got this error: "+e.getLocalizedMessage() + " while persisting event processing state: RECEIVED in DB for listener alias: " + listenerAlias + " and eventID: "+ eventID);
			} catch (Exception e) {
				streamingLogger.error("0103.0054", "Got this error: "+e.getLocalizedMessage() + " while persisting event processing state: RECEIVED in DB for listener alias: " + listenerAlias + " and eventID: "+ eventID);
			}
		}
	}
	
}
