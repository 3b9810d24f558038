package com.zallador.pg.pgmen.policy.config;

/**
 * The kinds of event destinations.
 */
public enum DestinationConfigType {
    SNMP, JDBC, SMTP, CENTRASITE, METRICS, DEBUG, LOCALAUDIT, LOCALLOG
}
