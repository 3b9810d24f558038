/* Stand-in for the host integration server's API (iaik TLS): decides whether a peer's certificate chain is trusted. */
package iaik.security.ssl;

public interface TrustDecider {
    boolean isTrustedPeer(SSLCertificate peer);
}
