/*
 * Sends a Synapse message to a target endpoint through Axis2 and records the outcome on the
 * inbound Axis2 context. The public send method works on a partial clone of the inbound context
 * made by cloneForSend. It first applies the endpoint's format, MTOM/SwA, charset and address
 * settings, and then calls updateEndpoint, updateSoapAction and updateContentType in that order.
 * It then chooses an out-only or out-in operation on an anonymous service, adds WS-RM or
 * WS-Security policy if enabled, and attaches an AsyncCallback for two-way calls. It executes the
 * call and copies the HTTP status back to the inbound context, whether the call succeeds or fails.
 */
package com.zallador.pg.axis2;

import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.axis2.PgMenModule;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.context.ServiceGroupContext;
import org.apache.axis2.description.AxisBindingOperation;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.AxisServiceGroup;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang.StringUtils;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;
import org.apache.sandesha2.policy.SandeshaPolicyBean;
import org.apache.sandesha2.policy.builders.RMAssertionBuilder;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.AsyncCallback;
import org.apache.synapse.core.axis2.Axis2FlexibleMEPClient;
import org.apache.synapse.core.axis2.SOAPUtils;
import org.apache.synapse.endpoints.EndpointDefinition;
import org.apache.synapse.util.MessageHelper;

/**
 * Keeps the Synapse Axis2FlexibleMEPClient base but supplies its own static send, built around PG
 * message contexts, PG anonymous services and the PgMen module.
 */
public class PGAxis2FlexibleMEPClient extends Axis2FlexibleMEPClient {

