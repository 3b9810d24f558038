/*
 * Binds the base observer to a v3 user target selected by a UserTargetKeys value. The registry key
 * reaches the target through the registry trap sender bean, and the other key reaches it through
 * the user target bean. currentValue and applyValue map the seven suffixes to the target's
 * accessors. After saving and activating, removeKeysFrom takes all of these settings, passwords
 * included, out of a Properties object.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.util.ConfigUtil;
import java.util.Properties;

/**
 * Applies the settings of a user (v3) target: host name, port, user name, authentication and
 * privacy protocols and passwords. The settings are taken out of the gateway properties so that
 * passwords are only kept in the password store.
 */
public class UserPropertiesObserver extends TargetPropertiesObserver {
    private static final String[] SUFFIXES = {HOST_SUFFIX, PORT_SUFFIX, USER_SUFFIX, AUTH_PROTOCOL_SUFFIX,
        AUTH_PASSWORD_SUFFIX, PRIV_PROTOCOL_SUFFIX, PRIV_PASSWORD_SUFFIX};
    protected final UserTargetKeys _targetKey;

    public UserPropertiesObserver(UserTargetKeys inKey, Properties inProps) {
        super(inKey.getPrefix(), inProps);
        _targetKey = inKey;
    }

    @Override
    protected String[] suffixes() { return SUFFIXES; }

    @Override
    protected AbstractSnmpTarget target() {
        if (_targetKey == UserTargetKeys.CENTRASITE) {
            Object sender = ConfigUtil.getInstance().getBean(CS_SENDER_BEAN);
            // Null when the sender bean is missing or of another type. The base then treats any
            // given key as a change and records an error on activation.
            return sender instanceof SnmpEventTrapDestination ? ((SnmpEventTrapDestination) sender).getSnmpTarget() : null;
        }
        return bean(USER_TARGET_BEAN);
    }

    @Override
    protected String currentValue(AbstractSnmpTarget inTarget, String inSuffix) {
        if (HOST_SUFFIX.equals(inSuffix)) return inTarget.getHostName();
        // Ports are compared as text, so an incoming " 161" differs from 161 even though
        // applyValue trims it.
        if (PORT_SUFFIX.equals(inSuffix)) return String.valueOf(inTarget.getPort());
        // Host and port apply to any target. The user settings are read and set only on an
        // SnmpUserTarget; on other targets they read as null, so a given userName always counts as
        // changed, and applying it does nothing.
        if (!(inTarget instanceof SnmpUserTarget)) return null;
        SnmpUserTarget t = (SnmpUserTarget) inTarget;
        switch (inSuffix) {
            case USER_SUFFIX: return t.getUserName();
            case AUTH_PROTOCOL_SUFFIX: return t.getAuthProtocol();
            case AUTH_PASSWORD_SUFFIX: return t.getAuthPassword();
            case PRIV_PROTOCOL_SUFFIX: return t.getPrivProtocol();
            // The default branch handles privPassword, the only suffix in SUFFIXES not matched
            // above.
            default: return t.getPrivPassword();
        }
    }

    @Override
    protected void applyValue(AbstractSnmpTarget inTarget, String inSuffix, String inValue) {
        if (HOST_SUFFIX.equals(inSuffix)) { inTarget.setHostName(inValue); return; }
        // A non-numeric port throws NumberFormatException, and activateUpdatedProps records it as
        // an error.
        if (PORT_SUFFIX.equals(inSuffix)) { inTarget.setPort(Integer.parseInt(inValue.trim())); return; }
        if (!(inTarget instanceof SnmpUserTarget)) return;
        SnmpUserTarget t = (SnmpUserTarget) inTarget;
        switch (inSuffix) {
            case USER_SUFFIX: t.setUserName(inValue); break;
            case AUTH_PROTOCOL_SUFFIX: t.setAuthProtocol(inValue); break;
            case AUTH_PASSWORD_SUFFIX: t.setAuthPassword(inValue); break;
            case PRIV_PROTOCOL_SUFFIX: t.setPrivProtocol(inValue); break;
            default: t.setPrivPassword(inValue);
        }
    }

    /** Removes this target's settings from the properties. */
    public void removeKeysFrom(Properties inProps) {
        // Removes all seven keys, including those that were not given in the update.
        for (String s : SUFFIXES)
            inProps.remove(_prefix + s);
    }
}
