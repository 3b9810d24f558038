/*
 * Holds two ordered lists of enforcers for a service and checks a request against one of them. It
 * stops at the first enforcer that refuses and keeps that enforcer's rejection details until the
 * next check. Enforcers are only appended, so the order they are added in is the order they are
 * asked in.
 */
package com.zallador.pg.pgmen.policy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The policy enforcers protecting one service. requestCanProceed() asks the enforcers that apply
 * to every request; requestCanProceed(consumer) asks those that apply per consumer. The first
 * rejection is kept.
 */
public class ServiceInvokeGateway {
    protected final String _serviceName;
    protected final List<IPolicyEnforcer> _enforcers = new ArrayList<IPolicyEnforcer>();
    protected final List<IPolicyEnforcer> _consumerEnforcers = new ArrayList<IPolicyEnforcer>();
    /**
     * Cleared at the start of each check, so it reflects only the latest call on either list.
     */
    protected RejectionDetails _rejection = null;

    public ServiceInvokeGateway(String inServiceName) {
        _serviceName = inServiceName;
    }

    public String getServiceName() { return _serviceName; }
    public void addEnforcer(IPolicyEnforcer inEnforcer) { _enforcers.add(inEnforcer); }
    public void addEnforcerForConsumers(IPolicyEnforcer inEnforcer) { _consumerEnforcers.add(inEnforcer); }
    /**
     * Returns the list itself, so a caller's changes alter what is checked.
     */
    public Collection<IPolicyEnforcer> getEnforcers() { return _enforcers; }
    public Collection<IPolicyEnforcer> getEnforcersForConsumers() { return _consumerEnforcers; }
    public RejectionDetails getRejectionDetails() { return _rejection; }

    public boolean requestCanProceed() {
        // General enforcers are asked with a null consumer.
        return check(_enforcers, null);
    }

    public boolean requestCanProceed(String inConsumer) {
        return check(_consumerEnforcers, inConsumer);
    }

    protected boolean check(List<IPolicyEnforcer> inEnforcers, String inConsumer) {
        _rejection = null;
        // An empty list skips the loop and the request proceeds. Once one enforcer refuses, later
        // ones are not asked: with A, B and C where B refuses, C is never called.
        for (IPolicyEnforcer enforcer : inEnforcers) {
            if (!enforcer.requestCanProceed(inConsumer)) {
                _rejection = enforcer.getRejectionDetails();
                return false;
            }
        }
        return true;
    }
}
