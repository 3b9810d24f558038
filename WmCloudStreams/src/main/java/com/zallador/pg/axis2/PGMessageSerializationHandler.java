package com.zallador.pg.axis2;

import com.zallador.mediator.api.MediatorRuntimeFacade;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.Serializable;
import java.util.Map;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.util.JavaUtils;
import org.apache.commons.lang.StringUtils;

/**
 * PGMessageSerializationHandler records the message serialization types
 * from the request received by the PG Service.  This type
 * is then used during response to maintain symmetry in the
 * message serialization type.
 */
public class PGMessageSerializationHandler {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGMessageSerializationHandler.class,
            PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	protected static WmJournalLogger logger = LOG_RES.logger();
	/**
	 * These fields hold state for one exchange. The receiver creates a new instance per incoming
	 * message and keeps it on the Synapse context, so values saved on the request side are read
	 * again when the response or fault is formatted.
	 */
	private String builderTypeSpecified = null;
	private String httpMethodFromConsumer = null;
	private String contentTypeFromConsumer = null;
	private String contentTypeFromProvider = null;
	private String httpMethodToProvider = null;
	private String acceptFromConsumer = null;
	
	/** 
	 * The mediator context variable 'Formatter Type' (and the Axis2 property key used for the same thing) is 
	 * the identifier used by PG message formatters to format (i.e CONSUMER REQUEST) or parse (i.e. PROVIDER RESPONSE)
	 * messages.
	 */
	private String initialRequestSideFormatter = null;
	private String finalRequestSideFormatter = null;
	
	/** 
	 * The mediator context variable 'Builder Type' (and the Axis2 property key used for the same thing) is 
	 * the identifier used by PG message builders to parse (i.e CONSUMER REQUEST) or format (i.e. PROVIDER RESPONSE)
	 * messages.
	 */
	private String initialResponseSideFormatter = null;
	private String finalResponseSideFormatter = null;

	public PGMessageSerializationHandler() { }
	
	/**
    * save initial request context
    * @param msgCtx - Message context
	 */
	public void saveInitialSenderContext(MessageContext msgCtx) { 
		@SuppressWarnings("rawtypes")
		Map headers = (Map) msgCtx.getProperty("TRANSPORT_HEADERS");		
		if (headers != null) {
			acceptFromConsumer = getAcceptHeader(headers);
		}
		contentTypeFromConsumer = (String) msgCtx.getProperty("ContentType");
		initialRequestSideFormatter = (String) msgCtx.getProperty("messageType");
		httpMethodFromConsumer = (String) msgCtx.getProperty("HTTP_METHOD");
	}
	
    /**
     * @param headers - headers from the message context to search the Accept header in.
     * @return - value of the accept header
     */
    @SuppressWarnings("rawtypes")
    private String getAcceptHeader(Map headers) {
        String acceptFromConsumer = (String) headers.get("Accept");
        // An empty Accept value is treated like a missing one, so the lowercase key is tried next.
        // Its result is returned as is, null included.
        if (acceptFromConsumer == null || acceptFromConsumer.isEmpty()) {
        	acceptFromConsumer = (String) headers.get("accept");
        }
        return acceptFromConsumer;
    }	
	
