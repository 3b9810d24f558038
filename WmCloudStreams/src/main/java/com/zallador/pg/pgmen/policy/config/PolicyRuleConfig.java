package com.zallador.pg.pgmen.policy.config;

import java.io.Serializable;

/**
 * One rule of a conditional policy: a metric, a comparison operator (&lt;, &lt;=, &gt;, &gt;=, ==, !=) and
 * a value. The rule is met when the metric compares true against the value.
 */
public class PolicyRuleConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    protected String _attribute;
    protected String _operator = ">";
    protected double _value;

    public PolicyRuleConfig() {
    }

    public PolicyRuleConfig(String inAttribute, String inOperator, double inValue) {
        _attribute = inAttribute;
        _operator = inOperator;
        _value = inValue;
    }

    public String getAttribute() { return _attribute; }
    public void setAttribute(String inAttr) { _attribute = inAttr; }
    public String getOperator() { return _operator; }
    public void setOperator(String inOp) { _operator = inOp; }
    public double getValue() { return _value; }
    public void setValue(double inValue) { _value = inValue; }

    public String getExpression() {
        return _attribute + " " + _operator + " " + _value;
    }

    /** Compares a metric value against this rule. */
    public boolean isMet(double inMetric) {
        switch (_operator) {
            case "<": return inMetric < _value;
            case "<=": return inMetric <= _value;
            case ">=": return inMetric >= _value;
            case "==": return inMetric == _value;
            case "!=": return inMetric != _value;
            default: return inMetric > _value;
        }
    }
}
