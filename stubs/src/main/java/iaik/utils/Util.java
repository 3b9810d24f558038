/* Stand-in for the host integration server's API (iaik utilities): certificate conversion. */
package iaik.utils;

import iaik.x509.X509Certificate;

public class Util {
    public static X509Certificate[] convertCertificateChain(java.security.cert.X509Certificate[] chain) {
        if (chain == null) return null;
        X509Certificate[] out = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) out[i] = new X509Certificate(chain[i]);
        return out;
    }
}
