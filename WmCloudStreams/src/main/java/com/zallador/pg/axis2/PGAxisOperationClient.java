/*
 * Drives one Axis2 request-response exchange for the mediator and turns the provider's HTTP reply
 * into a response MessageContext that carries a SOAP envelope. Callers first register the outbound
 * context with addMessageContext, which executeImpl later reads back as the "Out" message.
 * executeImpl then resolves transports, registers the Synapse callback, and either sends through a
 * separate listener or calls send. send copies transport state onto a new response context, picks
 * its content type, and has createSoapEnvelope parse the stream, turning non-2xx replies into
 * faults before AxisEngine.receive runs. The static getters re-read tuning values from the shared
 * placeholder properties on every call.
 */
package com.zallador.pg.axis2;

import com.zallador.cloudstreams.msg.handler.MessageHandler;
import com.zallador.cloudstreams.msg.handler.MessageHandlerFactory;
import com.zallador.mediator.api.MediatorRuntimeFacade;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ProductUtils;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMDataSource;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.ds.ByteArrayDataSource;
import org.apache.axiom.om.impl.builder.StAXBuilder;
import org.apache.axiom.om.impl.llom.OMSourcedElementImpl;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axiom.soap.SOAP11Version;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultCode;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPFaultText;
import org.apache.axiom.soap.impl.llom.soap11.SOAP11Factory;
import org.apache.axiom.soap.impl.llom.soap12.SOAP12Factory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.builder.Builder;
import org.apache.axis2.builder.BuilderUtil;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.async.Callback;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.ClientUtils;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.AxisEngine;
import org.apache.axis2.format.BinaryBuilder;
import org.apache.axis2.i18n.Messages;
import org.apache.axis2.json.JSONDataSource;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.util.TargetResolver;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.core.axis2.AsyncCallback;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.SynapseCallbackReceiver;

/**
 * Event flow through this data structure <br/>
 * 1. First add context to the MEP - addMessageContext() <br/>
 * 2. Execute the operation() <br/>
 */
public class PGAxisOperationClient extends OperationClient {

	/**
	 * Matches a whole media type whose subtype ends in +json, optionally followed by parameters,
	 * ignoring case. For example "application/vnd.api+json; charset=UTF-8" matches, so getBuilder
	 * swaps it for "application/json" before the builder lookup. Plain "application/json" does not
	 * match and is looked up unchanged.
	 */
	private static final String VENDOR_DEFINED_JSON_MEDIA_TYPE = "(?i)([^;/ \\t]+/[^;/ \\t]+[+]json)[ \\t]*(;.*)?$";

	/**
	 * Holds the last result of isLargeStreamEnabled. That method overwrites it on every call
	 * whenever properties are loaded, so this initial value only stands when none are.
	 */
	public static boolean largeStreamEnabled = false;
    /**
     * Byte threshold handed to StreamDataSource for large binary REST responses; 5242880 is 5 ×
     * 1024 × 1024. getThreholdValue overwrites it whenever properties are loaded.
     */
    public static long largeStreamThreshold = 5242880L;//5MB

	// Localization resources and logger for this class
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			PGAxisOperationClient.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	/**
	 * Static journal logger taken from LOG_RES, shared by every instance for debug, warn and trace
	 * output.
	 */
	protected static WmJournalLogger logger = LOG_RES.logger();

	
	/**
	 * Package-private, so instances are created inside this package. The operation, service
	 * context and options are kept by the superclass as axisOp, sc and options, which every method
	 * here uses.
	 */
	PGAxisOperationClient(AxisOperation dynAxisOp, ServiceContext sc,
	        Options options) {

        super(dynAxisOp, sc, options);
        
    }
	
	/**
	 * Attaches a message context to this exchange: it binds the context to the service context,
	 * gives it an ID if it has none, and registers it with the shared operation context oc. The
	 * request must pass through here before executeImpl, which fails without an "Out" context.
	 * send also uses this method to add the response context.
	 */
	public void addMessageContext(MessageContext mc) throws AxisFault {
		mc.setServiceContext(sc);
		// An ID already chosen by the caller is kept. The ID later keys the callback registration
		// and is copied onto the response.
		if (mc.getMessageID() == null) {
			setMessageID(mc);
		}
		axisOp.registerOperationContext(mc, oc);
	}
	
	/**
	 * Looks a message context up by label in the shared operation context. For example, "Out"
	 * returns the request added through addMessageContext.
	 */
	public MessageContext getMessageContext(String messageLabel)
		throws AxisFault {
		return oc.getMessageContext(messageLabel);
	}
	
	/**
	 * Replaces the callback field inherited from OperationClient.
	 */
	public void setCallback(Callback callback) {
	    this.callback = callback;
	}
	
