/*
 * Handles each Axis2 request for one PG service. For REST calls it first checks the HTTP method
 * and content type. It then wraps the Axis2 context in a Synapse context and stores a
 * PGMessageSerializationHandler in it, so later stages can reuse the consumer's original
 * serialization settings. Next it runs the service's in-line in sequence and, if that succeeds,
 * sends to the in-line endpoint. Any exception is routed to the top fault handler, and the
 * outbound callback is always removed at the end. A failure in the REST check happens before the
 * try block, so it skips both the fault handler and the callback cleanup.
 */
package com.zallador.pg.axis2;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.PGService;
import com.zallador.pg.ctxvar.ContextVariableException;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.axis2.SoapFaultMediator;
import com.zallador.pg.pgmen.axis2.StatsFaultMediator;
import com.zallador.pg.util.ProductUtils;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisBinding;
import org.apache.axis2.description.AxisBindingOperation;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HTTPTransportUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.ProxyServiceMessageReceiver;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * PGProxyMessageReceiver
 *
 * Based on the incoming message it creates a synapse message context and then
 * runs the mediation steps configured for the PG service.
 */
public class PGProxyMessageReceiver extends ProxyServiceMessageReceiver {

    /**
     * Supplies the name, trace state, in-line in and fault sequences and endpoint that drive every
     * call to receive.
     */
    protected PGService pgService;

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PGProxyMessageReceiver.class,
    		PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	private static WmJournalLogger logger = LOG_RES.logger();
    
    /**
     * Built once by setupFaultHandler in the constructor and pushed onto each request's fault
     * stack; the same instance is shared by all requests this receiver handles.
     */
    public PGMediatorFaultHandler faultHandler;

    public PGProxyMessageReceiver(PGService pgService) {
    	// Must be assigned before setupFaultHandler runs, because that method reads the service's
    	// fault sequence and name.
    	this.pgService = pgService;
        setupFaultHandler();
    }

