package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.policy.IPolicyEnforcer;
import com.zallador.pg.pgmen.policy.RejectionDetails;
import com.zallador.pg.pgmen.policy.ServiceInvokeGateway;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Collection;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * Asks the invoke gateway protecting the service whether the identified
 * consumer may proceed, and rejects the request with the gateway's failure
 * code otherwise.
 */
public class EnforcingMediator extends NamedAbstractMediator {

    private static final PGLoggingResources LOG_RES =
            new PGLoggingResources(EnforcingMediator.class,
                    PGLoggingResources.LoggingFacility.MEDIATORS);

    private static WmJournalLogger log = LOG_RES.logger();

    private String serviceName;

    public EnforcingMediator(String inSvcName) {
        serviceName = inSvcName;
    }

    /**
     * Either returns true or throws. A missing gateway or a missing consumer name lets the request
     * through with only a trace entry.
     */
    @Override
    public boolean mediate(MessageContext synCtx) {
        // By default, the request can proceed
        boolean reqCanProceed = true;

        // Extract the gateway that protects the called Service
        ServiceInvokeGateway gateway = extractGateway(synCtx);
        if (gateway != null) {
            String consumerName = (String) synCtx
                    .getProperty("pg.service.consumer.name");

            // Without a consumer name the gateway is never asked, so reqCanProceed stays true.
            if (CollectionUtils.neitherNullNorEmpty(consumerName)) {
                // This is the real work pass the PG User name to the gateway and ask if we can proceed
                reqCanProceed = gateway.requestCanProceed(consumerName);
                if (log.isTraceEnabled()) {
                    Object[] params =
                            { serviceName, consumerName, reqCanProceed };
                    log.trace("0070.0035", params);
                }
            } else {
                // Policy names are only needed for the trace, where they show which policies went
                // unchecked for lack of a consumer.
                Object[] params =
                        { serviceName, extractPolicyNames(gateway) };
                if (log.isTraceEnabled()) {
                    log.trace("0070.0016", params);
                }
            }

            if (!reqCanProceed) {
                RejectionDetails rejectDetails =
                        gateway.getRejectionDetails();
                // The HTTP status must be recorded on the Axis2 context before throwing, because
                // the exception ends mediation.
                registerFaultCode(rejectDetails.getFailureCode(), synCtx);

                LocalizedMessage msg =
                        LOG_RES.newMessage("0070.0056", new Object[] {
                                serviceName, rejectDetails.getFailureCode() });

                throw new SynapseException(msg.getMessage());
            }
        } else {
            if (log.isTraceEnabled()) {
                Object[] params = {
                        serviceName, "pgmen.service.invoke.gateway" };
                log.trace("0070.0076", params);
            }
        }

        return true;
    }

    /**
     * The failure code must parse as an integer for use as the HTTP status. Otherwise new Integer
     * throws NumberFormatException before any property is set. Contexts that are not Axis2 record
     * nothing.
     */
    private void registerFaultCode(String inFailureCode, MessageContext inMsgCtx) {
        // If the current mediation context is something we know how to deal with... 
        if (inMsgCtx instanceof Axis2MessageContext) {

            // Get the underlying Axis message context.
            Axis2MessageContext axis2MsgContext =
                    (Axis2MessageContext) inMsgCtx;
            // The failure reason is cleared so that the status code and message set below are what
            // get reported.
            org.apache.axis2.context.MessageContext axis2MsgCtx =
                    axis2MsgContext.getAxis2MessageContext();
            // Clear the failure reason.
            axis2MsgCtx.setFailureReason(null);
            // Tell the message context what HTTP error code to report.
            axis2MsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE,
                    new Integer(inFailureCode));
            // Tell the message context what HTTP error message to report.
            LocalizedMessage msg =
                    LOG_RES.newMessage("0070.0056", new Object[] {
                            serviceName, inFailureCode });
            axis2MsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE,
                    msg.getMessage());
        }
    }

    /**
     * Returns null for contexts that are not Axis2, or when no gateway was stored under this
     * property.
     */
    private ServiceInvokeGateway extractGateway(MessageContext inSynMsgCtx) {
        ServiceInvokeGateway returnGate = null;

        if (inSynMsgCtx instanceof Axis2MessageContext) {
            Axis2MessageContext synMsgCtx = (Axis2MessageContext) inSynMsgCtx;
            org.apache.axis2.context.MessageContext msgCtx =
                    synMsgCtx.getAxis2MessageContext();
            returnGate =
                    (ServiceInvokeGateway) msgCtx
                            .getProperty("pgmen.service.invoke.gateway");
        }

        return returnGate;
    }

    /**
     * Joins the names with ", ", so policies A and B give "A, B". An empty collection gives "".
     */
    private String extractPolicyNames(ServiceInvokeGateway inGateway) {
        StringBuilder buff = new StringBuilder();
        boolean notFirst = false;

        Collection<IPolicyEnforcer> enforcers =
                inGateway.getEnforcersForConsumers();
        for (IPolicyEnforcer nextEnforcer : enforcers) {
            if (notFirst) {
                buff.append(", ");
            }
            notFirst = true;
            buff.append(nextEnforcer.getPolicyName());
        }

        return buff.toString();
    }
}
