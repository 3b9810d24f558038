package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.net.HttpURLConnection;
import java.util.Stack;

import org.apache.axis2.description.AxisService;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.MediatorFaultHandler;

/**
 * This class handles the Mediator Faults, also executes the mediators in onFault flow. 
 */
public class PGMediatorFaultHandler extends MediatorFaultHandler {
	/**
	 * The resources are public, because extractFaultMessage reads the default message "0050.0105"
	 * from them.
	 */
	public static final PGLoggingResources LOG_RES = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME);
    private static WmJournalLogger logger = LOG_RES.logger();
    
    public static final String $NATIVE_PROVIDER_ERROR = "$NATIVE_PROVIDER_ERROR";
	public PGMediatorFaultHandler(Mediator faultMediator) {
		super(faultMediator);	
	}

	@Override
	public void onFault(MessageContext synCtx) throws SynapseException {
		// The To address is cleared before the fault mediator runs. PGDynamicFaultMediator then
		// sets it from FaultTo or ReplyTo.
		synCtx.setTo(null);
		//updating the http status code based on HTTPConstants.MC_HTTP_STATUS_CODE value
		updateHttpStatusCode(synCtx);
        getFaultMediator().mediate(synCtx);
	}
	
    /**
     * @param synCtx the MessageContext
     */
    private void updateHttpStatusCode(MessageContext synCtx) {
        int respStatusCode = 0;
        org.apache.axis2.context.MessageContext msgCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
        Object rspCode = msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        // The instanceof test alone already excludes null. A status of another type is treated as
        // 0.
        if (rspCode != null && rspCode instanceof Integer) {
            respStatusCode = ((Integer) rspCode).intValue();
        }
        //If transport input is HTTP, HTTPS or local and HTTPConstants.MC_HTTP_STATUS_CODE is not set (or is 900)
        //then set HTTPConstants.MC_HTTP_STATUS_CODE to HTTP 500 status.
        if (("http".equals(msgCtx.getIncomingTransportName())) || ("https".equals(msgCtx.getIncomingTransportName()))
         || ("local".equals(msgCtx.getIncomingTransportName()))) {
            // Only HTTP, HTTPS and local transports get a 500 status. This happens when no status
            // is set, or when it is 900.
            if ((msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) == null) || (respStatusCode == 900)) {
                msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
        }
    }
	
	@Override
	public void handleFault(MessageContext synCtx, Exception e) {
	    String eMsg = extractFaultMessage(e);	    
	    if (logger.isTraceEnabled()) {
	        String serviceName = "null";
            org.apache.axis2.context.MessageContext axis2MsgCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
            if (axis2MsgCtx != null) {
                AxisService as = axis2MsgCtx.getAxisService();
                if (as != null) {
                    serviceName = as.getName();
                }
            }
	        
            logger.trace("0050.0202", new Object[]{serviceName, eMsg, getStackTrace(e)});
	    }

	    // add error message to the message context by ERROR_MESSAGE, ERROR_CODE and ERROR_DETAIL
	    synCtx.setProperty("ERROR_CODE", "00000");
	    // ERROR_CODE is always "00000". The message and stack trace describe the exception passed
	    // in.
	    synCtx.setProperty("ERROR_MESSAGE", eMsg);
	    synCtx.setProperty("ERROR_DETAIL", getStackTrace(e));
	    synCtx.setProperty("ERROR_EXCEPTION", e);

	    try {
	        onFault(synCtx);
	    } catch (SynapseException se) {
	        Stack faultStack = synCtx.getFaultStack();
	        // A SynapseException raised in the fault flow goes to the next handler on the fault
	        // stack. With an empty stack it is dropped.
	        if (faultStack != null && !faultStack.isEmpty()) {
	            ((FaultHandler) faultStack.pop()).handleFault(synCtx, se);
	        }
	    }
	}	

	/**
	 * Returns the message of the given fault, or a default message if the fault is null.
	 */
	public static String extractFaultMessage(Throwable thrownFault) {
		StringBuilder sb = new StringBuilder();
		if(thrownFault!=null){
			String exMsg = thrownFault.getMessage();			
			// A fault whose message is null appends the text "null", not the default message.
			sb.append(exMsg);
		} else {
			sb.append(LOG_RES.newMessage("0050.0105").getMessage());
		}		

		return sb.toString();
	}
}
