/*
 * Tracks the outcome of the CometD meta channels /meta/handshake, /meta/subscribe and
 * /meta/connect for one listener and turns it into runtime state, subscription wake-ups and
 * failed-recovery callbacks. Channel results arrive through submitChannelState and are applied one
 * at a time on a single worker thread. That thread updates channelStateMap, passes each channel's
 * first result to the CometdChannelSynchronizer, and creates or clears the error recovery context.
 * Callers block on waitForSuccessfulSubscription until the synchronizer is signalled, and reset
 * empties the map and swaps in a new synchronizer so that later results count as first results
 * again. notifyRecoveryFailure publishes the failed state, posts a callback event when a recovery
 * context exists and a callback service is configured, and drops the context.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.google.common.base.Strings;
import com.zallador.cloudstreams.client.common.SubscriberRuntimeState;
import com.zallador.cloudstreams.client.common.SubscriberRuntimeStateContext;
import com.zallador.cloudstreams.client.common.SubscriberRuntimeStateContextFactory;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.IRuntimeStateCallback;
import com.zallador.cloudstreams.prometheus.MonitorRegistry;
import com.zallador.cloudstreams.prometheus.listener.ListenerRecoveryFailedMonitor;
import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.config.ErrorEventEsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.config.listener.errorhandler.CometDListenerErrorData;
import com.zallador.cloudstreams.streaming.api.events.EventBus;
import com.zallador.cloudstreams.streaming.api.events.ListenerCallbackEvent;
import com.zallador.cloudstreams.streaming.utils.StreamingUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cometd.bayeux.Message;

/**
 * This class is responsible for;
 * 1) Store each channel meta descriptor state to understand if all meta channels got connected successfully.
 * 2) Recover the listener from the suspend state, once all meta channels are connected successfully.
 * 3) If the recovery failed, we remove the recovery context for that listener.
 */
public class CometdMetaChannelStateController implements ICloudStreamsLogger {
    /**
     * Fixed texts put into the failure callback event; RECOVERY_FAILED is also the suffix of the
     * recovery-failed monitor key, for example listener "orders" gives "orders_RECOVERY_FAILED".
     */
    private static final String ERROR_RECOVERY_MAX_RETRIES_REACHED = "error recovery attempts reached maximum retries, suspending the listener initiated";
    private static final String FAILURE = "failure";
    private static final String RECOVERY_FAILED = "RECOVERY_FAILED";
    private final IRuntimeStateCallback runtimeStateCallback;
    private final ErrorEventEsbServiceDestination errorHandler;
    private final EventBus eventBus;
    private final String listenerName;
    /**
     * Last known result per meta channel id: true for success, false for failure, and no entry
     * when the channel has reported nothing since the last reset. The value that put returns tells
     * whether a result is the channel's first (null), a change after failure (false) or a repeat
     * (true).
     */
    private final Map<String, Boolean> channelStateMap = new ConcurrentHashMap<>(3);
    /**
     * One worker with an unbounded queue, so submitted channel results run one after another in
     * submission order; the worker thread ends after 10 seconds idle because core thread timeout
     * is enabled.
     */
    private final ThreadPoolExecutor executorService;
    /**
     * Signalled only from a channel's first result after a reset; see handleChannelSuccess and
     * handleChannelFailure.
     */
    private CometdChannelSynchronizer channelSynchronizer;
    /**
     * Created on a failure seen while it is null, and cleared when all channels succeed again with
     * the listener enabled, or when a failed recovery is reported.
     */
    private ListenerErrorRecoveryContext listenerErrorRecoveryContext;

    public CometdMetaChannelStateController(String listenerName, IRuntimeStateCallback runtimeStateCallback, ErrorEventEsbServiceDestination errorHandler, EventBus eventBus) {
        this.runtimeStateCallback = runtimeStateCallback;
        this.errorHandler = errorHandler;
        this.eventBus = eventBus;
        this.listenerName = listenerName;
        executorService = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        executorService.allowCoreThreadTimeOut(true);
        channelSynchronizer = new CometdChannelSynchronizer();
    }

