/*
 * Holds one snmp4j session per sender and sends trap PDUs to a single configured target. sendTrap
 * opens the session on demand through init, which registers a USM security model in the shared
 * SecurityModels when none exists and lets the target add its settings. Each send then uses a
 * freshly built target. The methods are synchronized, so sends through one sender run one at a
 * time, and the delay between sends also spaces out sends from different threads.
 */
package com.zallador.pg.pgmen.events.snmp;

import java.io.IOException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Sends trap PDUs to a target over UDP. It can wait between sends and close the session after
 * each send; a closed session is opened again on the next send.
 */
public class SnmpSender {
    protected AbstractSnmpTarget _target;
    protected int _connectionTimeout = 5000;
    protected int _delayBetweenSends = 0;
    protected boolean _closeAfterSend = false;
    protected Snmp _snmp = null;

    public void setSnmpTarget(AbstractSnmpTarget inTarget) { _target = inTarget; }
    public void setConnectionTimeOut(int inMillis) { _connectionTimeout = inMillis; }
    public void setDelayBetweenSends(int inMillis) { _delayBetweenSends = inMillis; }
    public void setCloseAfterSend(boolean inFlag) { _closeAfterSend = inFlag; }

    public synchronized void init() throws IOException {
        if (_snmp != null)
            return;
        // SecurityModels is a shared singleton; locking it keeps two senders from each adding a
        // USM. A local engine ID is generated only when no USM is registered yet.
        synchronized (SecurityModels.getInstance()) {
            if (SecurityModels.getInstance().getSecurityModel(new Integer32(USM.SECURITY_MODEL_USM)) == null) {
                USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), new OctetString(MPv3.createLocalEngineID()), 0);
                SecurityModels.getInstance().addSecurityModel(usm);
            }
        }
        _snmp = new Snmp(new DefaultUdpTransportMapping());
        // configure runs only while the session is being opened, so a target set after init is not
        // configured until the session is closed and opened again.
        if (_target != null)
            _target.configure(_snmp);
        _snmp.listen();
    }

    public synchronized void sendTrap(PDU inPdu) throws IOException, InterruptedException {
        if (_target == null)
            throw new IOException("No SNMP target set");
        init();
        try {
            // Math.max keeps the timeout at 1 ms or more, so a zero or negative setting is not
            // passed on.
            _snmp.send(inPdu, _target.createTarget(Math.max(1, _connectionTimeout)));
            if (_delayBetweenSends > 0)
                Thread.sleep(_delayBetweenSends);
        } finally {
            // Runs even when send or the sleep throws, including on interrupt, so close-after-send
            // always holds.
            if (_closeAfterSend)
                close();
        }
    }

    public synchronized void close() throws IOException {
        if (_snmp != null) {
            try {
                _snmp.close();
            } finally {
                // Clearing the field in finally means a close that throws still lets the next init
                // open a new session.
                _snmp = null;
            }
        }
    }
}
