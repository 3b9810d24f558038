package com.zallador.cloudstreams.streaming.impl.client.cometd.handlers;

import com.google.common.eventbus.Subscribe;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.streaming.api.client.TypedMessage;
import com.zallador.cloudstreams.streaming.api.config.EsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.Attribute;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.AttributeExtractor;
import com.zallador.cloudstreams.streaming.api.events.ChannelSubscribeEvent;
import com.zallador.cloudstreams.streaming.api.events.Event;
import com.zallador.cloudstreams.streaming.api.exceptions.EventProcessingException;
import com.zallador.cloudstreams.streaming.impl.client.cometd.NotificationPersistenceUtil;
import com.zallador.cloudstreams.streaming.impl.client.cometd.ReplayIDCache;
import com.zallador.cloudstreams.streaming.impl.client.cometd.ReplayIDCacheEntry;
import com.zallador.pg.axis2.PGAxisOperationClient;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Map;

import org.cometd.bayeux.Message;
import org.cometd.common.JettyJSONContextClient;

/**
 * Invokes an configured ESB Service once a cometD message(Json) is received on a listened channel
 */
public class ListenerInvokeEsbEventHandler extends InvokeEsbEventHandler {
	/** Attribute for providing the target service name */
	public static final String TARGET_SERVICE_NAME = "targetServiceName";
	/** Attribute for providing the run-as user */
	public static final String RUN_AS_USER = "runAsUser";
	/** Attribute for providing the service input */
	public static final String SERVICE_INPUT_IDATA = "serviceInputIData";
	/** Service through which the target service is invoked for the listener */
	public static final String LISTENER_INVOKE_SERVICE_NAMESPACE = "wm.cloudstreams.listener.event:invokeService";

	/**
	 * Constructor
	 * 
	 * @param subscriber
	 *            - the name of the subscriber
	 * @param destination
	 *            - The EsbServiceDestination configuration
	 */
	public ListenerInvokeEsbEventHandler(String subscriber, EsbServiceDestination destination) {
		super(subscriber, destination);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zallador.cloudstreams.streaming.impl.client.cometd.handlers.InvokeEsbEventHandler#handleSubscriptionMessage(com
	 * .zallador.cloudstreams.streaming.api.events.ChannelSubscribeEvent)
	 */
	@Subscribe
	@Override
	public void handleSubscriptionMessage(ChannelSubscribeEvent<TypedMessage<Message>> evt) {
		String subName = getSubscriber();
		// only handle messages for a subscriber if the event was published for that receiver
		if (evt != null && evt.getSubscriber().equals(subName)) {
			String serviceName = esbService.getServiceName();
			Message cometMsg = evt.getMessage().getContent();
			// Captured before initInvokeState switches the user, so the finally block can restore
			// it on every path.
			User origUser = InvokeState.getCurrentUser();
			// The thread's access check setting is restored in finally as well.
			boolean origCheckAccess = InvokeState.getCurrentState() == null || InvokeState.getCurrentState().needAccessCheck();
			try {
				// Set up the invoke state with access checks disabled and the run-as user
				initInvokeState();
				IData pipeline = IDataFactory.create();
				// Convert the JSON message to IData for the service invocation
				IData jsonToIData = IDataFactory.create();
				IDataUtil.put(jsonToIData.getCursor(), "jsonString", new JettyJSONContextClient().getGenerator()
				    .generate(cometMsg));
				// Unlike the parent class, the top-level JSON fields are copied flat into the
				// pipeline, with no subscriber or message nesting.
				IData msgIData = Service.doInvoke(NSName.create("pub.json:jsonStringToDocument"), jsonToIData);
				IData msgIDataDocument = IDataUtil.getIData(msgIData.getCursor(), "document");
				if (msgIDataDocument != null) {
					String[] keys = ValuesEmulator.getKeys(msgIDataDocument);
					// Add the JSON message data into the pipeline
					for (String key : keys) {
						Object value = IDataUtil.get(msgIDataDocument.getCursor(), key);
						IDataUtil.put(pipeline.getCursor(), key, value);
					}
					// Put after the copy, so it replaces any top-level JSON field of the same
					// name. It is set only when the parse produced a document.
					IDataUtil.put(pipeline.getCursor(), KEY_COMET_MSG, cometMsg);
				}

				streamingLogger.debug("0103.0058", new Object[] { serviceName, esbService.getRunAs(), subName });
				String listenerAlias = evt.getSubscriber();
				Map<String, Attribute> attributes = extractAttributes(evt);
				String replayID = valueOf(attributes, "replayId");
				streamingLogger.info("0103.0054", "Before invocation of esb service: "
				    + esbService.getServiceName() + " for listener: " + listenerAlias + " for replayID = " + replayID);
				// Any target-service failure is logged inside invokeESBService and not thrown, so
				// the steps below still run. Only failures before this point skip them. In async
				// mode they run before the service finishes.
				doInvoke(pipeline);
				streamingLogger.info("0103.0054", "Post invocation of esb service: "
				    + esbService.getServiceName() + " for listener: " + listenerAlias + " for replayID = " + replayID);
				persistProcessedEventEntry(evt);
				putEntries(evt);
			} catch (Exception e) {
				streamingLogger.error("0103.0006", new Object[] { serviceName, cometMsg, e.getMessage() }, e);
			} finally {
				InvokeState.setCurrentUser(origUser);
				InvokeState.getCurrentState().setCheckAccess(origCheckAccess);
			}
		}
	}

