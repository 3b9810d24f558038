/*
 * Turns one service invocation into a transaction event for a log policy. It copies the service
 * key, the captured request and response strings and the total data size onto the event, adds an
 * event marker only when markers are enabled, and then publishes the event for the policy.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.EventMarkerFactory;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.TransactionEvent;
import com.zallador.pg.pgmen.policy.config.LogPolicyInfo;

/**
 * Publishes a transaction event for one invocation to the destinations of a log policy, with the
 * request and response payloads for the formatters that include them.
 */
public class LogInvocationProcessor extends DCProcessor {
    protected final LogPolicyInfo _info;
    protected final ServiceInvokeEvent _sie;
    protected final String _request;
    protected final String _response;

    public LogInvocationProcessor(LogPolicyInfo inInfo, ServiceInvokeEvent inSie, String inRequest, String inResponse) {
        _info = inInfo;
        _sie = inSie;
        _request = inRequest;
        _response = inResponse;
    }

    @Override
    protected void exec() throws Exception {
        TransactionEvent evt = new TransactionEvent(_sie);
        evt.setServiceKey(_info.getServiceKey());
        evt.setRequestPayload(_request);
        evt.setResponsePayload(_response);
        // The size is taken from the invocation event, not computed from the two payload strings.
        evt.setTotalDataSize(_sie.getTotalDataSize());
        // The marker is built from the service name and the Transactional event mnemonic, and is
        // skipped entirely when markers are off.
        if (EventMarkerFactory.inst().isEventMarkerEnabled())
            evt.setEventMarker(EventMarkerFactory.inst().createMarker(_sie.getServiceName(), EventType.Transactional.getMne()));
        EventPublisher.inst().publish(evt, _info);
    }
}
