/*
 * Holds the configuration of one policy on a service: its name, report name, type, scope, service
 * name and key, whether evaluation and reporting run asynchronously, and a map of destination
 * configs. The constructor sets name, service and type, and every other field starts at a default
 * until a setter changes it. Identity, meaning equality, hash and string form, depends only on
 * name, type and service name, so two infos that differ in any other setting still count as the
 * same policy.
 */
package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.events.EventType;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A policy of a service: its name, type, scope and destinations (one per destination type).
 * Two policy infos are equal when name, type and service name are.
 */
public class PolicyInfo implements IPolicyInfo {
    private static final long serialVersionUID = 1L;
    protected String _name;
    protected String _serviceName;
    protected String _serviceKey;
    protected String _reportName;
    protected PolicyType _policyType;
    /**
     * New policies apply to the whole service unless setScope changes this.
     */
    protected PolicyScope _scope = PolicyScope.Service;
    /**
     * Evaluation and reporting both default to asynchronous.
     */
    protected boolean _evalAsync = true;
    protected boolean _reportAsync = true;
    /**
     * A LinkedHashMap keeps destinations in the order their types were first added, so callers
     * that iterate see a stable order.
     */
    protected Map<DestinationConfigType, DestinationConfig> _destConfigs =
        new LinkedHashMap<DestinationConfigType, DestinationConfig>();

    public PolicyInfo(String inName, String inServiceName, PolicyType inType) {
        _name = inName;
        _serviceName = inServiceName;
        _policyType = inType;
        // The report name starts out equal to the policy name and only diverges through
        // setReportName.
        _reportName = inName;
    }

    /**
     * Returns the live map, so changes a caller makes through it alter this policy.
     */
    public Map<DestinationConfigType, DestinationConfig> getDestinationConfigs() { return _destConfigs; }
    /**
     * The key comes from the config itself, so a second config of the same destination type
     * replaces the first but keeps its place in the order; a null config throws
     * NullPointerException.
     */
    public void setDestinationConfig(DestinationConfig inCfg) { _destConfigs.put(inCfg.getDestinationType(), inCfg); }

    @Override public PolicyType getPolicyType() { return _policyType; }
    @Override public void setPolicyType(PolicyType inType) { _policyType = inType; }
    @Override public String getName() { return _name; }
    @Override public void setName(String inName) { _name = inName; }
    @Override public String getReportName() { return _reportName; }
    @Override public void setReportName(String inName) { _reportName = inName; }
    @Override public String getServiceName() { return _serviceName; }
    @Override public void setServiceName(String inName) { _serviceName = inName; }
    @Override public String getServiceKey() { return _serviceKey; }
    @Override public void setServiceKey(String inKey) { _serviceKey = inKey; }
    @Override public PolicyScope getScope() { return _scope; }
    @Override public void setScope(PolicyScope inScope) { _scope = inScope; }
    @Override public boolean isEvaluationAsynchronous() { return _evalAsync; }
    @Override public void setEvaluationAsynchronous(boolean inAsync) { _evalAsync = inAsync; }
    @Override public boolean isReportingAsynchronous() { return _reportAsync; }
    @Override public void setReportingAsynchronous(boolean inAsync) { _reportAsync = inAsync; }
    /**
     * A policy with no type yet is never treated as aggregate.
     */
    @Override public boolean isAggregatePolicy() { return _policyType != null && _policyType.isAggregatePolicy(); }
    /**
     * Returns false for every instance of this class.
     */
    @Override public boolean evaluatePolicyImmediately() { return false; }
    /**
     * Accepts every event type, whatever its value.
     */
    @Override public boolean isEventTypeSupported(EventType inType) { return true; }

    @Override
    public boolean equals(Object inObj) {
        // Null and non-PolicyInfo objects are unequal; because the check is instanceof, a subclass
        // instance can equal a plain PolicyInfo.
        if (!(inObj instanceof PolicyInfo)) return false;
        PolicyInfo other = (PolicyInfo) inObj;
        // Service key, report name, scope, async flags and destinations are ignored, so two infos
        // that differ only there are equal.
        return Objects.equals(_name, other._name) && _policyType == other._policyType
            && Objects.equals(_serviceName, other._serviceName);
    }

    /**
     * Hashes the same three fields that equals compares, which keeps hash-based collections
     * consistent.
     */
    @Override
    public int hashCode() { return Objects.hash(_name, _policyType, _serviceName); }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + _name + "," + _policyType + "," + _serviceName + "]"; }
}
