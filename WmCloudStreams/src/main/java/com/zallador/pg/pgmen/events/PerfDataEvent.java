/*
 * Performance-data event that keeps a reference to the accumulator it was built from, so consumers
 * can read the collected figures through getAccumulator.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.collectors.Accumulator;

public class PerfDataEvent extends DCEvent {
    private static final long serialVersionUID = 1L;
    protected Accumulator _acc = null;
    @Override
    public EventType getEventType() { return EventType.PerformanceData; }
    public PerfDataEvent(Accumulator acc) {
        super(acc);
        _acc = acc;
    }
    public Accumulator getAccumulator() { return _acc; }
    @Override
    protected void init(Accumulator acc) { super.init(acc); }
}
