package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.events.EventType;

/** The performance-data policy of a service: reports its metrics each interval. */
public class PerformancePolicyInfo extends PolicyInfo {
    private static final long serialVersionUID = 1L;
    public PerformancePolicyInfo(String inName, String inServiceName, PolicyType inType) {
        super(inName, inServiceName, inType);
    }
    @Override
    public boolean isEventTypeSupported(EventType inType) { return inType == EventType.PerformanceData; }
}
