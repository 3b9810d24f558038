/* Stand-in for the host integration server's API (iaik X.509): a certificate over the JDK's X509Certificate. */
package iaik.x509;

import java.math.BigInteger;
import java.security.Principal;

public class X509Certificate {
    private final java.security.cert.X509Certificate cert;

    public X509Certificate(java.security.cert.X509Certificate cert) { this.cert = cert; }

    public java.security.cert.X509Certificate getCertificate() { return cert; }
    public Principal getSubjectDN() { return cert.getSubjectX500Principal(); }
    public Principal getIssuerDN() { return cert.getIssuerX500Principal(); }
    public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
    public int getBasicConstraints() { return cert.getBasicConstraints(); }
    public boolean isSelfIssued() { return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()); }

    public boolean isSelfSigned() {
        if (!isSelfIssued()) return false;
        try { cert.verify(cert.getPublicKey()); return true; } catch (Exception e) { return false; }
    }

    /** True for a CA certificate (basic constraints say CA); checkKeyUsage also asks for the keyCertSign usage when key usage is given. */
    public static boolean isCertIssuingCaCert(X509Certificate c, boolean checkKeyUsage) {
        if (c == null || c.cert.getBasicConstraints() < 0) return false;
        boolean[] ku = c.cert.getKeyUsage();
        return !checkKeyUsage || ku == null || (ku.length > 5 && ku[5]);
    }

    public String toString() { return cert.toString(); }
}