    public void receive(MessageContext mc) throws AxisFault {

    	// Runs outside the try block, so a rejected method or content type ends receive with the
    	// thrown exception and no fault sequence runs.
    	if (mc.isDoingREST()) {
    		validateHttpMethodAndContentType(mc);
    	}
    	org.apache.synapse.MessageContext synCtx = null;

        // anything that interrupts the in sequence will yield this as false
        boolean inSequenceResult = true;
        
        /*
         * This is used to help save in original message properties so they
         * can be reused when set on the response.
         */
        PGMessageSerializationHandler serialHandler = null;

        // create the synapse message context for processing
        synCtx = new PGAxis2MessageContext(mc, PolicyGateway.getPGConfiguration(),
                          PolicyGateway.getPGSynapseEnvironment());
      
        //set properties necessary for Axis2 message builder/formatter delegation
        synCtx.setProperty("PGService", pgService);
        synCtx.setProperty("proxy.name", pgService.getName());
        
        //save initial message context before doing any mediation
        serialHandler = new PGMessageSerializationHandler();
        // Captures the consumer's Accept header, content type, messageType and HTTP method before
        // mediation can change them; the handler is then stored under a property key so response
        // and fault processing can use the same instance.
        serialHandler.saveInitialSenderContext(mc);
        synCtx.setProperty("messageSerializationHandlerKey", serialHandler);
        if(logger.isTraceEnabled()) {
        	String remoteAddr = (String)mc.getProperty(MessageContext.REMOTE_ADDR);
        	logger.trace("0050.0222", new Object[] {pgService.getName(),
					                                  remoteAddr,
					                                  ((mc.getTo() != null)? mc.getTo().getAddress(): "null"),
					                                  ((mc.getSoapAction() != null) ? mc.getSoapAction() : "null"),
					                                  ((mc.getWSAAction() != null) ? mc.getWSAAction() : "null")});
        	// The content ID array may be null or empty; the loop is then skipped and the trace
        	// shows an empty list "[]".
        	String[] cids = mc.getAttachmentMap().getAllContentIDs();
        	List<String> cidList = new ArrayList<String>();
        	if (cids != null && cids.length > 0) {
        		for (String cid : cids) {
        			 logger.trace("0050.0237", cid);
        			 cidList.add(cid);
        		}
        	}
        	logger.trace("0050.0223", new Object[] {cidList.toString(),
        			((mc.getEnvelope() == null) ? "null" : mc.getEnvelope().toString())});
        }
        
         // fully build the envelope before mediation
         ((Axis2MessageContext) synCtx).getAxis2MessageContext().getEnvelope().build();
            
         // obtain a service specific logger for statistics, tracing and logging
         Log serviceLog = LogFactory.getLog("SERVICE_LOGGER." + pgService.getName());    
         ((Axis2MessageContext) synCtx).setServiceLog(serviceLog);
         // Tracing state comes from the service, so each request inherits the service-level
         // setting.
         synCtx.setTracingState(pgService.getTraceState());

         try {
        	
        	 //register the fault handler
        	 synCtx.pushFaultHandler(faultHandler);
        
        	 // Runs after the fault handler is pushed, so a ContextVariableException here is
        	 // caught below and goes through the fault handler.
        	 captureTransientContextVariables(mc);
        	 //run the in sequence
        	 if(pgService.getTargetInLineInSequence() != null) {
        		 logger.trace("0050.0217", pgService.getName());
        		 // A false result means the in sequence stopped the message; the endpoint is then
        		 // skipped and the exception below is thrown.
        		 inSequenceResult = pgService.getTargetInLineInSequence().mediate(synCtx);
        	 }
        	 if(inSequenceResult && pgService.getTargetInLineEndpoint() != null) {
        		 logger.trace("0050.0218", pgService.getName());
        		 pgService.getTargetInLineEndpoint().send(synCtx);
        	 }
        	 if(!inSequenceResult) {
        		 // Turns a stopped in sequence into an exception so the catch block records the
        		 // fault and runs the fault handler.
        		 throw new PGException(PGProxyMessageReceiver.class, "0050.0028");
        	 }  
        	 
         } catch (Exception e) {
        	
        	 // we only unwrap exceptions if Local CloudStreams are in use
        	 Exception failure = e;
        	 // For local CloudStreams only, a PGException with a cause is unwrapped one level, so
        	 // handlers see the underlying error, and the Axis2 context is flagged as processing a
        	 // fault.
        	 if(ProductUtils.isLocalCloudStreams(mc)) {
        		 if(e instanceof PGException && e.getCause() != null) {
        			 failure = (Exception) e.getCause();
        		 }
                 MessageContext axis2MessageContext = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
                 axis2MessageContext.setProcessingFault(true);
        	 }
          //set the error information for the ServiceInvokeEvent
            ServiceInvokeEvent myEvent = PGService.getCurrentServiceInvokeEvent();
            // Usually true because faultHandler was pushed before mediation; it is false only if
            // mediation has already popped every handler.
            boolean faultHandlerToRun = !synCtx.getFaultStack().isEmpty();
            boolean sieFound = myEvent != null;
            if(logger.isTraceEnabled()) {
            	// At trace level the throwable is also passed, so its stack trace is logged; at
            	// debug level only the message is logged.
            	logger.trace("0050.0219", new Object[] {pgService.getName(), sieFound, faultHandlerToRun, failure.getMessage()}, failure);
            } else {
            	logger.debug("0050.0219", new Object[] {pgService.getName(), sieFound, faultHandlerToRun, failure.getMessage()});
            }
           // The service invoke event, if there is one, records the unwrapped failure with the
           // fixed fault code "0000".
           if (sieFound) {
              myEvent.setProcessingFault(true);
              myEvent.setFaultReason(failure);
              myEvent.setFaultCode("0000");
           }
           // serialHandler is always set by this point; saving the receiver context copies
           // BUILDER_TYPE into messageType before the fault sequence formats a reply.
           if (serialHandler != null) {
        	   serialHandler.saveInitialReceiverContext(mc);   	   
           }
           
          // Only the top handler runs; the exception is never rethrown, so with an empty stack the
          // failure is only logged.
          if (faultHandlerToRun) {
                 synCtx.getFaultStack().pop().handleFault(synCtx, failure);
          }
          
         } finally {
        	 
        	 // Runs on success and on failure, so the callback is not left in the store.
        	 removeCallBackFromStore(mc);
     		
         }
    }
    
