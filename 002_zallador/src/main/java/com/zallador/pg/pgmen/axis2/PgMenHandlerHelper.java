package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.config.PGService;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.util.ModuleUtils;

import org.apache.axis2.context.MessageContext;

/**
 * Helper module for handler interfacing with PG MEN or policy engine component. 
 */
public class PgMenHandlerHelper {

	/** Bundle reference for package */
	protected static final PGLoggingResources LOG_RES = 
		new PGLoggingResources(PgMenHandlerHelper.class, PGLoggingResources.LoggingFacility.MEN_RUNTIME);
	
	/** Bundle name for logging this module */
	protected static final String BUNDLE_NAME = LOG_RES.bundleName();

	/** Class loader for the PG MEN component */
    protected static final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
	/**
	 * Checks whether the policy engine module is engaged on the message context.
	 * @param msgCtx
	 * @return
	 */
	public static boolean isModuleEngaged(final MessageContext msgCtx){
		
		// Same check as BasePgMenHandler.isModuleEngaged, for handlers outside that hierarchy.
		return msgCtx.isEngaged(ModuleUtils.getPolicyEngineModuleName());	
		
	}
	
	/** Uses the current thread id as invocation id. */
    static String getInvocationId(final MessageContext msgCtx){
    	// The thread id is used as the invocation id, so messages handled on the same reused
    	// thread share an id.
    	return Thread.currentThread().getId()+"";
    }
    
   /** Publishes the current ServiceInvokeEvent if it has a service name. */
    static void publishEvent(final MessageContext msgCtx){
    	
        // Reads the event bound to the current thread. It is published only when it exists and has
        // a service name; otherwise there is just a trace.
        final ServiceInvokeEvent sie = PGService.getCurrentServiceInvokeEvent();
    	 
    	if(sie == null){
    		LOG_RES.logger().trace("0201.0043");
    	 
    	} else {
    		if (sie.getServiceName()==null) {
    			LOG_RES.logger().trace("0201.0044");
        } else {
              LOG_RES.logger().trace("0201.0014", sie.getServiceName(), sie.getSessionId());
              PgMenFactory.getPublisher().publish(sie);
          }
      }
    }
    
    
    public static String getJsonPayload(final MessageContext msgCtx) {
    	// Returns null when the "jsonString" property is absent.
    	if(msgCtx.getProperty("jsonString") == null ) {
    		return null;
    	}
    	final String json = (String)msgCtx.getProperty("jsonString");
    	return json;
    	
    }
}
