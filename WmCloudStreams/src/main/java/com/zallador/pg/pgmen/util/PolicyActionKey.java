/*
 * A value key naming a scheduled policy action by policy name, policy type, service name and
 * collection key. All fields are final, so equals and hashCode stay stable for a key stored in a
 * hash map. Unlike MacMapHashkey it has no interval, so one key stands for the action across all
 * intervals.
 */
package com.zallador.pg.pgmen.util;

import com.zallador.pg.pgmen.PolicyType;
import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a scheduled policy action: policy name and type, service name and collection key.
 */
public class PolicyActionKey implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final String _policyName;
    protected final PolicyType _type;
    protected final String _serviceName;
    protected final String _collectionKey;

    public PolicyActionKey(String inPolicyName, PolicyType inType, String inServiceName, String inCollectionKey) {
        _policyName = inPolicyName;
        _type = inType;
        _serviceName = inServiceName;
        _collectionKey = inCollectionKey;
    }

    public String getPolicyName() { return _policyName; }
    public PolicyType getType() { return _type; }
    public String getServiceName() { return _serviceName; }
    public String getCollectionKey() { return _collectionKey; }

    @Override
    public boolean equals(Object inObj) {
        if (!(inObj instanceof PolicyActionKey)) return false;
        PolicyActionKey o = (PolicyActionKey) inObj;
        // Null-safe comparison of all four fields, with the type compared by identity, so two keys
        // with null names are equal.
        return Objects.equals(_policyName, o._policyName) && _type == o._type
            && Objects.equals(_serviceName, o._serviceName) && Objects.equals(_collectionKey, o._collectionKey);
    }

    /**
     * Hashes exactly the fields equals compares.
     */
    @Override
    public int hashCode() { return Objects.hash(_policyName, _type, _serviceName, _collectionKey); }

    @Override
    public String toString() { return _policyName + ":" + _type + ":" + _serviceName + ":" + _collectionKey; }
}
