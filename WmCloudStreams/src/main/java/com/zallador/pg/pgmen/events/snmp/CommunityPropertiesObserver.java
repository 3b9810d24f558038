/*
 * Ties the v1 community target bean to three property keys under the community prefix: host, port
 * and community. It gives TargetPropertiesObserver the suffix list, the target and one read hook
 * and one write hook, each of which picks its field by suffix.
 */
package com.zallador.pg.pgmen.events.snmp;

import java.util.Properties;

/**
 * Applies the settings of the community (v1) target: host name, port and community.
 */
public class CommunityPropertiesObserver extends TargetPropertiesObserver {
    private static final String[] SUFFIXES = {HOST_SUFFIX, PORT_SUFFIX, COMMUNITY_SUFFIX};

    public CommunityPropertiesObserver(Properties inProps) {
        super(COMMUNITY_TARGET_PREFIX, inProps);
    }

    @Override
    protected String[] suffixes() { return SUFFIXES; }

    @Override
    protected AbstractSnmpTarget target() { return bean(COMMUNITY_TARGET_BEAN); }

    @Override
    protected String currentValue(AbstractSnmpTarget inTarget, String inSuffix) {
        if (HOST_SUFFIX.equals(inSuffix)) return inTarget.getHostName();
        if (PORT_SUFFIX.equals(inSuffix)) return String.valueOf(inTarget.getPort());
        // Any suffix other than host or port is read as the community. A target of another class
        // yields null rather than failing the cast.
        return inTarget instanceof SnmpCommunityTarget ? ((SnmpCommunityTarget) inTarget).getCommunity() : null;
    }

    @Override
    protected void applyValue(AbstractSnmpTarget inTarget, String inSuffix, String inValue) {
        // The port value is trimmed before parsing, so " 8162" gives 8162, and a non-numeric value
        // throws NumberFormatException. A community value is dropped when the target is not an
        // SnmpCommunityTarget.
        if (HOST_SUFFIX.equals(inSuffix)) inTarget.setHostName(inValue);
        else if (PORT_SUFFIX.equals(inSuffix)) inTarget.setPort(Integer.parseInt(inValue.trim()));
        else if (inTarget instanceof SnmpCommunityTarget) ((SnmpCommunityTarget) inTarget).setCommunity(inValue);
    }
}