	/**
	 * Logging resources shared by every static method here; messages are logged by key, such as
	 * "0050.0315", rather than by literal text.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			PGAxis2FlexibleMEPClient.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	protected static WmJournalLogger logger = LOG_RES.logger();

    protected static PGSynapseCallbackReceiver pgsynapseCallbackReceiver;

    /**
     * Send the Message Context that includes SOAP envelope and the properties
     * specific to this call.
     *
     * @throws AxisFault
     */
    public static void send(EndpointDefinition endpoint, MessageContext synapseOutMessageContext) throws AxisFault {

        // With a null endpoint all of these flags stay false and the keys stay null, so send goes
        // out without addressing, security or RM and takes no endpoint overrides.
        boolean separateListener = false;
        boolean wsSecurityEnabled = false;
        String wsSecPolicyKey = null;
        boolean wsRMEnabled = false;
        String wsRMPolicyKey = null;
        boolean wsAddressingEnabled = false;
        String wsAddressingVersion = null;

        if (endpoint != null) {
            separateListener = endpoint.isUseSeparateListener();
            wsSecurityEnabled = endpoint.isSecurityOn();
            wsSecPolicyKey = endpoint.getWsSecPolicyKey();
            wsRMEnabled = endpoint.isReliableMessagingOn();
            wsRMPolicyKey = endpoint.getWsRMPolicyKey();
            // Addressing is forced on whenever security or RM is on. For example, isAddressingOn
            // false with isSecurityOn true still gives wsAddressingEnabled true, so WS-Addressing
            // headers are kept for the outgoing message.
            wsAddressingEnabled = endpoint.isAddressingOn() || wsSecurityEnabled || wsRMEnabled;
            wsAddressingVersion = endpoint.getAddressingVersion();
        }

        // Get the actual Axis2 message context so we can send it directly.
        org.apache.axis2.context.MessageContext originalInMsgCtx =
                ((PGAxis2MessageContext) synapseOutMessageContext).getAxis2MessageContext();
        // The cast above requires a PGAxis2MessageContext. The outbound context is a partial
        // clone, so options set from here on do not touch the inbound context, except where
        // properties are copied back explicitly.
        org.apache.axis2.context.MessageContext
                axisOutMsgCtx = cloneForSend(originalInMsgCtx);

        ConfigurationContext axisCfgCtx = axisOutMsgCtx.getConfigurationContext();
        AxisConfiguration axisCfg = axisCfgCtx.getAxisConfiguration();
        // May be null; the serialization handler then receives "" as the service name.
        AxisService as = originalInMsgCtx.getAxisService();
        
        // Optional handler stored under "messageSerializationHandlerKey"; when present it is given
        // the outbound context before any endpoint overrides are applied.
        PGMessageSerializationHandler serialHandler = (PGMessageSerializationHandler)synapseOutMessageContext.getProperty("messageSerializationHandlerKey");
    	if (null!=serialHandler) {
    		serialHandler.setContextBeforeSendingProviderRequest((as == null)? "" : as.getName(),axisOutMsgCtx);
    	}

        if (endpoint != null) {
            // If the format attribute is set on the endpoint then override the
            // message type property
            if ("pox".equals(endpoint.getFormat())) {
                // "pox" only switches to REST; the HTTP method and message type are left as they
                // are.
                axisOutMsgCtx.setDoingREST(true);

            } else if ("get"
                    .equals(endpoint.getFormat())) {
                axisOutMsgCtx.setDoingREST(true);
                // set the HTTP verb to GET for GET endpoint formats
                axisOutMsgCtx.setProperty("HTTP_METHOD",
                        "GET");

            } else if ("soap11"
                    .equals(endpoint.getFormat())) {
                // Clearing messageType lets the SOAP formatter follow the envelope's own SOAP
                // version instead of a type carried over from the inbound message.
                axisOutMsgCtx.setDoingREST(false);
                axisOutMsgCtx.removeProperty("messageType");

                // When no SOAP action exists, the WS-Addressing action is reused as the SOAP
                // action, so SOAP 1.1 targets still receive an action.
                if ((axisOutMsgCtx.getSoapAction() == null)
                        && (axisOutMsgCtx.getWSAAction() != null)) {
                    axisOutMsgCtx
                            .setSoapAction(axisOutMsgCtx.getWSAAction());
                }

                // we must convert the SOAP envelope if this endpoint requires
                // to serialize a SOAP message as SOAP 1.1
                if (!axisOutMsgCtx.isSOAP11()) {
                    SOAPUtils.convertSOAP12toSOAP11(axisOutMsgCtx);
                }

            } else if ("soap12"
                    .equals(endpoint.getFormat())) {
                // Same handling as soap11, except that the envelope is converted up to SOAP 1.2
                // when needed.
                axisOutMsgCtx.setDoingREST(false);
                axisOutMsgCtx.removeProperty("messageType");

                if ((axisOutMsgCtx.getSoapAction() == null)
                        && (axisOutMsgCtx.getWSAAction() != null)) {
                    axisOutMsgCtx
                            .setSoapAction(axisOutMsgCtx.getWSAAction());
                }

                // we must convert the SOAP envelope if this endpoint requires
                // to serialize a SOAP message as SOAP 1.2
                if (axisOutMsgCtx.isSOAP11()) {
                    SOAPUtils.convertSOAP11toSOAP12(axisOutMsgCtx);
                }
            }

            // Check for MTOM and SwA settings for the endpoint. We cannot turn
            // on both at the same time. If both are turned on we will do MTOM
            // only.
            //
            // Both the setDoingXYZ methods and the properties "enableMTOM" and
            // "enableSwA" are set for MTOM/SwA to be handled.
            if (endpoint.isUseMTOM()) {
                // Because of the else-if, SwA is only considered when MTOM is off.
                axisOutMsgCtx.setDoingMTOM(true);
                axisOutMsgCtx.setProperty("enableMTOM",
                        "true");
                axisOutMsgCtx.setDoingMTOM(true);
            } else if (endpoint.isUseSwa()) {
                axisOutMsgCtx.setDoingSwA(true);
                axisOutMsgCtx.setProperty("enableSwA",
                        "true");
                axisOutMsgCtx.setDoingSwA(true);
            } 
            
            // Left unset when the endpoint gives no encoding, so the transport default applies.
            if (endpoint.getCharSetEncoding() != null) {
                // setting the encoding of this message used by text base
                // messaging
                // like REST
                axisOutMsgCtx.setProperty("CHARACTER_SET_ENCODING",
                        endpoint.getCharSetEncoding());
            }

            // Set the updated target EPR (if available) to the Axis2 MessageContext
            if (endpoint.getAddress() != null) {
                // The endpoint address replaces the inbound To; updateEndpoint below may refine it
                // further by appending the rest of the request path.
                axisOutMsgCtx.setTo(new EndpointReference(endpoint.getAddress()));
            }

            if (endpoint.isUseSeparateListener()) {
                axisOutMsgCtx.getOptions().setUseSeparateListener(true);
            }

            // This order matters: updateEndpoint reads the "whttp:location" property copied in
            // cloneForSend, and the two update methods after it act only when a format above set
            // REST.
            updateEndpoint(endpoint, originalInMsgCtx, axisOutMsgCtx);
            updateSoapAction(axisOutMsgCtx);
            updateContentType(axisOutMsgCtx);
        }

        // "submission" and "final" map to the 2004/08 and 2005/08 addressing namespaces. Any other
        // value leaves WSAddressingVersion untouched, but addressing is still enabled.
        if (wsAddressingEnabled) {
            if (wsAddressingVersion != null &&
                    "submission".equals(
                    wsAddressingVersion)) {

                axisOutMsgCtx.setProperty("WSAddressingVersion",
                        "http://schemas.xmlsoap.org/ws/2004/08/addressing");
            } else if (wsAddressingVersion != null &&
                    "final".equals(
                    wsAddressingVersion)) {

                axisOutMsgCtx.setProperty("WSAddressingVersion",
                        "http://www.w3.org/2005/08/addressing");
            }
            axisOutMsgCtx.setProperty(
                    "disableAddressingForOutMessages", Boolean.FALSE);

        } else {
            axisOutMsgCtx.setProperty(
                    "disableAddressingForOutMessages", Boolean.TRUE);
        }

        // The anonymous service is picked by the three QoS flags; its parent service group is used
        // below for a fresh ServiceGroupContext on each send.
        AxisService anoymousService = PGAnonymousServiceFactory.getAnonymousService(
				(PGConfiguration) synapseOutMessageContext.getConfiguration(), axisCfg,
				wsAddressingEnabled, wsRMEnabled, wsSecurityEnabled);        
        ServiceGroupContext sgc = new ServiceGroupContext(
                axisCfgCtx, (AxisServiceGroup) anoymousService.getParent());
        ServiceContext serviceCtx = sgc.getServiceContext(anoymousService);

        // A message counts as out-only if the Synapse property OUT_ONLY is the string "true" or if
        // the inbound operation's MEP is WSDL in-only. This requires the inbound context to have
        // an operation context.
        boolean outOnlyMessage =
                (("true".equals(synapseOutMessageContext.getProperty(
                        "OUT_ONLY")) ||
                        "http://www.w3.org/ns/wsdl/in-only".equals(
                                originalInMsgCtx.getOperationContext().getAxisOperation().getMessageExchangePattern())));

        // The operation is selected by name: "anonOutonlyOp" for one-way sends, otherwise
        // "anonOutInOp".
        AxisOperation axisAnonymousOperation = anoymousService.getOperation(outOnlyMessage ? new QName("anonOutonlyOp") : new QName("anonOutInOp"));
        OperationClient mepClient = null;

        Options clientOptions = new Options();
        clientOptions.setUseSeparateListener(separateListener);
        
        // The inbound options' property map is handed to the client options, so settings from the
        // inbound request carry over to the outbound call.
        Map<String, Object> inOptionProp = originalInMsgCtx.getOptions()
		.getProperties();
        if (inOptionProp != null) {
            clientOptions.setProperties(inOptionProp);
        }

        // An RM policy entry that is missing or is not an OMElement is skipped without error. A
        // valid one is built into a SandeshaPolicyBean and set as a parameter on the anonymous
        // service, not on the client options.
        if (wsRMEnabled) {
            if (wsRMPolicyKey != null) {
                
                Object property = synapseOutMessageContext.getEntry(wsRMPolicyKey);
                if (property instanceof OMElement) {

					OMElement policyOMElement = (OMElement) property;

					RMAssertionBuilder builder = new RMAssertionBuilder();
					SandeshaPolicyBean sandeshaPolicyBean = (SandeshaPolicyBean)builder
							.build(policyOMElement, null);

					Parameter policyParam = new Parameter(
							"Sandesha2PropertyBean",
							sandeshaPolicyBean);
					anoymousService.addParameter(policyParam);
				}
            }
        }

        if (wsSecurityEnabled) {
            if (wsSecPolicyKey != null) {
                // getPolicy throws PGException when the key does not resolve to an OMElement, so
                // send stops before any client is created.
                clientOptions.setProperty("rampartPolicy",
                        getPolicy(synapseOutMessageContext, wsSecPolicyKey));
            }
            // An empty SOAP header, in the envelope's own SOAP version, is created when none
            // exists, so security processing has a header to write into.
            if (axisOutMsgCtx.getEnvelope().getHeader() == null) {
                SOAPFactory fac = axisOutMsgCtx.isSOAP11() ?
                        OMAbstractFactory.getSOAP11Factory() :
                        OMAbstractFactory.getSOAP12Factory();
                fac.createSOAPHeader(axisOutMsgCtx.getEnvelope());
            }
        }

        // One-way sends use the operation's default client; two-way sends use
        // PGAxisOperationClient.
        if (outOnlyMessage) {
			mepClient = axisAnonymousOperation.createClient(serviceCtx,
					clientOptions);
        } else {
			mepClient = new PGAxisOperationClient(axisAnonymousOperation,
					serviceCtx, clientOptions);

		}

        mepClient.addMessageContext(axisOutMsgCtx);

        // Remember the ID of the outbound message on the original message context
        originalInMsgCtx.setProperty("OutboundMessageID", axisOutMsgCtx.getMessageID());

        // The outbound context is bound to the anonymous operation's "Out" message.
        axisOutMsgCtx.setAxisMessage(
                axisAnonymousOperation.getMessage("Out"));

        if (!outOnlyMessage) { // in-out or robust in-only (two-way)

            // The callback holds the Synapse context so the response can be routed back to it
            // later.
            AsyncCallback callback = new AsyncCallback(synapseOutMessageContext);
            if (endpoint != null) {
                // The timeout is an absolute time. For example, with a duration of 30000 and a
                // current time of t, the callback expires at t + 30000. Without an endpoint it
                // expires at t, which means it is already due.
                callback.setTimeOutOn(System.currentTimeMillis()
                        + endpoint.getTimeoutDuration());
                callback.setTimeOutAction(endpoint.getTimeoutAction());
            } else {
                callback.setTimeOutOn(System.currentTimeMillis());
            }
            mepClient.setCallback(callback);
        }

        // The PgMen module is engaged on the anonymous service on every send, before execute.
        AxisModule axisModule = axisCfg.getModule(PgMenModule.MODULE_NAME);
        anoymousService.engageModule(axisModule);    
        
        // Copies the service consumer name onto the outbound context so later handlers can read it
        // there.
        axisOutMsgCtx.setProperty("pg.service.consumer.name", originalInMsgCtx.getProperty("pg.service.consumer.name"));
        
        // Marks the inbound operation's response as "SKIP" under RESPONSE_WRITTEN.
        originalInMsgCtx.getOperationContext().setProperty("RESPONSE_WRITTEN", "SKIP");

        // mark the anonymous service as a native service if not already done
        if (anoymousService.getParameter("nativeService") == null) {
        	// The null check adds the "nativeService" parameter only once for each anonymous
        	// service instance.
        	anoymousService.addParameter("nativeService","");
        }
        
        // Endpoint-specific fields are logged only when an endpoint exists; otherwise only the QoS
        // flags and the target address appear.
        if(logger.isDebugEnabled()){
        	logger.debug("0050.0315", "Sending [add = " + wsAddressingEnabled + "] [sec = " +
                wsSecurityEnabled + "] [rm = " + wsRMEnabled +
                (endpoint != null ? 
                        "] [ mtom = " + endpoint.isUseMTOM() + "] [ swa = " + endpoint.isUseSwa() +
                        "] [ format = " + endpoint.getFormat() +
                        "] [ force soap11=" + endpoint.isForceSOAP11() + "] [ force soap12=" +
                        endpoint.isForceSOAP12() + "] [ pox=" + endpoint.isForcePOX() +
                        "] [get=" + endpoint.isForceGET() + "] [encoding=" + endpoint.getCharSetEncoding()
                : "") + "] [ to " + axisOutMsgCtx.getTo() + "]"
                  );
        }
        
		// execute(true) asks the client to complete the exchange. On an AxisFault, the HTTP status
		// code, status message and transport headers from the outbound context are copied to the
		// inbound context before the fault is rethrown.
		try {
			mepClient.execute(true);
        } catch (AxisFault e) {
        	originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, axisOutMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
        	originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, axisOutMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
			originalInMsgCtx.setProperty("TRANSPORT_HEADERS",
					axisOutMsgCtx.getProperty("TRANSPORT_HEADERS"));
			throw e;
        }
		// On success only the status code and message are copied back; the transport headers are
		// not.
		originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE,
				axisOutMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
		originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE,
				axisOutMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
    }

