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
 * Base Axis2 handler that records faults on the current ServiceInvokeEvent and locates the fault
 * mediator of a service.
 */
public abstract class BasePgMenHandler extends AbstractHandler {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(BasePgMenHandler.class, PGLoggingResources.LoggingFacility.MEN_RUNTIME);
    protected static final String BUNDLE_NAME = LOG_RES.bundleName();
    protected static final ClassLoader CLASS_LOADER = LOG_RES.loader();
    protected static final String CALLBACK_CONTEXT_ID = "HTTP_RESPONSE_CODE_CALLBACK";

    // Default constructor
    public BasePgMenHandler() {
        super();
    }

    /**
     * Looked up lazily and kept once found; until then every fault triggers a new lookup.
     */
    protected PolicyViolationDetector pViolationDetector;

    /**
     * Overridden to log that the handler has been initialized.
     * 
     */
    @Override
    public void init(HandlerDescription handlerdesc) {
        super.init(handlerdesc);
        if (handlerdesc != null) {
            LOG_RES.logger().debug("0201.9999", handlerdesc.getName() + " for phase " + handlerdesc.getRules().getPhaseName()
                    + " initialized.");
        }

    }

    /**
     * Overridden to populate the policy violation exception once the flow of an engaged message completes.
     * 
     */
    @Override
    public void flowComplete(MessageContext msgContext) {

        // Early prefiltering out of engaged executions
        if (isModuleEngaged(msgContext)) {
            // Exit processing
            super.flowComplete(msgContext);
            // Runs only for messages with the policy engine module engaged, and after the
            // superclass has completed the flow.
            populatePolicyViolationException(msgContext);
        }

    }

    /**
     * This method populates the PolicyViolationException instance in the ServiceInvokeEvent instance. If the failure reason
     * of the message context is recognized as a policy violation, the violation is recorded as the fault of the event;
     * otherwise the original failure reason is recorded.
     */
    protected void populatePolicyViolationException(MessageContext msgContext) {
        /*
         * Get the fault reason we got initially.
         */
        Exception faultReason = msgContext.getFailureReason();

        if (faultReason != null) {
            /*
             * Initialize the varibles with the passed inputs.
             */
            Exception tempFault = faultReason;

            /*
             * Look up the PolicyViolationDetector if it is not yet available.
             */
            refreshPvDetector();

            // Without a detector the original failure reason is recorded unchanged.
            if (pViolationDetector == null) {
                LOG_RES.logger().warn("0201.0034");
            } else {
                PolicyViolationException pve = pViolationDetector.getPolicyViolationException(msgContext, faultReason);

                /*
                 * If a policy violation actually occurred, it replaces the original fault.
                 */
                if (pve != null) {
                    tempFault = pve;
                }
            }

            /*
             * Ensure there's a current service invoke event.
             */
            ServiceInvokeEvent event = PGService.getCurrentServiceInvokeEvent();

            if (event == null) {
                // If the context is flagged faulted, this already marks the new event with the raw
                // failure reason, so a detected policy violation is recorded over it here.
                event = initServiceInvokeEvent(msgContext);
                if (tempFault != faultReason) {
                    updateEventFault(event, tempFault, "0000");
                }
            }

            // Does nothing when the event already holds a fault, so the first recorded fault is
            // kept.
            updateFaultInfo(event, msgContext, tempFault);
        }
    }

    protected void processServiceFault(MessageContext msgContext) {
        // Locate the fault mediator and invoke it
        AxisService as = msgContext.getAxisService();
        if (as != null) {
            // Get the config for that service
            String serviceName = as.getName();
            IPGServiceDeployer serviceDeployer = (IPGServiceDeployer) ConfigUtil.getInstance().getBean(
                    "pgconfiguration");
            // Services are keyed by the Axis2 service name; an unknown service leaves the message
            // untouched.
            PGService pgService = serviceDeployer.getServices().get(serviceName);
            if (pgService != null) {
                // Locate the fault mediator and invoke it
                PGDynamicFaultMediator faultMediator = findFaultMediator(pgService.getTargetInLineFaultSequence());
                if (faultMediator != null) {
                    faultMediator.makeFaultFromAxis2(msgContext);
                }
            }
        }

    }