	/**
	 * Persist the event processing state in DB as "HANDED_OVER_FOR_PROCESSING" for this listener, before going for further
	 * processing.
	 * 
	 * @param evt
	 * @throws SQLException
	 */
	private void persistProcessedEventEntry(ChannelSubscribeEvent<TypedMessage<Message>> evt) throws SQLException {
		// The same flag also chooses cache or DB in putEntries. With the cache on, no processing
		// state is written.
		boolean listenerUseCacheConfiguration = PGAxisOperationClient.isListenerToUseCache();

		if (listenerUseCacheConfiguration) {
			// nothing is persisted in DB when the cache is used
			return;
		}
		String listenerAlias = evt.getSubscriber();
		Map<String, Attribute> attributes = NotificationPersistenceUtil.extractAttributes(evt);
		String eventID = NotificationPersistenceUtil.getEventId(attributes);
		String eventData = NotificationPersistenceUtil.getMessageContent(evt);
		// Errors are logged here and not rethrown, so the replay ID is still stored afterwards.
		try {
			NotificationPersistenceUtil.persistEventProcessingState(listenerAlias, eventID,
			    NotificationPersistenceUtil.PROCESSING_STATE_HANDED_OVER, eventData);
		} catch (SQLException e) {
			streamingLogger.error("0103.0054",
			    "Got this error: " + e.getLocalizedMessage()
			        + " while persisting event processing state: HANDED_OVER_FOR_PROCESSING in DB for listener alias: "
			        + listenerAlias + " and eventID: " + eventID);

		} catch (Exception e) {
			streamingLogger.error("0103.0054",
			    "Got this error: " + e.getLocalizedMessage()
			        + " while persisting event processing state: HANDED_OVER_FOR_PROCESSING in DB for listener alias: "
			        + listenerAlias + " and eventID: " + eventID);

		}
	}

	/**
	 * Associate and propagate the invoking user context to adapter service during its invocation.
	 * 
	 * @throws Exception
	 */
	private void initInvokeState() throws Exception {
		// Reuses the thread's state when there is one; the caller restores its access-check setting.
		InvokeState invokeState = InvokeState.getCurrentState() == null ? InvokeState.create() : InvokeState
		    .getCurrentState();

		invokeState.setCheckAccess(false);

		// whether the server runs in iLive
		boolean inILive = Server.inILive();

		// in iLive the Administrator user is used, otherwise the configured run-as user
		User runAsUser = inILive ? UserManager.getUser("Administrator") : UserManager
		    .getUser(esbService.getRunAs());
		if (runAsUser == null) {
			throw new Exception(CORE_LOG_RES.newMessage("0103.0082", new Object[] { esbService.getRunAs() })
			    .getMessage());
		}
		// Not restored here; the caller resets the user in its finally block.
		InvokeState.setCurrentUser(runAsUser);

		if (inILive) {
			initInvokeStateForILive(invokeState);
		}
	}

