/*
 * Hands HTTP response content for one subscriber to an Integration Server service, run under a
 * configured run-as user. handleSubscriptionMessage builds a pipeline and passes it to doInvoke.
 * In listener mode the pipeline is flat, holding eventMessage and subscriberName; otherwise it
 * nests subscriber name, then message, then endpoint and response data. doInvoke switches the
 * thread to the run-as user with access checks off. It may first run an event-document provider
 * service, then starts the listener invoke service on its own thread. The previous user and
 * access-check flag are always put back.
 */
package com.zallador.cloudstreams.streaming.impl.client.http.handlers;

import com.google.common.eventbus.Subscribe;
import com.zallador.cloudstreams.streaming.api.config.EsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.events.AbstractSubscriberEventHandler;
import com.zallador.cloudstreams.streaming.api.events.http.HttpResponseContentEvent;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

public class InvokeEsbEventHandler extends AbstractSubscriberEventHandler {

	public static final String KEY_MSG = "message";
	public static final String KEY_CH_EP = "channel.endpoint";
	public static final String KEY_RESPONSE_MSG = "response.data";
	public static final String TARGET_SERVICE_NAME = "targetServiceName";
	public static final String RUN_AS_USER = "runAsUser";
	public static final String SERVICE_INPUT_IDATA = "serviceInputIData";
	public static final String LISTENER_INVOKE_SERVICE_NAMESPACE = "wm.cloudstreams.listener.event:invokeService";

	EsbServiceDestination esbService;
	String eventDocProviderNSService;
	/**
	 * Selects the flat pipeline layout. Only the three-argument constructor sets it, so the
	 * two-argument one leaves it false and eventDocProviderNSService null.
	 */
	boolean isListener = false;

	public InvokeEsbEventHandler(String subscriber, EsbServiceDestination destination) {
		super(subscriber);
		this.esbService = destination;
	}

	public InvokeEsbEventHandler(String subscriber, boolean isListener, EsbServiceDestination destination) {
		this(subscriber, destination);
		this.isListener = isListener;
		// When the provider name is null, doInvoke skips the provider step and forwards the whole
		// pipeline.
		this.eventDocProviderNSService = destination.getEventDocProviderNS();
	}

	@Subscribe
	public void handleSubscriptionMessage(HttpResponseContentEvent evt) {
		String subName = getSubscriber();
		// The event bus delivers each HttpResponseContentEvent to every handler, so events for
		// other subscribers are dropped here.
		if (evt == null || !evt.getSubscriber().equals(subName)) {
			return;
		}
		String serviceName = esbService.getServiceName();

		String responseMsg = evt.getMessage().getContent();

		try {
			IData pipeline = IDataFactory.create();
			if (isListener) {
				IDataUtil.put(pipeline.getCursor(), "eventMessage", responseMsg);
				IDataUtil.put(pipeline.getCursor(), "subscriberName", subName);
			} else {
				IData sfData = IDataFactory.create();
				// Nested shape is pipeline, then a record keyed by the subscriber name, then
				// "message", then channel.endpoint and response.data.
				// getResponseMessageFromPipeline reads it back through the same shape.
				pipeline.getCursor().insertAfter(subName, sfData);
				IData msgData = IDataFactory.create();
				sfData.getCursor().insertAfter(KEY_MSG, msgData);

				IDataCursor msgCur = msgData.getCursor();
				IDataUtil.put(msgCur, KEY_CH_EP, evt.getEndpoint());
				// A null body leaves response.data out, so getResponseMessageFromPipeline then
				// returns null.
				if (responseMsg != null) {
					IDataUtil.put(msgCur, KEY_RESPONSE_MSG, responseMsg);
				}

				streamingLogger.debug("0103.0058", new Object[] { serviceName, esbService.getRunAs(), subName });
			}
			doInvoke(pipeline);
		} catch (Exception e) {
			// Failures, including an unknown run-as user, are logged here and not rethrown to the
			// bus.
			streamingLogger.error("0103.0006", new Object[] { serviceName, responseMsg, e.getMessage() }, e);
		}
	}

	protected void doInvoke(IData idata) throws Exception {
		InvokeState invState = InvokeState.getCurrentState();
		if (invState == null) {
			invState = InvokeState.create();
		}
		// Access checks are turned off so the run-as user can call the services below, and are
		// restored in finally.
		boolean origCheckAccess = invState.needAccessCheck();
		invState.setCheckAccess(false);

		User origUser = InvokeState.getCurrentUser();
		String message = null;
		try {

			// An unknown user aborts before any service runs; the finally block still restores
			// user and access checks.
			User runAsUser = UserManager.getUser(esbService.getRunAs());
			if (runAsUser == null) {
				throw new Exception(CORE_LOG_RES.newMessage("0103.0082", new Object[] { esbService.getRunAs() }).getMessage());
			}
			InvokeState.setCurrentUser(runAsUser);

			Session session = new Session(
					CORE_LOG_RES.newMessage("0103.0083", new Object[] { getSubscriber(), esbService.getServiceName() })
							.getMessage());

			if (isListener) {
				message = IDataUtil.getString(idata.getCursor(), "eventMessage");
			} else {
				message = getResponseMessageFromPipeline(idata);
			}

			if (eventDocProviderNSService != null) {
				// The provider receives the built pipeline. Only its "output" record is forwarded,
				// with the extracted message added; if the output or record is null, nothing is
				// invoked.
				IData svcOutput = Service.doInvoke(NSName.create(eventDocProviderNSService), session, idata);
				if (svcOutput != null) {
					IData outputRecord = (IData) IDataUtil.get(svcOutput.getCursor(), "output");
					if (outputRecord != null) {
						IDataMap invokeServiceInputMap = new IDataMap();
						invokeServiceInputMap.put(TARGET_SERVICE_NAME, esbService.getServiceName());
						invokeServiceInputMap.put(RUN_AS_USER, runAsUser);
						invokeServiceInputMap.put(SERVICE_INPUT_IDATA, outputRecord);
						invokeServiceInputMap.put(KEY_MSG, message);

						Service.doThreadInvoke(NSName.create(LISTENER_INVOKE_SERVICE_NAMESPACE), session,
								invokeServiceInputMap.getIData());
					}
				}
			} else {
				// Without a provider, the built pipeline itself becomes the service input and no
				// "message" entry is added.
				IDataMap invokeServiceInputMap = new IDataMap();
				invokeServiceInputMap.put(TARGET_SERVICE_NAME, esbService.getServiceName());
				invokeServiceInputMap.put(RUN_AS_USER, runAsUser);
				invokeServiceInputMap.put(SERVICE_INPUT_IDATA, idata);

				Service.doThreadInvoke(NSName.create(LISTENER_INVOKE_SERVICE_NAMESPACE), session,
						invokeServiceInputMap.getIData());
			}
		} finally {
			InvokeState.setCurrentUser(origUser);
			invState.setCheckAccess(origCheckAccess);
		}
	}

	/**
	 * Reads the response data from the message record nested under the first key of the pipeline.
	 */
	private String getResponseMessageFromPipeline(IData idata) {
		// Takes the first key as the subscriber record, which matches the nested layout built
		// above; an empty pipeline has no first key and fails on the array index.
		String subscriberName[] = ValuesEmulator.getKeys(idata);
		IData subscriberIData = IDataUtil.getIData(idata.getCursor(), subscriberName[0]);
		IData messageIData = IDataUtil.getIData(subscriberIData.getCursor(), KEY_MSG);
		return IDataUtil.getString(messageIData.getCursor(), KEY_RESPONSE_MSG);
	}
}
