package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

/**
 * Event for a service invocation that ended in a fault; the error source names where it failed.
 */
public class ErrorEvent extends DCEvent {
    private static final long serialVersionUID = 1L;
    protected String _errorSource;

    /** Timestamp is the request time when positive, otherwise the creation time. */
    public ErrorEvent(ServiceInvokeEvent sie) {
        super(sie);
        if (sie != null && sie.getRequestInMillis() > 0)
            _timestamp.setTimeInMillis(sie.getRequestInMillis());
    }

    @Override
    public EventType getEventType() { return EventType.Error; }
    public String getErrorSource() { return _errorSource; }
    public void setErrorSource(String inSource) { _errorSource = inSource; }
}