    /**
     * This method is responsible to submit event into queue and processed sequentially.
     *
     * @param channelId        the channel which changes its state
     * @param message          the {@link Message} for change of its channel
     * @param channelException the {@link Exception} exception if any
     */
    public void submitChannelState(String channelId, Message message, Exception channelException) {
        // Only the work is queued; message and channelException are read later on the worker
        // thread, after this method has returned.
        executorService.submit(
                () -> {

                    if (message.isSuccessful()) {
                        handleChannelSuccess(channelId);
                    } else {
                        handleChannelFailure(channelId, channelException);

                        // Runs after handleChannelFailure, so the error data sees the channel
                        // already marked failed or removed.
                        setListenerErrorRecoveryContext(message, channelException);
                    }

                    streamingLogger.debug("9999.9999", "CometdMetaChannelsStateHandler : " + Collections.singletonList(channelStateMap));
                }
        );
    }

    /**
     * Processes the failed recovery.
     *
     * @param failureReason a {@link String} which describes the reason of the failure.
     */
    public void notifyRecoveryFailure(String failureReason) {

        // set runtime state to failed recovery
        setListenerRuntimeStateToRecoveryFailed(failureReason);

        // Invoke callback service
        invokeCallbackServiceForFailedRecovery();
    }


    /**
     * Waits on the channel synchronizer till all meta channel subscriptions are successful.
     *
     * @param waitTimeInMs the blocking wait time in millis
     * @throws Exception when waiting for the subscription fails
     */
    public void waitForSuccessfulSubscription(long waitTimeInMs) throws Exception {
        // The field is read once here, so a reset made during the wait does not affect this call,
        // which keeps waiting on the older synchronizer.
        channelSynchronizer.waitForSuccessfulSubscription(waitTimeInMs);
    }

    /**
     * Clears all channel states and resets the channel synchronizer.
     */
    public void reset() {
        // Emptying the map makes the next result of every channel a first result again, which is
        // what lets the new synchronizer below be signalled.
        channelStateMap.clear();
        channelSynchronizer = new CometdChannelSynchronizer();
    }

    /**
     * Registers the listener context as suspended state
     *
     * @param errorDetails a {@link String} which contains the error details
     */
    public void setListenerRuntimeStateToSuspend(String errorDetails) {
        // Without a callback no state is published; the text embeds errorDetails as given.
        if (Objects.nonNull(runtimeStateCallback)) {
            // Recovery in progress
            SubscriberRuntimeStateContext subscriberRuntimeStateContext =
                    SubscriberRuntimeStateContextFactory
                            .get(SubscriberRuntimeState.DISCONNECTED,
                                    "Listener is suspended. "
                                            + errorDetails + " Recovery Status: In Progress, Action: Please wait until the recovery operation has completed."
                            );
            runtimeStateCallback.onRuntimeStateChange(subscriberRuntimeStateContext);
        }
    }

    /**
     * Keeps only the first failure of an episode: while a context exists, later failures do not
     * replace its error data or start time. The flag from allChannelSucceeded is false whenever
     * channelId is one of the three meta channels, because the caller has just stored false for it
     * or removed it.
     */
    private void setListenerErrorRecoveryContext(Message message, Exception channelException) {
        if (Objects.isNull(listenerErrorRecoveryContext)) {
            CometDListenerErrorData listenerErrorData = new CometDListenerErrorData(allChannelSucceeded(), message, listenerName, channelException);
            listenerErrorRecoveryContext = new ListenerErrorRecoveryContext(listenerErrorData);
        }
    }

