/* Stand-in for the host integration server's API (iaik TLS): client settings of TLS sockets; JSSE does the TLS work. */
package iaik.security.ssl;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLClientContext {
    private TrustDecider trustDecider;
    private KeyAndCert clientCredentials;

    public SSLClientContext() { }

    public SSLClientContext(SSLClientContext other) {
        if (other != null) { trustDecider = other.trustDecider; clientCredentials = other.clientCredentials; }
    }

    public void setTrustDecider(TrustDecider trustDecider) { this.trustDecider = trustDecider; }
    public TrustDecider getTrustDecider() { return trustDecider; }
    /**
     * Each call here replaces the credentials set before, so only the last key and chain are
     * offered, unlike the iaik context, which adds credentials to a list so that several can be
     * held.
     */
    public void addClientCredentials(KeyAndCert keyAndCert) { this.clientCredentials = keyAndCert; }

    /** A JSSE context whose trust is the trust decider's (the JVM's when there is none). */
    SSLContext toJsse() throws Exception {
        KeyManager[] kms = null;
        if (clientCredentials != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("client", clientCredentials.getPrivateKey(), new char[0], clientCredentials.getCertificateChain());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, new char[0]);
            kms = kmf.getKeyManagers();
        }
        TrustManager[] tms = null;
        if (trustDecider != null) {
            final TrustDecider td = trustDecider;
            tms = new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { checkServerTrusted(chain, authType); }
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (!td.isTrustedPeer(new SSLCertificate(chain))) throw new CertificateException("Peer not trusted");
                }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } };
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kms, tms, null);
        return ctx;
    }
}
