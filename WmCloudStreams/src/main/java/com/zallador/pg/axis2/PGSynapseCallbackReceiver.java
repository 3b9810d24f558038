/*
 * Correlates asynchronous responses from a called service with the requests that produced them and
 * turns each response into a new mediation message. Callbacks sit in a synchronized map keyed by
 * message id; receive finds the id in the response's RelatesTo or POX property, removes the
 * callback and passes the response with the callback's outgoing Synapse context to handleMessage.
 * handleMessage first marks fault responses through detectFaultResponse, then either raises a
 * fault for waiting fault handlers or copies the client request's transport, security and
 * addressing state onto the response and injects it. cleanupTransport releases the sender and any
 * pooled HTTP connection.
 */
package com.zallador.pg.axis2;

import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.addressing.RelatesTo;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.async.AxisCallback;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.TransportSender;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.ServerContextInformation;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.AsyncCallback;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.SOAPUtils;
import org.apache.synapse.core.axis2.SynapseCallbackReceiver;
import org.apache.synapse.endpoints.Endpoint;

/**
 * Class PGSynapseCallbackReceiver.
 */
public class PGSynapseCallbackReceiver extends SynapseCallbackReceiver {

    /** constant message-logger */
    protected final static PGLoggingResources LOG_RES   = new PGLoggingResources(
                                                                PGSynapseCallbackReceiver.class,
                                                                PGLoggingResources.LoggingFacility.CORE_RUNTIME);

    /** The message logger */
    protected static WmJournalLogger          logger    = LOG_RES.logger();

    /** Map of Axis2 callbacks by message id */
    private Map<String, AxisCallback> callbackStore;



    /**
     * Instantiates a new pG synapse callback receiver.
     *
     * @param synCfg the syn cfg
     * @param serverCtxInfo the server ctx info
     */
    public PGSynapseCallbackReceiver(PGConfiguration synCfg, ServerContextInformation serverCtxInfo) {
        super(synCfg, serverCtxInfo);
        // The synchronized wrapper makes each single put or remove atomic, which is all
        // addCallback and removeCallback need when called from different threads.
        callbackStore = Collections.synchronizedMap(new HashMap<String, AxisCallback>());
    }

    /**
     * Adds the callback.
     *
     * @param MsgID the msg id
     * @param callback the callback
     * @see org.apache.synapse.core.axis2.SynapseCallbackReceiver#addCallback(java.lang.String, org.apache.axis2.client.async.AxisCallback)
     */
    @Override
    public void addCallback(String MsgID, AxisCallback callback) {
      // A second callback stored under the same id replaces the first, which can then no longer be
      // reached through this store.
      callbackStore.put(MsgID, callback);
    }

    /**
     * Remove the callback associated with the given message-id.
     *
     * @param MsgID the msg id
     * @return the callback
     */
    public AxisCallback removeCallback(String MsgID) {
      // Returns null when no callback is stored under this id. Within this class, only this method
      // removes entries; receive calls it once a response is correlated.
      return callbackStore.remove(MsgID);
    }

