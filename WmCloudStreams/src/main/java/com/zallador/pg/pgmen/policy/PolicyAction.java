package com.zallador.pg.pgmen.policy;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import java.io.Serializable;

/**
 * A scheduled action of a policy for one collection key: it is evaluated every
 * tickIntervalFrequency ticks, and each evaluation moves its accumulator key to the next interval.
 * Without a collection key the service name is used.
 */
public class PolicyAction implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final String _policyName;
    protected final PolicyType _policyType;
    protected final String _serviceName;
    protected final String _collectionKey;
    protected int _tickIntervalFrequency = 1;
    protected MacMapHashkey _macHashKey;

    public PolicyAction(IPolicyInfo inInfo, String inCollectionKey) {
        _policyName = inInfo.getName();
        _policyType = inInfo.getPolicyType();
        _serviceName = inInfo.getServiceName();
        _collectionKey = (inCollectionKey == null || inCollectionKey.isEmpty()) ? _serviceName : inCollectionKey;
        _macHashKey = new MacMapHashkey(_policyName, _policyType, _serviceName, _collectionKey, 0, true);
    }

    public PolicyAction(PolicyAction inOther) {
        _policyName = inOther._policyName;
        _policyType = inOther._policyType;
        _serviceName = inOther._serviceName;
        _collectionKey = inOther._collectionKey;
        _tickIntervalFrequency = inOther._tickIntervalFrequency;
        _macHashKey = inOther._macHashKey;
    }

    /** Moves the accumulator key to the next interval and returns the new key. */
    public MacMapHashkey bumpMACHashkey() {
        _macHashKey = _macHashKey.next();
        return _macHashKey;
    }

    public PolicyActionKey getIncCacheKey() {
        return new PolicyActionKey(_policyName, _policyType, _serviceName, _collectionKey);
    }

    public MacMapHashkey getMacHashKey() { return _macHashKey; }
    public String getPolicyName() { return _policyName; }
    public PolicyType getPolicyType() { return _policyType; }
    public String getServiceName() { return _serviceName; }
    public String getCollectionKey() { return _collectionKey; }
    public int getTickIntervalFrequency() { return _tickIntervalFrequency; }
    public void setTickIntervalFrequency(int inFreq) { _tickIntervalFrequency = inFreq; }

    @Override
    public String toString() { return "PolicyAction[" + getIncCacheKey() + ", " + _macHashKey + ", every " + _tickIntervalFrequency + "]"; }
}
