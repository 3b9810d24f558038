/*
 * Turns listener error and callback events for one subscriber into calls of the listener invoke
 * service under a chosen user. For error events, the payload becomes IData, gets the event time,
 * and doInvoke runs the invoke service synchronously with the configured retry count. It then
 * stores on the destination whether the result marked the error as recoverable. For callback
 * events, an errorDetails and a result record are built and the configured callback service is
 * started on a separate thread. Both handlers first call initInvokeState to turn access checks off
 * and switch the thread user. Both restore the previous user and access-check flag in finally.
 */
package com.zallador.cloudstreams.streaming.impl.errorhandler;

import com.google.common.eventbus.Subscribe;
import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.config.ErrorEventEsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.config.EsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.config.listener.errorhandler.CometDListenerErrorData;
import com.zallador.cloudstreams.streaming.api.events.AbstractSubscriberEventHandler;
import com.zallador.cloudstreams.streaming.api.events.ListenerCallbackEvent;
import com.zallador.cloudstreams.streaming.api.events.ListenerErrorEvent;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;

import java.util.Objects;

public class ListenerInvokeEsbErrorEventHandler extends AbstractSubscriberEventHandler {

    public static final String TARGET_SERVICE_NAME = "targetServiceName";
    public static final String RUN_AS_USER = "runAsUser";
    public static final String RETRY_COUNT = "retryCount";
    public static final String CALLBACK_SERVICE_NAME = "callbackServiceName";
    public static final String SERVICE_INPUT_IDATA = "serviceInputIData";
    public static final String LISTENER_INVOKE_SERVICE_NAMESPACE = "wm.cloudstreams.listener.event:invokeService";

    /**
     * Shared with the caller: supplies the ESB destination, callback service name and retry count,
     * and receives the recoverable-error flag after each error invocation.
     */
    protected ErrorEventEsbServiceDestination errorEventEsbDestination;

    public ListenerInvokeEsbErrorEventHandler(String subscriber, ErrorEventEsbServiceDestination errorEventEsbDestination) {
        super(subscriber);
        this.errorEventEsbDestination = errorEventEsbDestination;
    }

    protected EsbServiceDestination getEsbService() {
        return errorEventEsbDestination.getEsbDestination();
    }

    @Subscribe
    public void handleListenerError(ListenerErrorEvent evt) {

        String subName = getSubscriber();
        // Events addressed to other subscribers are ignored, since the bus delivers each event to
        // every handler of its type.
        if (evt == null || !subscriber.equals(evt.getSubscriber())) {
            return;
        }
        streamingLogger.trace("9999.9999", "Invoking listener error handler ESB service.");

        String serviceName = getEsbService().getServiceName();
        User origUser = InvokeState.getCurrentUser();
        // With no current invoke state, the flag restored in finally defaults to true, meaning
        // checks on.
        boolean origCheckAccess = InvokeState.getCurrentState() == null || InvokeState.getCurrentState().needAccessCheck();
        try {
            initInvokeState();
            IData eventIData = null;
            // Only COMET and HTTP events produce a payload; any other type leaves eventIData null.
            if (ClientType.COMET.equals(evt.getType())) {
                eventIData = ((CometDListenerErrorData)evt.getMessage()).toIData();
            } else if (ClientType.HTTP.equals(evt.getType())) {
                eventIData = evt.getMessage().toIData();
            }
            // The event instant is stored as a Long under "timestamp" before the invocation.
            ValuesEmulator.put(eventIData, "timestamp", Long.valueOf(evt.getInstant()));
            streamingLogger.debug("0103.0058", new Object[] {getEsbService().getServiceName(), getEsbService().getRunAs(), subName });
            doInvoke(eventIData);
        } catch (Exception e) {
            // Errors are logged with the service name and event message and are not rethrown, so
            // finally still restores the thread state.
            streamingLogger.error("0103.0006", new Object[] {serviceName, evt.getMessage()}, e);
        } finally {
            InvokeState.setCurrentUser(origUser);
            InvokeState.getCurrentState().setCheckAccess(origCheckAccess);
        }
    }

