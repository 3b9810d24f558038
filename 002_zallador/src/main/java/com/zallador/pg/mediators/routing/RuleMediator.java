/*
 * Gates a list of child mediators on a boolean XPath test of the message. setXPath compiles the
 * expression once and fixes how prefixes resolve. mediate then evaluates it against the SOAP
 * envelope or, for REST calls, a copy of the body's first element, and runs the children only when
 * the test holds. With no XPath set, the children always run.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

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
 * This class is responsible with evaluating an XPath expression 
 * against the message content.
 * The child mediators are only executed if no XPath is set or 
 * the XPath evaluates to true.
 */
@SuppressWarnings("synthetic-access")
public class RuleMediator extends AbstractListMediator
{
	/**
	 * Compiled expression shared by every message this mediator handles; null means no gating.
	 */
	AXIOMXPath xpath;

	static final PGLoggingResources LOG_RES =
		new PGLoggingResources(RuleMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	static WmJournalLogger logger = LOG_RES.logger();

    @Override
    public boolean mediate(MessageContext synCtx)
    {
        boolean result = false;
        if (xpath != null)
        {
            boolean isValid = evaluateXpath(synCtx);
            
    	    if (isValid)
    	    {
    	        result = super.mediate(synCtx);
    	    }
        } else 
        {
            result = super.mediate(synCtx);
        }
        
        return result;
    }

	/**
	 * Must run before mediate for gating to apply. nsMap must be non-null, and an empty map
	 * switches prefix resolution to the namespaces declared on the evaluated element.
	 */
	public void setXPath(String xpathStr, Map<String, String> nsMap)
	{
		try
		{
			xpath = new AXIOMXPath(xpathStr);

			nsMap.keySet();
			Set<Map.Entry<String, String>> entrySet = nsMap.entrySet();
			if (entrySet.isEmpty())
			{
				// Without prefix mappings, resolve prefixes from the namespaces 
				// declared on the evaluated element.
				NamespaceContext emptyNamespaceContext = new EmptyNamespaceContext();
				xpath.setNamespaceContext(emptyNamespaceContext);
			} else
			{
				for (Map.Entry<String, String> prefix : nsMap.entrySet())
				{
					xpath.addNamespace(prefix.getKey(), prefix.getValue());
				}
			}
		} catch (JaxenException e)
		{
			// A bad expression is logged and rethrown as DeploymentException, so it fails when
			// configured instead of on each message.
			String errMsg = e.toString();

			logger.error("0070.0029", new Object[] { xpathStr, errMsg }, e); //$NON-NLS-1$
			throw new DeploymentException(
				this.getClass(),
				e,
				"0070.0029",
				new Object[]{ xpathStr, errMsg });
		}
	}

	/**
	 * A JaxenException during evaluation is logged and yields false, so the children are skipped
	 * instead of mediation aborting. The context is cast to Axis2MessageContext without a check.
	 */
	protected boolean evaluateXpath(MessageContext synCtx)
	{
		boolean result = false;
		
		org.apache.axis2.context.MessageContext axisCtx =
			((Axis2MessageContext) synCtx).getAxis2MessageContext();

		try
        {
		if (axisCtx.isDoingREST())
		{
				
			OMElement firstEl = axisCtx.getEnvelope().getBody().getFirstElement();
			// A REST body with no element gives false without evaluating.
			if (firstEl != null)
			{
				result =  evalRestXPath(firstEl.cloneOMElement());
			}
			
			
		} else
		{
		    result = evalSoapXPath(axisCtx.getEnvelope());
		}
		
		logger.debug("0070.0060", result);
        } catch (JaxenException e)
        {
            String errMsg = e.toString();

            logger.error("0070.0029", new Object[] { xpath.toString(), errMsg }, e); //$NON-NLS-1$
        }

		return result;
	}

	/**
	 * Synchronized, like evalRestXPath, because both store the target element in the shared
	 * namespace context before evaluating; without the lock, two messages on one instance could
	 * resolve prefixes against each other's element.
	 */
	private synchronized boolean evalSoapXPath(SOAPEnvelope envelope)
	throws JaxenException
	{
        logger.debug("0070.0059", new Object[] { xpath.toString(), envelope.toString()}); //$NON-NLS-1$
        setElementInNamespaceContext(envelope);
        return xpath.booleanValueOf(envelope);
	}

	private synchronized boolean evalRestXPath(OMElement rootEl)
	throws JaxenException
	{
        logger.debug("0070.0059", new Object[] { xpath.toString(), rootEl.toString()}); //$NON-NLS-1$
        setElementInNamespaceContext(rootEl);
        return xpath.booleanValueOf(rootEl);
	}

    /**
     * Only an EmptyNamespaceContext uses the element; with explicit mappings from setXPath this
     * does nothing.
     */
    private void setElementInNamespaceContext(OMElement element)
    {
        NamespaceContext namespaceContext = xpath.getNamespaceContext();
        if (namespaceContext != null && namespaceContext instanceof EmptyNamespaceContext)
            ((EmptyNamespaceContext)namespaceContext).setElement(element);
    }
}