	/**
	 * iLive to be treated differently like retrieve respective stage/tenant value like in related adapter to execute
	 * successfully.
	 * 
	 * @param invState
	 */
	private void initInvokeStateForILive(InvokeState invState) {
		// store tenantID and stageID, taken from the subscriber name, into the current invoke state
		String[] nsFolders = subscriber.split("\\.");
		if (nsFolders != null && nsFolders.length > 0) {
			String[] tokens = nsFolders[0].split("_");
			if (tokens != null && tokens.length == 3) {
				InvokeState invokeState = InvokeState.getCurrentState();
				invokeState.setTenantID(tokens[1]);
				invokeState.setStageID(tokens[2]);
			}
		}

		// The existing pipeline is kept. icUser always gets the configured run-as name, even
		// though Administrator is the user actually set in iLive.
		IData invokeStatePipeline = invState.getPipeline() == null ? IDataFactory.create() : invState.getPipeline();
		ValuesEmulator.put(invokeStatePipeline, "icUser", esbService.getRunAs());
		invState.setPipeline(invokeStatePipeline);
	}

	/**
	 * Handles the service execution on Server side.
	 * 
	 * @param idata
	 *          the input document to the service
	 * @throws Exception
	 */
	@Override
	protected void doInvoke(IData idata) throws Exception {
		// The message object is taken out so the target service input holds only the JSON fields;
		// its raw string is passed separately under "message".
		Message cometMessage = (Message) IDataUtil.get(idata.getCursor(), KEY_COMET_MSG);
		// the comet message is not passed on as part of the service input
		IDataUtil.remove(idata.getCursor(), KEY_COMET_MSG);

		IDataMap invokeServiceInputMap = new IDataMap();
		invokeServiceInputMap.put(TARGET_SERVICE_NAME, esbService.getServiceName());
		// This is the User object currently set, so in iLive it is Administrator rather than the
		// configured run-as user.
		invokeServiceInputMap.put(RUN_AS_USER, InvokeState.getCurrentUser());
		invokeServiceInputMap.put(SERVICE_INPUT_IDATA, idata);
		/*
		 * provide the raw message string
		 */
		invokeServiceInputMap.put(KEY_MSG, cometMessage.toString());
		Session session = new Session(CORE_LOG_RES.newMessage("0103.0083",
		    new Object[] { getSubscriber(), esbService.getServiceName() }).getMessage());
		invokeESBService(idata, invokeServiceInputMap, session);
	}

	/**
	 * Invoke the targeted ESB service in a sync or an async manner. The ESB service is invoked through
	 * wm.cloudstreams.listener.event:invokeService in a sync or an async manner.
	 * 
	 * @param idata
	 * @param invokeServiceInputMap
	 * @param session
	 */
	private void invokeESBService(IData idata, IDataMap invokeServiceInputMap, Session session) {

		// Read on every call, so a changed setting applies to the next event.
		boolean listenerServiceInvokeAsync = PGAxisOperationClient.isListenerServiceInvokeAsync();
		streamingLogger.debug("0103.0054", "Going to invoke esb service: "
		    + esbService.getServiceName() + " as async: " + listenerServiceInvokeAsync);

		try {
			if (listenerServiceInvokeAsync) {
				// Returns without waiting, so the target service's errors and output never come
				// back here.
				Service.doThreadInvoke(NSName.create(LISTENER_INVOKE_SERVICE_NAMESPACE), session,
				    invokeServiceInputMap.getIData());
			} else {
				IData output = Service.doInvoke(NSName.create(LISTENER_INVOKE_SERVICE_NAMESPACE), session,
				    invokeServiceInputMap.getIData());
				streamingLogger.debug("0103.0054", "Tracing output pipeline: " + output
				    + " while invoking service: " + esbService.getServiceName() + " in a sync manner");
			}

		} catch (Exception e) {
			streamingLogger.error("0103.0054", "Got this error: " + e.getLocalizedMessage()
			    + " while invoking service: " + esbService.getServiceName() + " with input IData: " + idata);
			logErrStack(e);
		}
	}

	private static void logErrStack(Exception e) {
		connectionLogger.error("0103.0054", "Going to dump service invoke error stack");
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		String stackTrace = sw.toString();
		connectionLogger.error("0103.0054", stackTrace);
	}