    /**
     * (Recursive) Searches for Dynamic Fault Mediators within a Mediator object.
     * 
     * @param mediator - Mediator object
     * @return - found fault mediator or null, if not found
     */
    protected PGDynamicFaultMediator findFaultMediator(Mediator mediator) {
        // Depth-first search that descends only into SequenceMediator children. Other list
        // mediators are not searched, and a null mediator gives null.
        PGDynamicFaultMediator faultMed = null;
        if (mediator != null) {
            if (mediator instanceof PGDynamicFaultMediator) {
                faultMed = (PGDynamicFaultMediator) mediator;
                return faultMed;
            } else if (mediator instanceof SequenceMediator) {
                SequenceMediator seqMed = (SequenceMediator) mediator;
                List medList = seqMed.getList();
                if (medList != null && medList.size() > 0) {
                    Iterator medIt = medList.iterator();
                    Object nxtVl = null;
                    // Stops at the first match, so later siblings are never visited.
                    while (medIt.hasNext() && faultMed == null) {
                        nxtVl = medIt.next();
                        faultMed = findFaultMediator((Mediator) nxtVl);
                    }
                }
            }
        }
        return faultMed;
    }

    protected void resetFaultHandler(MessageContext msgCtx) {
        // Get the axis service
        AxisService as = msgCtx.getAxisService();
        if (as != null) {
            // Get the config for that service
            String serviceName = as.getName();
            IPGServiceDeployer serviceDeployer = (IPGServiceDeployer) ConfigUtil.getInstance().getBean(
                    "pgconfiguration");
            PGService pgService = serviceDeployer.getServices().get(serviceName);
            if (pgService != null) {
                PGDynamicFaultMediator faultMediator = findFaultMediator(pgService.getTargetInLineFaultSequence());
                if (faultMediator != null) {
                    // Resets the same mediator that processServiceFault finds for this service.
                    faultMediator.resetForNextThread();
                }
            }
        }
    }

    boolean isModuleEngaged(MessageContext msgCtx) {
        // checks whether the policy engine module is engaged for this MessageContext.
        return msgCtx.isEngaged(ModuleUtils.getPolicyEngineModuleName());
    }

    /**
     * Get the service key from the axis service object contained in the msgCtx object.
     */
    String getServiceKey(MessageContext msgCtx) {
        // Get the service key
        String serviceKey = null;
        AxisService as = msgCtx.getAxisService();
        Parameter param = null;

        if (as == null) {
            LOG_RES.logger().error("0201.0018", new Object[0]);
        } else {
            // Null is returned when the service or its "cs_service_key" parameter is absent.
            param = as.getParameter("cs_service_key");

            if (param != null) {
                serviceKey = (String) param.getValue();
            }
        }

        return serviceKey;
    }

    protected String getServiceName(MessageContext msgCtx) throws PgMenException {
        // Get the service name
        AxisService aSvc = msgCtx.getAxisService();
        String serviceName = null;
        if (aSvc == null) {
            LOG_RES.logger().error("0201.0018", new Object[0]);
        } else {
            // Null without an Axis2 service; the error is logged and callers get null.
            serviceName = aSvc.getName();
        }
        return serviceName;
    }

    static boolean transferExceptionToEvent(ServiceInvokeEvent event, MessageContext msgCtx) {
        boolean faulted = false;
        // An event that already holds a fault is left alone and false is returned, even if the
        // context is faulted.
        if (event != null && !event.isProcessingFault() && !event.isServiceFault() && msgCtx != null) {
            boolean processFault = msgCtx.isProcessingFault();
            boolean serviceFault = msgCtx.isFault();
            // True when the context is faulted even if no reason is recorded, in which case the
            // event is not changed.
            faulted = processFault || serviceFault;
            if (faulted) {
                Exception reason = msgCtx.getFailureReason();
                if (reason != null) {
                    updateEventFault(event, reason, processFault, serviceFault, "0000");
                }
            }
        }
        return faulted;

    }

    // Records the fault on the event unless it already holds one
    protected static void updateFaultInfo(ServiceInvokeEvent event, MessageContext msgCtx, Exception reason) {
        if (event != null && !event.isProcessingFault() && !event.isServiceFault()) {
            // Always records a process fault, clears the service fault and uses code "0000".
            updateEventFault(event, reason, "0000");
        }

    }

    /**
     * Overloaded static method to set a specific fault code and failure reason
     * 
     * @param inEvent - incoming Service Invoke Event
     * @param inReason - incoming failure reason
     * @param inFaultCode - incoming Fault code
     */
    protected static void updateEventFault(ServiceInvokeEvent inEvent, Exception inReason, String inFaultCode) {
        // If Fail is called always assume process fault and not service fault
        updateEventFault(inEvent, inReason, true, false, inFaultCode);
    }

