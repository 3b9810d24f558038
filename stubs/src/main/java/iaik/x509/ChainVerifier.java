/* Stand-in for the host integration server's API (iaik X.509): checks a certificate chain against trusted certificates (subclasses say which). */
package iaik.x509;

import java.security.cert.CertificateException;

public class ChainVerifier {
    public ChainVerifier() { }

    public boolean isTrustedCertificate(java.security.cert.X509Certificate cert) throws CertificateException { return false; }

    /** The chain (end entity first; root first when reversed) must link by issuer and signature, and one of its certificates must be trusted. */
    public boolean verifyChain(X509Certificate[] chain, boolean reversed) {
        if (chain == null || chain.length == 0) return false;
        int n = chain.length;
        java.security.cert.X509Certificate[] c = new java.security.cert.X509Certificate[n];
        for (int i = 0; i < n; i++) c[i] = chain[reversed ? n - 1 - i : i].getCertificate();
        try {
            for (int i = 0; i + 1 < n; i++) {
                if (!c[i].getIssuerX500Principal().equals(c[i + 1].getSubjectX500Principal())) return false;
                c[i].verify(c[i + 1].getPublicKey());
            }
            for (java.security.cert.X509Certificate x : c) if (isTrustedCertificate(x)) return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