    /**
     * Receive.
     *
     * @param messageCtx the message ctx
     * @throws AxisFault the axis fault
     */
    public void receive(MessageContext messageCtx) throws AxisFault {

        // Stays null when neither a RelatesTo nor the POX correlation property is present; null
        // selects the uncorrelated branch below.
        String messageID = null;
          // A RelatesTo on the response options takes precedence; the POX property is only
          // consulted when there is none.
          if (  messageCtx.getOptions() != null &&
                messageCtx.getOptions().getRelatesTo() != null) {
            Options options = messageCtx.getOptions();
            if (null != options) {
              RelatesTo relatesTo = options.getRelatesTo();
              if (null != relatesTo) {
                messageID = relatesTo.getValue();
              }
            }
          } else {

            // messages belonging to a Sandesha2 sequence are not correlated here
            if (messageCtx.getProperty("Sandesha2SequenceKey") == null) {
              // The property must hold a String or be absent; when absent the id stays null.
              messageID = (String) messageCtx.getProperty("synapse.RelatesToForPox");
            }
          }

        logger.debug("0050.0612", messageID);

        if (messageID != null) {

          // The callback is taken out of the store here, so each response is handled only once.
          AxisCallback callback = removeCallback(messageID);

            // Duplicate related ids are collapsed before the response is handled, so it carries
            // each id once.
            RelatesTo[] relates = messageCtx.getRelationships();
            // Zero or one relationship cannot contain a duplicate, so the scan is skipped.
            if (relates != null && relates.length > 1) {
                removeDuplicateRelatesTo(messageCtx, relates);
            }

            if (callback != null) {
                try {
                    // The cast requires every stored callback to be an AsyncCallback; its out
                    // context is the Synapse message that was sent, supplying configuration,
                    // properties and fault stack for the response.
                    handleMessage(messageCtx, ((AsyncCallback) callback).getSynapseOutMsgCtx());
                } catch (AxisFault af) {
                    // The method is left by the rethrow before the final cleanup, so transport
                    // resources are released here first.
                    cleanupTransport(messageCtx);
                    throw af;
                }
            } else {
              // No callback under this id, for example because an earlier response with the same
              // id already removed it; the response is dropped and only cleaned up.
              logger.warn("0050.0023", messageID);
            }

        } else {
          // Messages flagged SC_ACCEPTED are expected to carry no correlation, so only other
          // uncorrelated messages are warned about.
          if (!messageCtx.isPropertyTrue("SC_ACCEPTED")) {
            logger.warn("0050.0024");
          }
        }

        // Runs for correlated and uncorrelated messages alike; when handleMessage throws an
        // AxisFault, it runs before the fault is rethrown.
        cleanupTransport(messageCtx);
    }

