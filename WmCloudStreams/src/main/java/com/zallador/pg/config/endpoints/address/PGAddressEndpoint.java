package com.zallador.pg.config.endpoints.address;

import com.zallador.pg.config.endpoints.EndpointUtil;
import com.zallador.pg.config.endpoints.HttpMethod;
import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.description.AxisService;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.endpoints.AddressEndpoint;

/**
 * This class overrides the AddressEndpoint from Synapse and used instead provide additional configuration options for the endpoint.
 * 
 */
public class PGAddressEndpoint extends AddressEndpoint {

    /**
     * Null when no method attribute was configured; updateHttpMethod then leaves HTTP_METHOD
     * untouched.
     */
    private HttpMethod httpMethod;
    /**
     * In milliseconds. Zero or less means not configured, and no connect timeout is set on the
     * message.
     */
    private long connectTimeoutDuration;

    private static WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME).logger();

    private static final QName ROUTING_METHOD = new QName(MediatorContextVariableType.ROUTING_METHOD.getName());

    /* Security headers
     * wsse: http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd
     * */
    
    private SSLConfig sslCfg;
    
    //don't pass security headers by default
    private boolean passSecurityHeaders = false;
    
    /**
     * Every adjustment to the outgoing message context must happen before super.send dispatches
     * it.
     */
    @Override
    public void send(MessageContext synCtx) {
        
        //unless configured to pass them, remove ws security headers
        if (!passSecurityHeaders) {
            // Only WSS Security headers marked as processed are detached. Unprocessed ones always
            // go out with the request.
            this.removeWSSSecHeader(synCtx);
        }
        
        //Set actual HTTP method
        updateHttpMethod(synCtx);
        //Set timeout
        configureReadTimeout(synCtx); 
        configureConnectTimeout(synCtx); 
        configureSSL(synCtx);
        super.send(synCtx);
    }


    /**
     * Removes the WSSecurity header if it is marked as processed.
     * <p/>
     * This method will be called only if the {@link #passSecurityHeaders} configuration is set to <code>false</code>.
     * The value can be configured for producers through <code>passSecurityHeaders</code> attribute in
     * their configuration.
     *
     * @param synCtx {@link MessageContext} instance
     * @see #passSecurityHeaders
     */
    private void removeWSSSecHeader(final MessageContext synCtx) {
        org.apache.axis2.context.MessageContext axis2Ctx = ConsumerUtil.getAxis2Context(synCtx);

        // Without an envelope or a header there is nothing to remove.
        SOAPEnvelope soapEnvelope = axis2Ctx.getEnvelope();
        if (soapEnvelope != null) {
            SOAPHeader soapHeader = soapEnvelope.getHeader();
            if (soapHeader != null) {
                ArrayList list = soapHeader.getHeaderBlocksWithNSURI("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
                if (list != null && list.size() > 0) {
                    for (Object o : list) {
                        SOAPHeaderBlock secHeader = (SOAPHeaderBlock) o;
                        if (secHeader.getLocalName().equals("Security") && secHeader.isProcessed()) {
                            logger.trace("Removing processed security header with QName: "
                                    + secHeader.getQName() + " from outgoing soap request!");
                            secHeader.detach();
                        }
                    }
                } else {
                    logger.trace("No security headers found in incoming soap request");
                }
            }
        }
    }

    /**
     * Configures SSL information if required.
     * @param synCtx Synapse MessageContext to send message through synapse fault and mediation flows
     */
    protected void configureSSL(MessageContext synCtx){
        EndpointUtil.setupSSL(sslCfg, ConsumerUtil.getAxis2Context(synCtx));
    }
    
    
    protected void configureConnectTimeout(MessageContext synCtx){
        // The factory leaves this at 0 unless a connect-timeout element was present.
        if (connectTimeoutDuration>0){
            EndpointUtil.configureConnectTimeout(getDefinition(), synCtx, connectTimeoutDuration);
        }
    }

    /**
     * Configures Read timeout if required.
     * @param synCtx Synapse MessageContext to send message through synapse fault and mediation flows
     */
    protected void configureReadTimeout(MessageContext synCtx){
        EndpointUtil.configureReadTimeout(getDefinition(), synCtx);
    }
    

    /**
     * Configures the http method in the Axis2 message context.
     * @param synCtx MessageContext
     */
    protected void updateHttpMethod(MessageContext synCtx){
        if(httpMethod != null){
            String method = null;
            method = httpMethod.name();
            org.apache.axis2.context.MessageContext msgCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();

            // For CUSTOM the method comes from the ROUTING_METHOD context variable, upper-cased.
            // If that is absent or not a String, the incoming request's HTTP_METHOD_OBJECT is
            // used, which may be null.
            if (httpMethod.toString().equalsIgnoreCase("custom")) {
                logger.debug("0050.0248");
                if (msgCtx != null) {
                    //we got CUSTOM type override method
                    Serializable varMethod = ContextVariableManager.inst().getContextVariableValue(ROUTING_METHOD, msgCtx);
                    if (varMethod != null && varMethod instanceof String) {
                        String userSpecifiedMethod = (String) varMethod;
                        logger.debug("0050.0249", userSpecifiedMethod);
                        method = userSpecifiedMethod.toUpperCase();
                    } else {
                        //no method specified, use the original one from msg context
                        method = (String) msgCtx.getProperty("HTTP_METHOD_OBJECT");
                        logger.warn("0050.0250", method);
                    }
                }
            }
            
            // Used only in log messages.
            String address = "unknown";
            if (getDefinition() != null) {
                address = getDefinition().getAddress();
            }

            // With no Axis2 context the method cannot be set; only a warning is logged.
            if (msgCtx != null) {
                logger.debug("0050.0251", new Object[]{method, address});
                msgCtx.setProperty("HTTP_METHOD", method);
            } else {
                logger.warn("0050.0252", address);
            }
        }

    }
    
    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public long getConnectTimeoutDuration() {
        return connectTimeoutDuration;
    }

    public void setConnectTimeoutDuration(long connectTimeoutDuration) {
        this.connectTimeoutDuration = connectTimeoutDuration;
    }

	public boolean isPassSecurityHeaders() {
		return passSecurityHeaders;
	}

    
    public void setPassSecurityHeaders(boolean passSecurityHeaders) {
        this.passSecurityHeaders = passSecurityHeaders;
    }

    /**
     * Records the fault details on the message, then runs onFault. If onFault throws
     * SynapseException, the exception goes to the next handler popped from the fault stack. With
     * an empty stack nothing further happens.
     */
    @Override
    public void handleFault(MessageContext synCtx, Exception e){
        String eMsg = PGMediatorFaultHandler.extractFaultMessage(e);
        if (logger.isTraceEnabled()) {
            String serviceName = "null";
            org.apache.axis2.context.MessageContext axis2MsgCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
            if (axis2MsgCtx != null) {
                AxisService as = axis2MsgCtx.getAxisService();
                if (as != null) {
                    serviceName = as.getName();
                }
            }
            logger.trace("0050.0202", new Object[]{serviceName, eMsg, this.getStackTrace(e)});
        }
        // Set before onFault so fault sequences and handlers can read them. ERROR_CODE is always 0
        // here.
        synCtx.setProperty("ERROR_CODE", 0);
        synCtx.setProperty("ERROR_MESSAGE", eMsg);
        synCtx.setProperty("ERROR_DETAIL", this.getStackTrace(e));
        synCtx.setProperty("ERROR_EXCEPTION", e);
        try {
            this.onFault(synCtx);
        } catch (SynapseException se) {
            Stack faultStack = synCtx.getFaultStack();
            if (faultStack != null && !faultStack.isEmpty()) {
                ((FaultHandler) faultStack.pop()).handleFault(synCtx, se);
            }
        }
    }

    public void setSslConfig(SSLConfig sslCfg) {
        this.sslCfg = sslCfg;
    }
    
    /**
     * A standalone endpoint is never suspended on fault; only one with a parent endpoint is.
     */
    @Override
    protected boolean isSuspendFault(MessageContext mc) {
        //suspend only when this endpoint belongs to a parent endpoint
          return getParentEndpoint() != null;
          
    }
}
