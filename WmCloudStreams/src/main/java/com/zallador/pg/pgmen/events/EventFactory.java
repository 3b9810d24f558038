/*
 * Maps an event type to an event built from an accumulator; only Monitor and PerformanceData are
 * supported.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.collectors.Accumulator;

/**
 * Creates the event an accumulator reports for an event type.
 */
public class EventFactory {
    private static final EventFactory _me = new EventFactory();

    public static EventFactory inst() { return _me; }

    public DCEvent createEvent(Accumulator inAcc, EventType inType) {
        switch (inType) {
            case Monitor: return new MonitorEvent(inAcc);
            case PerformanceData: return new PerfDataEvent(inAcc);
            // Any other type, Transactional or Error for example, throws; a null type throws
            // NullPointerException at the switch.
            default: throw new IllegalArgumentException("No accumulator event of type " + inType);
        }
    }
}
