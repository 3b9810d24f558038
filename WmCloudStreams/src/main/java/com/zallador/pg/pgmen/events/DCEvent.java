/*
 * Holds the fields every published event shares and fills them from one of two sources. A service
 * invocation supplies service, operation, collection key, session, consumer, source, user and
 * client details. An accumulator supplies only service name, collection key and its client
 * details. Subclasses name their type through getEventType, which publishers match against
 * formatter types, and every field can still be set afterwards.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.collectors.Accumulator;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the data-collection events: the service, consumer and session a service invocation or an
 * accumulator reports, with the event time and an optional event marker.
 */
public abstract class DCEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    protected static final PGLoggingResources LOG_RES =
        new PGLoggingResources(DCEvent.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);

    /**
     * Set when the object is built, so an event's time is its creation time unless a subclass or
     * caller replaces it.
     */
    protected Calendar _timestamp = Calendar.getInstance();
    protected String _serviceName;
    protected String _operationName;
    protected String _serviceKey;
    protected String _collectionKey;
    protected String _sessionId;
    protected String _consumerId;
    protected String _consumerIP;
    protected String _description;
    protected String _eventSource;
    protected String _eventUsername;
    /**
     * A set, so client details that are equal by equals and hashCode are kept once; it starts
     * empty rather than null.
     */
    protected Set<ClientDetails> _clientDetails = new HashSet<ClientDetails>();
    protected EventMarker _eventMarker;

    /**
     * Leaves every field except the timestamp and client-detail set null, for events tied to
     * neither an invocation nor an accumulator.
     */
    protected DCEvent() {
    }

    /** Copies service, consumer and session from one service invocation. */
    public DCEvent(ServiceInvokeEvent sie) {
        // A null invocation yields an event with only the timestamp and an empty client-detail
        // set.
        if (sie != null) {
            _serviceName = sie.getServiceName();
            _operationName = sie.getOperationName();
            _collectionKey = sie.getCollectionKey();
            _sessionId = sie.getSessionId();
            _consumerId = sie.getConsumer();
            _consumerIP = sie.getConsumerIP();
            _eventSource = sie.getSourceName();
            _eventUsername = sie.getUsername();
            if (sie.getClientDetails() != null)
                _clientDetails.add(sie.getClientDetails());
        }
    }

    /** Builds the event for the interval an accumulator collected. */
    public DCEvent(Accumulator acc) {
        init(acc);
    }

    /**
     * A null accumulator leaves the fields untouched; operation, session and consumer are never
     * set on this path.
     */
    protected void init(Accumulator acc) {
        if (acc != null) {
            _serviceName = acc.getServiceName();
            _collectionKey = acc.getCollectionKey();
            if (acc.getClientDetails() != null)
                _clientDetails.addAll(acc.getClientDetails());
        }
    }

    /**
     * EventPublisher matches this value against each formatter's event type, so a wrong value
     * means no formatter runs for the event.
     */
    public abstract EventType getEventType();

    public Calendar getTimestamp() { return _timestamp; }
    public void setTimestamp(Calendar inTime) { _timestamp = inTime; }
    public String getServiceName() { return _serviceName; }
    public void setServiceName(String inName) { _serviceName = inName; }
    public String getOperationName() { return _operationName; }
    public void setOperationName(String inName) { _operationName = inName; }
    public String getServiceKey() { return _serviceKey; }
    public void setServiceKey(String inKey) { _serviceKey = inKey; }
    public String getCollectionKey() { return _collectionKey; }
    public void setCollectionKey(String inKey) { _collectionKey = inKey; }
    public String getSessionId() { return _sessionId; }
    public void setSessionId(String inId) { _sessionId = inId; }
    public String getConsumerId() { return _consumerId; }
    public void setConsumerId(String inId) { _consumerId = inId; }
    public String getConsumerIP() { return _consumerIP; }
    public void setConsumerIP(String inIP) { _consumerIP = inIP; }
    public String getDescription() { return _description; }
    public void setDescription(String inDesc) { _description = inDesc; }
    public String getEventSource() { return _eventSource; }
    public void setEventSource(String inSource) { _eventSource = inSource; }
    public String getEventUsername() { return _eventUsername; }
    public void setEventUsername(String inUser) { _eventUsername = inUser; }
    /**
     * Returns the live set, so a caller that adds to it changes this event.
     */
    public Set<ClientDetails> getClientDetails() { return _clientDetails; }
    public EventMarker getEventMarker() { return _eventMarker; }
    public void setEventMarker(EventMarker inMarker) { _eventMarker = inMarker; }
}