    @Subscribe
    public void handleListenerCallback(ListenerCallbackEvent evt) {

        String subName = getSubscriber();
        if (evt == null || !subscriber.equals(evt.getSubscriber())) {
            return;
        }
        streamingLogger.trace("9999.9999", "Invoking listener callback ESB service.");

        // In this handler the logged service name is the callback service, not the ESB
        // destination's service.
        String serviceName = errorEventEsbDestination.getCallbackServiceName();
        User origUser = InvokeState.getCurrentUser();
        boolean origCheckAccess = InvokeState.getCurrentState() == null || InvokeState.getCurrentState().needAccessCheck();
        try {
            initInvokeState();
            IData eventIData = IDataFactory.create();
            streamingLogger.debug("0103.0058", new Object[] { errorEventEsbDestination.getCallbackServiceName(), getEsbService().getRunAs(), subName });
            IDataMap invokeServiceInputMap = new IDataMap();
            invokeServiceInputMap.put(TARGET_SERVICE_NAME, errorEventEsbDestination.getCallbackServiceName());
            // This is the user set by initInvokeState, so in iLive it is Administrator rather than
            // the configured run-as user.
            invokeServiceInputMap.put(RUN_AS_USER, InvokeState.getCurrentUser());
            fillInputDataForCallbackService(eventIData, evt);
            invokeServiceInputMap.put(SERVICE_INPUT_IDATA, eventIData);
            Session session = new Session(CORE_LOG_RES.newMessage("0103.0104", new Object[] { getSubscriber(), errorEventEsbDestination.getCallbackServiceName() }).getMessage());
            // The callback runs on its own thread and its result is not read here.
            Service.doThreadInvoke(NSName.create(LISTENER_INVOKE_SERVICE_NAMESPACE), session, invokeServiceInputMap.getIData());
        } catch (Exception e) {
            streamingLogger.error("0103.0006", new Object[] {serviceName, evt.getMessage()}, e);
        } finally {
            InvokeState.setCurrentUser(origUser);
            InvokeState.getCurrentState().setCheckAccess(origCheckAccess);
        }
    }

    private void fillInputDataForCallbackService(IData eventIData, ListenerCallbackEvent evt) {
        IData errorDetails = IDataFactory.create();
        // The message is cast to CometDListenerErrorData; any other message type throws
        // ClassCastException, which the handler catches and logs.
        CometDListenerErrorData listenerErrorData = ((CometDListenerErrorData)evt.getMessage());
        ValuesEmulator.put(errorDetails, "listenerAlias", listenerErrorData.getListenerAlias());
        ValuesEmulator.put(errorDetails, "code", listenerErrorData.getCode());
        ValuesEmulator.put(errorDetails, "error", listenerErrorData.getError());
        // A null cause is left out, so the callback sees no "cause" key rather than a null value.
        if(Objects.nonNull(listenerErrorData.getCause())) {
            ValuesEmulator.put(errorDetails, "cause", listenerErrorData.getCause());
        }
        ValuesEmulator.put(errorDetails, "connectorID", evt.getConnectorId());
        ValuesEmulator.put(errorDetails, "timestamp", Long.valueOf(evt.getInstant()));
        ValuesEmulator.put(eventIData, "errorDetails", errorDetails);
        IData result = IDataFactory.create();
        ValuesEmulator.put(result, "status", evt.getStatus());
        ValuesEmulator.put(result, "statusMessage", evt.getStatusMessage());
        ValuesEmulator.put(result, "startTime", evt.getStartTime());
        ValuesEmulator.put(result, "endTime", evt.getEndTime());
        ValuesEmulator.put(eventIData, "result", result);
    }

