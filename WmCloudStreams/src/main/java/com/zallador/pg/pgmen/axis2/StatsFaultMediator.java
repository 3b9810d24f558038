package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.config.PGService;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * First mediator of a virtual service's fault sequence: records on the invocation's metrics event
 * that the gateway faulted while processing, with the fault's exception, code and message, so the
 * faulted call is counted. It lets the sequence continue.
 */
public class StatsFaultMediator extends AbstractMediator {
    @Override
    public boolean mediate(MessageContext synCtx) {
        ServiceInvokeEvent sie = PGService.getCurrentServiceInvokeEvent();
        if (sie != null) {
            sie.setProcessingFault(true);
            Object exc = synCtx.getProperty(SynapseConstants.ERROR_EXCEPTION);
            if (sie.getFaultReason() == null && exc instanceof Exception)
                sie.setFaultReason((Exception) exc);
            Object code = synCtx.getProperty(SynapseConstants.ERROR_CODE);
            if (code != null && sie.getFaultCode() == null)
                sie.setFaultCode(String.valueOf(code));
            Object msg = synCtx.getProperty(SynapseConstants.ERROR_MESSAGE);
            if (msg != null && sie.getFaultMessage() == null)
                sie.setFaultMessage(String.valueOf(msg));
        }
        return true;
    }
}
