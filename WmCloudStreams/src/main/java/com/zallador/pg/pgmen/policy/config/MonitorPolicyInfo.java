/*
 * A conditional, alerting policy of type MonitorAlert that holds its alert settings, rule set and
 * rejection code, and supports only monitor events.
 */
package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.events.EventType;

/** A monitor policy: alerts when its rules are breached, for all consumers. */
public class MonitorPolicyInfo extends PolicyInfo implements ConditionalPolicyInfo, AlertedPolicyInfo {
    private static final long serialVersionUID = 1L;
    /**
     * Null until set; PolicyConfigFactory always sets one when it builds a monitor policy.
     */
    protected AlertConfig _alert = null;
    protected PolicyRulesConfig _rules = new PolicyRulesConfig();
    /**
     * Null unless set; PolicyEnforcer copies it into the rejection details as the failure code.
     */
    protected String _rejectionCode = null;

    public MonitorPolicyInfo(String inName, String inServiceName) {
        super(inName, inServiceName, PolicyType.MonitorAlert);
    }

    @Override public AlertConfig getAlertConfig() { return _alert; }
    @Override public void setAlertConfig(AlertConfig inCfg) { _alert = inCfg; }
    @Override public PolicyRulesConfig getRules() { return _rules; }
    @Override public void setRules(PolicyRulesConfig inRules) { _rules = inRules; }
    @Override public String getRejectionCode() { return _rejectionCode; }
    @Override public void setRejectionCode(String inCode) { _rejectionCode = inCode; }
    /**
     * Immediate evaluation requires rules to be present and not marked for evaluation at the
     * interval end; null rules give false.
     */
    @Override public boolean evaluatePolicyImmediately() { return _rules != null && !_rules.mustEvaluateAtIntervalEnd(); }
    @Override public boolean isEventTypeSupported(EventType inType) { return inType == EventType.Monitor; }
}