    /**
     * obtain and remove callback from PGSynapseCallbackReceiver
     * @param messageCtx
     */
    void removeCallBackFromStore(MessageContext messageCtx) {
		Object callback = null;
		String messageID = null;
		// The ID is used only when the property is a String; any other type leaves it null and
		// takes the logging branch.
		Object messageIdProp = messageCtx.getProperty("OutboundMessageID");
		if (messageIdProp instanceof String) {
			messageID = (String) messageIdProp;		
		}
		// With no ID there is nothing to remove, so all properties are logged at debug level to
		// help trace the request.
		if (StringUtil.isEmpty(messageID)) {
			String props = messageCtx.getProperties() == null ? "" : messageCtx.getProperties().toString();	
			LOG_RES.logger().debug("0050.0281", 
                    new Object[] { messageID, props});
		} else {
        	AxisConfiguration axisConfig = null;
        	// Without an AxisService, axisConfig stays null and is passed to the factory as null.
        	if (messageCtx.getAxisService() != null) { //if proxy service
        		axisConfig = messageCtx.getAxisService().getAxisConfiguration();
        	}
        	//only remove if associated with the configured axis
			Object receiver = PGAnonymousServiceFactory.getCallbackReceiver(PolicyGateway.getPGConfiguration(), axisConfig);
			// Only a PGSynapseCallbackReceiver can remove callbacks; any other result is just
			// logged.
			if (receiver instanceof PGSynapseCallbackReceiver) {
				callback = ((PGSynapseCallbackReceiver) receiver).removeCallback(messageID);
				// A null result means no callback was stored under this ID; this is logged, not
				// treated as an error.
				if (callback == null) {
					String props = messageCtx.getProperties() == null ? "" : messageCtx.getProperties().toString();	
					LOG_RES.logger().debug("0050.0279", 
	                         new Object[] { messageID, receiver, props});
				}	 	
			} else {
				String props = messageCtx.getProperties() == null ? "" : messageCtx.getProperties().toString();	
				LOG_RES.logger().debug("0050.0280", 
                        new Object[] { messageID, props});
			}
		}
    }
    
	private void captureTransientContextVariables(MessageContext msgCtx)
			throws ContextVariableException {
		// Each of these four variables is read from the context and written straight back through
		// ContextVariableManager, null values included.
		QName[] varNameQs = { MediatorContextVariableType.INBOUND_METHOD.toQName(), 
				     MediatorContextVariableType.INBOUND_IP.toQName(),
                     MediatorContextVariableType.INBOUND_PROTOCOL.toQName(),
                     MediatorContextVariableType.SOAP_HEADERS.toQName(), };
		Serializable serValue = null;
		for (QName varNameQ : varNameQs) {
			serValue = ContextVariableManager.inst().getContextVariableValue(varNameQ, msgCtx);
			ContextVariableManager.inst().setContextVariableValue(varNameQ, serValue, msgCtx);
		}
	}

    protected void setupFaultHandler() {
        // With a configured fault sequence, the handler runs the SOAP fault property setup, then
        // fault statistics, then the service's own sequence, in that order.
        if (pgService.getTargetInLineFaultSequence() != null) {
        	SequenceMediator faultSeq = new SequenceMediator();
            faultSeq.addChild(SoapFaultMediator.setupPropertyMediator());
            faultSeq.addChild(new StatsFaultMediator());
            faultSeq.addChild(pgService.getTargetInLineFaultSequence());
            this.faultHandler = new PGMediatorFaultHandler(faultSeq);
        }
       //hook up default fault mediators 
        if (faultHandler == null) {
        	logger.trace("0050.0220", pgService.getName());
        	SequenceMediator med = new SequenceMediator();
        	med.addChild(new StatsFaultMediator());
        	med.addChild(new SoapFaultMediator());
        	faultHandler = new PGMediatorFaultHandler(med);
        }
    }

