package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.config.IPGServiceDeployer;
import com.zallador.pg.config.PGService;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.PGDynamicFaultMediator;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.impl.llom.OMElementImpl;
import org.apache.axiom.om.impl.llom.OMTextImpl;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * Handles PolicyViolationException and Fault processing for various Axis2 message flow points.
 */
public abstract class BasePgMenHandler extends AbstractHandler{

	/** Bundle reference for package */
	protected static final PGLoggingResources LOG_RES = 
		new PGLoggingResources(BasePgMenHandler.class, PGLoggingResources.LoggingFacility.MEN_RUNTIME);
	
	/** Bundle name for logging this module */
	protected static final String BUNDLE_NAME = LOG_RES.bundleName();

	/** Class loader for the PG MEN component */
    protected static final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
    /**
     * Property key under which the HTTP response code callback bean is stored on the message
     * context. PgMenCreateEventHandler sets it under the same key.
     */
    protected static final String CALLBACK_CONTEXT_ID = "HTTP_RESPONSE_CODE_CALLBACK";
    
    /**
     * Filled lazily by refreshPvDetector, or eagerly by subclasses. It stays null if the
     * configuration has no "policyviolationDetector" bean.
     */
    protected PolicyViolationDetector pViolationDetector;
    

    /**
	 * @see org.apache.axis2.handlers.AbstractHandler#init(org.apache.axis2.description.HandlerDescription)
	 */
	@Override
	public void init(HandlerDescription handlerdesc) {
		super.init(handlerdesc);
		// super.init runs even for a null description. Only the log line is guarded, because it
		// dereferences the description and its rules.
		if(handlerdesc != null) {
		LOG_RES.logger().debug("0201.9999", handlerdesc.getName() + " for phase " + handlerdesc.getRules().getPhaseName() +
				" initialized.");
		}
	}
    
    
	
	/**
	 * @see org.apache.axis2.engine.Handler#flowComplete(org.apache.axis2.context.MessageContext)
	 */
	@Override
	public void flowComplete(MessageContext msgContext) {
		// Without the engaged module this handler does nothing at flow completion, not even the
		// superclass step.
		if(isModuleEngaged(msgContext)) {	
				super.flowComplete(msgContext);
				populatePolicyViolationException(msgContext);
		}
	}
	
	
	/**
	 * If available, populates the PolicyViolationexception if available in the current message context.
	 * @param msgContext
	 */
	protected void populatePolicyViolationException(MessageContext msgContext){
		
		final Exception faultReason = msgContext.getFailureReason();
		
		// No failure reason means nothing to record, so the event is left untouched.
		if(faultReason != null) {
			Exception tempFault = faultReason;
			// The detector is fetched on first use. If it is still null, a warning is logged and
			// the raw failure reason is recorded instead.
			refreshPvDetector();
			if(pViolationDetector == null) {
				LOG_RES.logger().warn("0201.0034");
			} else {
				final PolicyViolationException pve = pViolationDetector.getPolicyViolationException(msgContext, faultReason);
				if(pve != null) {
					// A detected PolicyViolationException replaces the raw reason only for the
					// event. The message context keeps its original failure reason.
					tempFault = pve;
				}
			}
			
			ServiceInvokeEvent event = PGService.getCurrentServiceInvokeEvent();
						
			// If the context is faulted, initServiceInvokeEvent already copies the failure reason
			// into the new event, so a detected policy violation is recorded over it here.
			if(event == null) {
				// This is an exception. Ideally this should not happen
				event = initServiceInvokeEvent(msgContext);
				if(tempFault != faultReason) {
					updateEventFault(event, tempFault, "0000");
				}
			}
			updateFaultInfo(event, msgContext, tempFault);
			
		}
	}
	

	
	/**
	 * Looks up the PGService by Axis service name. It delegates to the first
	 * PGDynamicFaultMediator in its target in-line fault sequence. An unknown service, missing
	 * service or absent mediator makes this a no-op.
	 */
	protected void processServiceFault(MessageContext msgContext) {
		
		final AxisService as = msgContext.getAxisService();
		if(as != null) {
			final String serviceName = as.getName();  
			final IPGServiceDeployer serviceDeployer = (IPGServiceDeployer) ConfigUtil.getInstance().getBean("pgconfiguration");
			final PGService pgService = (PGService)serviceDeployer.getServices().get(serviceName);
			
			if(pgService != null) {
				final PGDynamicFaultMediator faultMediator = findFaultMediator(pgService.getTargetInLineFaultSequence());
				if(faultMediator != null) {
					faultMediator.makeFaultFromAxis2(msgContext);
				}
			}
		}
		
		
	}
	
	
	/**
	 * Gets the PGDynamicFaultMediator in the fault sequence if available.
	 * 
	 * @param mediator
	 * @return
	 */
	protected PGDynamicFaultMediator findFaultMediator(final Mediator mediator) {
		
		PGDynamicFaultMediator faultMed = null;
		
		if(mediator != null) { 
			
			// Depth-first search. A direct match is returned at once, nested SequenceMediators are
			// searched recursively, and any other mediator type yields null.
			if(mediator instanceof PGDynamicFaultMediator ) {
				return (PGDynamicFaultMediator) mediator;	
			} 
			
			if(mediator instanceof SequenceMediator) {
				final SequenceMediator seqMed = (SequenceMediator) mediator;
				final List medList = seqMed.getList();
				if(medList != null && medList.size() > 0) {
					
					final Iterator medIt = medList.iterator();
					
					// Stops at the first match, so only the earliest fault mediator in sequence
					// order is ever used.
					while(medIt.hasNext() && faultMed == null) {
						faultMed = findFaultMediator((Mediator) medIt.next());
					}
					
				}  
				
			}
			
		}
		return faultMed;		
	}
	
