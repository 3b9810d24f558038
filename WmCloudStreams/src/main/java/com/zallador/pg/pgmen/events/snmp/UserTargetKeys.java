package com.zallador.pg.pgmen.events.snmp;

/**
 * The user (v3) targets whose settings are configured: the registry's target (held by the
 * registry trap sender) and the third-party user target bean.
 */
public enum UserTargetKeys {
    CENTRASITE(SnmpConfigurationConstants.CS_TARGET_PREFIX),
    THIRD_PARTY(SnmpConfigurationConstants.USER_TARGET_PREFIX);

    private final String _prefix;

    UserTargetKeys(String inPrefix) {
        _prefix = inPrefix;
    }

    public String getPrefix() { return _prefix; }
}
