/* Stand-in for the host integration server's API (iaik TLS): a private key with its certificate chain. */
package iaik.security.ssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class KeyAndCert {
    private final X509Certificate[] chain;
    private final PrivateKey key;

    public KeyAndCert(X509Certificate[] chain, PrivateKey key) { this.chain = chain; this.key = key; }

    public X509Certificate[] getCertificateChain() { return chain; }
    public PrivateKey getPrivateKey() { return key; }
}