	/**
	 * Sends the registered "Out" message once. The options are applied, the target is resolved and
	 * both transports are settled before the message leaves. The path then splits: with a separate
	 * listener the reply arrives later; otherwise send builds the response on this thread.
	 */
	@SuppressWarnings("deprecation")
    public void executeImpl(boolean block) throws AxisFault {
		// A finished exchange cannot be reused, so the inherited completed flag makes a second
		// execution fail with AxisFault.
		if (this.completed) {
			throw new AxisFault(Messages.getMessage("mepiscomplted"));
		}

		// The request must have been registered beforehand through addMessageContext.
		MessageContext outMsgCtx = oc.getMessageContext("Out");
		if (outMsgCtx == null) {
			throw new AxisFault(Messages.getMessage("outmsgctxnull"));
		}

		ConfigurationContext cfgCtx = sc.getConfigurationContext();
		// The options are pushed onto the message before target resolution, so the resolver and
		// transport inference see them.
		outMsgCtx.setOptions(options);

		// setting properties to the out message context

		TargetResolver tr = cfgCtx.getAxisConfiguration().getTargetResolverChain();
		if (tr != null) {
			tr.resolveTarget(outMsgCtx);
		}

		TransportOutDescription transportOut = options.getTransportOut();

		// An explicit transport in the options wins. Otherwise it is inferred from the To address,
		// preferring the options' To over the message's own.
		if (transportOut == null) {
			// If the options does not contain a transport out information 
			// Try to find the transport information from out message context or TO address
			EndpointReference toEPR = options.getTo() != null ? options.getTo() : outMsgCtx.getTo();
			transportOut = ClientUtils.inferOutTransport(cfgCtx.getAxisConfiguration(), toEPR, outMsgCtx);
		}
		outMsgCtx.setTransportOut(transportOut);

		// The incoming transport is inferred only when neither the options nor the message have
		// one. If only the options have one it is copied over, and a transport already on the
		// message is kept.
		if (options.getTransportIn() == null && outMsgCtx.getTransportIn() == null) {
			
			outMsgCtx.setTransportIn(ClientUtils.inferInTransport(cfgCtx.getAxisConfiguration(), options, outMsgCtx));
		} else if (outMsgCtx.getTransportIn() == null) {
			
			outMsgCtx.setTransportIn(options.getTransportIn());
		}

		// Runs the inherited reference-parameter handling before either send path, so both paths
		// see its effect.
		addReferenceParameters(outMsgCtx);

		// Separate-listener path. The listener's HTTP transport becomes the incoming one and the
		// callback is keyed by message ID. A ReplyTo pointing at the listener is set, and the
		// operation context is registered by message ID before sending.
		if (options.isUseSeparateListener()) {
			
			options.setTransportIn(outMsgCtx.getConfigurationContext().getAxisConfiguration()
					.getTransportIn(org.apache.axis2.Constants.TRANSPORT_HTTP));
			// The operation's message receiver must be a SynapseCallbackReceiver and the inherited
			// axisCallback an AsyncCallback; otherwise these casts throw ClassCastException.
			SynapseCallbackReceiver callbackReceiver = 
				(SynapseCallbackReceiver) axisOp.getMessageReceiver();
			Axis2MessageContext synapseOutMsgCtx = (Axis2MessageContext) ((AsyncCallback) axisCallback)
					.getSynapseOutMsgCtx();
			MessageContext msgCtx = synapseOutMsgCtx.getAxis2MessageContext();
			// The flag goes on the Axis2 context behind the Synapse request, not on outMsgCtx.
			msgCtx.setProperty("IGNORE_SC_ACCEPTED", "true");
			logger.debug("0050.0611", outMsgCtx.getMessageID());
			// Registered before AxisEngine.send, so the callback is already in place whenever a
			// reply is dispatched under this message ID.
			callbackReceiver.addCallback(outMsgCtx.getMessageID(), axisCallback);
			EndpointReference replyToFromTransport = outMsgCtx.getConfigurationContext().getListenerManager().getEPRforService(
					sc.getAxisService().getName(),
					axisOp.getName().getLocalPart(),
					outMsgCtx.getTransportOut().getName());
			// A missing ReplyTo is replaced by the listener EPR. An existing one keeps its other
			// fields and only takes the listener's address.
			if (outMsgCtx.getReplyTo() == null) {
				outMsgCtx.setReplyTo(replyToFromTransport);
			} else {
				outMsgCtx.getReplyTo().setAddress(replyToFromTransport.getAddress());				
			}
			// Lets the configuration context find this operation context by message ID when the
			// separate reply arrives.
			outMsgCtx.getConfigurationContext().registerOperationContext(
					outMsgCtx.getMessageID(), oc);
			AxisEngine.send(outMsgCtx);
			// The action is cleared after the send, so later use of these options does not carry
			// it.
			options.setAction("");
		} else {
			// Direct path: the callback is registered under the message ID first, then send
			// transmits the request and builds the response synchronously.
			SynapseCallbackReceiver callbackReceiver =
			        (SynapseCallbackReceiver) axisOp.getMessageReceiver();
			callbackReceiver.addCallback(outMsgCtx.getMessageID(), axisCallback);
			send(outMsgCtx);
		}
	}