    /**
     * Places the HTTP response code callback handler into the message context for HTTP(S) requests.
     * 
     * @param msgCtx - incoming message context
     */
    protected static void setCallBackHandler(MessageContext msgCtx) {

        // Only HTTP and HTTPS requests get the callback; other transports leave the property
        // unset.
        if ("http".equals(msgCtx.getIncomingTransportName()) || "https".equals(msgCtx.getIncomingTransportName())) {
            Object cbHandler = ConfigUtil.getInstance().getBean("httpResponseCodeCallback");
            msgCtx.setProperty(CALLBACK_CONTEXT_ID, cbHandler);
        }
    }

    /**
     * Static method to set a specific fault code and failure reason
     * 
     * @param inEvent - incoming Service Invoke Event
     * @param inReason - incoming failure reason
     * @param inProcessFault - incoming process fault
     * @param inServiceFault - incoming service fault
     * @param inFaultCode - incoming Fault code
     */
    protected static void updateEventFault(ServiceInvokeEvent inEvent, Exception inReason, boolean inProcessFault, boolean inServiceFault,
            String inFaultCode) {
        inEvent.setProcessingFault(inProcessFault);
        inEvent.setServiceFault(inServiceFault);
        // A null reason keeps any earlier reason, while the flags and code are still overwritten.
        if (inReason != null) {
            inEvent.setFaultReason(inReason);
        }

        inEvent.setFaultCode(inFaultCode);
    }

    /**
     * Look up the PV detector from the factory if it is not yet set.
     */
    protected void refreshPvDetector() {
        if (pViolationDetector == null) {
            pViolationDetector = (PolicyViolationDetector) ConfigUtil.getInstance().getBean(PolicyViolationDetector.DEFAULT_NAME);
        }

    }

    /**
     * Obtain an invoke event.
     * 
     * @param inContext - the MessageContext containing the axisService and an incoming fault
     * @return the retrieved invoke event
     * 
     */
    protected ServiceInvokeEvent initServiceInvokeEvent(MessageContext inContext) {
        ServiceInvokeEvent returnEvt;

        // svcId is null when the context has no Axis2 service.
        String svcId = getServiceName(inContext);

        returnEvt = new ServiceInvokeEvent(svcId);

        // Reapply as the current event and log an error to indicate the situation
        PGService.setCurrentServiceInvokeEvent(returnEvt);
        String mep = null;
        if (inContext.getAxisOperation() != null) {
            mep = inContext.getAxisOperation().getMessageExchangePattern();
        }
        LOG_RES.logger().error("0201.0010", svcId, mep);
        // force a fault now that we changed things around
        transferExceptionToEvent(returnEvt, inContext);
        return returnEvt;
    }

    protected void logNoOperation(MessageContext msgCtx) {
        AxisService as = msgCtx.getAxisService();
        String serviceName = null;
        String ep = (String) msgCtx.getProperty("TransportInURL");
        if (as != null) {
            serviceName = as.getName();
        }
        LOG_RES.logger().debug("0201.0021", serviceName, ep);
    }

    /**
     * Returns the first body element as a string only when its first child is already available as
     * text backed by a ByteArrayInputStream; otherwise it returns null.
     */
    protected String getPayloadIfBelowThreshold(SOAPBody body, ServiceInvokeEvent sie) {
        String payload = null;
        OMElementImpl firstElement = (OMElementImpl) body.getFirstElement();
        if (firstElement instanceof OMElementImpl) {
            // Takes the child only if already available, so the body is not parsed further here.
            OMNode firstOMChildIfAvailable = firstElement.getFirstOMChildIfAvailable();
            if (firstOMChildIfAvailable instanceof OMTextImpl) {
                OMTextImpl omTextImpl = (OMTextImpl) firstOMChildIfAvailable;
                if (omTextImpl.getInputStream() instanceof ByteArrayInputStream) {
                    payload = body.getFirstElement().toString();
                } else {
                    LOG_RES.logger().debug(
                            "0201.0047",
                            sie.getClientDetails().getCollectionKey(),
                            sie.getClientDetails().getName(), sie.getClientDetails().getProvider());
                }
            }
        }
        return payload;
    }

}