    /**
     * On a channel's first result only, the exception goes to the synchronizer and one of three
     * cases is chosen: a handshake failure fails the whole wait at once; a 403 unknown client
     * error removes the entry and signals nothing, so that channel's next result is again treated
     * as its first; any other error counts as one failed channel. Later failures on the same
     * channel only update the map.
     */
    private void handleChannelFailure(String channelId, Exception channelException) {

        // if all subscription are in progress and now we have handshake failure, then assume all are failed
        if (subscriptionInProcess(channelStateMap.put(channelId, false))) {
            channelSynchronizer.setChannelException(channelException);
            if ("/meta/handshake".equalsIgnoreCase(channelId)) {
                channelSynchronizer.failNow();
            } else if (ListenerUtils.is403UnknownClientError(channelException)) {
                streamingLogger.info("9999.9999", "Unknown client error hit during subscription for the listener = " + listenerName);
                // Remove channel from map.
                channelStateMap.remove(channelId);
            } else {
                channelSynchronizer.notifyFailure();
            }
        }

        // The suspended state is published for every failure, first or not, but only while the
        // listener is enabled.
        if (StreamingUtils.listenerEnabled(listenerName)) {
            setListenerRuntimeStateToSuspend(channelException.getLocalizedMessage());
        }
    }

    private void handleChannelSuccess(String channelId) {
        // Read before the map is updated; it only decides whether the recovery context is cleared.
        boolean listenerEnabled = StreamingUtils.listenerEnabled(listenerName);
        Boolean previousValue = channelStateMap.put(channelId, true);
        // The synchronizer hears only a channel's first result, so repeated successes do not
        // signal it twice.
        if (subscriptionInProcess(previousValue)) {
            channelSynchronizer.notifySuccess();
        }

        // Acts only on a change to success; a repeated success, previous value true, does nothing.
        // failedEarlier is reached only when the previous value is non-null. For example, with
        // handshake and subscribe true and connect false, a connect success finds previous false,
        // sees all three true and publishes the recovered state.
        if (subscriptionInProcess(previousValue) || failedEarlier(previousValue)) {
            // if previous error recovery was set or not, on successful connection clear the error
            if (allChannelSucceeded()) {
                setListenerRuntimeStateToSuccessfulRecovery();

                // When the listener is disabled the context is kept, even though the connected
                // state has been published.
                if (listenerEnabled) {
                    // Destroy recovery context
                    if (listenerErrorRecoveryContext != null && listenerErrorRecoveryContext.getListenerErrorData() != null &&
                            listenerErrorRecoveryContext.getListenerErrorData().getError() != null) {
                        String error = listenerErrorRecoveryContext.getListenerErrorData().getError();
                        streamingLogger.info("9999.9999", "CometD client recovered successfully from error = " + error + ", destroying context for the listener = " + listenerName);
                    }
                    listenerErrorRecoveryContext = null;
                }
            }
        }
    }

    /**
     * Check if all channels are successful handshake, subscribe and connect
     */
    private boolean allChannelSucceeded() {
        // Presence is checked first because get on a missing key returns null, which would fail
        // when unboxed below. Channels other than these three do not count.
        if (!channelStateMap.containsKey("/meta/handshake") ||
                !channelStateMap.containsKey("/meta/subscribe") ||
                !channelStateMap.containsKey("/meta/connect")) {
            return false;
        }

        return channelStateMap.get("/meta/handshake") &&
                channelStateMap.get("/meta/subscribe") &&
                channelStateMap.get("/meta/connect");
    }

    /**
     * return true if previous value is null, upon calling put() on the map.
     */
    private boolean subscriptionInProcess(Boolean previousValue) {
        return Objects.isNull(previousValue);
    }

    /**
     * return true if previous value is false, upon calling put() on the map.
     */
    private boolean failedEarlier(Boolean previousValue) {
        return !previousValue;
    }

