package com.zallador.pg.pgmen.util;

import com.zallador.pg.pgmen.PolicyType;
import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a metric accumulator: the policy action plus the interval the accumulator collects.
 * The key of the current interval is active; keys of earlier intervals are inactive. Equality
 * ignores the active flag, so an inactive key finds the accumulator stored under its active form.
 */
public class MacMapHashkey implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final String _policyName;
    protected final PolicyType _type;
    protected final String _serviceName;
    protected final String _collectionKey;
    protected final int _interval;
    protected final boolean _active;

    public MacMapHashkey(String inPolicyName, PolicyType inType, String inServiceName,
                         String inCollectionKey, int inInterval, boolean inActive) {
        _policyName = inPolicyName;
        _type = inType;
        _serviceName = inServiceName;
        _collectionKey = inCollectionKey;
        _interval = inInterval;
        _active = inActive;
    }

    /** The inactive key of the interval before the given key's, or null for a null key. */
    public static MacMapHashkey getPreviousInactiveKey(MacMapHashkey inKey) {
        if (inKey == null)
            return null;
        return new MacMapHashkey(inKey._policyName, inKey._type, inKey._serviceName, inKey._collectionKey,
                                 inKey._interval - 1, false);
    }

    /** The active key of the next interval. */
    public MacMapHashkey next() {
        return new MacMapHashkey(_policyName, _type, _serviceName, _collectionKey, _interval + 1, true);
    }

    public String getPolicyName() { return _policyName; }
    public PolicyType getType() { return _type; }
    public String getServiceName() { return _serviceName; }
    public String getCollectionKey() { return _collectionKey; }
    public int getInterval() { return _interval; }
    public boolean isActiveKey() { return _active; }

    @Override
    public boolean equals(Object inObj) {
        if (!(inObj instanceof MacMapHashkey)) return false;
        MacMapHashkey o = (MacMapHashkey) inObj;
        return _interval == o._interval && Objects.equals(_policyName, o._policyName) && _type == o._type
            && Objects.equals(_serviceName, o._serviceName) && Objects.equals(_collectionKey, o._collectionKey);
    }

    @Override
    public int hashCode() { return Objects.hash(_policyName, _type, _serviceName, _collectionKey, _interval); }

    @Override
    public String toString() {
        return _policyName + ":" + _type + ":" + _serviceName + ":" + _collectionKey + "#" + _interval + (_active ? "A" : "I");
    }
}
