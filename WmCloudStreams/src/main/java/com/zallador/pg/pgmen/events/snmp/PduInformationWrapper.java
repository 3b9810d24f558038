/*
 * Holds one formatted trap as a serializable value: the alert it raises and the values of its
 * variables.
 */
package com.zallador.pg.pgmen.events.snmp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A formatted trap: its alert and the values of its variables. */
public class PduInformationWrapper implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final SnmpAlerts _alertType;
    protected final HashMap<SnmpVariables, Object> _varsMap;

    public PduInformationWrapper(SnmpAlerts inAlert, Map<SnmpVariables, Object> inVars) {
        _alertType = inAlert;
        // Copying into a new HashMap keeps later changes to the caller's map out of this trap. A
        // null map gives an empty one.
        _varsMap = (inVars == null) ? new HashMap<SnmpVariables, Object>() : new HashMap<SnmpVariables, Object>(inVars);
    }

    public SnmpAlerts getAlertType() { return _alertType; }
    /**
     * Returns the internal map itself, so changes made through it alter this wrapper.
     */
    public Map<SnmpVariables, Object> getVarsMap() { return _varsMap; }

    @Override
    public String toString() { return _alertType + _varsMap.toString(); }
}
