package com.zallador.pg.pgmen.collectors;

/**
 * The state of the service one invocation saw: whether it was up, and when.
 */
public class Stat {
    protected boolean _serviceUp = true;
    protected long _timestamp = 0;

    public boolean isServiceUp() { return _serviceUp; }
    public void setServiceUp(boolean inUp) { _serviceUp = inUp; }
    public long getTimestamp() { return _timestamp; }
    public void setTimestamp(long inMillis) { _timestamp = inMillis; }

    void reset() {
        _serviceUp = true;
        _timestamp = 0;
    }
}