	/**
	 * Retrieve the attributes from the notification
	 * 
	 * @param event
	 * @return
	 * @throws EventProcessingException
	 */
	private Map<String, Attribute> extractAttributes(Event event) throws EventProcessingException {
		AttributeExtractor attributeExtractor = event.getAttributeExtractor();
		Map<String, Attribute> attributes = null;
		// With no extractor configured, the result is null, not an empty map.
		if (attributeExtractor != null) {
			String messageContent = getMessageContent(event);
			attributes = attributeExtractor.extract(messageContent);
		}
		streamingLogger.debug("0103.0054", "[" + event.getSubscriber()
		    + "]- Extracted event attributes \"" + attributes);
		return attributes;
	}

	/** The value of the attribute name; null when there are no attributes (no extractor) or no such attribute. */
	private static String valueOf(Map<String, Attribute> attributes, String name) {
		Attribute attribute = attributes == null ? null : attributes.get(name);
		return attribute == null ? null : attribute.getValue();
	}

	/**
	 * Get the Json data of this notification
	 * 
	 * @param event
	 * @return
	 */
	private String getMessageContent(Event event) {
		Message messageContent;
		// Assumes the event carries a TypedMessage whose content is a cometD Message.
		messageContent = (Message) ((TypedMessage<?>) event.getMessage()).getContent();
		return new JettyJSONContextClient().getGenerator().generate(messageContent);
	}

	/**
	 * When we will extract the message only then we should be able to put the replayID entry inside cache. Till now we will
	 * have no information about the replayId. When it comes here handle it right away.
	 * 
	 * @param evt
	 */
	private void putEntries(Event evt) {
		String listenerAlias = evt.getSubscriber();
		// Parses the message a second time; the map from handleSubscriptionMessage is not reused.
		Map<String, Attribute> attributes = extractAttributes(evt);
		String replayID = valueOf(attributes, "replayId");
		// A blank replay ID stores nothing, so the stored position for this listener stays
		// unchanged.
		if (StringUtil.isNullEmptyOrBlankString(replayID)) {
			String err = String.format("Could not find a replayID for this listener %s, no entry to put", listenerAlias);
			streamingLogger.error("9999.9999", err);
			return;
		}
		String channel = valueOf(attributes, "channel");
		// A missing channel is only logged; the entry is still stored, with the blank channel.
		if (StringUtil.isNullEmptyOrBlankString(channel)) {
			String err = String
			    .format(
			        "Could not find channel information for this listener %s, will continue putting entry", listenerAlias);
			streamingLogger.error("9999.9999", err);
		}

		boolean listenerUseCacheConfiguration = PGAxisOperationClient.isListenerToUseCache();
		if (listenerUseCacheConfiguration) {
			persistReplayIDIntoCache(listenerAlias, replayID, channel);
		} else {
			persistReplayIDIntoDB(listenerAlias, replayID);
		}
	}

	/**
	 * Persist the replay ID for a listener into DB.
	 * 
	 * @param listenerAlias
	 * @param replayID
	 */
	private void persistReplayIDIntoDB(String listenerAlias, String replayID) {
		try {
			NotificationPersistenceUtil.persistReplayIDEntry(listenerAlias, replayID);
		} catch (SQLException e1) {
			streamingLogger.error("9999.9999", "Exception while persisting replayID = " + replayID
			    + " for listener = " + listenerAlias, e1);
		} catch (Exception e) {
			streamingLogger.error("9999.9999", "Exception while persisting replayID = " + replayID
			    + " for listener = " + listenerAlias, e);
		}
	}

	/**
	 * Persist the replay ID for a listener into cache.
	 * 
	 * @param listenerAlias
	 * @param replayID
	 * @param channel
	 */
	private void persistReplayIDIntoCache(String listenerAlias, String replayID, String channel) {
		streamingLogger.debug("0103.0054", "Persisting replayID: " + replayID
		    + " for listener alias: " + listenerAlias + " into cache ");
		ReplayIDCacheEntry entry = new ReplayIDCacheEntry(replayID, channel);
		try {
			ReplayIDCache.putIntoCache(listenerAlias, entry);
		} catch (Exception e) {
			String err = String.format(
			    "Got following error: %s while putting  %s replay ID entry for listener's %s channel %s ",
			    e.getLocalizedMessage(), replayID, listenerAlias, channel);
			streamingLogger.warn("9999.9999", err);
		}
	}

}
