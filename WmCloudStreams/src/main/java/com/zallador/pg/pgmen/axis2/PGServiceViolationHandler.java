/*
 * Swaps a message context's failure reason for the policy violation exception that the configured
 * detector derives from it. This happens both in its phase and again at flow completion. Unlike
 * the base class, it neither checks module engagement nor touches the ServiceInvokeEvent.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.util.ConfigUtil;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.engine.Handler;

public class PGServiceViolationHandler extends BasePgMenHandler {
	
	
	
	/**
	 * @see org.apache.axis2.handlers.AbstractHandler#init(org.apache.axis2.description.HandlerDescription)
	 */
	@Override
	public void init(HandlerDescription handlerdesc) {
		super.init(handlerdesc);
		// Fetched eagerly, so the null check below skips detection only when this lookup gave
		// null.
		pViolationDetector = (PolicyViolationDetector) ConfigUtil.getInstance().getBean(PolicyViolationDetector.DEFAULT_NAME);
	}
	
	
	@Override
	public Handler.InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
		populatePolicyViolationException(msgContext);
		return Handler.InvocationResponse.CONTINUE;
	}
	
	/**
	 * Replaces the failure reason of the message context with the detected PolicyViolationException, if any.
	 * @param msgContext
	 */
	@Override
	protected void populatePolicyViolationException(MessageContext msgContext){
		
		final Exception faultReason = msgContext.getFailureReason();
		
		// With no failure reason or no detector, the context is left unchanged; a null from the
		// detector also keeps the original reason.
		if(faultReason != null && pViolationDetector != null) {
			final PolicyViolationException pve = pViolationDetector.getPolicyViolationException(msgContext, faultReason);
			if(pve != null) {
				msgContext.setFailureReason(pve);
			}
		}
		
	}
	
	

	@Override
	public void flowComplete(MessageContext msgContext) {
		populatePolicyViolationException(msgContext);
		LOG_RES.logger().trace("0201.0045", new Object[]{msgContext.getFailureReason()});
	}

	
	
	
	
}