    /**
     * Handle message.
     *
     * @param response the response
     * @param synapseOutMsgCtx the synapse out msg ctx
     * @throws AxisFault the axis fault
     */
    protected void handleMessage(MessageContext response,
        org.apache.synapse.MessageContext synapseOutMsgCtx) throws AxisFault {
        // Must run first: it sets SENDING_FAULT, which the branch below reads.
        detectFaultResponse(synapseOutMsgCtx, response);

        // MTOM wins over SwA; the flag keeps the attachment format when the response is sent on.
        if (response.isDoingMTOM()) {
            response.setProperty("enableMTOM", true);
        } else if (response.isDoingSwA()) {
            response.setProperty("enableSwA", true);
        }

        Object o = response.getProperty("SENDING_FAULT");
        // Only a Boolean TRUE selects the fault branch; a String value of true would not match.
        if (o != null && Boolean.TRUE.equals(o)) {
            Exception e = null;
            // A fault becomes an AxisFault only when fault handlers wait on the out context; with
            // an empty stack the fault response is neither raised nor injected, and receive just
            // cleans up.
            Stack faultStack = synapseOutMsgCtx.getFaultStack();
            if (faultStack != null && !faultStack.isEmpty()) {
                SOAPEnvelope envelope = response.getEnvelope();

                if (envelope != null) {
                    SOAPFault fault = envelope.getBody().getFault();

                    if (fault != null) {
                        // An exception carried by the SOAP fault is used as is; otherwise its
                        // reason text becomes the message, and a fault with neither leaves e null
                        // so nothing is thrown.
                        e = fault.getException();

                        if (e == null) {
                            SOAPFaultReason reason = fault.getReason();

                            if (reason != null) {
                                e = new Exception(reason.getText());
                            }
                        }
                    } else if (response.isDoingREST()) {
                        // For REST, a first body element named Exception is the fault form
                        // detectFaultResponse also recognises; its text becomes the message.
                        OMElement omFaultE = envelope.getBody().getFirstElement();
                        if (omFaultE != null && "Exception".equals(omFaultE.getLocalName())) {
                            e = new Exception(omFaultE.getText());
                        }
                    }

                    if (e != null) {
                        if (logger.isTraceEnabled()) {
                          logger.trace("0050.0206", new Object[]{e.getMessage()}, e);
                        } else {
                          logger.debug("0050.0206", new Object[]{e.getMessage()});
                        }
                        // The AxisFault leaves receive through its catch, which cleans the
                        // transport and rethrows.
                        throw new AxisFault(e.getMessage(), e);
                    }
                }
            }
        } else {
            // On a normal response an endpoint on top of the fault stack is discarded, so a later
            // fault during response mediation is not handed to that endpoint.
            Stack faultStack = synapseOutMsgCtx.getFaultStack();
            if (faultStack != null && !faultStack.isEmpty()) {
                if(faultStack.peek() instanceof Endpoint){
                    faultStack.pop();
                }
            }
            if (logger.isTraceEnabled()) {
              // An empty address is logged when the response has no To.
              String to = response.getTo() == null ? "" : response.getTo().getAddress();
              logger.trace("0050.0200", new Object[]{to, response.getSoapAction(),
                       response.getWSAAction() });
              String[] cids = response.getAttachmentMap().getAllContentIDs();
              if (cids != null && cids.length > 0) {
                for (int i = 0; i < cids.length; i++) {
                  logger.trace("0050.0201", new Object[]{cids[i]});
                }
              }
            }

            // The cast requires the out context to be a PGAxis2MessageContext; its Axis2 context
            // is the client's original request, whose state is copied below so the response
            // returns to that client.
            MessageContext origAxis2InMsgCtx =
                    ((PGAxis2MessageContext) synapseOutMsgCtx).getAxis2MessageContext();

            // The called service's context is cleared; the original operation context and its Out
            // message make the response the reply to the client's request.
            response.setServiceContext(null);
            response.setOperationContext(origAxis2InMsgCtx.getOperationContext());
            response.setAxisMessage(origAxis2InMsgCtx.getAxisOperation().getMessage("Out"));
            response.setServerSide(true);
            response.setProperty("synapse.isresponse", Boolean.TRUE);

            // Transport properties of the client's request are carried over so the reply goes out
            // on the client's transport.
            response.setProperty("TRANSPORT_OUT",
                    origAxis2InMsgCtx.getProperty("TRANSPORT_OUT"));
            response.setProperty(
                    "OutTransportInfo",
                    origAxis2InMsgCtx.getProperty("OutTransportInfo"));
            response.setProperty("RECV_RESULTS",
                    origAxis2InMsgCtx.getProperty("RECV_RESULTS"));

            // Security subjects and current user of the client's request move onto the response;
            // null values are copied as they are.
            response.setProperty("sin.jaas.msg.subject",
                         origAxis2InMsgCtx.getProperty("sin.jaas.msg.subject"));
            response.setProperty("sin.jaas.transport.subject",
                         origAxis2InMsgCtx.getProperty("sin.jaas.transport.subject"));
            response.setProperty("is.currentUser",
                         origAxis2InMsgCtx.getProperty("is.currentUser"));

            response.setTransportIn(origAxis2InMsgCtx.getTransportIn());
            response.setTransportOut(origAxis2InMsgCtx.getTransportOut());
            // REST mode follows the client's request, not the called service's response.
            response.setDoingREST(origAxis2InMsgCtx.isDoingREST());

            // Copied only when present, so a missing flag does not become a stored null.
            Boolean isAddressingAddedByEsb = (Boolean) origAxis2InMsgCtx
                    .getProperty("isAddressingHeadersAddedByESB");
            if (isAddressingAddedByEsb != null) {
                response.setProperty("isAddressingHeadersAddedByESB", isAddressingAddedByEsb);
            }

            // convert message to the SOAP version used by the client
            if (!origAxis2InMsgCtx.isDoingREST()) {
                // For example a SOAP 1.1 client whose backend answered in SOAP 1.2 gets the
                // response converted to 1.1; matching versions are left alone and REST clients are
                // skipped.
                if (origAxis2InMsgCtx.isSOAP11() != response.isSOAP11()) {
                    if (origAxis2InMsgCtx.isSOAP11()) {
                        SOAPUtils.convertSOAP12toSOAP11(response);
                    } else {
                        SOAPUtils.convertSOAP11toSOAP12(response);
                    }
                }
            }

            // The response is related to the client's request id; when that id is null the
            // relationships from the backend response remain.
            if (origAxis2InMsgCtx.getMessageID() != null) {
                response.setRelationships(new RelatesTo[] { new RelatesTo(origAxis2InMsgCtx
                        .getMessageID()) });
            }

            response.setReplyTo(origAxis2InMsgCtx.getReplyTo());
            response.setFaultTo(origAxis2InMsgCtx.getFaultTo());

            // The inbound IGNORE_SC_ACCEPTED flag becomes FORCE_SC_ACCEPTED on the reply, stored
            // as the string true rather than a Boolean.
            if (origAxis2InMsgCtx.isPropertyTrue("IGNORE_SC_ACCEPTED")) {
              response.setProperty("FORCE_SC_ACCEPTED", "true");
            }

            // create a synapse MessageContext for the response
            PGAxis2MessageContext synapseInMessageContext = new PGAxis2MessageContext(response,
                (PGConfiguration) synapseOutMsgCtx.getConfiguration(),
                (PGSynapseEnvironment) synapseOutMsgCtx.getEnvironment());

            // The anonymous WS-Addressing To directs the reply to the back channel of the client's
            // connection.
            synapseInMessageContext.setResponse(true);
            synapseInMessageContext.setTo(new EndpointReference(
                    "http://www.w3.org/2005/08/addressing/anonymous"));

            synapseInMessageContext.setTracingState(synapseOutMsgCtx.getTracingState());

            // copy all synapse message context properties
            for (Object key : synapseOutMsgCtx.getPropertyKeySet()) {
                // Each property of the outgoing context is copied so response mediation sees
                // values set during request mediation; keys are cast to String.
                synapseInMessageContext.setProperty((String) key,
                        synapseOutMsgCtx.getProperty((String) key));
            }

            try {
                // The environment decides how the response is handled, such as running an out
                // sequence or sending it back.
                synapseOutMsgCtx.getEnvironment().injectMessage(synapseInMessageContext);

            } catch (SynapseException syne) {
                // The cause rather than the SynapseException is logged, and it may be null.
                logger.debug("0050.0203", new Object[]{ syne.getCause()}, syne.getCause());
                // Header children that are not SOAPHeaderBlock elements are removed before fault
                // handling; header blocks stay.
                SOAPHeader soapHeader = synapseInMessageContext.getAxis2MessageContext().getEnvelope()
                                .getHeader();
                if ( soapHeader != null ) {
                  Iterator iter = soapHeader.getChildren();
                  while ( iter.hasNext() ) {
                      Object obj = iter.next();
                      if ( obj instanceof SOAPHeaderBlock )
                          continue;
                      iter.remove();
                  }
                }

                MessageContext inMsgCtx = ((Axis2MessageContext)
                        synapseInMessageContext).getAxis2MessageContext();
                // A failure reason on the response context is copied to the out context only when
                // that has none, so an earlier reason is kept.
                Exception  failureReason = inMsgCtx.getFailureReason();
                MessageContext outMsgCtx = ((Axis2MessageContext)
                synapseOutMsgCtx).getAxis2MessageContext();

                if (failureReason != null && outMsgCtx.getFailureReason() == null) {
                    outMsgCtx.setFailureReason(failureReason);
                }

                Stack stack = synapseInMessageContext.getFaultStack();
                Exception e = null;

                // The cause is preferred; no cause, or a Throwable that is not an Exception, falls
                // back to the SynapseException itself.
                if (syne.getCause() instanceof Exception) {
                    e = (Exception) syne.getCause();
                } else {
                    e = syne;
                }

                // Only the top fault handler is popped and run with the response context; an empty
                // stack only logs.
                if (stack != null && !stack.isEmpty()) {
                    FaultHandler fh = (FaultHandler) stack.pop();
                    fh.handleFault(synapseInMessageContext, e);
                } else {
                  logger.error("0050.0025", syne.getMessage());
                }
            }
        }
    }

