/* Stand-in for the host integration server's API: a private key with its certificate chain. */
package com.wm.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class ISKeyAndCert extends iaik.security.ssl.KeyAndCert {
    public ISKeyAndCert(X509Certificate[] chain, PrivateKey key) { super(chain, key); }
}