	/**
    * Set the content type and the builder
    * Only override the builder type if content negotiation is enabled or an Accept header is present
    * @param msgCtx - Message context
	 */
	@SuppressWarnings({"rawtypes"})
	public void setContextBeforeSendingProviderRequest(
				  String proxyName, MessageContext msgCtx) { 
		
		String formatterType = (String) msgCtx.getProperty("messageType");
		String builderType = (String) MediatorRuntimeFacade.getContextVariableValue(
					MediatorContextVariableType.BUILDER_TYPE.toQName(), msgCtx);
		
		Map headers = (Map) msgCtx.getProperty("TRANSPORT_HEADERS");
		// This is captured before the Accept header can overwrite BUILDER_TYPE below, so a builder
		// type set during mediation wins again at the end of this method.
		builderTypeSpecified = builderType;
		httpMethodToProvider = (String) msgCtx.getProperty("HTTP_METHOD");
		
		String messageType = (String) MediatorRuntimeFacade.getContextVariableValue(
                MediatorContextVariableType.MESSAGE_TYPE.toQName(), msgCtx);

		// This is true only when the mediator MESSAGE_TYPE equals the consumer's original
		// messageType, including when both are null. A policy that changed the type disables the
		// GET and form-encoding rules below.
		boolean messageTypeIsUnchanged = valuesDidNotChange(messageType, initialRequestSideFormatter);
		
        ConfigurationContext axisCfgCtx = msgCtx.getConfigurationContext();
        AxisConfiguration axisCfg = axisCfgCtx.getAxisConfiguration();
        Object contentNegotiation = axisCfg.getParameterValue("httpContentNegotiation");

     
        if (headers != null) {
        	headers.remove("Host");
	        acceptFromConsumer = getAcceptHeader(headers); 
	        // With content negotiation explicitly on, BUILDER_TYPE is set even when no Accept
	        // header was found, so it can be null here until it is restored below.
	        if (JavaUtils.isTrueExplicitly(contentNegotiation) || (acceptFromConsumer != null)) {
	        	MediatorRuntimeFacade.setContextVariableValue(MediatorContextVariableType.BUILDER_TYPE.toQName(), acceptFromConsumer, msgCtx);
	        }
		}
       
		Serializable requestBodyAvailableValue = MediatorRuntimeFacade.getContextVariableValue(
                                 MediatorContextVariableType.REQUEST_BODY_AVAILABLE.toQName(), msgCtx);
		// A missing variable counts as no body; a value that is not a Boolean would fail the cast.
		boolean requestBodyAvailable = (requestBodyAvailableValue != null) ? (boolean)(Boolean) requestBodyAvailableValue : false;
	
	    logger.debug("0050.0413", new Object[]{requestBodyAvailable});
        // A REST call without a request body takes its formatter from the method and the
        // consumer's content type. GET counts only when the message type is unchanged. DELETE
        // always counts and uses the consumer's content type, or form encoding when the consumer
        // sent none.
        if (msgCtx.isDoingREST() && !requestBodyAvailable) {
            String method = null;
            // The method sent to the provider takes precedence; the consumer's method is used only
            // when that one is empty.
            if (StringUtils.isNotEmpty(httpMethodToProvider)) {
                method = httpMethodToProvider;
            } else if (StringUtils.isNotEmpty(httpMethodFromConsumer)) {
                method = httpMethodFromConsumer;
            }
            if ((messageTypeIsUnchanged && "GET".equals(method))
                    || "DELETE".equals(method)) {
                if (contentTypeFromConsumer == null) {
                    formatterType = "application/x-www-form-urlencoded";
                } else {
                    formatterType = contentTypeFromConsumer;
                }
            } else if (messageTypeIsUnchanged
                    && "application/x-www-form-urlencoded"
                            .equals(contentTypeFromConsumer)) {
                formatterType = "application/x-www-form-urlencoded";
            }
        }
		
		// The fallbacks, in order, are the current messageType, the consumer's original
		// messageType, and then the consumer's Content-Type.
		if (StringUtils.isEmpty(formatterType)) {
			formatterType = initialRequestSideFormatter;
		}
		if (StringUtils.isEmpty(formatterType)) {
			formatterType = contentTypeFromConsumer;
		}
		// The formatter and the content type are kept identical for the outgoing request.
		msgCtx.setProperty("messageType", formatterType);
		msgCtx.setProperty("ContentType", formatterType);
		// This is kept as the last response-side fallback when neither a message type nor an
		// Accept header is available.
		finalRequestSideFormatter = formatterType;

        if (StringUtils.isNotEmpty(builderTypeSpecified)) {
			builderType = builderTypeSpecified;
		} else if (StringUtils.isNotEmpty(acceptFromConsumer)) {
			builderType = acceptFromConsumer;
		}
		MediatorRuntimeFacade.setContextVariableValue(MediatorContextVariableType.BUILDER_TYPE.toQName(), builderType, msgCtx);
		logger.trace("0050.0409",
					 new Object[] {proxyName,
								   contentTypeFromConsumer,
								   acceptFromConsumer,
								   formatterType,
								   builderType
								   });
	}
	
