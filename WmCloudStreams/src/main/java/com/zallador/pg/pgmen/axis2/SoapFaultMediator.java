package com.zallador.pg.pgmen.axis2;

import javax.xml.namespace.QName;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.mediators.AbstractMediator;
import org.apache.synapse.mediators.builtin.PropertyMediator;
import org.apache.synapse.mediators.transform.FaultMediator;

/**
 * Default end of a virtual service's fault sequence: turns the message into a SOAP fault
 * (Server/Receiver, with the error message as reason) in the request's SOAP version and sends it
 * back to the client.
 */
public class SoapFaultMediator extends AbstractMediator {
    public static final String FAULT_PROPERTY = "pgmen.processing.fault";
    static final String SOAP11_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";

    /** A mediator that marks the message context as being in fault processing. */
    public static Mediator setupPropertyMediator() {
        PropertyMediator pm = new PropertyMediator();
        pm.setName(FAULT_PROPERTY);
        pm.setValue("true");
        return pm;
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        FaultMediator fault = new FaultMediator();
        boolean soap12 = synCtx.getEnvelope() != null && synCtx.getEnvelope().getNamespace() != null
            && SOAP12_NS.equals(synCtx.getEnvelope().getNamespace().getNamespaceURI());
        fault.setSoapVersion(soap12 ? FaultMediator.SOAP12 : FaultMediator.SOAP11);
        fault.setFaultCodeValue(soap12 ? new QName(SOAP12_NS, "Receiver") : new QName(SOAP11_NS, "Server"));
        Object msg = synCtx.getProperty(SynapseConstants.ERROR_MESSAGE);
        fault.setFaultReasonValue(msg == null ? "Error while processing the request" : String.valueOf(msg));
        fault.mediate(synCtx);
        synCtx.setResponse(true);
        synCtx.setTo(null);
        synCtx.getEnvironment().send(null, synCtx);
        return false;
    }
}