    /**
     * Gets the set of HTTP methods allowed for an operator and verify the values,
     * if they are not found it calculates the value of "Allow" headers to return 405 status code.
     * @param mc
     * @throws AxisFault
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
	protected void validateHttpMethodAndContentType(MessageContext mc) throws AxisFault {
    	logger.debug("0050.0241");
		Object bindingOperationProp = mc.getProperty("AxisBindingOperation");
		// Without a binding operation property no check is made and the request goes on.
		if ((bindingOperationProp != null) && (bindingOperationProp instanceof AxisBindingOperation)) {
			AxisBindingOperation operation = (AxisBindingOperation) bindingOperationProp;
			List<String> opMethods = getOperationMethods(operation);
			// Joins the allowed methods for the Allow header, e.g. ["GET","POST"] becomes
			// "GET,POST".
			String allowedMethods = new StrBuilder().appendWithSeparators(opMethods, ",").toString();
            String reqMethod = (String) mc.getProperty("HTTP_METHOD_OBJECT");
			
			if(logger.isDebugEnabled()) {
				logger.debug("0050.0242", operation.getName());
				logger.debug("0050.0243", allowedMethods);
			    logger.debug("0050.0244", reqMethod);
			}
			
			// The match against the listed methods is case-sensitive, and a missing method also
			// fails; the 405 status and Allow header are set before throwing, and the header map
			// is created if absent.
			if ((reqMethod == null) || !opMethods.contains(reqMethod)) {
				mc.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, HttpURLConnection.HTTP_BAD_METHOD);
				Map httpHdrs = (Map) mc.getProperty("TRANSPORT_HEADERS");
				if (httpHdrs == null) {
					httpHdrs = new HashMap();
					mc.setProperty("TRANSPORT_HEADERS", httpHdrs);
				}
				httpHdrs.put("Allow", allowedMethods);
				throw new PGException(this.getClass(), "0050.0245", new Object[] {reqMethod,
				                                                operation.getName(),
				                                                allowedMethods});
			}
			// Only POST and PUT bodies are checked; a content type that HTTPTransportUtils does
			// not accept as REST gives status 415.
			if (reqMethod.equalsIgnoreCase("POST") || reqMethod.equalsIgnoreCase("PUT")) {
				String contentType = (String) mc.getProperty("ContentType");
				boolean isAcceptedContent = HTTPTransportUtils.isRESTRequest(contentType);
				if (!isAcceptedContent) {
					mc.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, HttpURLConnection.HTTP_UNSUPPORTED_TYPE);
					throw new PGException(this.getClass(), "0050.0246", new Object[] {contentType});
				}
			}
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private List<String> getOperationMethods(AxisBindingOperation op) {
		List<String> methods = null;
		String opName = op.getName().getLocalPart();
		AxisBinding binding = op.getAxisBinding();
		// Keys take the form method/operation, e.g. "GET/getOrder" maps to method "GET" for
		// operation getOrder.
		Map locations = (Map) binding.getProperty("HTTPLocationTable");
		if ((locations != null) && (locations.size() > 0)) {
			methods = new ArrayList(locations.size());
			for (Object locationKey : locations.keySet()) {
				String key = (String)locationKey;
				int slashIdx = key.indexOf("/");
				// A slash at index 0 or no slash means there is no method part, so the key is
				// skipped.
				if (slashIdx > 0) {
					String method = key.substring(0, slashIdx);
					String operation = key.substring(slashIdx + 1);
					// Operation names are compared ignoring case, so "POST/orders" matches an
					// operation named "Orders"; if several keys give the same method, it is added
					// more than once.
					if (opName.equalsIgnoreCase(operation)) {
						logger.trace("0050.0247", 
								         new Object[] { method, operation});
						methods.add(method);
					}
				}
			}
		}
		// A missing or empty table gives an empty list, so every method is then rejected with 405
		// and an empty Allow header.
		return (methods == null) ? Collections.emptyList() : methods;
	}
}
