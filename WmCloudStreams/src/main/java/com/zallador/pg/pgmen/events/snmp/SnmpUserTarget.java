/*
 * Describes an SNMPv3 trap receiver. configure adds a USM user to the session, built from the
 * name, protocols and passwords, and createTarget builds a UserTarget whose security level comes
 * from the same hasAuth and hasPriv checks. Because both derive from those checks, the registered
 * user and the target's level agree only if no setter runs between configure and the sends.
 * configure has to run before sending, since the target names that user.
 */
package com.zallador.pg.pgmen.events.snmp;

import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * A manager that receives v3 traps for a user. The authentication protocol is MD5 or SHA and the
 * privacy protocol DES or AES; without passwords the user sends without authentication or privacy.
 */
public class SnmpUserTarget extends AbstractSnmpTarget {
    protected String _userName;
    protected String _authProtocol = "SHA";
    protected String _authPassword;
    protected String _privProtocol = "AES";
    protected String _privPassword;

    public String getUserName() { return _userName; }
    public void setUserName(String inName) { _userName = inName; }
    public String getAuthProtocol() { return _authProtocol; }
    public void setAuthProtocol(String inProtocol) { _authProtocol = inProtocol; }
    public String getAuthPassword() { return _authPassword; }
    public void setAuthPassword(String inPassword) { _authPassword = inPassword; }
    public String getPrivProtocol() { return _privProtocol; }
    public void setPrivProtocol(String inProtocol) { _privProtocol = inProtocol; }
    public String getPrivPassword() { return _privPassword; }
    public void setPrivPassword(String inPassword) { _privPassword = inPassword; }

    @Override
    public PduType getPduType() { return PduType.v3; }

    protected boolean hasAuth() { return _authPassword != null && !_authPassword.isEmpty(); }
    /**
     * A privacy password counts only when there is also an authentication password. For example,
     * privPassword "p" with an empty authPassword gives NOAUTH_NOPRIV and registers no privacy
     * key.
     */
    protected boolean hasPriv() { return hasAuth() && _privPassword != null && !_privPassword.isEmpty(); }

    protected int securityLevel() {
        return hasPriv() ? SecurityLevel.AUTH_PRIV : hasAuth() ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV;
    }

    @Override
    public void configure(Snmp inSnmp) {
        // Any protocol name other than "MD5" (case-insensitive) selects SHA, and any name other
        // than "DES" selects AES-128. For example, "sha" and "SHA256" both give SHA.
        OID auth = hasAuth() ? ("MD5".equalsIgnoreCase(_authProtocol) ? AuthMD5.ID : AuthSHA.ID) : null;
        OID priv = hasPriv() ? ("DES".equalsIgnoreCase(_privProtocol) ? PrivDES.ID : PrivAES128.ID) : null;
        // Null protocol and passphrase are passed for each level that is absent, matching what
        // securityLevel reports for the target.
        inSnmp.getUSM().addUser(new UsmUser(new OctetString(_userName), auth,
            hasAuth() ? new OctetString(_authPassword) : null, priv, hasPriv() ? new OctetString(_privPassword) : null));
    }

    @Override
    public Target<Address> createTarget(long inTimeoutMillis) {
        UserTarget<Address> target = new UserTarget<Address>();
        target.setAddress(address());
        target.setVersion(SnmpConstants.version3);
        target.setSecurityName(new OctetString(_userName));
        // Must agree with the user registered in configure. For example, when both passwords are
        // set this gives AUTH_PRIV, which needs both keys in that user.
        target.setSecurityLevel(securityLevel());
        target.setRetries(_retries);
        target.setTimeout(inTimeoutMillis);
        return target;
    }
}
