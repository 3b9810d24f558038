package com.zallador.pg.axis2;

import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.axis2.Axis2Sender;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.apache.synapse.endpoints.EndpointDefinition;

/**
 * Synapse environment.
 */
public class PGSynapseEnvironment extends Axis2SynapseEnvironment {

    /** constant message-logger */
    protected final static PGLoggingResources LOG_RES   = new PGLoggingResources(
                                                                PGSynapseEnvironment.class,
                                                                PGLoggingResources.LoggingFacility.CORE_RUNTIME);

    /** The message logger */
    protected static WmJournalLogger          logger    = LOG_RES.logger();

    /**
     * Instantiates a new pG synapse environment.
     *
     * @param synCfg the syn cfg
     */
    public PGSynapseEnvironment(SynapseConfiguration synCfg) {
        super(synCfg);
    }

    /**
     * Instantiates a new pG synapse environment.
     *
     * @param cfgCtx the cfg ctx
     * @param synapseConfig the synapse config
     */
    public PGSynapseEnvironment(ConfigurationContext cfgCtx, SynapseConfiguration synapseConfig) {
        super(cfgCtx, synapseConfig);
    }

    /**
     * For a proxy message, runs the service's in-line out sequence if one is configured,
     * otherwise sends the message back. Other messages go through the main sequence.
     */
    @Override
    public boolean injectMessage(MessageContext synCtx) {

        // Set before any mediation, so the sequences and sendBack run against this environment.
        synCtx.setEnvironment(this);


        // The proxy.name property routes the message: a proxy message goes to its service,
        // anything else to the main sequence.
        if (synCtx.getProperty("proxy.name") != null) {
          PGMessageSerializationHandler serialHandler = (PGMessageSerializationHandler)
              synCtx.getProperty("messageSerializationHandlerKey");

          org.apache.axis2.context.MessageContext axis2MsgCtx =
              ((PGAxis2MessageContext) synCtx).getAxis2MessageContext();
          // Saves the initial receiver context before the message is mediated or sent back.
          if (serialHandler != null) {
            serialHandler.saveInitialReceiverContext(axis2MsgCtx);
          }

          PGConfiguration pgConfig = (PGConfiguration) synCtx.getConfiguration();

          // A service must be registered under the proxy name, otherwise this lookup fails with a
          // NullPointerException.
          if (pgConfig.getPGService((String) synCtx.getProperty("proxy.name"))
                                  .getTargetInLineOutSequence() != null) {
            if (logger.isTraceEnabled()) { 
                logger.trace("0050.0205", new Object[]{synCtx.getProperty("proxy.name")});
            }
            pgConfig.getPGService((String) synCtx.getProperty("proxy.name"))
                                    .getTargetInLineOutSequence().mediate(synCtx);
          } else {
            if (logger.isDebugEnabled()) {
              logger.debug("0050.0009", synCtx.getProperty("proxy.name"));
            }
              // With no in-line out sequence configured, the message is returned to the client
              // unchanged.
              Axis2Sender.sendBack(synCtx);
          }
        } else {
          if (logger.isDebugEnabled()) {
            logger.debug("0050.0010");
          }
            // Only this branch returns the mediation result. With no main sequence, and on every
            // proxy path, the method returns true.
            if (synCtx.getMainSequence() != null) {
                return synCtx.getMainSequence().mediate(synCtx);
            }
        }

        return true;
    }

    /**
     * Sends the message on to the given endpoint; a response without an endpoint
     * is sent back.
     */
    public void send(EndpointDefinition endpoint, MessageContext synCtx) {
        // A response with an endpoint is forwarded to it, and a response without one goes back to
        // the client. A request is always sent on, even when the endpoint is null.
        if (synCtx.isResponse()) {
            // This is the response message, just do like the way
            // Axis2Sender handling but not reply to client, Synapse
            // handle the reponse message in a different way
            if (endpoint != null) {
                PGAxis2Sender.sendOn(endpoint, synCtx);
            } else {
                PGAxis2Sender.sendBack(synCtx);
            }
        } else {
            // This is request message, send the message to end endpoint for processing
            PGAxis2Sender.sendOn(endpoint, synCtx);
        }
    }
}
