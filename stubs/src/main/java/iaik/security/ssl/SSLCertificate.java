/* Stand-in for the host integration server's API (iaik TLS): a peer's certificate chain. */
package iaik.security.ssl;

import java.security.cert.X509Certificate;

public class SSLCertificate {
    private final X509Certificate[] chain;

    public SSLCertificate(X509Certificate[] chain) { this.chain = chain; }

    public X509Certificate[] getCertificateChain() { return chain; }
}
