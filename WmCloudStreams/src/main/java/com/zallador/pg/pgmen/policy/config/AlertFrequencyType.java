package com.zallador.pg.pgmen.policy.config;

/**
 * Whether an alert is raised once per interval or on every breach.
 */
public enum AlertFrequencyType {
    ONCE, EVERY
}
