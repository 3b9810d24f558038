/*
 * Maps a rule's metric name to the matching value read from an accumulator, so policy rules can
 * compare a numeric value by name. Values are read on each call and never cached.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.pgmen.collectors.Accumulator;

/**
 * The metrics of an accumulator that policy rules compare, by name: availability,
 * averageResponseTime, averageSuccessResponseTime, minimumResponseTime, maximumResponseTime,
 * successCount, faultCount, totalCount and breachCount.
 */
public class PolicyRuleContext {
    protected final Accumulator _acc;

    public PolicyRuleContext(Accumulator inAcc) {
        _acc = inAcc;
    }

    public Accumulator getAccumulator() { return _acc; }

    public double getValue(String inAttribute) {
        // Switching on a null String throws NullPointerException, so null is mapped to the empty
        // string, which reaches default and throws IllegalArgumentException.
        switch (inAttribute == null ? "" : inAttribute) {
            case "availability": return _acc.getAvailability();
            case "averageResponseTime": return _acc.getCombinedAverage();
            case "averageSuccessResponseTime": return _acc.getAverageSuccess();
            case "minimumResponseTime": return _acc.getFastestInvoke();
            case "maximumResponseTime": return _acc.getSlowestInvoke();
            case "successCount": return _acc.getSuccessCount();
            case "faultCount": return _acc.getFailureCount();
            // Total is success plus failure, for example 8 successes and 2 faults give 10.
            case "totalCount": return _acc.getSuccessCount() + _acc.getFailureCount();
            case "breachCount": return _acc.getBreachCount();
            // Any unlisted name, including a misspelled one, fails the whole rule evaluation
            // instead of counting as unmet.
            default: throw new IllegalArgumentException("Unknown policy rule metric: " + inAttribute);
        }
    }
}