    /**
     * Sets the recovery-failed monitor's timestamp to 0, registering a new monitor with timestamp
     * 0 if none exists under the listener's key, then publishes the connected state.
     */
    private void setListenerRuntimeStateToSuccessfulRecovery() {
        // reset the monitor parameters
        Object monitor = MonitorRegistry.getInstance().getMonitor(listenerName.concat("_").concat(RECOVERY_FAILED));
        if (Objects.isNull(monitor)) {
            ListenerRecoveryFailedMonitor recoveryFailedMonitor = new ListenerRecoveryFailedMonitor(listenerName,"",0);
            streamingLogger.info("9999.9999", "During successful subscription, registering the recovery failed monitor for "+listenerName);
            MonitorRegistry.getInstance().register(recoveryFailedMonitor);
        } else if(monitor instanceof ListenerRecoveryFailedMonitor){
            ListenerRecoveryFailedMonitor listenerRecoveryFailedMonitor = (ListenerRecoveryFailedMonitor) monitor;
            listenerRecoveryFailedMonitor.setTimeStamp(0);
            streamingLogger.info("9999.9999", "During successful subscription, resetting the recovery failed downtime to 0 for "+listenerName);
        }

        // Recovery successful
        if (Objects.nonNull(runtimeStateCallback)) {
            SubscriberRuntimeStateContext subscriberRuntimeStateContext =
                    SubscriberRuntimeStateContextFactory
                            .get(SubscriberRuntimeState.CONNECTED,
                                    "Listener is successfully subscribed to events. "
                            );
            runtimeStateCallback.onRuntimeStateChange(subscriberRuntimeStateContext);
        }
    }

    /**
     * Only an existing monitor gets the failure time, System.nanoTime(), a monotonic counter
     * rather than a wall-clock time; no monitor is registered on this path. This runs on the
     * caller's thread, not the worker.
     */
    private void setListenerRuntimeStateToRecoveryFailed(String errorDetails) {
        Object monitor = MonitorRegistry.getInstance().getMonitor(listenerName.concat("_").concat(RECOVERY_FAILED));
        if (Objects.nonNull(monitor) && monitor instanceof ListenerRecoveryFailedMonitor) {
            ListenerRecoveryFailedMonitor listenerRecoveryFailedMonitor = (ListenerRecoveryFailedMonitor) monitor;
            long currentTimeInNanos = System.nanoTime();
            listenerRecoveryFailedMonitor.setTimeStamp(currentTimeInNanos);
            streamingLogger.info("9999.9999", "During recovery failed, setting the recovery failed downtime for "+listenerName);
        }

        // Recovery failed
        if (Objects.nonNull(runtimeStateCallback)) {
            SubscriberRuntimeStateContext subscriberRuntimeStateContext =
                    SubscriberRuntimeStateContextFactory
                            .get(SubscriberRuntimeState.DISCONNECTED,
                                    "Listener is suspended. "
                                            + errorDetails + " Recovery Status: Failed, Action: Please re-enable the listener to resume subscription."
                            );
            runtimeStateCallback.onRuntimeStateChange(subscriberRuntimeStateContext);
        }
    }

    /**
     * Does nothing without a recovery context, so a second failure report in a row posts no event.
     * The event carries the error data and start time captured at the first failure, plus the
     * current time. The context is cleared whether or not a callback service is configured.
     */
    private void invokeCallbackServiceForFailedRecovery() {
        if (Objects.nonNull(listenerErrorRecoveryContext)) {
            if (!Strings.isNullOrEmpty(errorHandler.getCallbackServiceName())) {
                streamingLogger.warn("9999.9999", "Invoking CallbackService " + errorHandler.getCallbackServiceName() + " configured for the listener, for failed recovery " + listenerName);

                ListenerCallbackEvent<CometDListenerErrorData> callbackEvent =
                        new ListenerCallbackEvent<>(listenerErrorRecoveryContext.getListenerErrorData(),
                                listenerName,
                                ClientType.COMET,
                                ERROR_RECOVERY_MAX_RETRIES_REACHED,
                                FAILURE,
                                listenerErrorRecoveryContext.getStartRecoveryTime(),
                                new Date(),
                                errorHandler.getConnectorId());

                eventBus.post(callbackEvent);
            } else {
                streamingLogger.info("9999.9999", "Fail recovery CallbackService is not configured for the listener " + listenerName);
            }

            // Destroy recovery context
            streamingLogger.info("9999.9999", "CometD client error recovery failed, destroying context for the listener = " + listenerName);
            listenerErrorRecoveryContext = null;
        }
    }
}
