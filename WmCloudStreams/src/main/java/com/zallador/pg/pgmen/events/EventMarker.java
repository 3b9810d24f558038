package com.zallador.pg.pgmen.events;

import java.io.Serializable;

/**
 * Identifies where and when an event was raised: cluster member, interval tick, service and the
 * runtime policy (or event mnemonic) that raised it.
 */
public class EventMarker implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final String _clusterMember;
    protected final int _cycleTick;
    protected final String _serviceName;
    protected final String _runtimePolicyName;

    public EventMarker(String inMember, int inTick, String inServiceName, String inPolicyName) {
        _clusterMember = inMember;
        _cycleTick = inTick;
        _serviceName = inServiceName;
        _runtimePolicyName = inPolicyName;
    }

    public String getClusterMember() { return _clusterMember; }
    public int getCycleTick() { return _cycleTick; }
    public String getServiceName() { return _serviceName; }
    public String getRuntimePolicyName() { return _runtimePolicyName; }

    @Override
    public String toString() {
        return _clusterMember + "/" + _cycleTick + "/" + _serviceName + "/" + _runtimePolicyName;
    }
}
