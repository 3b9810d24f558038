package com.zallador.cloudstreams.streaming.impl.client.cometd.handlers;

import com.google.common.eventbus.Subscribe;
import com.zallador.cloudstreams.streaming.api.client.TypedMessage;
import com.zallador.cloudstreams.streaming.api.client.request.IChannel;
import com.zallador.cloudstreams.streaming.api.config.EsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.events.AbstractSubscriberEventHandler;
import com.zallador.cloudstreams.streaming.api.events.ChannelSubscribeEvent;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import org.cometd.bayeux.Message;
import org.cometd.common.JettyJSONContextClient;

/**
 * Invokes an configured ESB Service once a cometD message(Json) is received on a listened channel
 */
public class InvokeEsbEventHandler extends AbstractSubscriberEventHandler {
	/** input variable name for the message sent to the ESB Service */
	public static final String KEY_MSG = "message";
	/** Key for the channel name **/
	public static final String KEY_CH_NAME = "channel.name";
	/** Key for the channel endpoint **/
	public static final String KEY_CH_EP = "channel.endpoint";
	/** Key for the message payload **/
	public static final String KEY_MSG_JSON = "data.json";
	/** Key for the comet message instance **/
	public static final String KEY_COMET_MSG = "comet.msg";
	/** ESBServiceDestination configuration */
	EsbServiceDestination esbService;

	/**
	 * Constructor
	 * 
	 * @param subscriber
	 *            - the name of the subscriber
	 * @param destination
	 *            - The EsbServiceDestination configuration
	 */
	public InvokeEsbEventHandler(String subscriber, EsbServiceDestination destination) {
		// The subscriber name is both the event filter and the top-level pipeline key under which
		// the message document is nested.
		super(subscriber);
		esbService = destination;
	}

	@Subscribe
	public void handleSubscriptionMessage(ChannelSubscribeEvent<TypedMessage<Message>> evt) {
		String subName = getSubscriber();
		// only handle messages for a subscriber if the event was published for that receiver
		if (evt != null && evt.getSubscriber().equals(subName)) {
			// Content may be null; then only the channel name and endpoint are filled in.
			String serviceName = esbService.getServiceName();
			Message cometMsg = evt.getMessage().getContent();
			try {
				IData pipeline = IDataFactory.create();
				IChannel channel = evt.getChannel();
				IData sfData = IDataFactory.create();
				// Resulting input layout: pipeline/<subscriber>/message/{channel.name,
				// channel.endpoint, data.json, comet.msg}.
				pipeline.getCursor().insertAfter(subName, sfData);
				IData msgData = IDataFactory.create();
				sfData.getCursor().insertAfter(KEY_MSG, msgData);
				IDataCursor msgCur = msgData.getCursor();
				IDataUtil.put(msgCur, KEY_CH_NAME, channel.getName());
				IDataUtil.put(msgCur, KEY_CH_EP, channel.getEndpoint());

				if (cometMsg != null) {
					JettyJSONContextClient json = new JettyJSONContextClient();
					IDataUtil.put(msgCur, KEY_MSG_JSON, json.getGenerator().generate(cometMsg));
					IDataUtil.put(msgCur, KEY_COMET_MSG, cometMsg);
				}

				streamingLogger.debug("0103.0058", new Object[] { serviceName, esbService.getRunAs(), subName });
				doInvoke(pipeline);
			} catch (Exception e) {
				streamingLogger.error("0103.0006", new Object[] { serviceName, cometMsg, e.getMessage() }, e);
			}
		}
	}

	/**
	 * Handles the service execution on Server side.
	 * 
	 * @param idata
	 *            the input document to the service
	 * @throws Exception
	 */
	protected void doInvoke(IData idata) throws Exception {
		InvokeState invState = InvokeState.getCurrentState();
		if (invState == null) {
			invState = InvokeState.create();
		}
		// Captured before the switch so the finally block restores it even when the run-as lookup
		// throws.
		User origUser = InvokeState.getCurrentUser();
		try {
			User runAsUser = UserManager.getUser(esbService.getRunAs());
			// An unknown run-as user aborts the invoke before the current user is changed.
			if (runAsUser == null) {
				throw new Exception(CORE_LOG_RES.newMessage("0103.0082", new Object[] { esbService.getRunAs() })
				    .getMessage());
			}
			InvokeState.setCurrentUser(runAsUser);
			Session session = new Session(CORE_LOG_RES.newMessage("0103.0083",
			    new Object[] { getSubscriber(), esbService.getServiceName() }).getMessage());
			// Started on a separate thread; its outcome is not checked here, so service errors do
			// not reach the caller's catch.
			Service.doThreadInvoke(NSName.create(esbService.getServiceName()), session, idata);
		} finally {
			InvokeState.setCurrentUser(origUser);
		}
	}

}
