package com.zallador.pg.pgmen.events;

/**
 * The kinds of alerts a monitor or policy-violation event reports.
 */
public enum AlertType {
    Sla, Monitor, PolicyViolation
}
