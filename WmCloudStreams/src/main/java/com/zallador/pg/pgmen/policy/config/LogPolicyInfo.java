package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.events.EventType;

/** A policy that logs each invocation (transaction events) to its destinations. */
public class LogPolicyInfo extends PolicyInfo {
    private static final long serialVersionUID = 1L;
    public LogPolicyInfo(String inName, String inServiceName) {
        super(inName, inServiceName, PolicyType.Transaction);
    }
    @Override
    public boolean isEventTypeSupported(EventType inType) { return inType == EventType.Transactional; }
}