    /**
     * Cleanup transport.
     *
     * @param messageCtx the message ctx
     * @throws AxisFault the axis fault
     */
    protected void cleanupTransport(MessageContext messageCtx) throws AxisFault {
        // The two steps are independent: a missing sender does not skip releasing the HTTP
        // connection.
        TransportSender sender = null;
        if (messageCtx.getTransportOut() != null) {
            sender = messageCtx.getTransportOut().getSender();
        }
        if (sender != null) {
            sender.cleanup(messageCtx);
        }
        // The response goes back over the caller's transport; the HTTP request of the call to the
        // native service gives its pooled connection back here.
        Object httpMethod = messageCtx.getProperty(HTTPConstants.HTTP_METHOD);
        if (httpMethod instanceof org.apache.commons.httpclient.HttpMethod) {
            ((org.apache.commons.httpclient.HttpMethod) httpMethod).releaseConnection();
            // Removing the property means a later cleanup of the same context does not release the
            // connection again.
            messageCtx.removeProperty(HTTPConstants.HTTP_METHOD);
        }
    }

    /**
     *
     * Remove all duplicate RelatesTo values from MessageContext
     *
     * @param mc
     * @param relates
     */
    protected void removeDuplicateRelatesTo(MessageContext mc, RelatesTo[] relates) {
        // With no duplicates every entry is kept, so the buffer is sized to the input.
        RelatesTo[] newRelates = new RelatesTo[relates.length];

        int insertPos = 0;
        for (RelatesTo current : relates) {
            boolean found = false;

            // Only filled slots below insertPos are scanned, so null slots are never compared.
            for (int j = 0; j < newRelates.length && j < insertPos; j++) {
                // Equal entries or entries with the same value count as duplicates, so the first
                // of two RelatesTo sharing an id wins; e.g. A, B, A leaves A, B with insertPos 2.
                if (newRelates[j].equals(current) || newRelates[j].getValue().equals(current.getValue())) {
                    found = true;
                    break;
                }
            }
            if (!found)
                newRelates[insertPos++] = current;
        }

        // Continuing the example, a trimmed array of length 2 replaces the three original
        // relationships.
        RelatesTo[] trimmedRelates = new RelatesTo[insertPos];
        System.arraycopy(newRelates, 0, trimmedRelates, 0, insertPos);

        mc.setRelationships(trimmedRelates);
    }

