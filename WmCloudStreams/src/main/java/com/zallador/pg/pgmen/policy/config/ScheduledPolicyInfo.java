/*
 * Pairs a policy info with the schedule it runs on and a flag that marks the event as aggregated;
 * all three fields are fixed at construction.
 */
package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.Schedule;

/** A policy with the schedule its aggregated events are evaluated on. */
public class ScheduledPolicyInfo {
    protected final IPolicyInfo _info;
    protected final Schedule _schedule;
    /**
     * Set by the caller and passed through unchanged, since this class has no setter for it.
     */
    protected final boolean _aggregated;

    public ScheduledPolicyInfo(IPolicyInfo inInfo, Schedule inSchedule, boolean inAggregated) {
        _info = inInfo;
        _schedule = inSchedule;
        _aggregated = inAggregated;
    }

    public IPolicyInfo getPolicyInfo() { return _info; }
    public Schedule getSchedule() { return _schedule; }
    public boolean isAggregatedEvent() { return _aggregated; }
}
