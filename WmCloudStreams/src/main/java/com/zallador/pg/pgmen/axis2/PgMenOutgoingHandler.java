/*
 * Records an outgoing message's timing, target address and response data on the current service
 * invocation event, then publishes that event when the message flow completes. `invoke` first
 * checks that the module is engaged, an operation exists, a service name exists and a current
 * event exists, and skips the bookkeeping if any check fails. It then picks a branch from the
 * message exchange pattern and the event's state. `flowComplete` publishes only for the same two
 * patterns that `invoke` treats as the final pass, so an event is published after its response
 * data has been filled in.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.axis2.PGAxisOperationClient;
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

public class PgMenOutgoingHandler extends BasePgMenHandler
{

	@Override
	public InvocationResponse invoke(MessageContext msgCtx) throws AxisFault
	{
		// Every early exit returns CONTINUE, so the message still goes on unchanged and only the
		// event bookkeeping is skipped.
		if (!isModuleEngaged(msgCtx))
			return InvocationResponse.CONTINUE;
		if (msgCtx.getAxisOperation() == null)
		{
			logNoOperation(msgCtx);
			return InvocationResponse.CONTINUE;
		}
		// The invocation id is the current thread id as text. A mismatch with the event's own id
		// is logged further down but does not stop processing: thread 42 against event id "17"
		// logs an error and carries on.
		String invokeId = "" + Thread.currentThread().getId();
		String serviceName = getServiceName(msgCtx);
		if (serviceName == null)
		{
			LOG_RES.logger().error("0201.0017",new Object[]{invokeId});
			return InvocationResponse.CONTINUE;
		}
		int flowId = msgCtx.getFLOW();
		if (msgCtx.getAxisOperation() == null)
		{
			LOG_RES.logger().error("0201.0041",new Object[]{serviceName});
			return InvocationResponse.CONTINUE;
		}
		String mep = msgCtx.getAxisOperation().getMessageExchangePattern();
		ServiceInvokeEvent sie = PGService.getCurrentServiceInvokeEvent();
		if (sie == null)
		{
			LOG_RES.logger().error("0201.0010",new Object[]{serviceName, mep});
			return InvocationResponse.CONTINUE;
		}
		try
		{
			// For in-out or out-only patterns the outgoing message is the response, so response
			// time and data are recorded. Other patterns fall through to the branches that depend
			// on the event's state.
			boolean finalPass = "http://www.w3.org/ns/wsdl/in-out".equals(mep) || "http://www.w3.org/ns/wsdl/out-only".equals(mep);
			if (!invokeId.equals(sie.getInvocationId()))
				LOG_RES.logger().error("0201.0016",new Object[]{serviceName, invokeId, sie.getServiceName(), sie.getInvocationId()});
			if (transferExceptionToEvent(sie,msgCtx))
			{
				// The service name is filled in only when the event has none, so an existing name
				// is kept.
				if (sie.getServiceName() == null)
				{
					sie.setServiceName(serviceName);
				}
			}
			String inConsumer = (String)msgCtx.getProperty("pg.service.consumer.name");
			if (inConsumer != null && sie != null)
			{
				sie.setConsumer(inConsumer);
			}

			if (finalPass)
			{
				LOG_RES.logger().trace("0201.0009",new Object[]{serviceName, sie.getSessionId()});
				sie.setResponseOutMillis(new DateRange().now());
				populateResponseData(flowId,mep,msgCtx,sie);
			}
			else if (sie.requestInProgress())
			{
				LOG_RES.logger().trace("0201.0037",new Object[]{sie.getServiceName(), sie.getSessionId()});
				// While the request is still in progress, this send is the first one to the
				// target, so the request-out time and the target address are stamped here.
				sie.setRequestOutMillis(new DateRange().now());
				EndpointReference epr = msgCtx.getTo();
				if (epr == null)
				{
					LOG_RES.logger().warn("0201.0023",new Object[]{serviceName});
				}
				else
				{
					sie.setTargetEPR(epr.getAddress());
				}
			}
			else if (sie.awaitingTargetResponse())
			{
				LOG_RES.logger().trace("0201.0037",new Object[]{sie.getServiceName(), sie.getSessionId()});
				// The request-out time is stamped only if it was never set (zero or less), so a
				// value already recorded while the request was in progress is kept.
				if (sie.getRequestOutMillis() <= 0L)
				{
					sie.setRequestOutMillis(new DateRange().now()); // just a bit off, but the interval is about the same
				}
				EndpointReference epr = msgCtx.getTo();
				if (epr == null)
				{
					LOG_RES.logger().warn("0201.0023",new Object[]{serviceName});
				}
				else
				{
					sie.setTargetEPR(epr.getAddress());
				}
			}
			else
			{
				// the event is in an unexpected state for an outgoing message
				LOG_RES.logger().error("0201.0013",new Object[]{sie.getState().toString(), sie.dump()});
			}
		}
		catch(Throwable t)
		{
			// AxisFault and other throwables are logged and swallowed, so the handler still
			// returns CONTINUE. Only PgMenException is rethrown, wrapped in an AxisFault that
			// carries its localized message, and that propagates out of the handler.
			if (t instanceof AxisFault)
			{
				LOG_RES.logger().error("0201.0007",new Object[]{invokeId,t.getMessage()},t);
			}
			else if (t instanceof com.zallador.pg.pgmen.PgMenException)
			{
				PgMenException pgE = (PgMenException)t;
				throw new AxisFault(pgE.getLocalizedMessage(), t);
			}
			else
			{
				LOG_RES.logger().error("0201.0007",new Object[]{invokeId,t.getMessage()},t);
			}
		}
		return InvocationResponse.CONTINUE;
	}

	@Override
	public void flowComplete(MessageContext msgCtx)
	{
		super.flowComplete(msgCtx);
		boolean ok2Publish;
		// The AuthHelper check must return false and the pattern must be in-out or out-only, which
		// matches the final-pass condition used in invoke.
		if (PgMenHandlerHelper.isModuleEngaged(msgCtx) && msgCtx.getAxisOperation() != null)
		{
			String mep = msgCtx.getAxisOperation().getMessageExchangePattern();
			ok2Publish = !AuthHelper.isNonPrempScenario(msgCtx)  && 
					("http://www.w3.org/ns/wsdl/in-out".equals(mep) || "http://www.w3.org/ns/wsdl/out-only".equals(mep));
			if (ok2Publish)
			{
				PgMenHandlerHelper.publishEvent(msgCtx);
			}
		}
	}

	/**
	 * Runs only when the service has a respPayload or totalDataSize parameter. For REST, the
	 * payload text is the body's first element, or whatever getPayloadIfBelowThreshold returns
	 * when large streams are enabled, or the JSON payload when the body is empty. For SOAP, it is
	 * the whole envelope as text.
	 */
	private void populateResponseData(int flowId, String mep, MessageContext msgCtx, ServiceInvokeEvent sie) throws AxisFault
	{
		Parameter rpk;

	    AxisService as = msgCtx.getAxisService();
	    if (as != null)
	    {
	    	rpk = as.getParameter("respPayload");
	    	Parameter tds = as.getParameter("totalDataSize");
	    	if (rpk != null || tds != null)
	    	{
	    		SOAPEnvelope env = msgCtx.getEnvelope();
	    		String payload;
	    		if (env != null)
	    		{
	    			if (msgCtx.isDoingREST())
	    			{
	    				payload = null;
	    				SOAPBody body = env.getBody();
	    				if (body != null && body.getFirstElement() != null)
	    				{
	  	            	  if (PGAxisOperationClient.isLargeStreamEnabled())
	  	            	  {
	  	            		  payload = getPayloadIfBelowThreshold(body, sie);
	  	            	  }
	  	            	  else
	  	            	  {
	  	            		  payload = body.getFirstElement().toString();
	  	            	  }
	    				}
	    				else
	    				{
	    					payload = PgMenHandlerHelper.getJsonPayload(msgCtx);
	    				}
	    			}
	    			else
	    			{
	    				payload = env.toString();
	    			}
	            	int requestSize = sie.getTotalDataSize();
	            	// Adds the payload's character count to the running total, and a null payload
	            	// adds zero. For example, a total of 1200 plus a 300-character payload gives
	            	// 1500.
	            	sie.setTotalDataSize(requestSize + (payload == null ? 0 : payload.length()));
	            	// With only totalDataSize configured, the count is updated but the payload
	            	// itself is not stored.
	            	if (rpk != null)
	            	{
	            		sie.setResponsePayload(payload);
	            	}
	    		}
	    	}
	    }
	}

}
