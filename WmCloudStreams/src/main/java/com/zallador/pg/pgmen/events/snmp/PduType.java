package com.zallador.pg.pgmen.events.snmp;

/** The trap PDU version a target receives: v1 (community) or v3 (user-based security). */
public enum PduType {
    v1, v3
}
