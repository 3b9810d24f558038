/*
 * Event for a policy violation seen on a service invocation; its alert type is fixed, and only the
 * alert source can be set.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

public class PolicyViolationEvent extends DCEvent {
    private static final long serialVersionUID = 1L;
    protected String _alertSource = null;
    public PolicyViolationEvent(ServiceInvokeEvent sie) { super(sie); }
    
    @Override
    public EventType getEventType() { return EventType.PolicyViolation; }
    /**
     * Constant value, so this event has no alert-type setter.
     */
    public AlertType getAlertType() { return AlertType.PolicyViolation; }

    
    public String getAlertSource() { return _alertSource; }

    
    public void setAlertSource(String inSource) { _alertSource = inSource; }
}
