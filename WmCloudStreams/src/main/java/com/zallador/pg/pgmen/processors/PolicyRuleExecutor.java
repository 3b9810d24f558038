package com.zallador.pg.pgmen.processors;

import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.policy.config.PolicyRuleConfig;
import com.zallador.pg.pgmen.policy.config.PolicyRulesConfig;

/**
 * Evaluates the rules of a conditional policy against a rule context; evaluate returns true when
 * the policy is breached. A policy without rules is never breached.
 */
public class PolicyRuleExecutor {
    protected final ConditionalPolicyInfo _info;
    protected final PolicyRuleContext _context;

    public PolicyRuleExecutor(ConditionalPolicyInfo inInfo, PolicyRuleContext inContext) {
        _info = inInfo;
        _context = inContext;
    }

    public boolean evaluate() {
        PolicyRulesConfig rules = _info.getRules();
        if (rules == null || rules.getRuleset() == null || rules.getRuleset().isEmpty())
            return false;
        boolean all = rules.isMatchAll();
        for (PolicyRuleConfig rule : rules.getRuleset()) {
            boolean met = rule.isMet(_context.getValue(rule.getAttribute()));
            if (all && !met) return false;
            if (!all && met) return true;
        }
        return all;
    }
}
