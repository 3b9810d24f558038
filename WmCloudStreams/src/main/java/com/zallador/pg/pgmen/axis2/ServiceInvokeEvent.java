package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.IUuidStringGenerator;
import com.zallador.pg.pgmen.util.JavaUuidStringGenerator;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.codec.Base64;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.util.Formatter;
import java.util.Scanner;

import org.apache.commons.lang.StringUtils;

/**
 * Basic datagram of performance metrics and invocation information. A Service invocation entails receiving the
 * incoming request into Apache Axis2, deserializing the payload, validating it, and executing the Service method.
 * 
 * The Service method may be dynamically created at run-time or, more typically, user-supplied Java or POJO.
 * 
 * Upon method execution completion a response payload is serialized, and transformed into the appropriate
 * protocol/formatted wrapper (HTTP+SOAP). The response is sent (transmitted) back to the originating client.
 * 
 * The fields in this class capture metrics pertaining to an activation on any given server instance (node). Every
 * request is tracked by the state machine defined below.
 * 
 * This POJO is later marshalled as a pipe-delimited string of values. The fields in this class must be kept in sync
 * with these routines, see below.
 * 
 */
public class ServiceInvokeEvent implements Serializable {
    /**
     * faultReason and idGen are transient. A deserialized event has no fault reason, though its
     * code, message and trace stay, and it looks up its generator again on first use.
     */
    private static final long serialVersionUID = 2L;

