/*
 * Lists the trap variables, each with an OID, an SNMP type and a MIB name. Code that builds trap
 * PDUs can take each variable's OID from getOid and choose the binding's value class from
 * getDataType. The OIDs sit in branch .1 under the gateway's enterprise subtree, beside the alert
 * branch .2 that SnmpAlerts uses.
 */
package com.zallador.pg.pgmen.events.snmp;

/**
 * The variables the gateway's traps carry, each with its OID under the gateway's private
 * enterprise OID, its SNMP data type and its name in the MIB.
 */
public enum SnmpVariables {
    /**
     * The number is the last OID arc and has to stay unique and unchanged, since receivers tell
     * the variables apart by OID. For example, CONSUMER_IP becomes VARIABLES_ROOT_OID + ".4".
     */
    TARGET_NAME(1, VariableTypes.OctetString, "targetName"),
    TRANSACTION_DATE(2, VariableTypes.OctetString, "transactionDate"),
    CONSUMER(3, VariableTypes.OctetString, "consumer"),
    CONSUMER_IP(4, VariableTypes.OctetString, "consumerIp"),
    CONTRACT_NAME(5, VariableTypes.OctetString, "contractName"),
    CONTRACT_URL(6, VariableTypes.OctetString, "contractUrl"),
    RUNTIME_SESSION(7, VariableTypes.OctetString, "runtimeSession"),
    RUNTIME_ALERT_TYPE(8, VariableTypes.OctetString, "runtimeAlertType"),
    RUNTIME_ALERT_SOURCE(9, VariableTypes.OctetString, "runtimeAlertSource"),
    RUNTIME_ALERT_DESC(10, VariableTypes.OctetString, "runtimeAlertDesc"),
    RUNTIME_POLICY_NAME(11, VariableTypes.OctetString, "runtimePolicyName"),
    RUNTIME_ERROR_SOURCE(12, VariableTypes.OctetString, "runtimeErrorSource"),
    RUNTIME_ERROR_DESC(13, VariableTypes.OctetString, "runtimeErrorDesc"),
    MONITORED_ATTRIBUTE(14, VariableTypes.OctetString, "monitoredAttribute"),
    REQUEST_STATUS(15, VariableTypes.OctetString, "requestStatus"),
    REQUEST_PAYLOAD(16, VariableTypes.OctetString, "requestPayload"),
    RESPONSE_PAYLOAD(17, VariableTypes.OctetString, "responsePayload"),
    /**
     * Only the two round-trip times are Long and only CYCLE_TICK is Integer; every other variable
     * is OctetString.
     */
    TOTAL_ROUNDTRIP_TIME(18, VariableTypes.Long, "totalRoundtripTime"),
    PROVIDER_ROUNDTRIP_TIME(19, VariableTypes.Long, "providerRoundtripTime"),
    SERVICE_NAME(20, VariableTypes.OctetString, "serviceName"),
    CLUSTER_MEMBER(21, VariableTypes.OctetString, "clusterMember"),
    CYCLE_TICK(22, VariableTypes.Integer, "cycleTick"),
    LIFECYCLE_STATUS(23, VariableTypes.OctetString, "lifecycleStatus"),
    LIFECYCLE_ALERT_DESC(24, VariableTypes.OctetString, "lifecycleAlertDesc");

    /**
     * Built at class initialization from the root and enterprise id that SnmpEventTrapDestination
     * defines.
     */
    public static final String VARIABLES_ROOT_OID = SnmpEventTrapDestination.PRIVATE_ENTERPRISE_ROOT_OID + "."
        + SnmpEventTrapDestination.PGMEN_EID + ".1";

    private final int _id;
    private final VariableTypes _dataType;
    private final String _pduName;

    SnmpVariables(int inId, VariableTypes inType, String inPduName) {
        _id = inId;
        _dataType = inType;
        _pduName = inPduName;
    }

    /**
     * A new string is built on each call. For example, TARGET_NAME gives VARIABLES_ROOT_OID +
     * ".1".
     */
    public String getOid() { return VARIABLES_ROOT_OID + "." + _id; }
    public VariableTypes getDataType() { return _dataType; }
    public String getPduName() { return _pduName; }
}
