/*
 * Opens or advances the per-thread ServiceInvokeEvent, but only when the policy engine module is
 * engaged. For services without a nativeService parameter, it builds a new event keyed by the
 * thread id, fills in session, client details, request time and consumer IP, and stores it through
 * PGService so later handlers on the same thread can find it. For native services, it expects an
 * existing event awaiting the target response and stamps its response time. At flow completion,
 * any failure reason left on the context is handed to a fresh PgMenOutgoingFaultHandler.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.config.IRGHandler;
import com.zallador.pg.config.PGService;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.util.ConfigUtil;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;

/**
 * Handler that creates or updates the ServiceInvokeEvent for the current message.
 */
public class PgMenCreateEventHandler extends AbstractHandler {	
	
	/** Bundle reference for package */
	protected static final PGLoggingResources LOG_RES = 
		new PGLoggingResources(PgMenCreateEventHandler.class, PGLoggingResources.LoggingFacility.MEN_RUNTIME);
	
	/** Bundle name for logging this module */
	protected static final String BUNDLE_NAME = LOG_RES.bundleName();

	/** Class loader for the PG MEN component */
    protected static final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
    
    
    /* (non-Javadoc)
     * @see org.apache.axis2.engine.Handler#invoke(org.apache.axis2.context.MessageContext)
     */
    public Handler.InvocationResponse invoke(final MessageContext msgContext) throws AxisFault {
    	
    	if(!PgMenHandlerHelper.isModuleEngaged(msgContext)){
			return Handler.InvocationResponse.CONTINUE;
		}
    	PolicyEngineHelper.resetFaultHandler(msgContext);
    	
    	// Unlike BasePgMenHandler.setCallBackHandler, the local transport also gets the callback
    	// bean, under the same property key.
    	if("http".equals(msgContext.getIncomingTransportName()) || "https".equals(msgContext.getIncomingTransportName()) || "local".equals(msgContext.getIncomingTransportName())) {
            final Object cbHandler = ConfigUtil.getInstance().getBean("httpResponseCodeCallback");
            msgContext.setProperty(BasePgMenHandler.CALLBACK_CONTEXT_ID, cbHandler);
        }
    	
    	ServiceInvokeEvent sie = null;
    	
    	if(createNewEvent(msgContext)){
    		// Non-native service: start a new ServiceInvokeEvent
    		sie = new ServiceInvokeEvent(null, PgMenHandlerHelper.getInvocationId(msgContext));
    		
          
    		// The raw Cookie property serves as the session id; null or empty values are skipped,
    		// so no session id is set.
    		final String sessionId =(String) msgContext.getProperty("Cookie");
            if(sessionId != null && sessionId.length() > 0){
              sie.setSessionId(sessionId);
            }
          
            sie.setClientDetails((ClientDetails) msgContext.getProperty("client.details"));
          
    		// Store the ServiceInvokeEvent in the service layer
    		// This might only work if the messages flow through the same thread and if the Axis2 implementation is not async. 
    		PGService.setCurrentServiceInvokeEvent(sie);

    		sie.setRequestInMillis(new DateRange().now()); 
    		
            String remoteAddr = null;
    		// A client host reported by the rgHandler bean takes precedence over the REMOTE_ADDR
    		// property; when both are null, the consumer IP stays unset.
    		final IRGHandler rgHdl = (IRGHandler) ConfigUtil.getInstance().getBean("rgHandler");
    		String reverseRGIP  = null;
    		if(rgHdl != null) {
    			reverseRGIP = rgHdl.getClientHost();
    		}
    		 
    		if(reverseRGIP != null){
    			if(LOG_RES.logger().isDebugEnabled()){
    				LOG_RES.logger().debug("0201.0047", new Object[]{reverseRGIP});
    			}
    			remoteAddr = reverseRGIP;
    		}else{
    			remoteAddr = (String) msgContext.getProperty("REMOTE_ADDR");
    		}
    		
    		if(remoteAddr != null) {
    			sie.setConsumerIP(remoteAddr);
    		}
    		
    		LOG_RES.logger().trace("0201.0035");
    	}else{
    		// An event must already be stored for this thread, since it is dereferenced on the
    		// next line.
    		sie = PGService.getCurrentServiceInvokeEvent();

    		if(sie.awaitingTargetResponse()) {
    			sie.setResponseInMillis(new DateRange().now());
    		
    			// Log the target inbound handlers
    			LOG_RES.logger().trace("0201.0036", sie.getServiceName(),sie.getSessionId());
            
    		}else {
    			// An event in any other state is only logged; the flow still continues.
    			LOG_RES.logger().error("0201.0006", sie.getState().toString());
    		}
    	}
		
		return Handler.InvocationResponse.CONTINUE;		
    }
    
    
    @Override
    public void flowComplete(final MessageContext msgCtx) {
		super.flowComplete(msgCtx);
		/*
		 * Exceptions still present in the message context at flow completion
		 * are handled by PgMenOutgoingFaultHandler.
		 */
		if(PgMenHandlerHelper.isModuleEngaged(msgCtx)
				  && msgCtx.getFailureReason() != null)
		  {
			  // A new handler is created per call; any Throwable from invoke is logged, and its
			  // flowComplete still runs in the finally block.
			  PgMenOutgoingFaultHandler faultHandler = new PgMenOutgoingFaultHandler();
			  try {
				  faultHandler.invoke(msgCtx);
			  }catch (Throwable throwable){
				  LOG_RES.logger().error("0201.0040", new Object[]{throwable.getMessage()}, throwable);
			  }
			  finally {
				  faultHandler.flowComplete(msgCtx);
			  }		  
		  }
	}
    
    
    
    private boolean createNewEvent(final MessageContext msgContext){
    	boolean createNew = true;
    	final AxisService as = msgContext.getAxisService();
		if(as != null) {
			// Any nativeService parameter, whatever its value, marks the service native; without
			// an AxisService, a new event is always created.
			createNew = (as.getParameter("nativeService") == null);
		} 
		return createNew;
    }
    
      
}
