package com.zallador.pg.pgmen.policy.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of a conditional policy; the policy is breached when all rules are met (or any, when
 * matchAll is false). Rules evaluated at interval end are not checked on each invocation.
 */
public class PolicyRulesConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    protected List<PolicyRuleConfig> _ruleset = new ArrayList<PolicyRuleConfig>();
    protected boolean _evaluateAtIntervalEnd = true;
    protected boolean _matchAll = true;

    public List<PolicyRuleConfig> getRuleset() { return _ruleset; }
    public void setRuleset(List<PolicyRuleConfig> inRules) { _ruleset = inRules; }
    public boolean mustEvaluateAtIntervalEnd() { return _evaluateAtIntervalEnd; }
    public void setEvaluateAtIntervalEnd(boolean inFlag) { _evaluateAtIntervalEnd = inFlag; }
    public boolean isMatchAll() { return _matchAll; }
    public void setMatchAll(boolean inFlag) { _matchAll = inFlag; }
}
