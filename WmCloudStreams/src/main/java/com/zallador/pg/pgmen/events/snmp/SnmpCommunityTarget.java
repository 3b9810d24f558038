/*
 * Builds the SNMPv1 target a sender passes to snmp4j with each trap: createTarget pairs the
 * inherited address and retry count with the community string, and getPduType tells callers to
 * build v1 PDUs for this receiver.
 */
package com.zallador.pg.pgmen.events.snmp;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;

/** A manager that receives v1 traps for a community (default "public"). */
public class SnmpCommunityTarget extends AbstractSnmpTarget {
    protected String _community = "public";

    public String getCommunity() { return _community; }
    public void setCommunity(String inCommunity) { _community = inCommunity; }

    @Override
    public PduType getPduType() { return PduType.v1; }

    @Override
    public Target<Address> createTarget(long inTimeoutMillis) {
        // The community is read each time a target is built, so a setCommunity call affects the
        // next target created.
        CommunityTarget<Address> target = new CommunityTarget<Address>(address(), new OctetString(_community));
        target.setVersion(SnmpConstants.version1);
        target.setRetries(_retries);
        target.setTimeout(inTimeoutMillis);
        return target;
    }
}
