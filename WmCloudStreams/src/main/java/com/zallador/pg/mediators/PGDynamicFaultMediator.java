package com.zallador.pg.mediators;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.axis2.PGAxis2MessageContext;
import com.zallador.pg.config.IServiceGlobalConfig;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.StringUtils;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultCode;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPFaultText;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.impl.llom.soap11.SOAP11Factory;
import org.apache.axiom.soap.impl.llom.soap12.SOAP12Factory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.RelatesTo;
import org.apache.axis2.description.AxisService;
import org.apache.rampart.RampartException;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.xml.FaultMediatorFactory;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.transform.FaultMediator;

/**
 * This class is responsible for mediating configured error steps in the pipeline into SOAP fault.
 */
public class PGDynamicFaultMediator extends FaultMediator {

    /**
     * The logger and resources are static, so every instance of this mediator shares them.
     */
    static final PGLoggingResources LOG_RES = new PGLoggingResources(PGDynamicFaultMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
    static WmJournalLogger logger = LOG_RES.logger();

    /**
     * True if the error step configuration carries the sendNativeProviderFault attribute. <code>false</code> otherwise.
     */
    protected boolean isErrorStepConfigured = false;

    /**
     * This flag will determine whether native provider fault should be sent for this request.
     * If {@link #isErrorStepConfigured} is <code>true</code> then the status of {@link #sendNativeProviderFault} will be used.
     * Or else, the configuration from {@link IServiceGlobalConfig} will be used.
     */
    protected boolean sendNativeProviderFault = false;

    /**
     * The name of the service to which this mediator is configured.
     */
    protected String serviceName = null;

    /**
     * Static, so the flag is per thread and shared by all instances; a thread that has built one
     * fault returns early from makeFault on any instance until its flag is reset.
     */
    private static ThreadLocal<Boolean> isFaultProcessed = null;

    public static final QName SEND_PROVIDER_FAULT_ATTR  = new QName("", "sendNativeProviderFault");
    static final QName VERSION_ATTR  = new QName("", "version");

    static {
        isFaultProcessed = new ThreadLocal<>();
    }

    /**
     * Constructs a new instance from the provided configuration XML
     * @param omFaultMediatorConfig	the XML configuration
     * @param serviceName	the name of the service this mediator belongs to
     */
    public PGDynamicFaultMediator(OMElement omFaultMediatorConfig, String serviceName) {
        // <reason> element is mandatory in the synapse config xml, but Policy Gateway allows
        // the user to remove it.
        // So, add an empty reason here, which will be over-ridden
        // in the code if needed.
        QName reasonQ = new QName( "http://ws.apache.org/ns/synapse", "reason"); 
        // Adds an empty reason when none is given. An empty reason later makes mediate and
        // makeFault use the global fault reason.
        OMElement reasonE = omFaultMediatorConfig.getFirstChildWithName(reasonQ);
        if (reasonE == null) {
            try {
                reasonE = AXIOMUtil.stringToOM("<reason value=\"\"/>");
                reasonE.setNamespace(omFaultMediatorConfig.getNamespace());
                omFaultMediatorConfig.addChild(reasonE);
            } catch (Exception exc) { }
        }

        FaultMediatorFactory factory = new FaultMediatorFactory();
        // The stock Synapse factory parses the configuration, and its values are copied onto this
        // instance. Only values that are not null are copied, so the defaults of this mediator
        // stay in place otherwise.
        FaultMediator faultMediator = (FaultMediator) factory.createMediator(omFaultMediatorConfig, new Properties());
        setSoapVersion(faultMediator.getSoapVersion());

        if (faultMediator.getFaultCodeExpr() != null) {
            setFaultCodeExpr(faultMediator.getFaultCodeExpr());
        }

        if (faultMediator.getFaultCodeValue() != null) {
            setFaultCodeValue(faultMediator.getFaultCodeValue());
        }

        if (faultMediator.getFaultDetail() != null) {
            setFaultDetail(faultMediator.getFaultDetail());
        }

        if (faultMediator.getFaultDetailExpr() != null) {
            setFaultDetailExpr(faultMediator.getFaultDetailExpr());
        }

        //Set the fault reason value. If it is null, then initialize it to "".
        String faultReason = faultMediator.getFaultReasonValue();
        // A reason of "" rather than null lets the StringUtils.isEmpty checks choose the global
        // reason.
        if (faultReason == null) {
            faultReason = "";
        }
        setFaultReasonValue(faultReason);

        // SOAP 1.2
        if (SOAP12 == getSoapVersion()) {
            // Fault node and role exist only in SOAP 1.2 faults, so SOAP 1.1 configurations ignore
            // them.
            setFaultNode(faultMediator.getFaultNode());
            setFaultRole(faultMediator.getFaultRole());
        }

        //Get the attribute from the mediator configuration which will flag if native fault shall be sent or not.
        String attrVal = omFaultMediatorConfig.getAttributeValue(SEND_PROVIDER_FAULT_ATTR);
        // Any value of the attribute, even "false", marks the error step as configured, and then
        // the global sendNativeProviderFault setting is ignored.
        if (attrVal != null) {
            //set that mediator is configured for the error step
            isErrorStepConfigured = true;

            // parseBoolean gives true only for "true", in any case; "yes" or "1" give false.
            this.sendNativeProviderFault = Boolean.parseBoolean(attrVal);
        }
        //set the service name
        this.serviceName = serviceName;
        // This clears the flag only for the thread that builds the mediator, not for the threads
        // that later run mediate.
        resetForNextThread();
    }


    @Override
    public boolean mediate(MessageContext synCtx) {
        org.apache.axis2.context.MessageContext axis2MsgCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();

        boolean useSoap11 = axis2MsgCtx.isSOAP11();
        SOAPFactory soapFactory = useSoap11 ? new SOAP11Factory() : new SOAP12Factory();

        // The fault goes to FaultTo if set, otherwise to ReplyTo, otherwise to no reply address.
        if (synCtx.getFaultTo() != null) { // FaultTo has been set
            synCtx.setTo(synCtx.getFaultTo());
        } else if (synCtx.getReplyTo() != null) { // ReplyTo has been set
            synCtx.setTo(synCtx.getReplyTo());
        }
        else {
            synCtx.setTo(null);	// no reply desired
        }

        // RelatesTo ties the fault to the request's message ID.
        if (synCtx.getMessageID() != null) {
            RelatesTo relatesTo
                    = new RelatesTo(synCtx.getMessageID());
            synCtx.setRelatesTo(new RelatesTo[]{relatesTo});
        }

        //Eventhough the PGMediatorFaultHandler is invoked when some exception occurs, don't assume that it will always be.
        //Example: when a response message don't have a Fault element, PGMediatorFaultHandler is not called. 
        boolean faultProcessed = makeFault(axis2MsgCtx, soapFactory, synCtx);
        // makeFault returns false only when building the fault threw and was logged. The stock
        // FaultMediator then builds the fault instead.
        if (!faultProcessed) {
            //make fault has got the fault info. But the error step has to be processed
            faultProcessed = super.mediate(synCtx);

            if (faultProcessed) {
                //Get or create the fault reason of the resulting envelope.
                SOAPEnvelope soapFault = synCtx.getEnvelope();
                // This assumes super.mediate put a Fault in the body; only a missing Reason is
                // created here.
                SOAPFaultReason faultReason = soapFault.getBody().getFault().getReason();
                if (faultReason == null) {
                    faultReason = soapFactory.createSOAPFaultReason(soapFault.getBody().getFault());
                }

                if (StringUtils.isEmpty(getFaultReasonValue())) {
                    faultReason.setText(getServiceGlobalCfg().getFaultReason());
                }

                //replace the values in the error message
                String correctedErrorMessage = substituteErrorValues(faultReason.getText(), synCtx);
                faultReason.setText(correctedErrorMessage);
            }
        }

        return faultProcessed;
    }


    /**
     * Builds the fault for the given Axis2 message context, using its failure reason
     * as the error information.
     * 
     * @param axis2MsgCtx The Axis2 MessageContext.
     * @return 'true' if the fault was processed, 'false' otherwise.
     */
    public boolean makeFaultFromAxis2(org.apache.axis2.context.MessageContext axis2MsgCtx) {
        // create a MessageContext from the axis2MsgCentext.
        MessageContext synCtx = new PGAxis2MessageContext(axis2MsgCtx, PolicyGateway.getPGConfiguration(), PolicyGateway.getPGSynapseEnvironment());

        // A new Synapse context wraps the Axis2 context on every call, so properties set on it are
        // not kept by the caller.
        return makeFaultFromAxis2(axis2MsgCtx, synCtx);
    }

    public boolean makeFaultFromAxis2(org.apache.axis2.context.MessageContext axis2MsgCtx, MessageContext synCtx) {

        boolean useSoap11 = axis2MsgCtx.isSOAP11();
        SOAPFactory soapFactory = useSoap11 ? new SOAP11Factory() : new SOAP12Factory();

        // Without a failure reason, the ERROR_* properties keep their earlier values, or stay
        // unset, for the fault text.
        Exception e = axis2MsgCtx.getFailureReason();
        if (e != null) {
            String eMsg = PGMediatorFaultHandler.extractFaultMessage(e);
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            // Don't want to populate the details of nested exceptions. Hence putting one by one
            synCtx.setProperty("ERROR_CODE", "00000");
            // The message comes from the top exception only. The full stack trace, including
            // causes, goes to ERROR_DETAIL.
            synCtx.setProperty("ERROR_MESSAGE", eMsg);
            synCtx.setProperty("ERROR_DETAIL", result.toString());
            synCtx.setProperty("ERROR_EXCEPTION", e);
        }

        return makeFault(axis2MsgCtx, soapFactory, synCtx);
    }

    /**
     *  Resets the fault-processed flag for the current thread.
     */
    public void resetForNextThread() {
        isFaultProcessed.set(false);
    }

    /**
     * <b>Precondition:</b> 
     * 
     * If the incoming soap envelope has no Fault element as part of response message, then error step is executed before creating the SOAP fault.
     * 
     * During the flow, if an error occurs, "ERROR_MESSAGE", "ERROR_CODE", "ERROR_DETAIL" will be available in the {@link MessageContext} 
     * as encountered error. Actual exception will be available as "ERROR_EXCEPTION" property in the {@link MessageContext} .
     *  
     * <b>The purpose of the following method:</b> 
     * <li> Create an SOAP Envelope that must have a Fault element inside Body.
     * <li> Execute the error step, if configured. Error step execution will retrieve the information from the {@link MessageContext} (as mentioned above) that further distributed in the mediators and proper error detail is being formed accordingly in the outgoing response message.
     * <li> If error step is not configured, then the default action error occurred will be used to set values in SOAP fault.
     * <li> Ensure all the conditions to avoid duplicate creation of SOAP fault, also incase of REST requests.
     * <br>
     */
    private boolean makeFault(org.apache.axis2.context.MessageContext axis2MsgCtx, SOAPFactory soapFactory, MessageContext synCtx) {
        // It starts as true, so a thread whose flag is already set returns true without touching
        // the envelope.
        boolean faultProcessed = true;

        // This compares identity. It works because set(boolean) autoboxes through Boolean.valueOf,
        // which returns the Boolean.TRUE instance. A thread that never set the flag gets null and
        // counts as not processed.
        if (Boolean.TRUE != isFaultProcessed.get()) { //Double-ensuring no fault is there in incoming soap envelope.
            faultProcessed = false;
            SOAPEnvelope soapFaultEnvelope = null;

            //1. This is to prevent sending fault envelopes already created.
            SOAPEnvelope providerFault = (SOAPEnvelope)synCtx.getProperty(PGMediatorFaultHandler.$NATIVE_PROVIDER_ERROR); // the provider's Fault message, if stored in the synCtx by the error step
            // The provider fault is used as it is only when native faults are enabled and a stored
            // provider envelope exists.
            boolean sendNativeFaultForThisRequest = sendNativeFault(providerFault);
            if (sendNativeFaultForThisRequest) {
                soapFaultEnvelope = providerFault;
            }



            if(soapFaultEnvelope==null){
                //get the envelope obtained from service provider response
                soapFaultEnvelope = axis2MsgCtx.getEnvelope();

                //2. If the incoming SOAP Envelope does not have a Fault element, error step will be executed
                if (!hasFault(soapFaultEnvelope)) {
                    try {
                        // The configured fault mediator replaces the envelope on axis2MsgCtx, so
                        // the envelope is read again afterwards.
                        super.mediate(synCtx);
                        soapFaultEnvelope = axis2MsgCtx.getEnvelope();
                    } catch (Exception e) {
                        logger.trace("0050.0204", new Object[] { e.getMessage() }, e);
                        // If the error step throws, a default fault envelope from the matching
                        // SOAP factory is used, so the steps below still have a Fault to fill.
                        soapFaultEnvelope = soapFactory.getDefaultFaultEnvelope();
                    }
                }
            }

            //3. Create the soap fault by taking care of the conditions.
            try {
                SOAPFault soapFault = null;
                SOAPFaultReason faultReason = null;

                //get that specific Fault info that may be received from provider
                if (hasFault(soapFaultEnvelope)) {
                    SOAPBody soapBody = soapFaultEnvelope.getBody();
                    OMElement omChildElem = soapBody.getFirstElement();
                    Object o = null;

                    // For REST, the fault may also come as an "Exception" payload element instead of a Fault element.
                    if (axis2MsgCtx.isDoingREST()) {
                        soapFault = soapBody.getFault();
                        if (soapFault != null) {
                            faultReason = soapFault.getReason();
                            o = faultReason;
                            SOAPFaultDetail soapDetail = soapFault.getDetail();
                            if (faultReason != null && soapDetail != null) {
                                if (!sendNativeFaultForThisRequest) {
                                    //user does not want native provider errors, so detach from envelope
                                    soapDetail.detach();
                                }
                            }
                        } else if (omChildElem != null) {
                            if (Exception.class.getSimpleName().equals(omChildElem.getLocalName())) {
                                o = omChildElem;
                            }
                        }
                    }

                    // Non-REST requests, and REST bodies with neither form, always get a Fault
                    // with a Reason. Either is created when missing.
                    if (o == null) {
                        soapFault = soapBody.getFault();
                        if (soapFault == null) {
                            //override default soap message
                            soapFault = soapFactory.createSOAPFault(soapBody);
                        }
                        faultReason = soapFault.getReason();
                        if (faultReason == null) {
                            faultReason = soapFactory.createSOAPFaultReason(soapFault);
                        }
                        o = faultReason;
                    }

                    if (!sendNativeFaultForThisRequest) {
                        //user does not want native provider errors, so form new envelope config

                        //replace the values in the fault message
                        String templateMsg = getFaultReasonValue();
                        //use default fault string if mediator config value is empty
                        if (StringUtils.isEmpty(templateMsg)) {
                            templateMsg = getServiceGlobalCfg().getFaultReason();
                        }
                        String populatedErrMsg = substituteErrorValues(templateMsg, synCtx);


                        // This uses the configured SOAP version, not the message's. SOAP 1.2
                        // reasons hold a Text child with a language, while SOAP 1.1 takes the text
                        // on the element itself.
                        if (getSoapVersion() == SOAP12) { //in case of soap 1.2
                            SOAPFaultText faultTxt = faultReason.getFirstSOAPText();
                            faultTxt.setLang("en");
                            faultTxt.setText(populatedErrMsg);
                        } else { //in case of soap 1.1
                            ((OMElement) o).setText(populatedErrMsg);
                        }
                    }
                }


                // Non-native faults lose the provider's SOAP header. They also take the fault code
                // from an AxisFault failure when it has one.
                if (!sendNativeFaultForThisRequest) {
                    //detach soap header
                    SOAPHeader soapHeader = soapFaultEnvelope.getHeader();
                    if (soapHeader != null) {
                        soapHeader.detach();
                    }
                    Exception e = axis2MsgCtx.getFailureReason();
                    if (e instanceof AxisFault) {
                        AxisFault afe = (AxisFault) e;
                        QName faultCode = afe.getFaultCode();
                        // Since faultCode is optional in AxisFault, here we should only apply faultCode to post process soapFault when available.
                        if (soapFaultEnvelope.getBody().getFault() != null) {
                            SOAPFaultCode faultCodeE = soapFaultEnvelope.getBody().getFault().getCode();
                            if (faultCode != null) {
                                faultCodeE.setText(faultCode);
                            }    
                        }

                    }

                }

                //set the envelope as the created new SOAP Envelope.
                axis2MsgCtx.setEnvelope(soapFaultEnvelope);

                //Flag for asynch invocation scenario
                axis2MsgCtx.setProperty("$IS.SERVICE.FAULT.PROCESSED", "true");

                // Success is recorded before the Rampart cleanup, so a failure there still counts
                // as processed.
                faultProcessed = true;

                // A Rampart cause is logged only at trace level and then cleared from the
                // AxisFault, so it does not travel on with the failure.
                Exception failureExc = axis2MsgCtx.getFailureReason();
                if (failureExc instanceof AxisFault) {
                    Object ad = ((RemoteException)failureExc).detail;
                    if (ad instanceof RampartException) {
                        RemoteException re = (RemoteException) failureExc;

                        if (logger.isTraceEnabled()) {
                            String msg = re.detail.getMessage();
                            logger.trace("0050.0073", new Object[] { axis2MsgCtx.getAxisService().getName(), msg }, re.detail);
                        }

                        re.detail = null;
                    }
                }
                

                
            } catch (Exception e) {                
                // The service may be missing, so "null" is logged in its place. faultProcessed
                // stays false, and mediate falls back to the stock fault.
                AxisService as = axis2MsgCtx.getAxisService();
                String name = (as == null? "null" : as.getName());
                logger.error("0010.0037", new Object[] { e.getMessage(), name }, e);
            }


            // Remember for this thread that the fault was processed, so it is not processed again.
            isFaultProcessed.set(faultProcessed);
        }
        // Update the PROCESSING_FAULT property to false for the response message processing
        axis2MsgCtx.setProcessingFault(false);

        return faultProcessed;
    }


    private static IServiceGlobalConfig getServiceGlobalCfg() {
        IServiceGlobalConfig globalServiceCfg = (IServiceGlobalConfig)ConfigUtil.getInstance().getBean("serviceFaultConfig");

        return globalServiceCfg;
    }

    /**
     * Checks whether the envelope body holds a Fault element or an "Exception" payload element.
     */
    private boolean hasFault(SOAPEnvelope soapEnvelope) {
        boolean hasFault = false;

        if (soapEnvelope != null) {
            SOAPBody soapBody = soapEnvelope.getBody();
            if (soapBody != null) {
                OMElement omChildElem = soapBody.getFirstElement();

                hasFault =  soapBody.getFault() != null;
                if (!hasFault) {
                    if (omChildElem != null) {
                        // A first body element with the local name "Exception", in any namespace,
                        // counts as a fault just like a SOAP Fault.
                        if (Exception.class.getSimpleName().equals(omChildElem.getLocalName())) {
                            hasFault = true;
                        }
                    }
                }
            }
        }

        return hasFault;
    }

    /**
     * Substitutes $ values such as $SERVICE and $CLIENT_IP in the error 
     * messages.
     *
     */
    protected String substituteErrorValues(String faultReason, MessageContext synCtx) {
        String substitutedString = null;

        logger.debug("0050.0238", faultReason);

        // Null or empty input returns null and substitutes nothing.
        if (faultReason != null && faultReason.length() > 0) {
            StringBuilder reasonBuffer = new StringBuilder(faultReason);


            // replace $CLIENT_IP the client IP if found
            int startIndex = reasonBuffer.indexOf("$CLIENT_IP");
            // Only the first occurrence of each token is rewritten. $CLIENT_IP (10 characters) and
            // $SERVICE (8) become context variable names, so the final context variable injection
            // fills them. The rewrite must therefore happen before that injection.
            if (startIndex > -1) {
                // Update the $CLIENT_IP to be $INBOUND_IP.
                reasonBuffer.replace(startIndex, startIndex + 10, "$" + MediatorContextVariableType.INBOUND_IP.getName());
            }

            // Replace $SERVICE with the service name
            startIndex = reasonBuffer.indexOf("$SERVICE");
            if (startIndex > -1) {
                //Update the $SERVICE to be $VIRTUAL_SERVICE_NAME.
                reasonBuffer.replace(startIndex, startIndex + 8, "$" + MediatorContextVariableType.VIRTUAL_SERVICE_NAME.getName());
            }

            // Update $DATE with the date
            startIndex = reasonBuffer.indexOf("$DATE");
            if (startIndex > -1) {
                // The date and time are formatted in MEDIUM style for the default locale of the
                // JVM.
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
                reasonBuffer.replace(startIndex, startIndex + 5, dateFormat.format(new Date()));
            }

            // Update $TIME with the time
            startIndex = reasonBuffer.indexOf("$TIME");
            if (startIndex > -1) {
                DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
                reasonBuffer.replace(startIndex, startIndex + 5, timeFormat.format(new Date()));
            }

            // Update $ERROR_MESSAGE with the Synapse ErrorMessage property
            if (synCtx != null) {
                startIndex = reasonBuffer.indexOf("$ERROR_MESSAGE");
                if (startIndex > -1) {
                    // An unset ERROR_MESSAGE becomes the literal text "null". The replaced length,
                    // 14, is the length of "$ERROR_MESSAGE".
                    String errMsg = (String) synCtx.getProperty("ERROR_MESSAGE");
                    if (errMsg == null) {
                        errMsg = "null";
                    }
                    reasonBuffer.replace(startIndex, startIndex + 14, errMsg);
                }
            }

            // Retrieve the message context.
            org.apache.axis2.context.MessageContext msgCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();

            // Replace the remaining $ context variables, including transport header variables, with their values.
            reasonBuffer = ContextVariableManager.inst().injectContextVariableValues(reasonBuffer, msgCtx, true);

            substitutedString = reasonBuffer.toString();
        }

        if (logger.isDebugEnabled()) {
            if (substitutedString != null && substitutedString.length() > 0) {
                logger.debug("0050.0239", substitutedString);
            } else {
                logger.warn("0050.0240");
            }
        }

        return substitutedString;

    }

    private boolean sendNativeFault(SOAPEnvelope nativeProviderServiceFault) {
        /*
         * The native provider fault is sent only when it is enabled, either by the error step
         * attribute or by the global configuration, and a provider fault is available.
         */

        boolean sendNativeResponse = false;

        // The error step attribute, when present, overrides the global setting.
        if (isErrorStepConfigured) {
            //set based on the mediator attribute
            sendNativeResponse = sendNativeProviderFault;
        } else {
            //set based on the global configuration
            sendNativeResponse = getServiceGlobalCfg().isSendNativeProviderFault();
        }

        //if the user wants to send native fault, then check the incoming fault
        if (sendNativeResponse) {
            // Even when enabled, a native fault is sent only if a provider fault envelope was
            // stored.
            sendNativeResponse = nativeProviderServiceFault != null;
        }

        return sendNativeResponse;
    }

    /**
     * Returns value that indicates whether the fault was already processed.
     * 
     * @return The boolean value that indicated fault was already processed.
     */
    public boolean isFaultProcessed(){
        // A thread that never set the flag reads null here, which gives false.
        return Boolean.TRUE == isFaultProcessed.get();
    }

    @Override
    public void setFaultReasonValue(String faultReasonValue) {
        super.setFaultReasonValue(faultReasonValue);
    }

}