    /**
     * Detect fault response.
     *
     * @param synapseOutMsgCtx the synapse out msg ctx
     * @param responseCtx the response ctx
     */
    protected void detectFaultResponse(org.apache.synapse.MessageContext synapseOutMsgCtx,
            MessageContext responseCtx) {

        // A fault is either a SOAP Fault in the body or a first body element named Exception, the
        // form used for REST responses.
        SOAPEnvelope envelope = responseCtx.getEnvelope();
        boolean isFaultResponse = false;
        if (envelope != null) {
            SOAPBody body = envelope.getBody();
            if (body != null) {
                SOAPFault fault = body.getFault();
                isFaultResponse = fault != null;

                if (!isFaultResponse) {
                    OMElement omFaultE = body.getFirstElement();
                    isFaultResponse = omFaultE != null && "Exception".equals(omFaultE.getLocalName());
                }

                if (isFaultResponse) {
                    // handleMessage reads this flag to take its fault branch.
                    responseCtx.setProperty("SENDING_FAULT", true);

                    try {
                        // The whole envelope is stored on the out context; a failure to set it is
                        // only traced and does not stop the status copy below.
                        synapseOutMsgCtx.setProperty("$NATIVE_PROVIDER_ERROR", envelope);
                    } catch (Exception e) {
                      LOG_RES.logger().trace("0050.0067",
                          new Object[]{responseCtx.getAxisService().getName(), e.getMessage()}, e);
                    }

                    // The cast requires an Axis2MessageContext; the backend's HTTP status code and
                    // message are copied to the outgoing request's Axis2 context, nulls included.
                    MessageContext msgCtx = ((Axis2MessageContext) synapseOutMsgCtx)
                            .getAxis2MessageContext();

                    msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE,
                        responseCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
                    msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE,
                        responseCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
                }
            }
        }
    }

}