    private void initInvokeState() throws Exception{
        // Reuses the thread's invoke state when present, otherwise creates one, before turning
        // access checks off.
        InvokeState invokeState = InvokeState.getCurrentState() == null ? InvokeState.create() : InvokeState.getCurrentState();
        invokeState.setCheckAccess(false);
        // In iLive the thread runs as Administrator; otherwise as the configured run-as user
        boolean inILive = Server.inILive();
        // A missing user is reported with the configured run-as name, even in iLive where
        // Administrator was looked up.
        User runAsUser = inILive ? UserManager.getUser("Administrator") : UserManager.getUser(getEsbService().getRunAs());
        if (runAsUser == null) {
            throw new Exception(CORE_LOG_RES.newMessage("0103.0082", new Object[] { getEsbService().getRunAs() }).getMessage());
        }
        InvokeState.setCurrentUser(runAsUser);
        if(inILive) {
            initInvokeStateForILive(invokeState);
        }
    }
    
    private void initInvokeStateForILive(InvokeState invState) {

        // Tenant and stage come from the first dot-separated segment of the subscriber. For
        // "a_b_c.x", segment "a_b_c" splits into three tokens, giving tenant "b" and stage "c".
        // Any other token count leaves both unchanged.
        String[] nsFolders = subscriber.split("\\.");
        if (nsFolders != null && nsFolders.length > 0) {
            String[] tokens =  nsFolders[0].split("_");
                if (tokens != null && tokens.length == 3) {
                InvokeState invokeState = InvokeState.getCurrentState();
                invokeState.setTenantID(tokens[1]);
                invokeState.setStageID(tokens[2]);
            }
        }

        // Records the configured run-as name as icUser in the invoke-state pipeline, creating that
        // pipeline if it is absent.
        IData invokeStatePipeline = invState.getPipeline() == null ? IDataFactory.create() : invState.getPipeline();
        ValuesEmulator.put(invokeStatePipeline, "icUser", getEsbService().getRunAs());
        invState.setPipeline(invokeStatePipeline);
    }

    protected void doInvoke(IData idata) throws Exception {

        IDataMap invokeServiceInputMap = new IDataMap();
        invokeServiceInputMap.put(TARGET_SERVICE_NAME, getEsbService().getServiceName());
        invokeServiceInputMap.put(RUN_AS_USER, InvokeState.getCurrentUser());
        // retryCount, and callbackServiceName when configured, are put through an IDataMap built
        // over the event record that becomes serviceInputIData below.
        IDataMap inputData = new IDataMap(idata);
        inputData.put(RETRY_COUNT, errorEventEsbDestination.getRetryCount());
        if (errorEventEsbDestination.getCallbackServiceName() != null) {
            inputData.put(CALLBACK_SERVICE_NAME, errorEventEsbDestination.getCallbackServiceName());
        }
        invokeServiceInputMap.put(SERVICE_INPUT_IDATA, idata);

        Session session = new Session(CORE_LOG_RES.newMessage("0103.0104", new Object[] { getSubscriber(), getEsbService().getServiceName() }).getMessage());
        // Runs synchronously because the returned pipeline must be read for the recoverable-error
        // flag.
        IData invokeResult = Service.doInvoke(NSName.create(LISTENER_INVOKE_SERVICE_NAMESPACE), session,
                invokeServiceInputMap.getIData());
        IDataCursor pipelineCursor = invokeResult.getCursor();

        boolean isRecoverableErrorCode = false;
        // The flag is read from serviceInputIData/isRecoverableError. When it is absent the result
        // is false, and a non-Boolean value fails the cast.
        Object recoverableValue = IDataWmPathProcessor.getNode(invokeResult, "serviceInputIData/isRecoverableError");
        if(recoverableValue != null){
            isRecoverableErrorCode = (Boolean)recoverableValue;
        }

        pipelineCursor.destroy();
        // The flag is overwritten on every error invocation, so the destination holds only the
        // latest result.
        errorEventEsbDestination.setIsRecoverableError(isRecoverableErrorCode);
    }
}
