package com.zallador.pg.pgmen.policy.config;

/**
 * The level local-log destinations write events at.
 */
public enum LogLevelType {
    ERROR, WARN, INFO, DEBUG
}
