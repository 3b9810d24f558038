/* Stand-in for the host integration server's API: makes TLS sockets with JSSE, with key material from the keystore alias "keyStore"
 * and trust from the truststore alias "trustStore" (the JVM's trust when none is named). */
package com.wm.ext.jsse;

import com.webmethods.sc.WmSecureString;
import com.wm.net.socket.ISocketFactory;
import com.wm.net.socket.TCPSocketFactory;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Values;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class JSSESecureSocketFactory implements ISocketFactory {
    protected final String keyStoreAlias, trustStoreAlias;
    protected boolean autoHandshake = true;

    public JSSESecureSocketFactory(Values props) {
        Values p = props == null ? new Values() : props;
        keyStoreAlias = str(p.get("keyStore"));
        trustStoreAlias = str(p.get("trustStore"));
        if (p.get("autoHandshake") != null) autoHandshake = p.getBoolean("autoHandshake");
    }

    private static String str(Object o) { return o == null || o.toString().isEmpty() ? null : o.toString(); }

    public void setAutoHandshake(boolean autoHandshake) { this.autoHandshake = autoHandshake; }

    private static char[] storePassword(String alias) {
        WmSecureString s = ISKeyStoreAccessorUtil.getKeystorePasswordManager().retrievePassword("wm.security.keystore." + alias);
        return s == null ? new char[0] : s.getChars();
    }

    /** The TLS context: the client key of creds (or the whole keystore) and the truststore. */
    protected SSLContext context(ClientSecurityCredentials creds) throws IOException {
        try {
            KeyManager[] kms = null;
            String ksAlias = creds != null && creds.getKeyStoreAlias() != null ? creds.getKeyStoreAlias() : keyStoreAlias;
            if (ksAlias != null) {
                KeyStore ks = ISKeyStoreManager.getInstance().getKeyStore(ksAlias);
                char[] pw = storePassword(ksAlias);
                if (creds != null && creds.getKeyAlias() != null) {
                    char[] kpw = ISKeyStoreAccessorUtil.getAliasPassword(ksAlias, creds.getKeyAlias());
                    if (kpw.length == 0) kpw = pw;
                    KeyStore one = KeyStore.getInstance("PKCS12");
                    one.load(null, null);
                    Certificate[] chain = ks.getCertificateChain(creds.getKeyAlias());
                    one.setKeyEntry(creds.getKeyAlias(), ks.getKey(creds.getKeyAlias(), kpw), kpw, chain);
                    ks = one;
                    pw = kpw;
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pw);
                kms = kmf.getKeyManagers();
            }
            TrustManager[] tms = null;
            if (trustStoreAlias != null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ISKeyStoreManager.getInstance().getTrustStore(trustStoreAlias));
                tms = tmf.getTrustManagers();
            }
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kms, tms, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS set-up failed: " + e.getMessage(), e);
        }
    }

    private Socket layer(Socket raw, String host, int port, ClientSecurityCredentials creds) throws IOException {
        SSLSocket s = (SSLSocket) context(creds).getSocketFactory().createSocket(raw, host, port, true);
        s.setUseClientMode(true);
        if (autoHandshake) s.startHandshake();
        return s;
    }

    public Socket createSocket(String host, int port, int timeout) throws IOException {
        return layer(new TCPSocketFactory(null).createSocket(host, port, timeout), host, port, null);
    }

    public Socket createSocket(String host, int port, Values props) throws IOException {
        Object c = props == null ? null : props.get("clientSecurityCredentials");
        Socket raw = new TCPSocketFactory(null).createSocket(host, port, props);
        return layer(raw, host, port, c instanceof ClientSecurityCredentials ? (ClientSecurityCredentials) c : null);
    }

    /** TLS over an already connected socket (e.g. a proxy tunnel). */
    public Socket newSocket(Socket socket, String host, int port, int soTimeout) throws IOException {
        if (soTimeout > 0) socket.setSoTimeout(soTimeout);
        Socket s = layer(socket, host, port, null);
        if (soTimeout > 0) s.setSoTimeout(soTimeout);
        return s;
    }
}
