package com.zallador.pg.config.endpoints;

import com.zallador.pg.config.endpoints.address.SSLConfig;
import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import org.apache.axis2.context.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.endpoints.EndpointDefinition;

public final class EndpointUtil {

    static WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME).logger();

    /**
     * Sets the passed in read timeout (timeout param is assumed to be in millis) into the message context axis2Ctx. If the timeout param is less than 1 then this will be a no-op.
     * @param timeout read timeout value in milliseconds
     * @param axis2Ctx message context to set read timeout into
     */
    public static void setReadTimeout(long timeout, MessageContext axis2Ctx) {
        // Zero or negative leaves the context's timeout untouched, so a value unset in both the
        // definition and the bean changes nothing.
        if (timeout > 0) {
            axis2Ctx.getOptions().setTimeOutInMilliSeconds(timeout);
        }
    }

    public static void configureReadTimeout(EndpointDefinition endpointDefn, org.apache.synapse.MessageContext synMsgCtx) {
        if (endpointDefn != null && synMsgCtx != null) {
            MessageContext axis2Ctx = ConsumerUtil.getAxis2Context(synMsgCtx);
            long duration = endpointDefn.getTimeoutDuration();
            // A definition duration of 0 means none was configured. In that case the global read
            // timeout from RoutingEPConfiguration is used.
            if(duration==0){
                duration=getDurationFromBean();
            }
            setReadTimeout(duration, axis2Ctx);
            if (logger.isDebugEnabled()) {
                logger.debug("0050.0278", new Object[]{Long.valueOf(duration), endpointDefn.getAddress()});
            }
        }
    }

    /**
     * Converts the global read timeout from seconds to milliseconds, e.g. "30" gives 30000.
     * Returns 0 when unset, and a non-numeric value throws NumberFormatException to the caller.
     */
    private static long getDurationFromBean(){
        String readTimeout = RoutingEPConfiguration.get_instance().getReadTimeOut();
        long timeoutinLong = 0;
        if (readTimeout != null) {
            timeoutinLong = Long.parseLong(readTimeout);
            timeoutinLong = timeoutinLong * 1000;

        }
        return timeoutinLong;    
    }
    
    /**
     * Configures connect timeout to the <code>MessageContext</code> using the passed in timeout value.
     * @param epDefn EndpointDefinition containing the required info
     * @param synMsgCtx Synapse MessageContext to send message through synapse fault and mediation flows
     * @param timeout timeout value to be configured in milliseconds
     */
    public static void configureConnectTimeout(EndpointDefinition epDefn, org.apache.synapse.MessageContext synMsgCtx, long timeout) {
        if (epDefn != null && synMsgCtx != null) {
            // synMsgCtx must be an Axis2MessageContext for this cast to succeed.
            MessageContext msgCtx = ((Axis2MessageContext) synMsgCtx).getAxis2MessageContext();
            setConnectTimeout(timeout, msgCtx);
            if (logger.isDebugEnabled()) {
                logger.debug("0050.0277", new Object[]{Long.valueOf(timeout), epDefn.getAddress()});
            }
        }
    }
    
    
    /**
     * Sets the passed in connect timeout (timeout param is assumed to be in millis) into the message context axis2Ctx.
     * @param timeout connect timeout value in milliseconds
     * @param axis2Ctx message context to set connect timeout into
     */
    public static void setConnectTimeout(long timeout, MessageContext axis2Ctx) {
        // Stored as a string property, e.g. 5000 becomes "5000". Unlike setReadTimeout, zero and
        // negative values are written as well.
        axis2Ctx.setProperty("connectTimeout", "" + timeout);
    }

    public static void setupSSL(SSLConfig cfg, MessageContext axis2Ctx) {
        if (cfg != null && axis2Ctx != null) {
            // Either alias may be null when the ssl-config element had neither child.
            axis2Ctx.setProperty("keyStoreAlias", cfg.getKeyStoreAlias());
            axis2Ctx.setProperty("keyAlias", cfg.getKeyAlias());
            if(logger.isDebugEnabled()){
                logger.debug("0050.0108", cfg);
            }
        }
    }

}
