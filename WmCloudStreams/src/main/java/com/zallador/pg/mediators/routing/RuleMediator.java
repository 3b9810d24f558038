package com.zallador.pg.mediators.routing;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Map;
import java.util.Set;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;
import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;

/**
 * List mediator that runs its children only when its optional XPath condition evaluates to true
 * for the message.
 */
public class RuleMediator extends AbstractListMediator {

    AXIOMXPath xpath;

    static final PGLoggingResources LOG_RES = new PGLoggingResources(RuleMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
    static WmJournalLogger logger = LOG_RES.logger();

    /**
     * Mediates the request if xpath expression is defined and parses to true. If xpath expression is not defined, mediation
     * happens.
     * 
     */
    @Override
    public boolean mediate(MessageContext synCtx) {

        // A failed condition returns false, which an enclosing Synapse list mediator treats as a
        // stop to further mediation.
        boolean result = false;
        if (xpath != null) {
            boolean isValid = evaluateXpath(synCtx);
            if (isValid) {
                result = super.mediate(synCtx);
            }
        } else {
            result = super.mediate(synCtx);
        }
        return result;
    }

    /**
     * Compiles the xpath expression and defines the namespaces.
     * 
     * @param xpathStr
     * @param nsMap
     */
    public void setXPath(String xpathStr, Map<String, String> nsMap){
        try {
            xpath = new AXIOMXPath(xpathStr);
            Set<String> keySet = nsMap.keySet();

            Set<Map.Entry<String, String>> entrySet = nsMap.entrySet();
            // Without declared namespaces an EmptyNamespaceContext is installed; it is the only
            // context type that later receives the element being evaluated.
            if (entrySet.isEmpty()) {
                // No namespaces declared: resolve prefixes against an empty namespace context
                NamespaceContext emptyNamespaceContext = new EmptyNamespaceContext();
                xpath.setNamespaceContext(emptyNamespaceContext);
            } else {

                for (Map.Entry<String, String> entry : nsMap.entrySet()) {
                    xpath.addNamespace(entry.getKey(), entry.getValue());
                }
            }
        } catch (JaxenException e) {
            // Init-time deployer exception
            String errMsg = e.toString();
            logger.error("0070.0029", new Object[] { xpathStr, errMsg }, e);
            // A bad expression is rethrown as a DeploymentException, so it fails at deployment
            // rather than on each message.
            throw new DeploymentException(this.getClass(), e, "0070.0029", xpathStr, errMsg);
        }
    }

    /*
     * Executes the xpath expression against the request
     */
    protected boolean evaluateXpath(MessageContext synCtx) {
        boolean result = false;

        Axis2MessageContext axis2smc = (Axis2MessageContext) synCtx;
        org.apache.axis2.context.MessageContext axisCtx =axis2smc.getAxis2MessageContext();
        try {
            // The same expression has a different root per mode: for REST it is a copy of the
            // first body element, for SOAP it is the whole envelope.
            if (axisCtx.isDoingREST()){
                OMElement firstEl = axisCtx.getEnvelope().getBody().getFirstElement();
                result = evalRestXPath(firstEl != null ? firstEl.cloneOMElement()
                        : axisCtx.getEnvelope().getBody().cloneOMElement());

            }
            else{
                result = evalSoapXPath(axisCtx.getEnvelope());
            }
            logger.debug("0070.0060", result); 
        } catch (JaxenException e) {
            String errMsg = e.toString();
            logger.error("0070.0029", new Object[] { xpath.toString(), errMsg }, e);
        }

        return result;
    }

    /**
     * Evaluates the xpath expression on the request and returns the result
     *
     * @param envelope the soap envelope from message context
     * @return the result of evaluation
     */
    private synchronized boolean evalSoapXPath(SOAPEnvelope envelope) throws JaxenException{

            logger.debug("0070.0059", xpath.toString(), envelope.toString());
            setElementInNamespaceContext(envelope);
            return xpath.booleanValueOf(envelope);
    }

    /*
     * Evaluates the xpath expression on the request and returns the result
     */
    private synchronized boolean evalRestXPath(OMElement rootEl) throws JaxenException{

            logger.debug("0070.0059", xpath.toString(), rootEl.toString());
            setElementInNamespaceContext(rootEl);
            return xpath.booleanValueOf(rootEl);
    }

    /*
     * Sets the OMElement against which the XPath is to be executed on an EmptyNamespaceContext
     */
    private void setElementInNamespaceContext(OMElement element) {
        NamespaceContext namespaceContext = xpath.getNamespaceContext();
        if (namespaceContext != null && namespaceContext instanceof EmptyNamespaceContext) {
            ((EmptyNamespaceContext) namespaceContext).setElement(element);
        }
    }

}
