package com.zallador.pg.pgmen.events.snmp;

import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;

/**
 * A manager that receives traps: its host, port (default 162) and retry count. Subclasses give
 * the security (community or user) and the trap PDU version.
 */
public abstract class AbstractSnmpTarget {
    protected String _hostName = "localhost";
    protected int _port = 162;
    protected int _retries = 0;

    public String getHostName() { return _hostName; }
    public void setHostName(String inHost) { _hostName = inHost; }
    public int getPort() { return _port; }
    public void setPort(int inPort) { _port = inPort; }
    public int getRetries() { return _retries; }
    public void setRetries(int inRetries) { _retries = inRetries; }

    public abstract PduType getPduType();

    /** The snmp4j target to send to, with the given timeout in milliseconds. */
    public abstract Target<Address> createTarget(long inTimeoutMillis);

    /** Prepares an snmp session for this target (for example, registers its user). */
    public void configure(Snmp inSnmp) {
    }

    protected Address address() {
        return GenericAddress.parse("udp:" + _hostName + "/" + _port);
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + _hostName + ":" + _port + "]"; }
}
