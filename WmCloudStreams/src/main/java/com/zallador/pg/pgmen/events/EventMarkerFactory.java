/*
 * Builds event markers from the local member name and the interval manager's current tick, plus a
 * service name and either a policy name or an event mnemonic.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.policy.IntervalManager;
import java.net.InetAddress;

/**
 * Creates event markers stamped with the local cluster member and the current interval.
 */
public class EventMarkerFactory {
    private static EventMarkerFactory _me = null;
    protected boolean _enabled = true;

    public static synchronized EventMarkerFactory inst() {
        if (_me == null)
            _me = new EventMarkerFactory();
        return _me;
    }

    public boolean isEventMarkerEnabled() { return _enabled; }
    public void setEventMarkerEnabled(boolean inFlag) { _enabled = inFlag; }

    public EventMarker createMarker(IPolicyInfo inInfo) {
        // The policy's name becomes the runtime policy name; for example, member node1, tick 5,
        // service OrderService and policy P1 print as node1/5/OrderService/P1.
        return new EventMarker(localMember(), currentTick(), inInfo.getServiceName(), inInfo.getName());
    }

    public EventMarker createMarker(String inServiceName, String inMne) {
        // Callers pass a mnemonic here, such as EventType.Error's "ERR", in place of a policy
        // name.
        return new EventMarker(localMember(), currentTick(), inServiceName, inMne);
    }

    /** The cluster member name, or the host name when there is no cache cluster. */
    protected String localMember() {
        try {
            return CacheManager.inst().getLocalMemberName();
        } catch (Throwable t) {
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                return "localhost";
            }
        }
    }

    protected int currentTick() {
        return IntervalManager.inst().getCurrentInterval();
    }
}
