package com.zallador.pg.pgmen.util;

import java.io.Serializable;

/**
 * A time range in epoch milliseconds. new DateRange() starts now; new DateRange(false) starts
 * unset (0) until start() is called. The stop time is 0 until stop() is called.
 */
public class DateRange implements Serializable {
    private static final long serialVersionUID = 1L;
    protected long _start = 0;
    protected long _stop = 0;

    public DateRange() {
        this(true);
    }

    public DateRange(boolean inStartNow) {
        if (inStartNow)
            start();
    }

    public DateRange(long inStart, long inStop) {
        _start = inStart;
        _stop = inStop;
    }

    public long now() { return System.currentTimeMillis(); }
    public void start() { _start = now(); }
    public void stop() { _stop = now(); }
    public long getStart() { return _start; }
    public long getStop() { return _stop; }
    public void setStart(long inMillis) { _start = inMillis; }
    public void setStop(long inMillis) { _stop = inMillis; }

    @Override
    public String toString() { return "[" + _start + ".." + _stop + "]"; }
}
