/* Stand-in for the host integration server's API: decides whether a TLS peer is trusted (subclasses decide). */
package com.wm.security;

import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLCertificate;
import iaik.security.ssl.TrustDecider;

public class wmTrustDecider implements TrustDecider {
    protected KeyAndCert keyAndCert;

    public wmTrustDecider() { }

    public void init() { }

    public void setKeyAndCert(KeyAndCert keyAndCert) { this.keyAndCert = keyAndCert; }

    public KeyAndCert getKeyAndCert() { return keyAndCert; }

    public boolean isTrustedPeer(SSLCertificate peer) { return false; }
}