    /**
     * Clone an incoming Axis2 MessageContext and have its proper properties
     * reset/cloned for out message.
     *
     * @param ori Original Axis2 MessageContext.
     * @return The cloned Axis2 Message Context reset for out message.
     * @throws org.apache.axis2.AxisFault
     */
	private static org.apache.axis2.context.MessageContext cloneForSend(
			org.apache.axis2.context.MessageContext ori) throws AxisFault {

		// clonePartially gives the outbound context its own properties and options, but
		// setEnvelope then makes it share the inbound envelope object.
		org.apache.axis2.context.MessageContext newMC = MessageHelper
                .clonePartially(ori);
        newMC.setEnvelope(ori.getEnvelope());

        /*
         * If the ESB added addressing headers, the original message id is
         * re-used; otherwise the clone keeps its new message id.
         */
        Boolean isAddrAddedByESB = (Boolean)ori.getProperty("isAddressingHeadersAddedByESB");
        // A message ID is reused only when the "isAddressingHeadersAddedByESB" property exists,
        // regardless of its Boolean value; otherwise the clone keeps its newly generated ID.
        if (isAddrAddedByESB == null) {
        	if(logger.isTraceEnabled()){
        		logger.trace("No addressing headers added by ESB service; using new msg id: ["+newMC.getMessageID()+"]");
        	}
        } else {
        	if (logger.isTraceEnabled()) {
				logger
						.trace("Addressing headers added by ESB service, so using original msg id: ["
								+ ori.getMessageID() + "]");
        	}
        	newMC.setMessageID(ori.getMessageID());
        }

        // Transport headers are carried over so that updateSoapAction can later remove SOAPAction
        // from them.
        newMC.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS,
                ori.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS));

        // Carry over the HTTP location
        AxisBindingOperation axisBinOp = (AxisBindingOperation) ori.getProperty(
                "AxisBindingOperation");

        // The binding's HTTP location is copied as "whttp:location"; updateEndpoint later uses it
        // to decide whether to append the request path to the endpoint address.
        if (axisBinOp != null) {
            String httpLoc = (String)axisBinOp.getProperty("whttp:location");
            newMC.setProperty("whttp:location", httpLoc);
        }

        // Set the incoming transport name property.
        newMC.setIncomingTransportName(ori.getIncomingTransportName());

        //Carry over the endpoint from the original message context
        Object endpoint = ori.getProperty("endpoint");
        newMC.setProperty("endpoint", endpoint);
        
        // The clone keeps the inbound timeout, since clonePartially leaves options to be set here.
        newMC.getOptions().setTimeOutInMilliSeconds(ori.getOptions().getTimeOutInMilliSeconds());

        return newMC;
    }

    /**
     * Extract the policy with the given key from the message context.
     *
     * @param synCtx MessageContext to extract policy from
     * @param propertyKey key(either registry or local) which the policy is
     *                    stored under
     * @return extract policy object
     */
    private static Policy getPolicy(MessageContext synCtx, String propertyKey) {
        Policy policy;
        Object property = synCtx.getEntry(propertyKey);

        // The instanceof test already rejects null. Any other entry type is reported through
        // handleException, which throws.
        if (property != null && property instanceof OMElement) {
            policy = PolicyEngine.getPolicy((OMElement) property);
        } else {
            handleException("0050.0026",
                    propertyKey);
            policy = null;
        }

        return policy;
    }

    /**
     * Logs the error under the key and throws PGException with the message as its argument.
     * PGException must be unchecked, since this method declares no throws clause.
     */
    protected static void handleException(String key, String msg) {
    	logger.error(key, msg);
		throw new PGException(PGAxis2FlexibleMEPClient.class,
				PGLoggingResources.getBundleName(PGAxis2FlexibleMEPClient.class), key, new Object[] { msg });
    }

    /**
     * Remove the newly added addressing information using
     * headerInformation arraylist
     *
     * @param headerInformation The header's information
     */
    private static void detachAddressingInformation(ArrayList headerInformation) {
        // SOAP header blocks are detached unconditionally. Plain OMElements are detached only when
        // their namespace is the 2004/08 or 2005/08 WS-Addressing namespace.
        for (Object o : headerInformation) {
            if (o instanceof SOAPHeaderBlock) {
                SOAPHeaderBlock headerBlock = (SOAPHeaderBlock) o;
                headerBlock.detach();

            } else if (o instanceof OMElement) {
                OMElement om = (OMElement) o;
                OMNamespace ns = om.getNamespace();
                if (ns != null) {
                    if ("http://schemas.xmlsoap.org/ws/2004/08/addressing".equals(ns.getNamespaceURI()) ||
                        "http://www.w3.org/2005/08/addressing".equals(ns.getNamespaceURI())) {

                        om.detach();
                    }
                }
            }
        }
    }
    
    /**
     * Requires a non-null ep; send calls this only inside its endpoint branch. The To address is
     * rewritten only when the binding location is non-empty and not a template containing "{".
     */
    protected static void updateEndpoint(EndpointDefinition ep, org.apache.axis2.context.MessageContext inMsgCtx, 
    		org.apache.axis2.context.MessageContext outMsgCtx) {
    	//The part of the request URL following <context path>/<service>/<operation>
    	//(without the query string) is resolved against the endpoint address.

    	String address = ep.getAddress();
    	logger.debug("0050.0230", address);
    	EndpointReference reqEpr = inMsgCtx.getTo();
    	if (reqEpr != null) {
    		String reqUrl = reqEpr.getAddress();
    		logger.debug("0050.0231", reqUrl);
	    	String httpLoc = (String)outMsgCtx.getProperty("whttp:location");
	    	if (StringUtils.isNotEmpty(httpLoc) && httpLoc.indexOf("{") == -1) {
		    	String ctxPath = inMsgCtx.getConfigurationContext().getServiceContextPath();
		    	String svcName = inMsgCtx.getAxisService().getName();
		    	String opName = inMsgCtx.getAxisOperation().getName().getLocalPart();
		    	// For example, with ctxPath "/services", service "Svc" and operation "op", urlPath
		    	// is "/services/Svc/op".
		    	String urlPath = new StringBuilder(ctxPath).append("/").append(svcName).append("/").append(opName).toString();
				logger.debug("0050.0232", urlPath);
		    	// If the request URL equals urlPath, ignoring case, there is no trailing path to
		    	// append; the location property is still removed below.
		    	if ( ! urlPath.equalsIgnoreCase(reqUrl)){
			        // get the portion to append to the endpoint from the wsaTo url
			    	int startIdx=0, endIdx=0;
			        //chop off the servicePath from the wsaTo Url
			        startIdx = reqUrl.indexOf(urlPath);
			        if (startIdx >= 0) {
				        endIdx = reqUrl.indexOf("?");  //make sure to remove parameters
				        if (endIdx == -1) {
				            endIdx = reqUrl.length();
				        }
				        startIdx = startIdx + urlPath.length() + 1;
				        // startIdx < endIdx rules out an empty remainder, and the address check
				        // guards against an endpoint without an address.
				        if (startIdx < endIdx && address != null) {
				           String uncitedPath = reqUrl.substring(startIdx, endIdx);
					       logger.debug("0050.0233", uncitedPath);
				           try {
				        	   if ( ! address.endsWith("/")) address += "/";
					           URI addrUri = new URI(address);
					           addrUri = addrUri.resolve(uncitedPath);
					           logger.debug("0050.0234", addrUri.toString());
					           outMsgCtx.setTo(new EndpointReference(addrUri.toString()));
							} catch (URISyntaxException e) {
								// On a malformed address the To set earlier in send stays as it
								// is; only a warning is logged.
								logger.warn("0050.0235", e);
							}
				        }
			        }
		    	}
		    	// Removed only in the non-template case; templated or empty locations remain on
		    	// the outbound context.
		    	outMsgCtx.removeProperty("whttp:location");
	    	} else {
				logger.debug("0050.0236",httpLoc);
	    	}
    	}
    }

	protected static void updateSoapAction(org.apache.axis2.context.MessageContext ctx) {
		// Applies only to REST messages. It disables the SOAP action option and removes a
		// "SOAPAction" header, matched by exact key, from the transport header map when that map
		// exists.
		if (ctx != null && ctx.isDoingREST()) { // REST message
            logger.debug("0050.0253");

            ctx.getOptions().setProperty("disableSoapAction", true);
            Map tMap = (Map) ctx.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
            if (tMap != null) {
				tMap.remove("SOAPAction");
            }

        }
	}

	private static void updateContentType(org.apache.axis2.context.MessageContext ctx) {
		if (ctx != null && ctx.isDoingREST()) {
			String contentType = (String) ctx.getProperty("ContentType");
			// For REST messages, the badgerfish JSON content type is rewritten to plain
			// "application/json"; any other content type is left as it is.
			if ("application/json/badgerfish".equals(contentType)) {
				ctx.setProperty("ContentType", "application/json");
			}
		}
	}
    
}