	/**
	 * Resets the fault handler.
	 * @param msgCtx
	 */
	protected void resetFaultHandler(final MessageContext msgCtx) {
		
		// Uses the same lookup as processServiceFault, so both act on the same mediator instance
		// for a given service.
		final AxisService as = msgCtx.getAxisService();
		if(as != null) {
			final String serviceName = as.getName();  
			final IPGServiceDeployer serviceDeployer = (IPGServiceDeployer) ConfigUtil.getInstance().getBean("pgconfiguration");
			final PGService pgService = (PGService)serviceDeployer.getServices().get(serviceName);
			
			if(pgService != null) {
				final PGDynamicFaultMediator faultMediator = findFaultMediator(pgService.getTargetInLineFaultSequence());
				if(faultMediator != null) {					
					faultMediator.resetForNextThread();
				}
			}
		}
	}
	
	
	/**
     * Checks if the policy engine module is engaged on the current Axis2 MessageContext. 
     * 
     * @param msgCtx The  Axis2 MessageContext.
     * @return Returns true if the policy engine module is engaged, otherwise false.
     */
	boolean isModuleEngaged(final MessageContext msgCtx){
		return msgCtx.isEngaged(ModuleUtils.getPolicyEngineModuleName());
	
	}
	
	/**
	 * Returns the "cs_service_key" parameter value. The result is null when the context has no
	 * Axis service (logged as an error) or the parameter is absent.
	 */
	String getServiceKey(final MessageContext msgCtx){
		String serviceKey = null; 
		final AxisService as = msgCtx.getAxisService();
		Parameter p=null;
		if(as == null) {
			LOG_RES.logger().error("0201.0018");
		 } else {
			  
		      p = as.getParameter("cs_service_key");
		      if(p != null) {
		        serviceKey = (String)p.getValue();
		      }
		 }
	  
		 return serviceKey;
	}
	
	
	/**
	 * Gets the Service Name
	 * @param msgCtx The current Message context. 
	 * @return Service Name
	 * @throws PgMenException 
	 */
	protected String getServiceName(final MessageContext msgCtx) throws PgMenException {
		// Returns null, after an error log, when the context has no Axis service.
		final AxisService aSvc = msgCtx.getAxisService();
		String serviceName = null;
		if(aSvc == null) {
			LOG_RES.logger().error("0201.0018");
		} else {
			serviceName = aSvc.getName();
		}
		return serviceName;
	}
	

	/**
	 * This extracts the Exception thrown from the PolicyEnforcement module. The Exception is obtained from 
	 * the request/response message context. This functionality is very much specific to Axis2. 
	 * 
	 * @param event The ServiceInvokeEvent for the current thread transaction.
	 * @param msgCtx The current Axis2 MessageContext. 
	 * @return Returns true if the msg context has an exception during this and previous flow phases, otherwise false.
	 */
	static boolean transferExceptionToEvent(final ServiceInvokeEvent event, final MessageContext msgCtx){				
		 
		boolean faulted = false;
				
		// The first fault wins. An event already marked as a processing or service fault is never
		// overwritten.
		if(event != null && !event.isProcessingFault() && !event.isServiceFault() && msgCtx != null){			
			 
			final boolean processFault = msgCtx.isProcessingFault();
			final boolean serviceFault = msgCtx.isFault();
			// Returns true for a faulted context even when no reason is set. In that case the
			// event flags stay unchanged.
			faulted = processFault || serviceFault;
			
			if(faulted) {
				final Exception reason = msgCtx.getFailureReason();
				if(reason != null) {
					updateEventFault(event,reason,processFault, serviceFault,"0000");
				}
				
			}
			
		}
		return faulted;
	}	
	
	protected static void updateFaultInfo(final ServiceInvokeEvent event, 
			final MessageContext msgCtx,  final Exception reason ) {
		
		// Records the reason as a processing fault, not a service fault, with code "0000". It does
		// this only if the event carries no fault yet.
		if(event != null && !event.isProcessingFault() && !event.isServiceFault()){
			updateEventFault(event, reason,"0000");
		}
	}
	
