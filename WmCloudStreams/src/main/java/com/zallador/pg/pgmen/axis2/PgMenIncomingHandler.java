/*
 * Runs in the inbound Axis2 flow and, when the policy engine module is engaged, fills the current
 * ServiceInvokeEvent with request details and stops requests that a policy gateway rejects. invoke
 * reads the service name, operation and message exchange pattern from the message context. Only
 * for in-out or in-only exchanges does it record names, user and source, capture the payload and
 * ask a ServiceInvokeGateway whether the request may proceed. A rejection sets HTTP status
 * properties on the context and throws a RejectedRequestException, which invoke's catch block then
 * handles.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.pg.axis2.PGAxisOperationClient;
import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.config.PGService;
import com.zallador.pg.exceptions.RejectedRequestException;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.RejectionDetails;
import com.zallador.pg.pgmen.policy.ServiceInvokeGateway;
import com.zallador.pg.pgmen.policy.ServiceInvokeGatewayFactory;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.WSDL2Constants;
import org.apache.axis2.transport.http.HTTPConstants;

public class PgMenIncomingHandler extends BasePgMenHandler {
    /**
     * Returns CONTINUE unless a PgMenException is caught. A missing service name, operation name
     * or event is logged, and the message passes on untouched.
     */
    public InvocationResponse invoke(MessageContext inMsgCtx) throws AxisFault {
        // if PG is not engaged (module not enabled) do nothing and return
        if (!isModuleEngaged(inMsgCtx)) {
            return InvocationResponse.CONTINUE;
        }

        // pluck out the Invocation Id again. It will be needed.
        String invokeId = PgMenHandlerHelper.getInvocationId(inMsgCtx);
        // find out in which flow this pass is
        int flowId = inMsgCtx.getFLOW();

        // capture the service name and message exchange pattern from the message context
        String serviceName = getServiceName(inMsgCtx);
        if (serviceName == null) {
            LOG_RES.logger().error("0201.0008", new Object[] {invokeId});
            return InvocationResponse.CONTINUE;
        }

        String operationName = getOperationName(inMsgCtx, serviceName);
        if (operationName == null) {
            LOG_RES.logger().error("0201.0011", new Object[] {serviceName});
            return InvocationResponse.CONTINUE;
        }

        // getAxisOperation cannot be null here, because getOperationName returns a non-null name
        // only when the operation exists.
        String mep = inMsgCtx.getAxisOperation().getMessageExchangePattern();
        // pluck out the Service Invoke Event
        ServiceInvokeEvent sie = PGService.getCurrentServiceInvokeEvent();
        if (sie == null) {
            // for some reason, there's not one there - there should be!
            LOG_RES.logger().error("0201.0003", new Object[] {serviceName, mep});
            return InvocationResponse.CONTINUE;
        }

        try {
            // Other patterns, such as out-in or out-only, skip setup, payload capture and the
            // policy check, but still get the exception transfer below.
            if (initialPass(mep)) { // initialize the service event
                // Setup and payload capture run before the policy check, so a rejected request's
                // event already holds its names, user and payload. A rejection then jumps to the
                // catch block and skips transferExceptionToEvent.
                initialPassSetup(sie, serviceName, operationName, inMsgCtx);
                LOG_RES.logger().trace("0201.0002", new Object[] {serviceName, sie.getSessionId()});

                // populate the request data
                populateRequestData(flowId, mep, inMsgCtx, sie);

                // check for policy rejection and throw exception if rejected
                checkForRejectionByPolicy(inMsgCtx, serviceName);
            } else { // probably a follow on to an InOut or InOnly with a fault raised in reply
                LOG_RES.logger().trace("0201.0012", new Object[] {sie.getServiceName(), sie.getSessionId()});
            }
            // copy any exception from the message context onto the event
            transferExceptionToEvent(sie, inMsgCtx);
        } catch (Throwable t) {
            // AxisFaults and any other throwable are only logged, and the handler lets the message
            // continue. Only a PgMenException leaves invoke, rewrapped as an AxisFault with its
            // localized message.
            if (t instanceof AxisFault) {
                LOG_RES.logger().error("0201.0007", new Object[] {invokeId, t.getMessage()}, t);
            } else if (t instanceof PgMenException){
                PgMenException pgE = (PgMenException) t;
                throw new AxisFault(pgE.getLocalizedMessage(), t);
            } else {
                LOG_RES.logger().error("0201.0007", new Object[] {invokeId, t.getMessage()}, t);
            }
        }
        return InvocationResponse.CONTINUE;
    }

    /**
     * Returns the local part of the operation's QName, or null when the operation or its name is
     * absent.
     */
    private String getOperationName(MessageContext inMsgCtx, String inSvcName) {
        String operationName = null;
        AxisOperation axisOp = inMsgCtx.getAxisOperation();
        if ((axisOp != null) && (axisOp.getName() != null)) {
            operationName = axisOp.getName().getLocalPart();
        }
        return operationName;
    }

    /**
     * True only for the in-out and in-only WSDL 2.0 patterns, which mark the first pass of a
     * request through this handler.
     */
    private boolean initialPass(String inMep) {
        return WSDL2Constants.MEP_URI_IN_OUT.equals(inMep) || WSDL2Constants.MEP_URI_IN_ONLY.equals(inMep);
    }

    private void initialPassSetup(ServiceInvokeEvent inEvent,
                                  String             inSvcName,
                                  String             inOpName,
                                  MessageContext     inMsgCtx) throws AxisFault {
        inEvent.setServiceName(inSvcName);

        // A non-empty "pg.operation.name" property overrides the Axis operation name. For example,
        // an empty or missing property leaves the Axis name in place.
        String nativeOp = (String) inMsgCtx.getProperty("pg.operation.name");
        if (StringUtil.isEmpty(nativeOp)) {
            inEvent.setOperationName(inOpName);
        } else {
            inEvent.setOperationName(nativeOp);
        }

        // set the user name for the request in the event
        IAuthorizationManager authMgr = (IAuthorizationManager) ConfigUtil.getInstance().getBean(IAuthorizationManager.DEFAULT_NAME);
        // Without an authorization manager bean the event's username is left as it was.
        if (authMgr != null) {
            inEvent.setUsername(authMgr.getSessionUser());
        }

        // The source name is copied as-is and may be null when the property is absent.
        inEvent.setSourceName((String)inMsgCtx.getProperty("pg.service.source.name"));
    }

    /**
     * Returns normally when the gateway allows the request. Otherwise it sets the HTTP status from
     * the rejection details, or from 999 when there are none, and throws the built exception.
     */
    private void checkForRejectionByPolicy(MessageContext inMsgCtx, String inSvcName) throws AxisFault {
        ServiceInvokeGateway checker = initializeGateway(inMsgCtx, inSvcName);
        RejectedRequestException ex = null;
        if (checker.requestCanProceed()) {
            return;
        }
        RejectionDetails rejDetails = checker.getRejectionDetails();
        // With no details, both the policy name and the collection key are reported as "unknown",
        // with status 999.
        if (rejDetails == null) {
            registerFaultCode(checker, inMsgCtx);
            ex = createException(checker);
        } else {
            registerFaultCode(rejDetails, inMsgCtx);
            ex = createException(rejDetails);
        }
        throw ex;
    }

    /**
     * Builds the gateway from the service name and the client's collection key, which is null when
     * the context has no client details. The gateway is left on the context under
     * "pgmen.service.invoke.gateway".
     */
    private ServiceInvokeGateway initializeGateway(MessageContext inMsgCtx, String inSvcName) {
        String collectKey = extractCollectionKey(inMsgCtx);
        ServiceInvokeGateway returnGate = ServiceInvokeGatewayFactory.create(inSvcName, collectKey);

        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = new Object[] { inSvcName, returnGate.getEnforcers().size() };
            LOG_RES.logger().debug("0201.0022", params);
        }

        inMsgCtx.setProperty("pgmen.service.invoke.gateway", returnGate);

        return returnGate;
    }

    private String extractCollectionKey(MessageContext inMsgCtx) {
        String returnKey = null;
        ClientDetails details = (ClientDetails) inMsgCtx.getProperty("client.details");

        if (details != null) {
            returnKey = details.getCollectionKey();
        }

        return returnKey;
    }

    private void registerFaultCode(ServiceInvokeGateway inChecker, MessageContext inMsgCtx) {
        registerFaultCode(inChecker.getServiceName(), "999", inMsgCtx);
    }

    private void registerFaultCode(RejectionDetails inDetails, MessageContext inMsgCtx) {
        registerFaultCode(inDetails.getServiceName(), inDetails.getFailureCode(), inMsgCtx);
    }

    /**
     * Clears any failure reason and sets the HTTP status code parsed from the failure code string.
     * For example, "999" gives 999. A non-numeric code makes new Integer throw
     * NumberFormatException, which invoke's catch block logs.
     */
    private void registerFaultCode(String inServiceName, String inFailureCode, MessageContext inMsgCtx) {
        inMsgCtx.setFailureReason(null);
        inMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, new Integer(inFailureCode));

        LocalizedMessage msg = LOG_RES.newMessage("0201.0020", new Object[] { inServiceName });
        // The status message is the localized text for key 0201.0020, filled with the service
        // name.
        inMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, msg.getMessage());
    }

    // Used when there are no rejection details from the gateway
    private RejectedRequestException createException(ServiceInvokeGateway inChecker) {
        return createException("unknown", inChecker.getServiceName(), "unknown");
    }

    private RejectedRequestException createException(RejectionDetails inDetails) {
        return createException(inDetails.getPolicyName(), inDetails.getServiceName(), inDetails.getCollectionKey());
    }

    /**
     * The exception carries message key 0201.0015 with policy name, service name and collection
     * key as parameters.
     */
    private RejectedRequestException createException(String inPolName, String inSvcName, String inCollKey) {
        Object[] params = new Object[] { inPolName, inSvcName, inCollKey };
        return new RejectedRequestException(BUNDLE_NAME, "0201.0015", params, CLASS_LOADER);
    }

    @Override
    public void flowComplete(MessageContext msgContext) {
        super.flowComplete(msgContext);
    }


    /**
     * Acts only when the service declares a "reqPayload" or a "totalDataSize" parameter and the
     * context has an envelope.
     */
    private void populateRequestData(int flowId, String mep, MessageContext msgCtx, ServiceInvokeEvent sie)
        throws AxisFault {
        // If request payload present, process it per certain considerations
        AxisService as = msgCtx.getAxisService();
        if (as != null) {
            Parameter rpk = as.getParameter("reqPayload");
            Parameter tds = as.getParameter("totalDataSize");
            if (rpk != null || tds != null) {
                SOAPEnvelope env = msgCtx.getEnvelope();
                if (env != null) {
                    String payload = null;
                    // REST requests take the first body element, or the JSON payload when the body
                    // has no element. SOAP requests take the whole envelope string.
                    if (msgCtx.isDoingREST()) {
                        // REST messages carry the payload in the first body element or as JSON
                        SOAPBody body = env.getBody();
                        if (body != null && body.getFirstElement() != null) {
                            // With large streams enabled, the body is passed through
                            // getPayloadIfBelowThreshold instead of being turned into a string
                            // directly.
                            if (PGAxisOperationClient.isLargeStreamEnabled()) {
                                // only take the payload if it is below the size threshold
                                payload = getPayloadIfBelowThreshold(body, sie);
                            } else {
                                payload = body.getFirstElement().toString();
                            }
                        } else {
                            payload = PgMenHandlerHelper.getJsonPayload(msgCtx);
                        }
                    } else {
                        payload = env.toString();
                    }
                    // The size is the payload's character count, 0 when null. For example, a
                    // 120-character envelope with only "totalDataSize" declared gives a size of
                    // 120 and stores no payload. The outgoing fault handler later adds the
                    // response length to this value.
                    sie.setTotalDataSize(payload == null ? 0 : payload.length());
                    if (rpk != null ) {
                        sie.setRequestPayload(payload);                    
                    }
                }
            }
        }                
    }    
}
