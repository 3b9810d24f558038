package com.zallador.pg.pgmen.events.snmp;

/**
 * Keys of the SNMP settings in the gateway properties, and the bean names of the SNMP targets.
 * A target's settings are its prefix followed by one of the suffixes.
 */
public interface SnmpConfigurationConstants {
    String CS_TARGET_PREFIX = "pg.cs.snmpTarget.";
    String USER_TARGET_PREFIX = "pg.snmp.userTarget.";
    String COMMUNITY_TARGET_PREFIX = "pg.snmp.communityTarget.";
    String HOST_SUFFIX = "hostName";
    String PORT_SUFFIX = "port";
    String USER_SUFFIX = "userName";
    String AUTH_PROTOCOL_SUFFIX = "authProtocol";
    String AUTH_PASSWORD_SUFFIX = "authPassword";
    String PRIV_PROTOCOL_SUFFIX = "privProtocol";
    String PRIV_PASSWORD_SUFFIX = "privPassword";
    String COMMUNITY_SUFFIX = "community";
    String CS_SENDER_BEAN = "SnmpCentraSiteSender";
    String USER_TARGET_BEAN = "userTarget";
    String COMMUNITY_TARGET_BEAN = "communityTarget";
}