    /**
     * Set message context before sending response to consumer
     * @param msgCtx - Message context
     */
	public void setContextBeforeConsumerResponse(MessageContext msgCtx) {
		
		String formatterType = (String) MediatorRuntimeFacade.getContextVariableValue(
		          MediatorContextVariableType.MESSAGE_TYPE.toQName(), msgCtx);
		
		// The precedence is the mediator MESSAGE_TYPE, then the consumer's Accept header, then the
		// formatter used for the provider request.
		if (StringUtils.isEmpty(formatterType) && StringUtils.isNotEmpty(acceptFromConsumer)) {
			formatterType = acceptFromConsumer;
		}			
		if (StringUtils.isEmpty(formatterType)) {
			formatterType = finalRequestSideFormatter;
		}
		
		// Form encoding, which the request side may choose for calls without a body, is not sent
		// back; the consumer gets application/xml instead.
		if ("application/x-www-form-urlencoded".equals(formatterType)) {
			formatterType = "application/xml";
		}
		msgCtx.setProperty("messageType", formatterType);
		finalResponseSideFormatter = formatterType;

		if(logger.isTraceEnabled()) {
			AxisService axisService = msgCtx.getAxisService();
			String serviceName = (axisService == null) ? "" : axisService.getName();
			logger.trace("0050.0410", new Object[] {serviceName, contentTypeFromProvider, formatterType});
		}
	}
	
    /**
    * Set message context before sending fault to consumer
    * @param msgCtx - Message context
     */
	public void setContextBeforeSendingFault(MessageContext msgCtx) {
		
		String formatterType = (String) 
				MediatorRuntimeFacade.getContextVariableValue(
						MediatorContextVariableType.MESSAGE_TYPE.toQName(), msgCtx);
		
		// This uses the same precedence and form-encoding rewrite as a normal response, so faults
		// come back in the same format.
		if (StringUtils.isEmpty(formatterType) && StringUtils.isNotEmpty(acceptFromConsumer)) {
			formatterType = acceptFromConsumer;
		}			
		if (StringUtils.isEmpty(formatterType)) {
				formatterType = finalRequestSideFormatter;
		}
		
		if ("application/x-www-form-urlencoded".equals(formatterType)) {
			formatterType = "application/xml";
		}
		msgCtx.setProperty("messageType", formatterType);
		finalResponseSideFormatter = formatterType;
		if(logger.isTraceEnabled()) {
			AxisService axisService = msgCtx.getAxisService();
			String serviceName = (axisService == null) ? "" : axisService.getName();
			logger.trace("0050.0411", new Object[] {serviceName, contentTypeFromProvider, formatterType});
		}
	}
	
	/**
    * Save initial response context 
    * @param msgCtx - Message context 
	 */
	public void saveInitialReceiverContext(MessageContext msgCtx) {
		contentTypeFromProvider = (String) msgCtx.getProperty("ContentType");
		initialResponseSideFormatter = (String) MediatorRuntimeFacade.getContextVariableValue(
		        MediatorContextVariableType.BUILDER_TYPE.toQName(), msgCtx);
		// BUILDER_TYPE decides how the provider response is parsed; an empty value leaves the
		// existing messageType in place.
		if (StringUtils.isNotEmpty(initialResponseSideFormatter)) {
			msgCtx.setProperty("messageType", initialResponseSideFormatter);
		}
	}


    /**
     * @param value1
     *            - string value to check
     * @param value2
     *            - string value to check
     * @return true if both are null or both are equal.
     */
    private boolean valuesDidNotChange(String value1, String value2) {
        // This is a null-safe equality check: two nulls are equal, while a null and a value are
        // not.
        boolean areEqual = false;
        if (value1 == null) {
            areEqual = (value2 == null);
        } else {
            if (value2 == null) {
                areEqual = false;
            } else {
                areEqual = value1.equals(value2);
            }
        }

        return areEqual;
    }
}
