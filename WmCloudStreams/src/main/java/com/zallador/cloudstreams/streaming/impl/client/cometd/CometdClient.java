/*
 * Runs one listener's CometD (Bayeux) streaming subscription over a Jetty HTTP client. subscribe()
 * creates a single-thread scheduler, then each attempt resets the meta channel state controller,
 * builds a fresh BayeuxClient, handshakes and blocks until the controller reports subscription
 * success or failure. When the first attempt fails and the listener is enabled, the client
 * disconnects and a background job schedules further attempts with linearly growing delays,
 * stopping the client once the retry limit is reached. The AtomicBoolean guards keep to one
 * resubscription job and one disconnect at a time, and stop() cancels queued attempts by shutting
 * down the scheduler. The class also holds subscription, error and retry state that callers read
 * and set through its accessors.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.client.common.SubscriberRuntimeStateContext;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.streaming.api.client.ClientOptions;
import com.zallador.cloudstreams.streaming.api.client.TypedMessage;
import com.zallador.cloudstreams.streaming.api.client.request.Header;
import com.zallador.cloudstreams.streaming.api.client.security.IAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.ICredential;
import com.zallador.cloudstreams.streaming.api.config.ErrorEventEsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.config.listener.errorhandler.CometDListenerErrorData;
import com.zallador.cloudstreams.streaming.api.events.ChannelSubscribeEvent;
import com.zallador.cloudstreams.streaming.api.exceptions.ConnectionException;
import com.zallador.cloudstreams.streaming.api.exceptions.StreamingException;
import com.zallador.cloudstreams.streaming.impl.client.AbstractClient;
import com.zallador.cloudstreams.streaming.impl.client.cometd.listener.MetaConnectChannelListener;
import com.zallador.cloudstreams.streaming.impl.client.cometd.listener.MetaDisconnectChannelListener;
import com.zallador.cloudstreams.streaming.impl.client.cometd.listener.MetaHandShakeChannelListener;
import com.zallador.cloudstreams.streaming.impl.client.cometd.listener.MetaSubscribeChannelListener;
import com.zallador.cloudstreams.streaming.impl.client.http.jetty.JettyHttpClient;
import com.zallador.cloudstreams.streaming.impl.client.http.jetty.JettyRequestInfo;
import com.zallador.cloudstreams.streaming.utils.StreamingUtils;
import com.zallador.pg.axis2.PGAxisOperationClient;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;
import org.cometd.client.BayeuxClient;
import org.cometd.client.http.jetty.JettyHttpClientTransport;
import org.cometd.client.transport.ClientTransport;
import org.cometd.common.JettyJSONContextClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;

public class CometdClient extends AbstractClient<AbstractCometRequest> {

	/**
	 * Read once when the class loads; getCalculatedWaitTime multiplies it by the attempt number.
	 */
	private static final long ERROR_RETRY_WAIT_TIME = PGAxisOperationClient.getListenerErrorRetryWaitTime();

	private final JettyHttpClient jettyClient;	
	/**
	 * Volatile because disconnect() replaces it with null on one thread while the discard
	 * extension reads it on the receive path.
	 */
	private volatile BayeuxClient bayeuxClient;
	/**
	 * While true, the next client build resets any ReplayExtension to the configured last-received
	 * replay ID; a successful subscription clears it.
	 */
	private boolean rehandshakeWithLastReceivedReplayIDImplicit = false;
	/**
	 * Set by the one caller that starts a resubscription job and cleared in that job's finally
	 * block, so at most one job runs.
	 */
	private final AtomicBoolean subscribing = new AtomicBoolean();
	/**
	 * Set while disconnect() runs; concurrent disconnect calls and submitChannelState calls are
	 * skipped during that window.
	 */
	private final AtomicBoolean disconnecting = new AtomicBoolean();
	/**
	 * Created on the first attempt and reset on each later attempt, so every attempt reuses one
	 * controller.
	 */
	private CometdMetaChannelStateController metaChannelStateController;
	private final String forTheListenerWithName;
	/**
	 * Assigned in subscribe(); stop() and submitChannelState dereference it, so subscribe() must
	 * have run first.
	 */
	private ScheduledExecutorService schExecService;

	public CometdClient(ClientOptions opts) {
		super(opts);
		this.jettyClient = new JettyHttpClient(opts);
		this.forTheListenerWithName = "for the listener " + getListenerName();
	}
	
	@Override
	public void stop() throws ConnectionException {		
		stop(true);		
	}

	@Override
	public void stop(boolean setClientNull) throws ConnectionException {
		streamingLogger.info("9999.9999","Stopping Comet bayeux client " + forTheListenerWithName);
		// shutdownNow returns the attempts still waiting for their delay; cancelling them makes a
		// resubscription job blocked in future.get() get CancellationException and end, and later
		// schedule calls are rejected.
		for (Runnable task : schExecService.shutdownNow()) {
			if (task instanceof Future) {
				((Future<?>) task).cancel(false);
			}
		}
		// Disconnects the Bayeux client before stopping Jetty, since the disconnect message is
		// still sent through the Jetty HTTP client.
		disconnect();
		jettyClient.stop(setClientNull);
	}

	public void subscribe() throws ConnectionException {

		streamingLogger.info("9999.9999", "Subscription started " + forTheListenerWithName + ". Initial enable state is " + StreamingUtils.listenerEnabled(getListenerName()));
		
		try {
			// Retry attempts from the resubscription job run on this scheduler; the private
			// subscribe does not create another.
			schExecService = Executors.newScheduledThreadPool(1);
			// The first attempt waits up to the configured connect timeout.
			subscribe(clientOpts.getConnectTimeout());
		} catch (Exception e) {
			
			// For an enabled listener the failure is not thrown: recovery continues in the
			// background and this method returns normally.
			if(autoReconnect()) {
				streamingLogger.info("9999.9999", "Failed to subscribe listener in IS startup. Trying to submit resubscribing job " + forTheListenerWithName);
				disconnectAndSubmitReSubscriptionJob();
			} else if(ListenerUtils.shouldRecoverInvalidReplayIDError(e, clientOpts)){
								
				try {
					streamingLogger.info("9999.9999", "Re-subscribing with replayALL, to handle invalid replayID scenario " + forTheListenerWithName);
					disconnect();
					subscribe(clientOpts.getConnectTimeout());
				}catch(Exception ex) { 
					
					streamingLogger.warn("9999.9999", "Failed to re-subscribe listener , while handling invalid replayID error " + forTheListenerWithName);					
					throw new ConnectionException(ex);
				}
			} else {
				throw new ConnectionException(e);
			}
		}
	}

	/**
	 * Only the caller that flips subscribing from false to true disconnects and starts the job,
	 * which runs on a new thread so the caller returns at once.
	 */
	public void disconnectAndSubmitReSubscriptionJob() {
		
		if(subscribing.compareAndSet(false, true)) {			
			disconnect();
			streamingLogger.info("9999.9999", "Submitting resubscribing job " + forTheListenerWithName);
			Executors.newCachedThreadPool().execute(this::executeReSubscriptionJob);
		}else {
			streamingLogger.info("9999.9999", "Not submitting new job as resubscribing already in progress " + forTheListenerWithName);
		}
	}

	
	/**
	 * The resubscription job passes 0 here; the initial subscribe passes the connect timeout.
	 */
	private void subscribe(final long waitTimeInMs) throws Exception {
		
		try {
			
			initMetaChannelsStateHandler();
			configureBayeuxClient();
			// handshake() returns without waiting, so the outcome is awaited in the controller on
			// the next step.
			bayeuxClient.handshake();
			streamingLogger.info("9999.9999", "Called Handshake and now waiting for final subscription state " + forTheListenerWithName);
			metaChannelStateController.waitForSuccessfulSubscription(waitTimeInMs);
			// Only reached after success, so a replay ID override set for a rehandshake applies to
			// one successful rebuild.
			setRehandshakeWithLastReceivedReplayIDImplicit(false);
		} catch (InterruptedException e) {
			streamingLogger.warn("9999.9999", "InterruptedException caught while subscription " + forTheListenerWithName, e);
			// Restores the interrupt flag before rethrowing, so the caller still sees the
			// interruption.
			Thread.currentThread().interrupt();
			throw e;
		}
	}

	private void initMetaChannelsStateHandler() {
		
		if(Objects.isNull(metaChannelStateController)) {
			
			ErrorEventEsbServiceDestination errorHandler = (ErrorEventEsbServiceDestination) clientOpts.get("errorCallbackConfig");
			metaChannelStateController = new CometdMetaChannelStateController(getListenerName(), getClientOpts().getRuntimeStateCallback(), errorHandler, this.getBus());
			
		} else {
			metaChannelStateController.reset();
		}
	}

	private void executeReSubscriptionJob() {

		// Attempt counter local to this job, separate from the errorRetryCount field.
		int errorRetryCount = 0;
		boolean reSubscriptionSuccess;
		
		try {
			do {

				// Post-increment compares the old value: with a limit of 5, counts 0 to 4 pass and
				// run attempts 1 to 5, and the sixth pass returns.
				if (errorRetryCount++ >= getMaxRetryCount()) { // stop if max limit has been reached
					return;
				}

				// Attempt n waits n times the base wait, e.g. 10000 ms base gives 10 s, 20 s, 30
				// s.
				long waitMillSeconds = getCalculatedWaitTime(errorRetryCount);

				streamingLogger.info("9999.9999","ReSubscription job " + errorRetryCount + " scheduled " + forTheListenerWithName + " with delay " + waitMillSeconds);				
				// subscribe(0) throws on failure, which future.get() reports as
				// ExecutionException.
				ScheduledFuture<Boolean> future = schExecService.schedule(() -> {
					
					subscribe(0);
					return true;
				}, waitMillSeconds, TimeUnit.MILLISECONDS);

				reSubscriptionSuccess = handleAndGetReSubscriptionStatus(errorRetryCount, future);
				
			} while (!reSubscriptionSuccess);
			
		} catch (CancellationException | RejectedExecutionException e) {
			streamingLogger.info("9999.9999", "ReSubscription job cancelled " + forTheListenerWithName);
		} finally {
			// Cleared on every exit, including reaching the limit, so a later failure can start a
			// new job.
			subscribing.set(false);
			streamingLogger.debug("9999.9999", "Setting subscribing to false " + forTheListenerWithName);
		}
	}

	/**
	 * Blocks until the attempt ends and returns true only when it succeeded; after a failure it
	 * either disconnects for the next attempt or, at the last attempt, stops the client.
	 */
	private boolean handleAndGetReSubscriptionStatus(int errorRetryCount, ScheduledFuture<Boolean> future) {
		
		try {
			future.get(); // this waits for subscription success, as we are finally handling the exception cases in future.get() call
			streamingLogger.info("9999.9999", "ReSubscription successful " + forTheListenerWithName);
			return true;
		} catch (ExecutionException e) {
			streamingLogger.info("9999.9999", "ReSubscription job " + errorRetryCount + " failed " + forTheListenerWithName);

			// At the last attempt stop() shuts down the scheduler and the controller is told
			// recovery failed; the loop then returns at the limit check.
			if(errorRetryCount >= getMaxRetryCount()) {
				
				// The cause is the exception thrown by subscribe(0) inside the scheduled task.
				String errorString = e.getCause().getLocalizedMessage();
				streamingLogger.info("9999.9999", "Recovery failed " + forTheListenerWithName + " Errors: error is not recoverable " + errorString);				
				stop();
				metaChannelStateController.notifyRecoveryFailure(errorString);
				
			} else {
				// Tears down the failed client so the next attempt builds a new one.
				disconnect();
			}
		} catch (InterruptedException e) {
			streamingLogger.warn("9999.9999", "Error getting Subscription status " + forTheListenerWithName + " due to " + e.getLocalizedMessage(), e);
		}
		 
		return false;
	}

	private int getMaxRetryCount() {
		ErrorEventEsbServiceDestination errorHandler = (ErrorEventEsbServiceDestination) clientOpts.get("errorCallbackConfig");
		// Never fewer than 5 retries: a configured 3 gives 5, a configured 8 gives 8.
		return Math.max(errorHandler.getRetryCount(), 5);
	}

	private void disconnect() {

		// A caller that finds a disconnect already running logs and returns without waiting for
		// it.
		if(disconnecting.compareAndSet(false, true)) {
			
			try {
				if(Objects.nonNull(bayeuxClient)) {
					streamingLogger.info("9999.9999", "Disconnecting bayeux client " + forTheListenerWithName);
					// Waits up to 5000 ms for the disconnect reply, then abort() closes the
					// transport whatever the outcome.
					bayeuxClient.disconnect(5000L);
					bayeuxClient.abort();
					// With the field null the discard extension drops any late message.
					bayeuxClient = null;
				}
			} catch (Throwable t) {
				streamingLogger.warn("9999.9999", "Error during disconnection " + forTheListenerWithName, t);
			} finally {
				disconnecting.set(false);
			}
			
		}else {
			streamingLogger.info("9999.9999", "Disconnection already in progress " + forTheListenerWithName);
		}
	}

	/**
	 * Subscribes the configured channel endpoint on the current Bayeux client, which must exist;
	 * each message goes to a listener built from this event and the bus.
	 */
	public void subscribeToChannel() {

		@SuppressWarnings({ "rawtypes", "unchecked" })
		ChannelSubscribeEvent<TypedMessage> event = new ChannelSubscribeEvent(clientOpts.getChannel(), getListenerName());
		event.setAttributeExtractor(getClientOpts().getEventAttributeExtractor());
		event.setPreprocessors(getClientOpts().getEventPreProcessors());
		event.setPostprocessors(getClientOpts().getEventPostProcessors());
		String channelEndpoint = clientOpts.getChannel().getEndpoint();
		streamingLogger.debug("0103.0008", new Object[] {channelEndpoint, getListenerName()});
		bayeuxClient.getChannel(channelEndpoint).subscribe(new ChannelSubscribeEventListener(event, getBus()));
	}

	/**
	 * Adds new listener instances each time, so it is called once per freshly built client.
	 */
	private void registerMetaChannelListeners() {

		bayeuxClient.getChannel(Channel.META_HANDSHAKE).addListener(new MetaHandShakeChannelListener(this));
		bayeuxClient.getChannel(Channel.META_SUBSCRIBE).addListener(new MetaSubscribeChannelListener(this));
		bayeuxClient.getChannel(Channel.META_CONNECT).addListener(new MetaConnectChannelListener(this));
		bayeuxClient.getChannel(Channel.META_DISCONNECT).addListener(new MetaDisconnectChannelListener(this));

	}

	private void configureBayeuxClient() {
		
		// Read once per build and captured by the transport below.
		final IAuthnProvider<? extends ICredential> authProvider = clientOpts.getAuthnProvider();
		//start jetty client from here
		jettyClient.start();

		// The transport uses the Jetty HttpClient, so Jetty is started before the transport is
		// built.
		ClientTransport transport = new JettyHttpClientTransport(new HashMap<String, Object>(),
				jettyClient.getHttpClient()) {
			@Override
			protected void customize(Request request) {

				super.customize(request);
				//set the subscriber name as request attribute
				request.attribute("subscriberName", CometdClient.this.getListenerName());

				if (authProvider != null) {
					String authHdr = authProvider.getAuthorizationHeader(new JettyRequestInfo(request));
					// An empty or null header from the provider leaves the request without
					// Authorization.
					if (StringUtils.isNotEmpty(authHdr)) {
						request.headers(httpFields -> httpFields.add(HttpHeader.AUTHORIZATION, authHdr));
					}
				}
				List<Header> headers = clientOpts.getChannel().getHeaders();
				if (headers != null && headers.size() > 0) {
					for (Header header : headers) {
						// A channel header named "Content-Type" (in any case) is skipped,
						// because the transport sets the content type of the JSON requests
						// itself.
						if(!header.getName().equalsIgnoreCase("Content-Type")) {
							request.headers(httpFields -> httpFields.add(header.getName(), header.getValue()));
						}
					}
				}
			}
		};
		long maxMessageSize = clientOpts.getMaxMessageSize();
		// Caps the size of messages the transport accepts.
		transport.setOption(JettyHttpClientTransport.MAX_MESSAGE_SIZE_OPTION, maxMessageSize);
		streamingLogger.info("9999.9999", "MAX_MESSAGE_SIZE_OPTION set to " + maxMessageSize + " " + forTheListenerWithName);

		initBayeuxClient(transport);
	}

	private void initBayeuxClient(ClientTransport transport) {

		try {
			// Building a URL checks the endpoint syntax; a malformed endpoint is caught below and
			// suspends the listener.
			URL url = new URL(clientOpts.getEndpoint());
			String extForm = url.toExternalForm();
			streamingLogger.info("9999.9999", "Using target URL: " + extForm + "  for BayeuxClient " + forTheListenerWithName);
			
			bayeuxClient = new BayeuxClient(extForm, transport);
			// Linear back-off: the reconnect delay grows by the increment after each failure, up
			// to the maximum.
			bayeuxClient.setBackOffStrategy(
					new BayeuxClient.BackOffStrategy.Linear(clientOpts.getBackoffIncrement(), clientOpts.getMaxBackoff()));

			// Runs before the extensions are created, so any replay extension is set up with the
			// tenant ID corrected.
			checkAndSetTenantInfo(clientOpts.getSubscriberName());

			// With an empty extension map no extensions are created, and the missing-channel
			// checks in handleExtensions are skipped.
			if (!clientOpts.getExtIdInstanceMap().isEmpty()) {
				streamingLogger.info("0103.0054", "There are some extensions and need to register them " + forTheListenerWithName);
				handleExtensions();
			}

			registerMetaChannelListeners();
			// Added after any configured extensions.
			addDisconnectedClientExtension();

		} catch (Exception e) {
			streamingLogger.error("9999.9999", "Got exception while initializing cometd " + forTheListenerWithName, e);
			metaChannelStateController.setListenerRuntimeStateToSuspend(e.getLocalizedMessage());
			throw new RuntimeException(e);
		}
	}

	private void addDisconnectedClientExtension() {
		//discards incoming messages once the bayeux client is missing or disconnected
		bayeuxClient.addExtension(new ClientSession.Extension() {

			@Override
			public boolean rcv(ClientSession session, Message.Mutable message) {

				// Reads the volatile field once, so the null check and isDisconnected use the same
				// instance.
				BayeuxClient client = bayeuxClient;
				// Returning true keeps the message; returning false makes CometD drop it.
				if(Objects.nonNull(client) && client.isDisconnected() == false) return true;

				streamingLogger.info("9999.9999", "Discarding message as bayeux client is disconnected " + forTheListenerWithName + " : "
						+ new JettyJSONContextClient().getGenerator().generate(message));
				return false;
			}
		});
	}

	/**
	 * Check if the extracted tenant information from listener alias matches tenant
	 * information as set in invoke state
	 * 
	 * @param listenerAlias : alias of the listener
	 */
	private static void checkAndSetTenantInfo(String listenerAlias) {
		// Outside that server mode the invoke state is left untouched.
		if (!Server.inILive()) {
			return;
		}

		InvokeState currentState = InvokeState.getCurrentState();
		if (currentState == null) {
			streamingLogger.error("0103.0054",
					"Before registration of replay extension, getting current invoke state as null so creating new one for listenerALias:"
							+ listenerAlias);
			// Without a current state a new one is created so a tenant ID can be set on it.
			currentState = InvokeState.create();
		} else {
			streamingLogger.debug("0103.0054",
					"Before registration of replay extension, got non null current invoke state for listenerALias:"
							+ listenerAlias);
		}

		String tenantIDSetInInvokeState = currentState.getTenantID();

		String retrievedTenantID = "";

		// Example: alias "a_t1_b.folder.svc" has first segment "a_t1_b", which splits into three
		// tokens, so the tenant ID is "t1".
		String[] nsFolders = listenerAlias.split("\\.");

		if (nsFolders != null && nsFolders.length > 0) {
			String[] tokens = nsFolders[0].split("_");
			// Any first segment without exactly three underscore tokens leaves the retrieved ID
			// empty.
			if (tokens != null && tokens.length == 3) {
				retrievedTenantID = tokens[1];
			}
		}

		// On mismatch the invoke state is overwritten, even with an empty ID or when the stored ID
		// is null.
		if (!retrievedTenantID.equals(tenantIDSetInInvokeState)) {
			streamingLogger.warn("0103.0054",
					"Before registration of replay extension, for listener alias:" + listenerAlias
							+ ", in invoke state tenantID set as: " + tenantIDSetInInvokeState + " and retrieved tenant ID: "
							+ retrievedTenantID + " and they do not match");
			currentState.setTenantID(retrievedTenantID);
		}

	}

	private void handleExtensions() throws Exception {

		Map<String, ClientSession.Extension> extIdInstanceMap = clientOpts.getExtIdInstanceMap();

		// Used only in the log lines below.
		String subscriberName = clientOpts.getSubscriberName() != null ? clientOpts.getSubscriberName() : " UNKNOWN_SUBSCRIBER";
		extIdInstanceMap.forEach((key, value) -> streamingLogger.info("0103.0054",
				"Extension Map entry key: " + key + "value: " + value + "For " + subscriberName));

		// A missing channel or an empty endpoint aborts the client build with a checked exception.
		if (clientOpts.getChannel() == null) {
			streamingLogger.warn("0103.0054", "Error while initializing extension. No channel information available " + forTheListenerWithName);
			throw new Exception("Error while initializing extension. No channel information available");
		}

		String channelEndpoint = clientOpts.getChannel().getEndpoint();

		if (StringUtil.isEmpty(channelEndpoint)) {
			streamingLogger.warn("0103.0054", "Error while initializing extension. No channel endpoint information available " + forTheListenerWithName);
			throw new Exception("Error while initializing extension. No channel endpoint information available");
		}

		try {
			String userGivenReplayID = CometdExtensionManager.getUserGivenReplayID(clientOpts);
			List<ClientSession.Extension> adapters = CometdExtensionManager.getExtensions(extIdInstanceMap, userGivenReplayID,
					clientOpts.getSubscriberName(), clientOpts);
			// Each extension is logged and then added to the client in list order.
			for (ClientSession.Extension adapter : adapters) {
				
				logAdapterInfo(adapter);
				registerExtensions(adapter);
			}
		} catch (Exception e) {
			streamingLogger.info("9999.9999", "Error getting extensions for the listener " + getListenerName(), e);
			throw e;
		}

	}
	
	private void registerExtensions(ClientSession.Extension extension) {
		
		// The replay override applies only to ReplayExtension instances and only while the
		// rehandshake flag is set.
		if (rehandshakeWithLastReceivedReplayIDImplicit) {
			if(extension instanceof ReplayExtension) {
				setAndInitializeReplayOption(clientOpts, (ReplayExtension)extension);
			}
		}
		
		bayeuxClient.addExtension(extension);
	}

	private void setAndInitializeReplayOption(ClientOptions clientOpts, ReplayExtension ext) {
		// Replaces the replay ID with the value of the configured last-received setting, then
		// reinitialises the extension for the channel endpoint.
		ext.setReplayId(clientOpts.getLastReceivedReplayIDImplicit().getReplayIDVal());
		
		String channelEndpoint = this.clientOpts.getChannel().getEndpoint();
		ext.init(channelEndpoint);
		
		streamingLogger.warn("9999.9999", "Last_Received implicit config is "  + clientOpts.getLastReceivedReplayIDImplicit().name()
				+ ", setting replayID to " + clientOpts.getLastReceivedReplayIDImplicit().getReplayIDVal() + " " + forTheListenerWithName);
	}
	
	private void logAdapterInfo(ClientSession.Extension extension) {
		if (Objects.nonNull(extension)) {
			if (extension instanceof ReplayExtension) {
				// Logs one line per channel and replay ID pair held by the extension.
				ConcurrentMap<String, Long> dataMap = ((ReplayExtension) extension).getDataMap();
				dataMap.keySet()
						.forEach(n -> streamingLogger.info("0103.0054", "Registering Replay Extension with Channel: " + n + " and replayId: "
								+ dataMap.get(n) + " for the listener " + getListenerName()));
			}
		}
	}

	private long getCalculatedWaitTime(int errorRetryCount) {
		
		// Grows linearly with the attempt: attempt 3 with a 10000 ms base waits 30000 ms.
		long calculatedWaitTime = errorRetryCount * ERROR_RETRY_WAIT_TIME;
		streamingLogger.trace("0103.0054", "Wait time for error retry going to be: " + calculatedWaitTime + " " + forTheListenerWithName);		
		return calculatedWaitTime;
	}

	@Override
	public void send(AbstractCometRequest request) throws StreamingException {
		// The request does its work on this client; a null request is ignored.
		if (request != null) {
			request.invoke(this);
		}
	}

	public void setRehandshakeWithLastReceivedReplayIDImplicit(boolean rehandshakeWithLastReceivedReplayIDImplicit) {
		// Read in registerExtensions, so it takes effect the next time a client is built.
		this.rehandshakeWithLastReceivedReplayIDImplicit = rehandshakeWithLastReceivedReplayIDImplicit;
	}

	public String getListenerName() {
		return clientOpts.getSubscriberName();
	}

	public boolean autoReconnect() {
		// Automatic reconnection follows the listener's enabled state.
		return StreamingUtils.listenerEnabled(getListenerName());
	}

	public void submitChannelState(String channelId, Message message, Exception channelException) {
		
		// Channel states are dropped while a disconnect runs or after stop() shut down the
		// scheduler, so a torn-down client does not update the controller.
		if(disconnecting.get() == false && schExecService.isShutdown() == false) {
			
			streamingLogger.debug("9999.9999", "Submitting " + channelId + " state as " + message.isSuccessful() + " to Channel State Controller.");
			metaChannelStateController.submitChannelState(channelId, message, channelException);
		}else {
			streamingLogger.warn("9999.9999", "Ignoring channel state as disconnection is in progress or executor service is shutdown " + forTheListenerWithName);
		}
		
	}

	public BayeuxClient getBayeuxClient() {
		return bayeuxClient;
	}

	/** Registers the meta channel listeners of this client on the given meta channels. */
	public void registerMetaChannelListeners(String subscriber, MetaChannel... channels) {
		// Each listed channel gets a fresh listener; a channel listed twice gets two listeners.
		for (MetaChannel channel : channels) {
			switch (channel) {
			case HANDSHAKE: bayeuxClient.getChannel(channel.getChannelId()).addListener(new MetaHandShakeChannelListener(this)); break;
			case SUBSCRIBE: bayeuxClient.getChannel(channel.getChannelId()).addListener(new MetaSubscribeChannelListener(this)); break;
			case CONNECT: bayeuxClient.getChannel(channel.getChannelId()).addListener(new MetaConnectChannelListener(this)); break;
			case DISCONNECT: bayeuxClient.getChannel(channel.getChannelId()).addListener(new MetaDisconnectChannelListener(this)); break;
			default: break;
			}
		}
	}

	/** Handshakes again on the current Bayeux client. */
	public void rehandshake() {
		// Counts rehandshakes until resetRehandshakeRetryCount sets it back to 0.
		rehandshakeRetryCount++;
		streamingLogger.info("9999.9999", "Rehandshake " + rehandshakeRetryCount + " " + forTheListenerWithName);
		bayeuxClient.handshake();
	}

	/* Subscription and error state of the client, kept by the meta channel event listener. */
	private volatile boolean subscribed;
	private volatile Exception exception;
	private volatile String error;
	private int errorRetryCount;
	private int rehandshakeRetryCount;
	private ListenerErrorRecoveryContext errorRecoveryContext;

	public boolean isSubscribed() { return subscribed; }

	public void setSubscribed(boolean subscribed) { this.subscribed = subscribed; }

	public Exception getException() { return exception; }

	public void setException(Exception exception) { this.exception = exception; }

	public String getError() { return error; }

	public void setError(String error) { this.error = error; }

	public boolean containsError() { return error != null; }

	/**
	 * With an exception and no error message this and containsExceptionError are true and
	 * containsError is false; with an error message set this is false.
	 */
	public boolean containsOnlyException() { return exception != null && error == null; }

	/**
	 * True when either an exception or an error message is held.
	 */
	public boolean containsExceptionError() { return exception != null || error != null; }

	public boolean listenerEnabled() { return StreamingUtils.listenerEnabled(getListenerName()); }

	/** Counts one more attempt; false once retryCount attempts have been made. */
	public boolean continueRetry(int retryCount) { return errorRetryCount++ < retryCount; }

	public int getErrorRetryCount() { return errorRetryCount; }

	public void resetErrorRetryCount() { errorRetryCount = 0; }

	public void resetRehandshakeRetryCount() { rehandshakeRetryCount = 0; }

	public ListenerErrorRecoveryContext getErrorRecoveryContextForListener() { return errorRecoveryContext; }

	public void setErrorRecoveryContextForListener(ListenerErrorRecoveryContext ctx) { this.errorRecoveryContext = ctx; }

	/** Keeps the context of a recovery already running, so its start time stays. */
	public void initializeErrorRecoveryContextForSubscriber(CometDListenerErrorData data) {
		// A null context is replaced; an existing one is kept unchanged.
		if (errorRecoveryContext == null) errorRecoveryContext = new ListenerErrorRecoveryContext(data);
	}

	public void destroyErrorRecoveryContext() { errorRecoveryContext = null; }

	/** Hands the new runtime state to the listener's callback, if the options carry one. */
	public void setSubscriberRuntimeStateContext(SubscriberRuntimeStateContext ctx) {
		if (clientOpts.getRuntimeStateCallback() != null) clientOpts.getRuntimeStateCallback().onRuntimeStateChange(ctx);
	}
}