	/*
	**
	** process the request/response MessageContext for ESB
	** complete the interactions between AxisEngine and TransportSender
	*/
    private void send(MessageContext msgctx) throws AxisFault {
        // The response context reuses the outbound message ID, which it also stores as
        // "synapse.RelatesToForPox". It shares the options and SOAP 1.1 flag, and
        // addMessageContext places it in the same operation context as the request.
        MessageContext responseMessageContext = new MessageContext();
        logger.debug("0050.0611", msgctx.getMessageID());
        responseMessageContext.setMessageID(msgctx.getMessageID());
        responseMessageContext.setProperty("synapse.RelatesToForPox", msgctx.getMessageID());
        responseMessageContext.setOptions(options);
        responseMessageContext.setIsSOAP11Explicit(msgctx.isSOAP11());

        addMessageContext(responseMessageContext);

        // REST: make sure the service uses the configured JSON operation mode
        if (msgctx.isDoingREST()){
            // createSoapEnvelope sets this parameter again on both services before parsing.
            msgctx.getAxisService().addParameter(new Parameter("operationMode",  getOperationMode()));
        }

        // A send failure is held rather than thrown, so any response that did arrive is still
        // built and received.
        AxisFault providerFault = null;
        try {
            AxisEngine.send(msgctx);
        } catch (AxisFault f) {
            providerFault = f;
        }

        String incomingTransportName;
        Object endpoint;
        // A response is built only when the transport left an input stream under TRANSPORT_IN on
        // the outbound context. Otherwise the method only rethrows a held fault, if there is one.
        if (msgctx.getProperty(MessageContext.TRANSPORT_IN) != null) {
            //send to synapse for mediation;
            incomingTransportName = msgctx.getIncomingTransportName();
            endpoint = msgctx.getProperty("endpoint");
            responseMessageContext.setIncomingTransportName(incomingTransportName);
            responseMessageContext.setProperty("endpoint", endpoint);
            // The response joins the request's operation context and takes the operation's "In"
            // message description. It is also marked server-side, with "synapse.isresponse" set to
            // TRUE.
            responseMessageContext.setOperationContext(msgctx.getOperationContext());
            responseMessageContext.setAxisMessage(msgctx.getOperationContext().getAxisOperation()
                    .getMessage("In"));
            responseMessageContext.setAxisService(msgctx.getAxisService());
            responseMessageContext.setServerSide(true);
            responseMessageContext.setProperty("TRANSPORT_OUT",
                    msgctx.getProperty("TRANSPORT_OUT"));
            responseMessageContext.setProperty(org.apache.axis2.Constants.OUT_TRANSPORT_INFO,
                    msgctx.getProperty(org.apache.axis2.Constants.OUT_TRANSPORT_INFO)); 
            responseMessageContext.setProperty("synapse.isresponse", Boolean.TRUE);
            responseMessageContext.setTransportIn(msgctx.getTransportIn());
            responseMessageContext.setTransportOut(msgctx.getTransportOut());
            responseMessageContext.setDoingREST(msgctx.isDoingREST());
            // The response stream, transport headers, and HTTP status code and message are copied
            // so that createSoapEnvelope and later handlers can read them from the response
            // context.
            responseMessageContext.setProperty(MessageContext.TRANSPORT_IN,
                    msgctx.getProperty(MessageContext.TRANSPORT_IN));
            responseMessageContext.setTransportIn(msgctx.getTransportIn());
            responseMessageContext.setTransportOut(msgctx.getTransportOut());
            responseMessageContext.setSoapAction("");
            responseMessageContext.setProperty(MessageContext.TRANSPORT_HEADERS,
                    msgctx.getProperty(MessageContext.TRANSPORT_HEADERS));
            responseMessageContext.setProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_CODE,
                    msgctx.getProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_CODE));
            responseMessageContext.setProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_MESSAGE,
                    msgctx.getProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_MESSAGE));
            // the HTTP request, so that the transport's clean-up after the response frees its connection
            responseMessageContext.setProperty(org.apache.axis2.transport.http.HTTPConstants.HTTP_METHOD,
                    msgctx.getProperty(org.apache.axis2.transport.http.HTTPConstants.HTTP_METHOD));
            // Context variables are copied before the content type is chosen, because the
            // BUILDER_TYPE lookup below reads them from the response context.
            ContextVariableManager.inst().copyContextVariables(msgctx, responseMessageContext);
            responseMessageContext.setProperty("client.details", msgctx.getProperty("client.details"));
            // getConnectorBuilderType consults this "messageType.finder" object for connector
            // calls.
            responseMessageContext.setProperty("messageType.finder", msgctx.getProperty("messageType.finder"));

            // no envelope yet: build one from the response stream
            if (responseMessageContext.getEnvelope() == null) {
            	// The content type comes from the response context first and falls back to the
            	// outbound context when empty.
            	String outContentType = (String) responseMessageContext
            			.getProperty(org.apache.axis2.Constants.Configuration.CONTENT_TYPE);
            	logger.debug("0050.0401", outContentType);
            	if (StringUtils.isEmpty(outContentType)) {
            		outContentType = (String) msgctx
            				.getProperty(org.apache.axis2.Constants.Configuration.CONTENT_TYPE);
            		logger.debug("0050.0404", outContentType);
            	}
                Serializable serMsgType = MediatorRuntimeFacade.getContextVariableValue(
                        MediatorContextVariableType.BUILDER_TYPE.toQName(), responseMessageContext);

                if (serMsgType == null) {
                    if (responseMessageContext.isDoingREST()) {
                        outContentType = "application/xml";
                    }
                } else if (responseMessageContext.isDoingREST()) {
                	if("*/*".equals(serMsgType) && outContentType != null && !outContentType.equals("*/*")) {
                		MediatorRuntimeFacade.setContextVariableValue(MediatorContextVariableType.BUILDER_TYPE.toQName(),
                				outContentType, responseMessageContext);
                	}
                	else {
                		outContentType = serMsgType.toString();
                	}
                }

                // Parameters are stripped before both properties are set, so "messageType" holds
                // only type/subtype.
                outContentType = parseContentType(outContentType);
                logger.debug("0050.0403", new Object[]{outContentType});
                responseMessageContext.setProperty(
                        org.apache.axis2.Constants.Configuration.CONTENT_TYPE,outContentType);
                responseMessageContext.setProperty("messageType", outContentType);
                
                // A null envelope aborts with AxisFault. Otherwise the envelope runs through the
                // in flow via AxisEngine.receive before send returns.
                SOAPEnvelope resenvelope = createSoapEnvelope(msgctx,responseMessageContext);
                if (resenvelope == null) {
                    throw new AxisFault(Messages.getMessage("blockingInvocationExpectsResponse"));
                } else {
                    responseMessageContext.setEnvelope(resenvelope);
                    AxisEngine.receive(responseMessageContext);

                    // Set the REPLY_TO as ENDPOINT_REFERENCE
                    if (responseMessageContext.getReplyTo() != null) {
                        // The ReplyTo found on the received response becomes the service context's
                        // target EPR.
                        sc.setTargetEPR(responseMessageContext.getReplyTo());
                    }
                }

            }
        }
        // Rethrown only after the response handling above, so a response that accompanies a send
        // fault is still received before the caller sees the fault.
        if (providerFault != null) {
            throw providerFault;
        }
    }
	
	/**
	 * Parses the provider's HTTP response into a SOAP envelope. A 2xx reply goes into the body of
	 * a default envelope, or is used as it is if it already is an envelope. Other statuses become
	 * a fault, or for REST outside the out-fault flow an Exception element, carrying the
	 * provider's text; that text is also stored as NATIVE_PROVIDER_ERROR. The one exception is a
	 * non-REST error reply that parsed as XML, which returns its parsed envelope if there is one.
	 */
	SOAPEnvelope createSoapEnvelope(MessageContext outboundMsgCtx, MessageContext responseMsgCtx) throws AxisFault {
        // determine the message builder to use
        String operationMode = getOperationMode();
        //Ensure axisService has the correct operation mode, thus the correct output message builder.
        outboundMsgCtx.getAxisService().addParameter(new Parameter("operationMode", operationMode));
        responseMsgCtx.getAxisService().addParameter(new Parameter("operationMode", operationMode));

        // Success means statusCode > 199 and < 300. For example, 204 is a success, while 302 and
        // 404 are errors.
        final int errorCutOff = 300;
        final int successCutoff = 199;
        //determain the charcter set encoding
        String contentType = (String) responseMsgCtx.getProperty(org.apache.axis2.Constants.Configuration.CONTENT_TYPE);
        // The charset comes from an existing property, else from the content type, else the
        // default. It is used below to decode captured bytes.
        String charsetEncoding = initCharEncoding(responseMsgCtx, contentType);
        // A missing or non-Integer status defaults to 500, so such responses take the error path.
        int statusCode = getResponseStatusCode(responseMsgCtx);

        String httpMethod = (String)outboundMsgCtx.getProperty(org.apache.axis2.Constants.Configuration.HTTP_METHOD);

        String builderType = null;
        
        // Local CloudStreams calls may pick the builder per HTTP method and status through a
        // MessageTypeFinder; other calls use content-type rules only.
        if (ProductUtils.isLocalCloudStreams(outboundMsgCtx)) {
        	builderType = getConnectorBuilderType(responseMsgCtx, contentType, statusCode, httpMethod);
        }
        else {
	        builderType = getBuilderType(responseMsgCtx, contentType);
        }
        //Axis service operation parameter
        AxisService axisService = outboundMsgCtx.getAxisService();
        
        SOAPEnvelope responseEnvelope = null;
        byte[] rawResponse = null;  // keep the original response for the error message
        byte[] wrappedResponse = null;  // the raw response wrapped in a providerResponse element
        
        // Only error responses are buffered, because their raw bytes are needed for the fault
        // text. Capturing replaces TRANSPORT_IN with a replayable byte stream, so it must run
        // before that stream is read below.
        if (statusCode <= successCutoff || statusCode >= errorCutOff) {
            rawResponse = captureNativeResponseError(outboundMsgCtx);
        }
        
        InputStream inStream = (InputStream)outboundMsgCtx.getProperty(MessageContext.TRANSPORT_IN);
        
        // The response context's TRANSPORT_IN entry is cleared; the stream parsed below is the one
        // on the outbound context.
        responseMsgCtx.setProperty(MessageContext.TRANSPORT_IN, null);
        if (inStream == null) {
            throw new AxisFault(Messages.getMessage("inputstreamNull"));
        }
        OMElement responseDocumentElement = null;
        OMElement omResponseE=null;
        
        String responseError=null;
        // A parse failure is fatal for a 2xx reply. For an error reply it is logged at trace
        // level, and the raw bytes, decoded with the platform default charset, become the error
        // text so a fault can still be built.
        try {
            responseDocumentElement = createDocumentElement(builderType, responseMsgCtx, inStream);
        } catch (Exception e) {
            LocalizedMessage errMsg = LOG_RES.newMessage("0050.0030", new Object[]{outboundMsgCtx.getAxisService().getName(), e.getMessage()});

            if (statusCode > successCutoff && statusCode < errorCutOff)
                throw new AxisFault(errMsg.getMessage(), e);

            responseError = new String(rawResponse);  //TO DO need to make sure we get the correct encoding
            omResponseE = null;
            String serviceName = axisService == null ? "null" : axisService.getName();
            //log this because in soap error case we are swallowing the exception.
            LOG_RES.logger().trace("0050.0354", new Object[]{serviceName, responseError}, e);
        }


        SOAPFactory soapFactory = null;
        SOAPBody responseBody = null;

        boolean useSoap11 = true;
        boolean isResponseInSoap = false;

        // A parsed SOAP envelope fixes the SOAP version. Otherwise a SOAP call follows the
        // request's version and a REST call defaults to SOAP 1.1.
        if (responseDocumentElement instanceof SOAPEnvelope) {
            responseEnvelope = (SOAPEnvelope) responseDocumentElement;
            useSoap11 = SOAP11Version.getSingleton().equals(responseEnvelope.getVersion());
            isResponseInSoap = true;

        } else if (!outboundMsgCtx.isDoingREST()) {
            //SOAP
            useSoap11 = outboundMsgCtx.isSOAP11();
        }
        soapFactory = useSoap11 ? new SOAP11Factory() : new SOAP12Factory();

        // On success a parsed envelope is returned untouched. Any other element is appended to the
        // body of a default envelope, and a body is created if the envelope lacks one.
        if (statusCode > successCutoff && statusCode < errorCutOff) {
            if (responseEnvelope == null)
                responseEnvelope = soapFactory.getDefaultEnvelope();

            // this can be envelope or not
            if (!isResponseInSoap) {
                responseBody = responseEnvelope.getBody();
                if (responseBody == null)
                    responseBody = soapFactory.createSOAPBody(responseEnvelope);
                responseBody.addChild(responseDocumentElement);
            }
        } else {
            // error cases
            SOAPBody soapBody = null;
            SOAPFault soapFault = null;
            SOAPFaultCode faultCode = null;
            SOAPFaultDetail faultDetail = null;
            SOAPFaultReason faultReason = null;
            boolean isResponseXML=false;
            
            // so we want to keep the response even if the document element does
            // not construct.
            if (responseError==null) {
                // This wrapped step is to handle JSON and XML API responses with error status
                try {
                    // For REST, a parsed envelope contributes its first body element; otherwise
                    // the document element itself is used.
                    if (responseMsgCtx.isDoingREST() && isResponseInSoap) {
                        responseBody = responseEnvelope.getBody();

                        if (responseBody != null) {
                            omResponseE = responseBody.getFirstElement();
                        }
                    } else {
                        omResponseE = responseDocumentElement;
                    }

                    if (omResponseE != null) {

                    	// The data source is taken before build(), which expands the element from
                    	// it.
                    	OMDataSource dataSource = null;
                    	if (omResponseE instanceof OMSourcedElementImpl) {
                    		dataSource = ((OMSourcedElementImpl) omResponseE).getDataSource();
                    	}

                        // Forcing a full build makes malformed content fail here, inside the try.
                        // Only once it succeeds is the response treated as XML and serialized as
                        // the error text.
                        omResponseE.build();

                        // the response parsed as XML; keep its text as the error
                    	responseError = omResponseE.toString();
                        isResponseXML = true;

                    	// A JSON-backed element gets its original JSON data source back after
                    	// being built and serialized.
                    	if (dataSource instanceof JSONDataSource){
                        	((OMSourcedElementImpl) omResponseE).setDataSource(dataSource);
                        }
                    }
                } catch (Exception e) {
                    // Keep building the soap response fault, status and message, with the OMElement
                    // as the raw detail
                    try {
                        // When the build fails, the raw bytes are decoded with the chosen charset
                        // and wrapped as a providerResponse CDATA block. That block replaces the
                        // element's data source, so later serialization reads the wrapped bytes
                        // instead of the malformed ones.
                        responseError = new String(rawResponse, charsetEncoding);
                        String serviceName = axisService == null ? "null" : axisService.getName();
                        //log this because in soap error case we are swallowing the exception.
                        LOG_RES.logger().trace("0050.0354", new Object[]{serviceName, responseError}, e);


                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        baos.write("<providerResponse><![CDATA[".getBytes());
                        baos.write(rawResponse);
                        baos.write("]]></providerResponse>".getBytes());
                        wrappedResponse = baos.toByteArray();

                        // Lets reset the OMElement dataSource so node builders don't go AWOL
                        // relaying on the exception throwing stuff.
                        ((OMSourcedElementImpl)omResponseE).setDataSource(
                        		new ByteArrayDataSource(wrappedResponse,charsetEncoding));
                    } catch (Exception e1) {
                        //but if this also fails we are lost, means invalid xml received
                        AxisFault.makeFault(e1);
                    }
                }
            }

            // A fault envelope is built for every REST error and for any response that did not
            // parse as XML. A SOAP reply that parsed as XML skips this block.
            if (responseMsgCtx.isDoingREST() || !isResponseXML) {

                // So either REST and if the response is not valid XML put it into a
                // SOAP detail element with CDATA then create the proper Fault.
            	responseEnvelope = soapFactory.getDefaultFaultEnvelope();
                soapBody = responseEnvelope.getBody();
                soapFault = soapBody.getFault();
                faultCode = soapFault.getCode();
                faultDetail = soapFault.getDetail();
                faultReason = soapFault.getReason();

                // The reason text is a localized message built from the HTTP status code.
                LocalizedMessage faultReasonMsg = LOG_RES.newMessage("0050.0352", new Object[]{statusCode});
                String reasonMsg = faultReasonMsg.getMessage();

                // SOAP 1.1 puts the Receiver QName directly in the fault code and the reason as
                // plain text. SOAP 1.2 sets it on the Code's Value and puts the reason in a Text
                // element with lang "en".
                if (useSoap11) {
                    faultCode.setText(SOAP11Constants.QNAME_RECEIVER_FAULTCODE);
                    faultReason.setText(reasonMsg);
                } else {
                    faultCode.getValue().setText(SOAP12Constants.QNAME_RECEIVER_FAULTCODE);
                    SOAPFaultText faultTxt = faultReason.getFirstSOAPText();
                    faultTxt.setLang("en");
                    faultTxt.setText(reasonMsg);
                }

                // the response is XML: use it as the fault detail
                if (isResponseXML && omResponseE != null) {
                    // XML error content becomes a detail entry. For calls that are not local
                    // CloudStreams it is also added to the body, and a JSON data source is
                    // restored afterwards.
                    faultDetail.addDetailEntry(omResponseE);
                    if (!ProductUtils.isLocalCloudStreams(outboundMsgCtx)) {
	                    OMDataSource dataSource = null;
	                    if (omResponseE instanceof OMSourcedElementImpl) {
	                    	dataSource = ((OMSourcedElementImpl) omResponseE).getDataSource();
	                    }

	                    soapBody.addChild(omResponseE);

	                    if (dataSource instanceof JSONDataSource){
	                    	// Reset the DataSource so the JSON is written again.
	                    	((OMSourcedElementImpl) omResponseE).setDataSource(dataSource);
	                    }
                    }
                } else {
                    // SOAP without fault
                    // add the raw response and the http status msg to the soap
                    // fault detail
                    try {
                        // Falls back to decoding the captured bytes with the chosen charset when
                        // no error text was produced above.
                        if (responseError == null) {
                            responseError = new String(rawResponse, charsetEncoding);
                        }
                        // The text sits inside CDATA. If it contains "]]>", stringToOM fails; the
                        // catch below then only logs at trace level and no detail is added.
                        OMElement wrappedDetail = AXIOMUtil.stringToOM("<providerResponse><![CDATA[" +
                                responseError + "]]></providerResponse>");
                        if (responseMsgCtx.isDoingREST() && responseMsgCtx.getFLOW() != MessageContext.OUT_FAULT_FLOW) {  // REST outside the out-fault flow gets an Exception element
                            // The Exception element goes into a fresh default envelope, so the
                            // fault code and reason set above are dropped on this path.
                            responseEnvelope = soapFactory.getDefaultEnvelope();
                            OMElement restExc = soapFactory.createOMElement(new QName("Exception"), responseEnvelope.getBody());
                            restExc.addChild(wrappedDetail);
                        } else {
                            faultDetail.addDetailEntry(wrappedDetail);  // SOAP has a <detail> for us to use
                        }
                    } catch (Exception e) {
                        AxisService as = responseMsgCtx.getAxisService();
                        String serviceName = as != null ? as.getName() : "null";
                        LOG_RES.logger().trace("0050.0353", new Object[]{serviceName, e.getMessage()}, e);
                    }
                }
            }

            // Every error path records the provider text, or null if none was produced, as
            // NATIVE_PROVIDER_ERROR on the response context.
            ContextVariableManager.inst().setContextVariableValue(
                    MediatorContextVariableType.NATIVE_PROVIDER_ERROR.toQName(), responseError, responseMsgCtx);

        }
        return responseEnvelope;
    }
	
    /**
     * Reads MC_HTTP_STATUS_CODE from the response context. For example, an Integer 404 yields 404,
     * while a missing value or a String "404" yields 500.
     */
    private int getResponseStatusCode(MessageContext responseMsgCtx) {
        int statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        Object statusCodeObj = responseMsgCtx.getProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_CODE);
        if (statusCodeObj instanceof Integer) {
            statusCode = ((Integer) statusCodeObj).intValue();
        }
        return statusCode;
    }

    /**
     * Picks the message type used to select a builder. A BUILDER_TYPE context variable wins. REST
     * uses the parsed content type unless the default REST type is configured or the content type
     * is empty, in which case it uses "application/xml". SOAP uses the parsed content type or,
     * when that is empty, "text/xml" for SOAP 1.1 and "application/soap+xml" otherwise.
     */
    protected String getBuilderType(MessageContext responseMsgCtx, String contentType)
    {
        String builderType = null;

        Serializable builderTypeVar = MediatorRuntimeFacade.getContextVariableValue(
                MediatorContextVariableType.BUILDER_TYPE.toQName(), responseMsgCtx);

        if (builderTypeVar != null) {
            builderType = builderTypeVar.toString();
        } else if (responseMsgCtx.isDoingREST()) {
            if (!isUseDefaultRestContentType() && !StringUtils.isEmpty(contentType) )  {
                builderType = parseContentType(contentType);
            } else {
                builderType = "application/xml";
            }
        } else {
            if (StringUtils.isNotEmpty(contentType)) {
                builderType = parseContentType(contentType);
            } else {
                builderType = responseMsgCtx.isSOAP11() ? "text/xml"
                        : "application/soap+xml";
            }
        }
        logger.debug("0050.0402", builderType);
        return builderType;
    }

    /**
     * Works like getBuilderType, but when no BUILDER_TYPE variable is set, a MessageTypeFinder
     * stored as "messageType.finder" is asked first, using the HTTP method and status. A missing
     * finder or an empty answer falls back to getBuilderType, and a variable that is present
     * always wins over the finder.
     */
    protected String getConnectorBuilderType(MessageContext responseMsgCtx, String contentType,
    		int statusCode, String httpMethod)
    {
        String builderType = null;

        Serializable builderTypeVar = MediatorRuntimeFacade.getContextVariableValue(
                MediatorContextVariableType.BUILDER_TYPE.toQName(), responseMsgCtx);

        if (builderTypeVar == null) {
        	Object finderObj = responseMsgCtx.getProperty("messageType.finder");
        	if (finderObj instanceof MessageTypeFinder) {
        		MessageTypeFinder typeFinder = (MessageTypeFinder) finderObj;
        		builderType = typeFinder.getBuilderType(httpMethod, statusCode);
        	}

        	if (StringUtils.isEmpty(builderType)) {
        		builderType = getBuilderType(responseMsgCtx, contentType);
        	}
        }
        else {
        	builderType = builderTypeVar.toString();
        }

        return builderType;
    }

    /**
     * Drops everything from the first ';', so "text/xml; charset=UTF-8" yields "text/xml". Nothing
     * is trimmed: "text/xml ; charset=UTF-8" yields "text/xml " with a trailing space. A null or
     * empty input yields null.
     */
    protected String parseContentType(String contentType) {
    	String val = null;
    	if (! StringUtils.isEmpty(contentType)) {
    		int endIndex = contentType.indexOf(";");
    		val = endIndex != -1 ? contentType.substring(0, endIndex) : contentType;
    	}

    	return val;
    }

    /**
     * True when no properties are loaded. Otherwise it is the value of
     * "pg.rest.use.default.contentType", where a missing key parses as false, so REST responses
     * then use their own content type.
     */
    protected boolean isUseDefaultRestContentType() {
        boolean isUseDefaultType = true;

        Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();

        if (cfgProps != null) {
            isUseDefaultType = Boolean.parseBoolean(
                    cfgProps.getProperty("pg.rest.use.default.contentType"));
        }

        return isUseDefaultType;
    }

	/**
	 * Returns "multiroot" unless "wst.rest.json.operationMode" is standard, caching, gson or
	 * multiroot in any letter case. The configured spelling is returned unchanged, so "GSON" stays
	 * "GSON"; any other value is ignored.
	 */
	public static String getOperationMode() {
		String operationMode = "multiroot";

        Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();

        if (cfgProps != null) {
        	String opeMode = cfgProps.getProperty("wst.rest.json.operationMode");
        	if (opeMode != null
        		&& (opeMode.equalsIgnoreCase("standard") ||
        			opeMode.equalsIgnoreCase("caching") ||
        			opeMode.equalsIgnoreCase("gson") ||
        			opeMode.equalsIgnoreCase("multiroot"))) {
        		operationMode = opeMode;
        	}
        }

        return operationMode;
	}

    /**
     * Keeps an encoding already on the response context, else derives one from the content type
     * through BuilderUtil, else uses MessageContext's default. The choice is written back so
     * builders reading the property see the same value.
     */
    private String initCharEncoding(MessageContext responseMsgCtx, String contentType) {
        String charSetEnc = (String) responseMsgCtx.getProperty(org.apache.axis2.Constants.Configuration.CHARACTER_SET_ENCODING);

        if (charSetEnc == null && contentType != null) {
            charSetEnc = BuilderUtil.getCharSetEncoding(contentType);
        } else if (charSetEnc == null) {
            charSetEnc = MessageContext.DEFAULT_CHAR_SET_ENCODING;
        }
        
        // put the chosen char enc to the message context
        responseMsgCtx.setProperty(
                org.apache.axis2.Constants.Configuration.CHARACTER_SET_ENCODING,
                charSetEnc);
        
        return charSetEnc;
    }
    
    /**
     * get the bytes of the response stream and capture it for later error reporting. 
     * also copy the stream back into the msg context for later processing if necessary
     * 
     * @param outboundMsgCtx
     * @return the captured response bytes
     */
    private byte[] captureNativeResponseError(MessageContext outboundMsgCtx) {
        byte[] rawResponseBytes = null;
        InputStream inStream = (InputStream) outboundMsgCtx.getProperty(
                MessageContext.TRANSPORT_IN);
        InputStream newStream = null;
        ByteArrayOutputStream rawResponse = null;
        // Reads in 4096-byte chunks; offset stays 0, so each read refills the buffer from the
        // start. For example, a 10000-byte body might arrive as 4096, 4096 and 1808 bytes before
        // read returns -1 and the loop ends.
        int bufferSz = 4096;
        byte[] buffer = new byte[bufferSz];
        
        try {
            rawResponse = new ByteArrayOutputStream(bufferSz);
            // A missing stream yields an empty array, and an empty replacement stream is still
            // set.
            if (inStream != null) {
                //copy the InputStream out to ensure it is readalbe for response later if needed
                int len=0, offset=0;
                do
                {
                    len = inStream.read(buffer,offset,bufferSz);
                    if (len > 0)
                        rawResponse.write(buffer,offset, len);
                } 
                while (len > 0);
            }

            // The original stream is now consumed, so a ByteArrayInputStream over the same bytes
            // is put back under TRANSPORT_IN for the parser.
            rawResponseBytes = rawResponse.toByteArray();
            //now that we have all the bytes create a new input stream
            newStream = new ByteArrayInputStream(rawResponseBytes);
            //set the new input stream in MessageContext
            outboundMsgCtx.setProperty(MessageContext.TRANSPORT_IN, newStream);
        } catch (Exception e) {
            //ignore here as the orig instream will be handled downstream
            e.printStackTrace();
            // On a read failure the stack trace goes to standard error, the bytes read so far are
            // returned, and TRANSPORT_IN is not replaced.
            if (rawResponse != null)
                rawResponseBytes = rawResponse.toByteArray();
        } finally {
            if (rawResponse != null)
                try {
                    rawResponse.close();
                }  catch (Exception e) {
                	// ignore close failure
                }
        }

        // In case of a response error, return the raw bytes of the response so that 
        // it can be logged later if needed
        return rawResponseBytes;
    }

    /**
     * Builds the response's OM element. The builder is looked up by builderType first, then by the
     * raw Content-Type header. With no builder, REST falls back to a POX builder and SOAP to a
     * SOAP builder using the stored charset. REST output from a found builder is then passed
     * through a MessageHandler chosen for that builder.
     */
    private OMElement createDocumentElement(String builderType, MessageContext msgContext,
    		InputStream inStream) throws Exception {

    	// TRANSPORT_HEADERS must be set; with a null map the Content-Type lookup below throws
    	// NullPointerException.
    	Map headers = (Map) msgContext.getProperty(MessageContext.TRANSPORT_HEADERS);

    	OMElement documentElement = null;
    	//--- find a suitable builder for interpreting the response ---
    	Builder builder;
    	String contentType = (String) headers.get(HTTPConstants.HEADER_CONTENT_TYPE);

    	builder = getBuilder(builderType, msgContext);
    	if (builder == null) {
    		// The warning comes before the second lookup, which uses the header's Content-Type.
    		logger.warn("0050.0614", new Object[] {contentType});
    		builder = getBuilder(contentType, msgContext);
    	}

    	StAXBuilder staxBuilder = null;
    	//--- if conxtent type has not been set or no "suitable" builder has been found - then create a default one ---
    	if (builder == null) {

    		// We could not find a builder for this message type and this was
    		// REST. So we going to deal with this the hard way.
    		if (msgContext.isDoingREST()) {
    			// A REST response without a stream cannot be parsed, so the fault names the
    			// builder type that found no builder.
    			if (inStream == null) {
                    StringBuffer fault =new StringBuffer("Builder type ");
                    fault.append("''").append(builderType).append("''");
                    fault.append(" is not recognized - no suitable message builder could be found for it.");
                    throw new AxisFault(fault.toString());
                }

    			staxBuilder = BuilderUtil.getPOXBuilder(inStream, null);
    			documentElement = staxBuilder.getDocumentElement();
    		} else {
    			String charSetEnc = (String) msgContext.getProperty(org.apache.axis2.Constants.Configuration.CHARACTER_SET_ENCODING);

    			staxBuilder = BuilderUtil.getSOAPBuilder(inStream, charSetEnc);
    			documentElement = staxBuilder.getDocumentElement();
    		}
    	} else { //--- we were able to find a suitable builder from either content type or defaulted to CT:XML ---
    		
    		if (msgContext.isDoingREST()) {
    			// With large-stream mode on and a BinaryBuilder, the stream is wrapped in
    			// StreamDataSource with the configured threshold instead of being passed directly.
    			if(isLargeStreamEnabled() && (builder instanceof BinaryBuilder)){
                        //to avoid the Base64 encoding cost for large stream we use a customDataSource to pass thru
                        documentElement = ((BinaryBuilder) builder).processDocument(new StreamDataSource(inStream,builderType,getThreholdValue()), builderType, msgContext);
                    }else{
                        documentElement = builder.processDocument(inStream, builderType, msgContext);
                    }

                // The handler the factory picks for this builder and context post-processes the
                // element, and its result replaces it.
                MessageHandler messageHandler = MessageHandlerFactory.createResponsePayLoadHandler(builder, msgContext);
                documentElement = messageHandler.process(documentElement);

    		} else {
    			// SOAP parsing is given the header Content-Type rather than builderType.
    			documentElement = builder.processDocument(inStream, contentType, msgContext);
    		}
    	}

    	return documentElement;
    }

    /**
     * Normalises vendor +json media types to "application/json", then lets Axis2's BuilderUtil
     * select a builder for the type. builderType must not be null, because matches is called on it
     * first.
     */
    private Builder getBuilder(String builderType, MessageContext msgContext) throws AxisFault {
		if (builderType.matches(VENDOR_DEFINED_JSON_MEDIA_TYPE)) {
			builderType = "application/json";
		}

		return BuilderUtil.getBuilderFromSelector(builderType, msgContext);
	}

	/**
	 * Re-reads "wst.largedata.binaryStreamEnabled" into largeStreamEnabled on each call when
	 * properties are loaded; a missing key gives false.
	 */
	public static boolean isLargeStreamEnabled(){

        Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
        if (cfgProps != null) {
            largeStreamEnabled = Boolean.parseBoolean(
                  cfgProps.getProperty("wst.largedata.binaryStreamEnabled"));
        }
        return largeStreamEnabled;
      }

      /**
       * Re-reads "wst.largedata.threshold" into largeStreamThreshold when properties are loaded.
       * The key must then be present and numeric, since Long.parseLong throws
       * NumberFormatException otherwise.
       */
      public static long getThreholdValue(){

        Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
        if (cfgProps != null) {
            largeStreamThreshold = Long.parseLong(cfgProps.getProperty("wst.largedata.threshold"));
        }
        return largeStreamThreshold;
      }
      
  	/**
  	 * Returns 0 only when no properties are loaded; otherwise "wst.connection.idleTimeout" must
  	 * parse as an int.
  	 */
  	public static int getGlobalIdleTimeout(){
  		int globalIdleTimeout = 0;
          Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
          if (cfgProps != null) {
          	globalIdleTimeout = Integer.parseInt(cfgProps.getProperty("wst.connection.idleTimeout"));
          }

          return globalIdleTimeout;
      }

  	/**
  	 * False when no properties are loaded or the key is missing; Boolean.parseBoolean accepts only
  	 * "true", in any letter case.
  	 */
  	public static boolean isLazyAssetLoadingEnabled(){
      	boolean isLazyAssetLoadingEnabled = false;
          Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
          if (cfgProps != null) {
          	isLazyAssetLoadingEnabled = Boolean.parseBoolean(cfgProps.getProperty("wst.asset.lazyLoadingEnabled"));
          }

          return isLazyAssetLoadingEnabled;
      }

      /**
       * Returns 5 when no properties are loaded; otherwise "wst.connection.stateDetailSize" must
       * parse as an int.
       */
      public static int getConnectionStateDetailCapacity(){
      	int stateDetailSize = 5;
          Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
          if (cfgProps != null) {
          	stateDetailSize = Integer.parseInt(cfgProps.getProperty("wst.connection.stateDetailSize"));
          }

          return stateDetailSize;
      }

      /**
       * The inverse of "wst.listener.events.useDB", which defaults to "false", so the cache is
       * used unless that key is "true".
       */
      public static boolean isListenerToUseCache() {
          boolean useCache = true;
          Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
          if (cfgProps != null) {
              String useDB = cfgProps.getProperty("wst.listener.events.useDB", "false");
              useCache = !Boolean.parseBoolean(useDB);
          }
          return useCache;
      }

      /**
       * Yields 3 either way: it is the fallback when no properties are loaded and the key's
       * default string when they are.
       */
      public static int getListenerDBRetryCount() {
          int dbRetryCount = 3;
          Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
          if (cfgProps != null) {
              String retryCount = cfgProps.getProperty("wst.listener.events.DB.retryCount", "3");
              dbRetryCount = Integer.parseInt(retryCount);
          }

          return dbRetryCount;
      }

      /**
       * Returns 3 when no properties are loaded. When they are loaded without
       * "wst.listener.events.DB.retryInterval", it returns 1000, the key's default string.
       */
      public static long getListenerDBRetryWaitTime() {
          long dbRetryGap = 3;
          Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
          if (cfgProps != null) {
              String retryGap = cfgProps.getProperty("wst.listener.events.DB.retryInterval", "1000");
              dbRetryGap = Long.parseLong(retryGap);
          }

          return dbRetryGap;
      }

      /**
       * Yields 5000 both with no properties and with the key missing; a non-numeric value throws
       * NumberFormatException.
       */
      public static long getListenerErrorRetryWaitTime() {
          long errorRetryWaitTime = 5000;
          Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
          if (cfgProps != null) {
              String configuredErrorRetryWaitTime = cfgProps.getProperty("wst.listener.error.retryWaitTime", "5000");
              errorRetryWaitTime = Long.parseLong(configuredErrorRetryWaitTime);
          }

          return errorRetryWaitTime;
      }

      /**
       * True unless "wst.listener.events.invoke.service.async" is set to something other than
       * "true" in any letter case.
       */
      public static boolean isListenerServiceInvokeAsync() {
          boolean invokeAsAsync = true;
          Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
          if (cfgProps != null) {
              String invokeServiceAsAsyn = cfgProps.getProperty("wst.listener.events.invoke.service.async", "true");
              invokeAsAsync = Boolean.parseBoolean(invokeServiceAsAsyn);
          }

          return invokeAsAsync;
      }

      /**
       * Returns 5 when no properties are loaded; otherwise "wst.listener.stateDetailSize" must
       * parse as an int.
       */
      public static int getListenerStateDetailCapacity(){
      	int stateDetailSize = 5;
          Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
          if (cfgProps != null) {
          	stateDetailSize = Integer.parseInt(cfgProps.getProperty("wst.listener.stateDetailSize"));
          }

          return stateDetailSize;
      }

    /**
     *
     * @return boolean to indicate if 301 redirect urls should be handled or not.
     */
    public static boolean is301RedirectAllowed(){
        // Stays false unless "wst.allow.301.redirect" is "true", in any letter case.
        boolean is301RedirectAllowed = false;

    	Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
        if (cfgProps != null) {
            String is301RedirectAllowedStr = cfgProps.getProperty("wst.allow.301.redirect", "false");
            is301RedirectAllowed = Boolean.parseBoolean(is301RedirectAllowedStr);
        }
        return is301RedirectAllowed;
    }

}
