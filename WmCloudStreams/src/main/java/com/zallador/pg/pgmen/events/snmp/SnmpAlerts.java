package com.zallador.pg.pgmen.events.snmp;

/**
 * The traps the gateway sends, each with its specific-trap id and notification OID under the
 * gateway's private enterprise OID.
 */
public enum SnmpAlerts {
    TRANSACTION_ALERT(1, "TransactionEvent"),
    MONITOR_ALERT(2, "MonitorEvent"),
    SLA_ALERT(3, "SlaEvent"),
    ERROR_ALERT(4, "ErrorEvent"),
    LIFECYCLE_ALERT(5, "LifeCycleEvent");

    public static final String ALERTS_ROOT_OID = SnmpEventTrapDestination.PRIVATE_ENTERPRISE_ROOT_OID + "."
        + SnmpEventTrapDestination.PGMEN_EID + ".2";

    private final int _id;
    private final String _eventName;

    SnmpAlerts(int inId, String inEventName) {
        _id = inId;
        _eventName = inEventName;
    }

    public int getId() { return _id; }
    public String getEventName() { return _eventName; }
    public String getOid() { return ALERTS_ROOT_OID + "." + _id; }
}