	/**
	 * Updates the event with a processing fault.
	 * 
	 * @param inEvent The event to update
	 * @param inReason The fault reason.
	 * @param inFaultCode The fault code.
	 */
	 protected static void updateEventFault(final ServiceInvokeEvent inEvent, final Exception inReason, final String inFaultCode){		
		 updateEventFault(inEvent, inReason, true, false, inFaultCode);
	}
	 
	 protected static void setCallBackHandler(final MessageContext msgCtx){
		 // Covers only http and https. PgMenCreateEventHandler also covers the "local" transport.
		 if ("http".equals(msgCtx.getIncomingTransportName()) || "https".equals(msgCtx.getIncomingTransportName())) {
	            final Object cbHandler = ConfigUtil.getInstance().getBean("httpResponseCodeCallback");
	            msgCtx.setProperty(CALLBACK_CONTEXT_ID, cbHandler);
		 }
	 }
	
	/**
	 * Updates the event with a fault.
	 * 
	 * @param inEvent The event to update.
	 * @param inReason The fault reason.
	 * @param inProcessFault True to indicate a processing fault.
	 * @param inServiceFault True to indicate a service fault.
	 * @param inFaultCode The fault code.
	 */
	protected static void updateEventFault(final ServiceInvokeEvent inEvent, final Exception inReason, final boolean inProcessFault, 
			final boolean inServiceFault, final String inFaultCode){
		
		// Both flags and the fault code are always overwritten. A null reason keeps any reason set
		// earlier.
		inEvent.setProcessingFault(inProcessFault);
		inEvent.setServiceFault(inServiceFault);
		
		if(inReason != null) {
			 inEvent.setFaultReason(inReason);
		}
		
		inEvent.setFaultCode(inFaultCode);
	}
	 
	/**
	 * Adds the configured policyviolationDetector to the pViolationDetector variable if not set previously.
	 */
	protected void refreshPvDetector() {
		// While the bean is missing, the lookup is repeated on every call.
		if(pViolationDetector == null) {
			pViolationDetector = (PolicyViolationDetector) ConfigUtil.getInstance().getBean(PolicyViolationDetector.DEFAULT_NAME);
		}
	}
	
	protected ServiceInvokeEvent initServiceInvokeEvent(final MessageContext inContext) {
		final String svcId = getServiceName(inContext);
		final ServiceInvokeEvent returnEvt = new ServiceInvokeEvent(svcId);
		// The new event is bound to the current thread before the fault transfer, so later
		// handlers on this thread find it.
		PGService.setCurrentServiceInvokeEvent(returnEvt);
		String mep = null;
		if(inContext.getAxisOperation() != null) {
			mep = inContext.getAxisOperation().getMessageExchangePattern();
		}
		// Logged as an error because this path runs only when no event was bound to the thread.
		// mep stays null when the context has no operation.
		LOG_RES.logger().error("0201.0010", svcId, mep);
		transferExceptionToEvent(returnEvt, inContext);
		return returnEvt;
	}
	
	protected void logNoOperation(final MessageContext msgCtx) {
		final AxisService as = msgCtx.getAxisService();
		String serviceName = null;
		// Both values may be null. The debug log then shows nulls.
		String ep = (String)msgCtx.getProperty("TransportInURL");
		if(as != null) {
			serviceName = as.getName();
		}
		
		LOG_RES.logger().debug("0201.0021", serviceName, ep);
	}
	
	
   /**
	 * Returns the body's first element as a string if its content is held in memory,
	 * otherwise logs the client details and returns null.
	 * 
	 * @param body The SOAP body.
	 * @param sie The current ServiceInvokeEvent.
	 * @return The payload or null.
	 */
	protected String getPayloadIfBelowThreshold(final SOAPBody body, final ServiceInvokeEvent sie) {
		String payload = null;
		final OMElementImpl firstElement = (OMElementImpl)body.getFirstElement();
		if(firstElement instanceof OMElementImpl){
			// Inspects only an already available first child, so a payload that has not been read
			// yet is not pulled in just for this check.
			final OMNode firstOMChildIfAvailable = firstElement.getFirstOMChildIfAvailable();
			if(firstOMChildIfAvailable instanceof OMTextImpl){
				final OMTextImpl omTextImpl = (OMTextImpl) firstOMChildIfAvailable;
				// Only a ByteArrayInputStream counts as content held in memory. Any other stream
				// leaves the payload null and logs the client details, which requires sie and its
				// client details to be non-null.
				if(omTextImpl.getInputStream() instanceof ByteArrayInputStream){
						payload = body.getFirstElement().toString();
				}else{								
					LOG_RES.logger().debug("0201.0047", sie.getClientDetails().getCollectionKey(), sie.getClientDetails().getName(), sie.getClientDetails().getProvider());								
				}					
			}
		}
		return payload;	
	}
	
}
