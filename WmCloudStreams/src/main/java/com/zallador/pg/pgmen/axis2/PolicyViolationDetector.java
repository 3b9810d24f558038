/*
 * Decides whether a throwable raised while handling a message counts as a policy violation and, if
 * it does, wraps it in a PolicyViolationException naming the service and the policy. An existing
 * PolicyViolationException is returned as is. An AxisFault carrying the WS-Security
 * InvalidSecurity code qualifies: as the fault code under SOAP 1.1, or as a subcode of Sender
 * under SOAP 1.2. Any other throwable is matched against the configured patterns, first itself and
 * then its direct cause. A null throwable gives null.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.config.downtime.DowntimeDetector;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.logging.PGLoggingResources;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.PolicyInclude;
import org.apache.axis2.namespace.Constants;
import org.apache.neethi.Policy;
import org.apache.ws.security.WSConstants;

public class PolicyViolationDetector extends DowntimeDetector
{

    static PGLoggingResources res = new PGLoggingResources(DowntimeDetector.class, PGLoggingResources.LoggingFacility.CORE);

    public static final String DEFAULT_NAME = "policyviolationDetector";

    /**
     * QName equality compares only the namespace and local part, so the "wsse" prefix has no
     * effect on matching fault codes.
     */
    QName invalidSecurityQName = new QName(WSConstants.INVALID_SECURITY.getNamespaceURI(),WSConstants.INVALID_SECURITY.getLocalPart(),"wsse");


    public PolicyViolationException getPolicyViolationException(MessageContext msgContext, Throwable e){
        PolicyViolationException pve = null;
        if (e != null)
        {
        	if (e instanceof PolicyViolationException)
        	{
        		pve = (PolicyViolationException)e;
        	}
        	else
        	{
        		boolean isPVE = detectRampartError(msgContext,e);
        		// otherwise match the exception or its cause against the configured patterns
        		if (!isPVE)
        		{
        			// Only one level of cause is checked, so a match buried deeper in the cause
        			// chain is not found.
        			isPVE = doesExceptionMatchConfiguredPatterns(e);
        			if (!isPVE && e.getCause() != null)
        			{
        				isPVE = doesExceptionMatchConfiguredPatterns(e.getCause());
        			}
        		}
        		if (isPVE)
        		{
        			pve = createPolicyViolationExceptionDetails(msgContext,e);
        		}
        	}
        }
        return pve;
    }

    protected PolicyViolationException createPolicyViolationExceptionDetails(MessageContext msgContext, Throwable t)
    {
    	// The exception wraps the cause when there is one and the throwable itself otherwise, and
    	// its message comes from the same object.
    	Throwable detail = null;
	    detail = t.getCause();
    	PolicyViolationException pve = new PolicyViolationException(PGServiceViolationHandler.class, !(detail == null) ? detail : t, "0201.9999", !(detail == null) ? detail.getMessage() : t.getMessage());
    	// default policyname as no policy has been associated with the exception
    	String policyName = "WS-Security Policy";
    	 String svcPolicyName = null;
         AxisService as = msgContext.getAxisService();
         if (as != null)
         {
        	 // The service name and any service policy name are set only when the message has an
        	 // Axis service.
        	 pve.setVsName(as.getName());
        	 PolicyInclude pInclude = as.getPolicyInclude();
        	 if (pInclude != null)
        	 {
        		 Policy pol = pInclude.getEffectivePolicy();
        		 if (pol != null)
        		 {
        			 svcPolicyName = pol.getName();
        			 if (svcPolicyName == null)
        			 {
        				 svcPolicyName = pol.getId();
        			 }
        		 }
        	 }
         }
         if (svcPolicyName != null)
         {
        	 policyName += ":" + svcPolicyName;
         }
     	 pve.setPolicyName(policyName);
     	 return pve;
    }

    protected boolean detectRampartError(MessageContext msgContext, Throwable e)
    {
    	boolean isPVE = false;

	    if (e instanceof AxisFault)
	    {
	    	AxisFault aFault = (AxisFault)e;
	    	isPVE = findPolicyViolationByFaultCode(msgContext,aFault);
	    }
        return isPVE;
    }

    protected boolean findPolicyViolationByFaultCode(MessageContext msgContext, AxisFault aFault)
    {
    	boolean isPolicyViolation = false;
    	String soapVersionURI = null;
    	// The SOAP version comes from the envelope namespace. With no envelope it stays null,
    	// neither branch matches, and the result is false.
    	if (msgContext.getEnvelope() != null && msgContext.getEnvelope().getNamespace() != null)
    	{
    		soapVersionURI = msgContext.getEnvelope().getNamespace().getNamespaceURI();
    	}
    	if ("http://schemas.xmlsoap.org/soap/envelope/".equals(soapVersionURI))
    	{
    		// Under SOAP 1.1 the fault code itself must equal the InvalidSecurity name.
    		QName faultCode = aFault.getFaultCode();
    		if (faultCode != null)
    		{
    			if (faultCode.equals(invalidSecurityQName))
    			{
    				isPolicyViolation = true;
    			}
    		}
    	}
    	else if ("http://www.w3.org/2003/05/soap-envelope".equals(soapVersionURI))
    	{
    		// Under SOAP 1.2 the code must be Sender and the InvalidSecurity name must appear
    		// among its subcodes.
    		if (Constants.FAULT_SOAP12_SENDER.equals(aFault.getFaultCode()))
    		{
    		    List subfaultCodes = aFault.getFaultSubCodes();
    		    if ((subfaultCodes != null) && subfaultCodes.contains(invalidSecurityQName))
    		    {
       				isPolicyViolation = true;
    		    }
    		}
    	}
    	return isPolicyViolation;
    }
}