    private String collectionKey = null;
    private ClientDetails clientDetails = null;
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ServiceInvokeEvent.class,
            PGLoggingResources.LoggingFacility.MEN_RUNTIME);

    /** Lookup key for a request/reply message context */
    public static final String CONTEXT_KEY = "com.sag.pg.metrics.event";

    /** Indicates this consumer cannot be determined */
    public static final String UNKNOWN_CONSUMER = "unknown";

    /**
     * Marker for an unset timestamp; filterIncomingMillis maps every non-positive input to it.
     */
    private static final long DEFAULT_MILLIS = -1;

    private String serviceName;

    /** The name/label of the operation/method name which is associated with this payload. */
    private String operationName;

    private String sourceName;

    /** A reference to the requester machine reflected in the requesting SOAPAction HTTP header */
    private String consumer;

    /** A reference to the requester machine's IP address as derived from {@code HttpServletrequest}. */
    private String consumerIP;

    /** Containing the unique invocation id */
    private String invocationId;

    /** Containing the (HTTP) session id */
    private String sessionId;

    /**
     * Identifying the (HTTP) username associated with the session, or {@code null} if there is none.
     */
    private String username;

    /**
     * <br>
     * {@code true} If there was any indication of an invocation problem (could relate to declared faults). Note that for
     * instance on {@link SOAPFault}'s you can always check the fault code to get more details on that
     */
    private boolean serviceFault;

    /**
     * {@code true} If there was a processing related problem at the provider (hence not part of the service contract)
     */
    private boolean processingFault;

    /**
     * The description of the present cycle's state.
     */
    private State state;

    private transient Exception faultReason;

    private String faultCode;

    private String faultMessage;

    private String faultTrace;

    /**
     * The time when the request entered PG
     */
    private long reqIn;

    /**
     * The time when the request left PG (exited to the service)
     */
    private long reqOut;

    /**
     * The time when the response re-entered PG
     */
    private long respIn;

    /**
     * The time when the response left PG (exited)
     */
    private long respOut;

    /**
     * ENUM to keep track of what (service)invocations are going through our stack
     */
    public enum State {
        /** Neutral beginning state */
        LIMBO,
        /** A request is committed by the requester, and is in-route to Apache Axis2 */
        REQUEST_RECV,
        /** The request message has been sent to the target service */
        REQUEST_SENT,
        /** The response is transmitted from the service back to Apache Axis2 */
        RESPONSE_RECV,
        /** The response message has been sent to the requester */
        RESPONSE_SENT,
        /** The web method is complete and the stats are transmitted to the server/repository. */
        PUBLISHED
    }

    private String requestPayload = null;
    private String responsePayload = null;

    private int totalDataSize = 0;

    /**
     * The endpoint (web service)target address that is hosting this service
     */
    private String targetEPR = null;

    private transient IUuidStringGenerator idGen = null;


    /**
     * Package-private constructor for the core stats module, used by the event factories.
     * 
     * @param inServiceName the name of the service that was called/gateway'd
     */
    ServiceInvokeEvent(final String inServiceName) {
        // reset must run first: it gives the new event LIMBO state, -1 timestamps,
        // UNKNOWN_CONSUMER and a generated invocation id.
        this.reset();
        this.setServiceName(inServiceName);
    }

    /**
     * Allows the caller to define the id for the event
     * 
     * @param inServiceName
     * @param invocationId
     */
    ServiceInvokeEvent(final String inServiceName, final String invocationId) {
        this(inServiceName);
        // The id generated by reset in the delegated constructor is discarded here.
        this.setInvocationId(invocationId);
    }

    /**
     * Copies details of the original event to a new instance
     * 
     * @param inEvent
     */
    ServiceInvokeEvent(ServiceInvokeEvent inEvent) {
        // This constructor does not call reset. Fields not copied here (consumer, consumer IP,
        // session id, client details, payloads, target EPR, data size) keep Java defaults, so
        // consumer is null rather than UNKNOWN_CONSUMER.
        if (inEvent == null) throw new IllegalArgumentException("can't copy null event!");
        this.setServiceName(inEvent.getServiceName());
        this.setOperationName(inEvent.getOperationName());
        // getCollectionKey falls back to the service name, so a source with no key gives the copy
        // an explicit key equal to its service name. The copy has no client details, so the value
        // lands in the plain field.
        this.setCollectionKey(inEvent.getCollectionKey());
        this.setSourceName(inEvent.getSourceName());
        this.setUsername(inEvent.getUsername());
        this.setServiceFault(inEvent.isServiceFault());
        this.setProcessingFault(inEvent.isProcessingFault());
        // The reason is set before message and trace. setFaultReason fills those from the
        // exception when they are empty, and the two setters after it overwrite them with the
        // source's own values.
        this.setFaultReason(inEvent.getFaultReason());
        this.setFaultCode(inEvent.getFaultCode());
        this.setFaultMessage(inEvent.getFaultMessage());
        this.setFaultStackTrace(inEvent.getFaultStackTrace());
        // Assigned directly, bypassing setState's PUBLISHED check.
        this.state = inEvent.getState();
        // Reading the source's id generates one there if it has none, so both events end up with
        // the same id.
        this.setInvocationId(inEvent.getInvocationId());
        // Timestamps are copied raw, without filterIncomingMillis and without moving the state.
        this.reqIn = inEvent.getRequestInMillis();
        this.reqOut = inEvent.getRequestOutMillis();
        this.respIn = inEvent.getResponseInMillis();
        this.respOut = inEvent.getResponseOutMillis();
    }

    /**
     * Cleans out this POJO of all but the basic (stats) attributes.
     */
    public void reset() {
        // reset keeps service, operation and source names, username, consumer IP, session id,
        // payloads, data size and target EPR. Every call draws a new invocation id.
        this.consumer = UNKNOWN_CONSUMER;
        this.processingFault = false;
        this.serviceFault = false;
        this.clientDetails = null;
        this.collectionKey = null;
        this.faultReason = null;
        this.faultCode = null;
        this.faultMessage = null;
        this.faultTrace = null;
        // Assigned directly, so unlike setState this also takes a PUBLISHED event back to LIMBO.
        this.state = State.LIMBO;
        this.respOut = DEFAULT_MILLIS;
        this.respIn = DEFAULT_MILLIS;
        this.reqOut = DEFAULT_MILLIS;
        this.reqIn = DEFAULT_MILLIS;
        this.setInvocationId();
    }

    /**
     * Cleans out fault information for reuse.
     */
    public void softReset() {
        this.consumer = UNKNOWN_CONSUMER;
        this.processingFault = false;
        this.serviceFault = false;
        this.faultReason = null;
        this.faultCode = null;
        this.faultMessage = null;
        this.faultTrace = null;
        // This also bypasses setState, so a PUBLISHED event moves back to REQUEST_RECV.
        // Timestamps, invocation id, client details and collection key are kept.
        this.state = State.REQUEST_RECV;
    }

    /**
     * @return the serviceName
     */
    public String getServiceName() {
        return this.serviceName;
    }

    /**
     * No Method override for service name setter
     * 
     * @param inSvcName the serviceName to set
     */
    void setServiceName(String inSvcName) {
        this.serviceName = inSvcName;
    }

    /**
     * @return the operationName
     */
    public String getOperationName() {
        return this.operationName;
    }

    /**
     * The operation name defined in the WSDL document, if any.
     * 
     * @param inOpName
     *        the operationName to set
     */
    void setOperationName(String inOpName) {
        this.operationName = inOpName;
    }

    /**
     * @return the collectionKey
     */
    public String getCollectionKey() {
        String collectionKey = null;
        // Client details, when present, take precedence over the plain field. A null or empty key
        // from either source falls back to the service name.
        if (this.clientDetails == null) {
            collectionKey = this.collectionKey;
        } else {
            collectionKey = this.clientDetails.getCollectionKey();
        }
        return (CollectionUtils.eitherNullOrEmpty(collectionKey) ? this.getServiceName() : collectionKey);
    }

    /**
     * Allow the caller to explicitly assign the collection key
     * 
     * @param inKey explicit collection key for events published to MWS
     */
    public void setCollectionKey(String inKey) {
        if (this.clientDetails == null) {
            this.collectionKey = inKey;
        } else {
            // The client details are replaced by a new instance with the same name, provider and
            // tenant, not modified. The plain field is left alone, so clearing client details
            // later brings its older value back.
            this.clientDetails =
                new ClientDetails(this.clientDetails.getName(), this.clientDetails.getProvider(), inKey, this.clientDetails
                    .getTenantID());
        }
    }

    /**
     * @return client details
     */
    public ClientDetails getClientDetails() {
        return clientDetails;
    }

    /**
     * @param clientDetails Currently authenticated client.
     */
    public void setClientDetails(ClientDetails clientDetails) {
        this.clientDetails = clientDetails;
    }

    /**
     * @return the payload data size, in bytes
     */
    public int getTotalDataSize() {
        return totalDataSize;
    }

    /**
     * @param totalDataSize saving the received payload data size, in a byte count
     */
    public void setTotalDataSize(int totalDataSize) {
        this.totalDataSize = totalDataSize;
    }

    /**
     * @return the username identifying the user associated with the remote caller, or {@code null} if none has been
     *         assigned.
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * @param username the (login/user)name identifying the requester of the service
     */
    void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the name of the sourceName
     */
    public String getSourceName() {
        return this.sourceName;
    }

    /**
     * @param sourceName the name of the sourceName to set
     */
    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * @return the requesting client machine, or {@link #UNKNOWN_CONSUMER} if one could not be found.
     */
    public String getConsumer() {
        return this.consumer;
    }

    /**
     * @param inConsumer The requester machine/provider as defined in the header or by connection information
     */
    public void setConsumer(String inConsumer) {
        this.consumer = inConsumer;
    }

    /**
     * @return the IP address of the requester, or null if one could not be found.
     */
    public String getConsumerIP() {
        return this.consumerIP;
    }

    /**
     * @param ipAddr the consumer's IP address
     */
    public void setConsumerIP(String ipAddr) {
        this.consumerIP = ipAddr;
    }

    /**
     * @return current invocation id; one is generated if none has been assigned yet.
     */
    public String getInvocationId() {
        // A read can assign an id: the first call with none set draws one from the generator, and
        // later reads return that same value.
        if (this.invocationId == null) {
            this.setInvocationId();
        }
        return this.invocationId;
    }

    /**
     * Generates a unique id for this invocation event.
     */
    void setInvocationId() {
        this.setInvocationId(generateIdString());
    }

    private void setInvocationId(String inId) {
        this.invocationId = inId;
    }

    /**
     * @return the session id, or null if none has been set
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * Sets unique session id, e.g. when the transport token (cookie) exists in the incoming call headers.
     * 
     * @param id
     */
    public void setSessionId(String id) {
        this.sessionId = id;
    }

    public String getRequestPayload() {
        return this.requestPayload;
    }

    public void setRequestPayload(String payload) {
        this.requestPayload = payload;
    }

    public String getResponsePayload() {
        return this.responsePayload;
    }

    public void setResponsePayload(String payload) {
        this.responsePayload = payload;
    }

    /**
     * @return current target endpoint address (EPR), if set
     */
    public String getTargetEPR() {
        return this.targetEPR;
    }

    /**
     * @param target new target endpoint address (EPR) to set
     */
    public void setTargetEPR(String target) {
        this.targetEPR = target;
    }

    /**
     * Convenience accessor for indicating a declared service fault.
     * 
     * @return {@code true} if there was a service fault described in the response.
     */
    public boolean isServiceFault() {
        return this.serviceFault;
    }

    /**
     * @param inFlag sets flag.
     */
    public void setServiceFault(boolean inFlag) {
        this.serviceFault = inFlag;
    }

    /**
     * @return {@code true} if there was a failure on the server itself
     */
    public boolean isProcessingFault() {
        return this.processingFault;
    }


    /**
     * @param inFlag sets flag.
     */
    public void setProcessingFault(boolean inFlag) {
        this.processingFault = inFlag;
    }

    /**
     * @return the faultReason
     */
    public Exception getFaultReason() {
        return this.faultReason;
    }

    /**
     * @param inExcept sets the faultReason
     */
    public void setFaultReason(Exception inExcept) {
        this.faultReason = inExcept;
        // A null reason leaves message and trace as they are. An existing non-empty message or
        // trace is never replaced by the exception's.
        if (inExcept != null) {
            if ((this.faultMessage == null) || (this.faultMessage.length() == 0)) {
                this.setFaultMessage(inExcept);
            }
            if ((this.faultTrace == null) || (this.faultTrace.length() == 0)) {
                this.setFaultStackTrace(inExcept);
            }
        }
    }

    /**
     * @return the faultCode
     */
    public String getFaultCode() {
        return this.faultCode;
    }

    /**
     * @param inFaultCode sets the faultCode
     */
    public void setFaultCode(String inFaultCode) {
        this.faultCode = inFaultCode;
    }

    /**
     * @return the faultMessage
     */
    public String getFaultMessage() {
        return this.faultMessage;
    }

    /**
     * @param inFaultMessage sets the faultMessage
     */
    public void setFaultMessage(String inFaultMessage) {
        this.faultMessage = inFaultMessage;
    }

    /**
     * Builds and sets the fault message from the supplied reason.
     * 
     * @param inExcept used to extract the fault message
     */
    public void setFaultMessage(Exception inExcept) {
        if (inExcept == null) {
            // A null exception clears the message.
            this.setFaultMessage((String) null);
        } else {
            this.setFaultMessage(inExcept.getLocalizedMessage());
        }
    }

    /**
     * Return the cached fault stack trace
     * 
     * @return String version of the stack trace
     */
    public String getFaultStackTrace() {
        return this.faultTrace;
    }

    /**
     * Set the fault trace string directly.
     * 
     * @param inFaultTrace
     */
    public void setFaultStackTrace(String inFaultTrace) {
        this.faultTrace = inFaultTrace;
    }

    /**
     * Converts the given array into a string and assigns it to the trace attribute.
     * 
     * @param inFaultTrace
     */
    public void setFaultStackTrace(StackTraceElement[] inFaultTrace) {
        this.faultTrace = traceToString(inFaultTrace);
    }

    /**
     * Get the stack trace from the indicated exception and assign it.
     * 
     * @param inExcept
     */
    public void setFaultStackTrace(Exception inExcept) {
        if (inExcept == null) {
            // traceToString(null) returns an empty string, so the trace becomes "" rather than
            // null.
            this.setFaultStackTrace((StackTraceElement[]) null);
        } else {
            this.setFaultStackTrace(inExcept.getStackTrace());
        }
    }

    /**
     * @return the state
     */
    public State getState() {
        return this.state;
    }

    /**
     * Changes the state of this event to the given, unless it has already been published.
     * 
     * @param inState
     */
    protected void setState(State inState) {
        // PUBLISHED is final: once set, later calls, including those from the timestamp setters,
        // no longer change the state. Other transitions are not ordered; the last setter called
        // wins.
        if (State.PUBLISHED != this.state) {
            this.state = inState;
        }
    }

    public void setStatePublished() {
        this.setState(State.PUBLISHED);
    }

    /**
     * @return {@code true} if this event is in request receipt state (between request in and request out)
     */
    public boolean requestInProgress() {
        return (this.getState() == State.REQUEST_RECV);
    }

    /**
     * Checks whether this event's response is being received by PG (but hasn't exited yet)
     * 
     * @return {@code true} if so
     */
    public boolean responseInProgress() {
        return (this.getState() == State.RESPONSE_RECV);
    }

    /**
     * Checks whether this event's request has made it to the service but the response has not entered PG.
     * 
     * @return {@code true} if so
     */
    public boolean awaitingTargetResponse() {
        return (this.getState() == ServiceInvokeEvent.State.REQUEST_SENT);
    }

    /**
     * @return true if the specified invocation event is in its final state
     */
    public boolean invocationComplete() {
        return (this.getState() == State.PUBLISHED);
    }

    /**
     * @return true if the specified event is in its initial state (hasn't been used)
     */
    public boolean notInUse() {
        return (this.getState() == State.LIMBO);
    }

    /**
     * @return the requestIn
     */
    public long getRequestInMillis() {
        return this.reqIn;
    }

    /**
     * Records the time in gmt the request enters the MEN
     * 
     * @param inMillis
     *        the incoming time in millis
     */
    public void setRequestInMillis(long inMillis) {
        // Each timestamp setter also moves the state, so setting times out of order can move it
        // backwards. For example, setRequestInMillis after setResponseOutMillis gives REQUEST_RECV
        // again. The time is still recorded after publication.
        this.reqIn = this.filterIncomingMillis(inMillis);
        this.setState(State.REQUEST_RECV);
    }

    /**
     * @return the requestOut
     */
    public long getRequestOutMillis() {
        return this.reqOut;
    }

    /**
     * Records the time in gmt the request leaves the MEN (goes to the service)
     * 
     * @param inMillis
     *        the incoming time in millis
     */
    public void setRequestOutMillis(long inMillis) {
        this.reqOut = this.filterIncomingMillis(inMillis);
        this.setState(State.REQUEST_SENT);
    }

    /**
     * @return the responseIn
     */
    public long getResponseInMillis() {
        return this.respIn;
    }

    /**
     * Records the time (gmt) the response enters the MEN (arriving from the service)
     * 
     * @param inMillis
     *        the incoming time in millis
     */
    public void setResponseInMillis(long inMillis) {
        this.respIn = this.filterIncomingMillis(inMillis);
        this.setState(State.RESPONSE_RECV);
    }

    /**
     * @return the responseOut
     */
    public long getResponseOutMillis() {
        return this.respOut;
    }

    /**
     * Records time (gmt) response leaves the MEN (sent back to the caller
     * 
     * @param inMillis the incoming time in millis
     */
    public void setResponseOutMillis(long inMillis) {
        this.respOut = this.filterIncomingMillis(inMillis);
        this.setState(State.RESPONSE_SENT);
    }

    /**
     * Gives the total (round trip) time at the Mediation Edge Node.
     * 
     * @return the elapsed time in millis (ms)
     */
    public long getTotalElapsedMillis() {
        return this.calcElapsedMillis(this.getRequestInMillis(), this.getResponseOutMillis());
    }

    /**
     * Gives the time between the request entering the MEN and subsequently exiting.
     * 
     * @return the elapsed time in millis (ms)
     */
    public long getRequestElapsedMillis() {
        return this.calcElapsedMillis(this.getRequestInMillis(), this.getRequestOutMillis());
    }

    /**
     * Calculates the time spent between MEN individual response parts. Entailing the time taken between the response
     * entering the MEN and subsequently exiting.
     * 
     * @return the elapsed time in millis (ms)
     */
    public long getResponseElapsedMillis() {
        return this.calcElapsedMillis(this.getResponseInMillis(), this.getResponseOutMillis());
    }

    /**
     * Gives the time taken in local (MEN-internal) processing.
     * 
     * @return the time in millis
     */
    public long getLocalProcessingElapsedMillis() {
        // Time spent in the service (request out to response in) is excluded. With times 1000,
        // 1005, 1015 and 1020 this gives 5 + 5 = 10 ms, while the total is 20 ms.
        long reqMillis = this.calcElapsedMillis(this.getRequestInMillis(), this.getRequestOutMillis());

        long respMillis = this.calcElapsedMillis(this.getResponseInMillis(), this.getResponseOutMillis());

        return reqMillis + respMillis;
    }

    /**
     * Sanity check, ensures that a potentially bogus millis value is replaced by the default if needed
     * 
     * @param inMillis value to check
     * @return the argument if it is positive, otherwise the default time (-1)
     */
    private long filterIncomingMillis(long inMillis) {
        // Zero or negative times are stored as -1, the unset marker that calcElapsedMillis checks.
        return (inMillis > 0 ? inMillis : DEFAULT_MILLIS);
    }

    /**
     * @param inStartMillis time in millis when this (sub)cycle started
     * @param inStopMillis time in millis when this (sub)cycle ended
     * @return difference in millis, or 0 (zero) if either argument is unset, or end is not after start.
     */
    private long calcElapsedMillis(long inStartMillis, long inStopMillis) {
        long returnMillis = 0;
        // A missing time, equal times or a stop before start all give 0, never a negative
        // duration; 1000 to 1000 gives 0.
        if ((inStartMillis != DEFAULT_MILLIS) && (inStopMillis != DEFAULT_MILLIS) && (inStartMillis < inStopMillis)) {
            returnMillis = inStopMillis - inStartMillis;
        }

        return returnMillis;
    }

    // DEBUG SUPPORT
    public String dump() {
        StringBuilder buff = new StringBuilder();
        dump(buff);
        return buff.toString();
    }

    private final static String NL = System.getProperty("line.separator");

    public void dump(StringBuilder inBuff) {
        // A null buffer is ignored. The raw id field is read, so unlike getInvocationId a dump
        // never generates an id.
        if (inBuff != null) {
            inBuff.append("Statistics for ");
            inBuff.append(this.serviceName);
            if (StringUtils.isNotEmpty(this.getOperationName())) {
                inBuff.append("#" + this.getOperationName());
            }
            inBuff.append(NL);
            inBuff.append("..consumer ");
            inBuff.append(this.getConsumer());
            inBuff.append(", id: ");
            inBuff.append(this.invocationId);
            inBuff.append(NL);
            inBuff.append(",source: ").append(this.getSourceName());
            inBuff.append(NL);
            inBuff.append(",username: ").append(this.getUsername());
            inBuff.append(NL);
            inBuff.append("..service fault? ");
            inBuff.append(String.valueOf(this.isServiceFault()));
            inBuff.append(", processing fault? ");
            inBuff.append(String.valueOf(this.isProcessingFault()));
            inBuff.append(", state ");
            inBuff.append(this.getState().toString());
            inBuff.append(NL);
            Exception fr = this.getFaultReason();
            if (fr == null) {
                inBuff.append("..fault reason: NONE");
            } else {
                inBuff.append("..fault reason; type: ");
                inBuff.append(fr.getClass().getName());
                inBuff.append(NL);
                inBuff.append(".....msg: ");
                inBuff.append(fr.getLocalizedMessage());
            }
            inBuff.append(NL);
            String fc = this.getFaultCode();
            if (fc == null) {
                inBuff.append("..fault code: NONE");
            } else {
                inBuff.append("..fault code: ");
                inBuff.append(fc);
            }
            inBuff.append(NL);
            String fm = this.getFaultMessage();
            if (fm == null) {
                inBuff.append("..fault message: NONE");
            } else {
                inBuff.append("..fault message: ");
                inBuff.append(fm);
            }
            inBuff.append(NL);
            String ft = this.getFaultStackTrace();
            if (ft == null) {
                inBuff.append("..fault stack trace: NONE");
            } else {
                inBuff.append("..fault stack trace: ");
                inBuff.append(ft);
            }
            inBuff.append(NL);
            inBuff.append("..request; in(");
            inBuff.append(String.valueOf(this.reqIn));
            inBuff.append("), out(");
            inBuff.append(String.valueOf(this.reqOut));
            inBuff.append(")");
            inBuff.append(NL);
            inBuff.append("..response; in(");
            inBuff.append(String.valueOf(this.respIn));
            inBuff.append("), out(");
            inBuff.append(String.valueOf(this.respOut));
            inBuff.append(")");
            inBuff.append(NL);
            inBuff.append("..request: ");
            inBuff.append(String.valueOf(this.getRequestElapsedMillis()));
            inBuff.append(", response: ");
            inBuff.append(String.valueOf(this.getResponseElapsedMillis()));
            inBuff.append(NL);
            inBuff.append("..local: ");
            inBuff.append(String.valueOf(this.getLocalProcessingElapsedMillis()));
            inBuff.append(", total: ");
            inBuff.append(String.valueOf(this.getTotalElapsedMillis()));
            inBuff.append(NL);
        }
    }

    /*
     * The wire format below has to be matched precisely by assembleEventString() and disassembleEventString().
     */

    private final static String FORMATTING_TEMPLATE = "%s|%s|%s|%s|%s|%s|%d|%d|%d|%d|%s|%s|%s|%s|";

    /**
     * This is a regular expression, so the pipe is escaped; a bare '|' would be alternation.
     */
    private final static String SCANNING_PATTERN = "\\|";

    /**
     * Marshals the core fields of this event into a single line.
     * 
     * @return pipe-delimited string containing event values
     */
    public String assembleEventString() {
        StringBuilder buff = new StringBuilder();
        Formatter fmtr = new Formatter(buff);

        String nameStr = nullToEmpty(this.getServiceName());
        String consStr = nullToEmpty(this.getConsumer());
        String idStr = nullToEmpty(this.getInvocationId());
        String svcFaultStr = String.valueOf(this.isServiceFault());
        String procFaultStr = String.valueOf(this.isProcessingFault());
        String stateStr = nullToEmpty(this.getState().toString());
        String fCodeStr = nullToEmpty(this.getFaultCode());
        String fMsgStr = nullToEmpty(this.getFaultMessage());
        String fReasonStr = nullToEmpty(this.getFaultReason());
        String fTraceStr = nullToEmpty(this.getFaultStackTrace());
        // Base64 keeps '|' out of the trace field, since stack trace text can hold any character.
        // disassembleEventString reverses this with decodeTrace.
        String codedTrace = encodeTrace(fTraceStr);

        // Fourteen fields in fixed order: service, consumer, id, service fault, processing fault,
        // state, the four timestamps, fault code, fault message, fault reason class name and
        // encoded trace, each followed by '|'. Only the trace is encoded, so the other text fields
        // must not contain '|' or every later field shifts on parsing. Unset timestamps are
        // written as -1.
        fmtr.format(FORMATTING_TEMPLATE, nameStr, consStr, idStr, svcFaultStr, procFaultStr, stateStr,
            this.getRequestInMillis(), this.getRequestOutMillis(), this.getResponseInMillis(), this
                .getResponseOutMillis(), fCodeStr, fMsgStr, fReasonStr, codedTrace);

        // The line separator ends each record after the trailing pipe. The parser reads only
        // fourteen tokens, so it never takes the separator as a field.
        return fmtr.toString() + NL;
    }

    /**
     * @param inStr
     * @return a new instance of {@code ServiceInvokeEvent} containing the details of the pipe-delimited argument
     */
    public static ServiceInvokeEvent disassembleEventString(String inStr) {
        ServiceInvokeEvent returnEvent = null;

        Scanner scanr = new Scanner(inStr);
        scanr.useDelimiter(SCANNING_PATTERN);

        if (scanr.hasNext()) {
            // Building the event runs reset, which draws a fresh invocation id from the UUID
            // generator. The id read two fields later replaces it.
            returnEvent = new ServiceInvokeEvent(scanr.next());
        } else {
            LOG_RES.logger().error("0201.9999", "..problem scanning service name: " + inStr);
        }

        if (scanr.hasNext()) {
            returnEvent.setConsumer(scanr.next());
        } else {
            LOG_RES.logger().error("0201.9999", "..problem scanning consumer name: " + inStr);
        }

        if (scanr.hasNext()) {
            returnEvent.setInvocationId(scanr.next());
        } else {
            LOG_RES.logger().error("0201.9999", "..problem scanning invoke id: " + inStr);
        }

        if (scanr.hasNext()) {
            // Boolean.valueOf yields true only for "true", ignoring case. Anything else, including
            // an empty field, reads as false.
            returnEvent.setServiceFault(Boolean.valueOf(scanr.next()));
        } else {
            LOG_RES.logger().error("0201.9999", "..problem scanning svc fault: " + inStr);
        }

        if (scanr.hasNext()) {
            returnEvent.setProcessingFault(Boolean.valueOf(scanr.next()));
        } else {
            LOG_RES.logger().error("0201.9999", "..problem scanning proc fault: " + inStr);
        }

        if (scanr.hasNext()) {
            String stateStr = scanr.next();
            // The state read here does not survive parsing. Each of the four millis setters below
            // moves the state again, so a line with all timestamps present ends as RESPONSE_SENT.
            // Only PUBLISHED sticks, because setState ignores changes after it. An unknown state
            // name makes State.valueOf throw, and this method does not catch it.
            returnEvent.setState(State.valueOf(stateStr));
        } else {
            LOG_RES.logger().error("0201.9999", "..problem scanning state: " + inStr);
        }

        // An unset time written as -1 passes back through filterIncomingMillis unchanged, and 0
        // becomes -1.
        if (scanr.hasNextLong()) {
            returnEvent.setRequestInMillis(scanr.nextLong());
        } else {
            LOG_RES.logger().error("0201.9999", "..problem scanning request in millis: " + inStr);
        }

        if (scanr.hasNextLong()) {
            returnEvent.setRequestOutMillis(scanr.nextLong());
        } else {
            LOG_RES.logger().error("0201.9999", "..problem scanning request out millis: " + inStr);
        }

        if (scanr.hasNextLong()) {
            returnEvent.setResponseInMillis(scanr.nextLong());
        } else {
            LOG_RES.logger().error("0201.9999", "..problem scanning response in millis: " + inStr);
        }

        if (scanr.hasNextLong()) {
            returnEvent.setResponseOutMillis(scanr.nextLong());
        } else {
            LOG_RES.logger().error("0201.9999", "..problem scanning response out millis: " + inStr);
        }

        if (scanr.hasNext()) {
            returnEvent.setFaultCode(scanr.next());
        } else {
            LOG_RES.logger().error("0201.9999", "..problem scanning fault code: " + inStr);
        }

        String faultMsg = null;
        if (scanr.hasNext()) {
            faultMsg = scanr.next();
            returnEvent.setFaultMessage(faultMsg);
        } else {
            LOG_RES.logger().error("0201.9999", "..problem scanning fault msg: " + inStr);
        }

        if (scanr.hasNext()) {
            String faultType = scanr.next();
            Exception fault = null;
            try {
                // The fault reason travels only as a class name and is rebuilt with the wire fault
                // message, so an empty message yields no reason. Any failure to rebuild leaves the
                // reason unset instead of aborting the parse.
                fault = createFault(faultType, faultMsg);
            } catch (Exception e) {
                // will just not create any
            }
            if (fault != null) {
                returnEvent.setFaultReason(fault);
            }
        } else {
            LOG_RES.logger().error("0201.9999", "..problem scanning fault trace: " + inStr);
        }

        // The trace is read after the fault reason for a reason. setFaultReason fills an empty
        // trace from the rebuilt exception's own local stack. Setting the decoded wire trace
        // afterwards replaces it.
        if (scanr.hasNext()) {
            String faultTrace = scanr.next();
            String decodedTrace = decodeTrace(faultTrace);
            returnEvent.setFaultStackTrace(decodedTrace);
        } else {
            LOG_RES.logger().error("0201.9999", "..problem scanning fault trace: " + inStr);
        }

        return returnEvent;
    }

    private static Exception createFault(String inType, String inMsg) {
        Exception returnExcept = null;
        // Both type and message must be non-empty. The named class needs a public constructor
        // taking one String and must be an Exception; otherwise the error is logged and null is
        // returned. Class.forName may run the named class's static initializers.
        if ((inType != null) && (inType.length() > 0) && (inMsg != null) && (inMsg.length() > 0)) {
            // create using reflection
            try {
                Class<?> clazz = Class.forName(inType);
                Class<?>[] paramTypes = { String.class };
                Constructor<?> ctor = clazz.getConstructor(paramTypes);
                returnExcept = (Exception) ctor.newInstance(inMsg);
            } catch (Exception e) {
                LOG_RES.logger().error("0201.9999", "Exception caught trying to create a fault:" + e.getLocalizedMessage(), e);
            }
        }
        return returnExcept;
    }

    private static String encodeTrace(String inTrace) {
        String returnStr = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run; if it did, null would be returned.
            byte[] rawBytes = inTrace.getBytes("UTF-8");
            byte[] encBytes = Base64.encode(rawBytes, false);
            returnStr = new String(encBytes, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            LOG_RES.logger()
                .error("0201.9999", "Exception caught trying to encode a trace:" + uee.getLocalizedMessage(), uee);

        }

        return returnStr;
    }

    private static String decodeTrace(String inTrace) {
        String returnStr = null;
        try {
            byte[] rawBytes = inTrace.getBytes("UTF-8");
            byte[] decBytes = Base64.decode(rawBytes);
            returnStr = new String(decBytes, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            LOG_RES.logger().error("0201.9999",
                "Exception caught trying to dencode a trace:" + uee.getLocalizedMessage(), uee);

        }

        return returnStr;
    }

    private static String nullToEmpty(String inStr) {
        return (inStr == null ? "" : inStr);
    }

    private static String nullToEmpty(Throwable inExcept) {
        // Only the class name is written. The message goes in its own field, and both are needed
        // to rebuild the reason.
        return (inExcept == null ? "" : inExcept.getClass().getName());
    }

    /**
     * Creates a human-readable stack trace from the supplied trace elements
     * 
     * @param inTrace
     * @return a formatted stack trace suitable for use in printing
     */
    public static String traceToString(StackTraceElement[] inTrace) {
        StringBuilder buff = new StringBuilder();
        if (inTrace != null) {
            for (StackTraceElement nextEl : inTrace) {
                // Frames are joined with " at " and no line breaks, so two frames give " at
                // A.f(A.java:3) at B.g(B.java:7)". A null array gives an empty string, not null.
                buff.append(" at ");
                buff.append(nextEl);
            }
        }
        return buff.toString();
    }

    /**
     * Derive a string representation from UUID factory.
     * 
     * @return a newly generated unique id string
     */
    private String generateIdString() {
        IUuidStringGenerator generator = getUuidGenerator();
        return generator.generate();
    }

    /**
     * Retrieves the UUID generator object in use.
     * 
     * @return the current generator used by this class.
     */
    private IUuidStringGenerator getUuidGenerator() {
        // The generator is looked up once per instance and, being transient, again after
        // deserialization. When the "UuidGenerator" bean is missing, an error is logged and
        // JavaUuidStringGenerator is used, so ids are still produced.
        if (this.idGen == null) {
            final String beanName = "UuidGenerator";
            this.idGen = (IUuidStringGenerator) ConfigUtil.getInstance().getBean(beanName);
            if (this.idGen == null) {
                // OK, for testing, bean is disabled, as intended, or no PG config file.
                LOG_RES.logger().error("0201.0046", new Object[] { beanName });
                this.idGen = new JavaUuidStringGenerator();
            }
        }
        assert (this.idGen != null);
        return this.idGen;
    }

}
