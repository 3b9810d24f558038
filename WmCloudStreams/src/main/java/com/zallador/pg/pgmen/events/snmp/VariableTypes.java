package com.zallador.pg.pgmen.events.snmp;

/** SNMP data types of trap variables. */
public enum VariableTypes {
    Integer, Long, OctetString
}
