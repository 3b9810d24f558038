/*
 * Runs in the outbound and outbound-fault flows and, when the policy engine module is engaged,
 * completes the current ServiceInvokeEvent with response data and timings, then publishes it when
 * the flow ends. invoke first registers the callback handler and processes any failure reason. It
 * then finds the event, creating it through PgMenCreateEventHandler when the thread has none. The
 * message exchange pattern and the event's state decide which timestamp is set. flowComplete
 * publishes the event for in-out and out-only exchanges and for faulted in-only ones, unless
 * AuthHelper.isNonPrempScenario is true.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.config.PGService;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.util.AuthHelper;

import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.WSDL2Constants;

public class PgMenOutgoingFaultHandler extends BasePgMenHandler {
    public InvocationResponse invoke(MessageContext msgCtx) throws AxisFault {
        if (!PgMenHandlerHelper.isModuleEngaged(msgCtx)) {
            return InvocationResponse.CONTINUE;
        }

        // register the callback handler held by the message context
        setCallBackHandler(msgCtx);

        // process the service fault if the message context carries a failure reason
        final Exception faultReason = msgCtx.getFailureReason();
        if (faultReason != null) {
            processServiceFault(msgCtx);
        }

        // check engagement again after the fault has been processed
        if (!isModuleEngaged(msgCtx)) {
            return InvocationResponse.CONTINUE;
        }

        // The invocation id is the current thread's id as a string; thread 42 gives "42". It is
        // compared with the event's id below.
        String invokeId = "" + Thread.currentThread().getId();
        // The "Cookie" property is used here only as the session id in trace logging.
        String sessionId = (String) msgCtx.getProperty("Cookie");

        // capture the service name and message exchange pattern from the message context
        String serviceName = getServiceName(msgCtx);
        if (serviceName == null) {
            LOG_RES.logger().error("0201.0017", new Object[] {invokeId});
            return InvocationResponse.CONTINUE;
        }
        int flowId = msgCtx.getFLOW();
        // Without an operation there is no exchange pattern to read, so the message is logged and
        // left alone.
        if(msgCtx.getAxisOperation() == null)
        {
            LOG_RES.logger().error("0201.0042",new Object[]{serviceName});
            return InvocationResponse.CONTINUE;
        }
        String mep = msgCtx.getAxisOperation().getMessageExchangePattern();

        // grab the service invoke event
        // if null, handle it
        ServiceInvokeEvent sie = PGService.getCurrentServiceInvokeEvent();
        // When no event exists for this thread, PgMenCreateEventHandler is run and the event is
        // looked up again. If creation fails or still yields no event, the handler logs and
        // continues without recording anything.
        if (sie == null) {
            try {
                LOG_RES.logger().trace("0201.0010", new Object[] {serviceName, mep});

                PgMenCreateEventHandler createHandler = new PgMenCreateEventHandler();
                createHandler.invoke(msgCtx);

                sie = PGService.getCurrentServiceInvokeEvent();
            } catch (Throwable t) {
                LOG_RES.logger().error("0201.0004", new Object[]{serviceName, t.getMessage()}, t );
                return InvocationResponse.CONTINUE;
            }
            if (sie == null) {
                // no event - nothing to do
                LOG_RES.logger().error("0201.0005", new Object[] {serviceName});
                return InvocationResponse.CONTINUE;
            }
        }

        try {
            // sanity check - do the ids match?
            // check for a mismatch between what we expect and what we have
            if (!invokeId.equals(sie.getInvocationId())) {
                // A mismatch between the thread id and the event's invocation id is only logged;
                // processing goes on with this event.
                LOG_RES.logger().error("0201.0016",
                                       new Object[] { serviceName,
                                                      invokeId,
                                                      sie.getServiceName(),
                                                      sie.getInvocationId() } );
            }

            // check for a null service name - set it if so
            if (sie.getServiceName() == null) {
                // Fills in the service name when the event, such as one just created above, has
                // none.
                sie.setServiceName(serviceName);
            }

            // if MEP is in-out or out-only, this is the back end of the response
            boolean finalPass = (WSDL2Constants.MEP_URI_IN_OUT.equals(mep) ||
                                 WSDL2Constants.MEP_URI_OUT_ONLY.equals(mep));

            // set the consumer if one was supplied
            String inConsumer = (String)msgCtx.getProperty("pg.service.consumer.name");

            if (inConsumer != null && sie != null) {
                sie.setConsumer(inConsumer);
            }

            // populate the response data
            populateResponseData(flowId, mep, msgCtx, sie);
            // finalPass, set by in-out and out-only exchanges, records only the response-out time,
            // after populateResponseData has added the response payload and size.
            if (finalPass) {
                LOG_RES.logger().trace("0201.0038", new Object[]{serviceName, sessionId});
                sie.setResponseOutMillis(new DateRange().now());
            } else {
                // if event expects response from back end, this is a request pass
                if (sie.requestInProgress()) {
                    // A request still in progress means this outbound pass carries the request to
                    // the back end. The request-out time and the target address from the To
                    // reference are recorded, and a missing reference only logs a warning. If the
                    // event is in neither state, an error is logged only for non-fault messages.
                    LOG_RES.logger().trace("0201.0039", new Object[]{sie.getServiceName(), sie.getSessionId()});
                    sie.setRequestOutMillis(new DateRange().now());
                    
                    EndpointReference epr = msgCtx.getTo();
                    if(epr == null)
                        LOG_RES.logger().warn("0201.0023", new Object[]{serviceName});
                    else{
                        sie.setTargetEPR(epr.getAddress());
                    }                    
                } else if(sie.responseInProgress()){
                    LOG_RES.logger().trace("0201.0009", new Object[] { serviceName, sie.getSessionId() });
                    sie.setResponseOutMillis(new DateRange().now());
                } else {
                    if (!msgCtx.isFault()) {
                        LOG_RES.logger().error("0201.0013", new Object[] { sie.getState().toString(), sie.dump() });
                    }
                }
            }
        } catch (Throwable t) {
            // AxisFaults and other throwables are logged and the handler returns CONTINUE. Only a
            // PgMenException propagates, wrapped in an AxisFault.
            AxisFault af = null;

            // PgMenExceptions are rethrown as AxisFaults; everything else is logged and wrapped
            if (t instanceof AxisFault) {
                LOG_RES.logger().error("0201.0007", new Object[] {invokeId, t.getMessage()}, t);
                af = (AxisFault) t;
            } else if (t instanceof PgMenException){
                final PgMenException pgE = (PgMenException) t;
                throw new AxisFault(pgE.getLocalizedMessage(), t);
            } else {
                LOG_RES.logger().error("0201.0007", new Object[] {invokeId, t.getMessage()}, t);
                PgMenException pgE = new PgMenException(BUNDLE_NAME,
                                                        "0201.0007",
                                                        new Object[] {invokeId, t.getMessage()},
                                                        t,
                                                        CLASS_LOADER);
                af = new AxisFault(pgE.getLocalizedMessage(), t);
           }
        }
        return InvocationResponse.CONTINUE;
    }


    /**
     * Skipped once the event already holds a response payload, and otherwise runs only when the
     * service declares "respPayload" or "totalDataSize". A REST body without a first element
     * yields a null payload and adds 0, since there is no JSON fallback here. The response length
     * is added to the request size; for example, 120 request characters plus an 80-character
     * response gives 200.
     */
    private void populateResponseData(int flowId, String mep, MessageContext msgCtx, ServiceInvokeEvent sie)
        throws AxisFault {
        // If response payload present, process it per certain considerations
        AxisService as = msgCtx.getAxisService();
        if (as != null) { 
            if (sie.getResponsePayload() == null) {
                Parameter rpk = as.getParameter("respPayload");
                Parameter tds = as.getParameter("totalDataSize");        
                if (rpk != null || tds != null) 
                {
                    SOAPEnvelope env = msgCtx.getEnvelope();
                    String payload = null;
                    if (env != null) {
                        if (msgCtx.isDoingREST()) {
                            // REST messages carry the payload in the first body element
                            SOAPBody body = env.getBody();
                            if (body != null && body.getFirstElement() != null) {
                                payload = body.getFirstElement().toString();
                            }
                        } else {
                            payload = env.toString();
                        }
                    }
                    if (rpk != null) {
                        sie.setResponsePayload(payload);
                    }
                    int requestSize = sie.getTotalDataSize();
                    sie.setTotalDataSize(requestSize + (payload == null ? 0 : payload.length()));
                }
            }
        }        
    }


    @Override
    public void flowComplete(MessageContext msgContext) {

        super.flowComplete(msgContext);

        if (PgMenHandlerHelper.isModuleEngaged(msgContext)) {
            if (msgContext.getAxisOperation() == null) {
                logNoOperation(msgContext);
            } else {
                // determine if this op requires publishing of performance statistics
                String mep = msgContext.getAxisOperation().getMessageExchangePattern();
                // An operation missing at this point is only logged through logNoOperation. For
                // example, an in-only exchange that completed without a fault is not published.
                boolean ok2Publish = !AuthHelper.isNonPrempScenario(msgContext)
                                    && (WSDL2Constants.MEP_URI_IN_OUT.equals(mep)
                                    || WSDL2Constants.MEP_URI_OUT_ONLY.equals(mep)
                                    || (WSDL2Constants.MEP_URI_IN_ONLY.equals(mep) &&
                                        msgContext.isFault()));
                if (ok2Publish) {
                    PgMenHandlerHelper.publishEvent(msgContext);
                }
            }
        }
    }
}
