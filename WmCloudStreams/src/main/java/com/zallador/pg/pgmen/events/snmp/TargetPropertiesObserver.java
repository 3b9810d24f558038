/*
 * Base for applying one SNMP target's settings from a Properties update. Subclasses name the
 * setting suffixes and map each suffix to the target's getter and setter; the base reads each
 * setting under the key prefix plus suffix. A caller checks paramValuesChanged, then calls
 * saveUpdatedProps to keep passwords and activateUpdatedProps to set the values, and finally reads
 * getErrorMessages. Errors accumulate across calls on one instance and are not cleared.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Applies the settings of one SNMP target from updated gateway properties: finds which of the
 * target's settings are given and differ from the target's, keeps passwords in the password
 * store (handle = property key) and sets the values on the target.
 */
abstract class TargetPropertiesObserver implements SnmpConfigurationConstants {
    protected final String _prefix;
    protected final Properties _incoming;
    protected final List<String> _errors = new ArrayList<String>();

    TargetPropertiesObserver(String inPrefix, Properties inProps) {
        _prefix = inPrefix;
        _incoming = inProps;
    }

    protected abstract String[] suffixes();
    protected abstract AbstractSnmpTarget target();
    protected abstract String currentValue(AbstractSnmpTarget inTarget, String inSuffix);
    protected abstract void applyValue(AbstractSnmpTarget inTarget, String inSuffix, String inValue);

    /**
     * Any suffix ending in "Password" matches, such as authPassword and privPassword; the match is
     * case-sensitive.
     */
    protected boolean isPassword(String inSuffix) { return inSuffix.endsWith("Password"); }

    protected String incoming(String inSuffix) { return _incoming.getProperty(_prefix + inSuffix); }

    public boolean paramValuesChanged() {
        AbstractSnmpTarget t = target();
        for (String s : suffixes()) {
            String val = incoming(s);
            // Only keys that are given count, so a missing key never signals a change. When there
            // is no target, any given key counts as a change, and activateUpdatedProps then
            // records the missing target.
            if (val != null && (t == null || !val.equals(currentValue(t, s))))
                return true;
        }
        return false;
    }

    /** Keeps the incoming passwords in the password store. */
    public void saveUpdatedProps() throws Exception {
        // Looked up on each call. When it is absent or not an IPasswordManager, each given
        // password adds one error and nothing is stored.
        Object pm = ConfigUtil.getInstance().getBean(IPasswordManager.DEFAULT_NAME);
        for (String s : suffixes()) {
            String val = incoming(s);
            if (val != null && isPassword(s)) {
                if (pm instanceof IPasswordManager)
                    ((IPasswordManager) pm).storePassword(_prefix + s, val);
                else
                    _errors.add("No password manager to keep " + _prefix + s);
            }
        }
    }

    /** Sets the incoming values on the target. */
    public void activateUpdatedProps() {
        AbstractSnmpTarget t = target();
        if (t == null) {
            _errors.add("No SNMP target for " + _prefix);
            return;
        }
        for (String s : suffixes()) {
            String val = incoming(s);
            // Settings that are absent from the update keep the target's current values.
            if (val == null) continue;
            try {
                applyValue(t, s, val);
            } catch (RuntimeException e) {
                _errors.add(_prefix + s + ": " + e.getMessage());
            }
        }
    }

    public String[] getErrorMessages() { return _errors.toArray(new String[0]); }

    protected static AbstractSnmpTarget bean(String inName) {
        Object bean = ConfigUtil.getInstance().getBean(inName);
        // Returns null for a missing bean or for one of another type, and the target()
        // implementations pass that null on.
        return bean instanceof AbstractSnmpTarget ? (AbstractSnmpTarget) bean : null;
    }
}
