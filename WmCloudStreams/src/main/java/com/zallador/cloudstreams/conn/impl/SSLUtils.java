package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.wm.security.ISKeyAndCert;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

/** Helper methods to support SSL implementation. */
public class SSLUtils {

    /**
     * Create the key managers.
     * 
     * @param keyWrapper
     *            The keystore wrapper.
     * 
     * @return The key managers.
     */
    public static KeyManager[] createKeyManagers(KeystoreWrapper keyWrapper) throws ConnectionFactoryException {
        // Key managers.
        KeyManager[] keyManagers = null;

        // A null wrapper or a wrapper without a keystore file gives null key managers, so callers
        // must handle a null result.
        if (keyWrapper != null && keyWrapper.hasKeystoreFile()) {
            try {
                // Key algorithm.
                String algorithm = KeyManagerFactory.getDefaultAlgorithm();

                // Key manager factory.
                KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(algorithm);
                // The store password also recovers the private keys, so every key entry must share
                // the keystore's password.
                kmfactory.init(keyWrapper.getKeystore(), keyWrapper.getStorePassword());

                // Return the key managers.
                keyManagers = kmfactory.getKeyManagers();
            } catch (Exception e) {
                // The report carries the keystore path and the cause's message, so a failure can
                // be traced to the file that caused it.
                ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0064", new Object[] {
                        keyWrapper.getKeystoreFile().getAbsolutePath(), e.getMessage() }, e);
            }
        }
        return keyManagers;
    }

    /**
     * Create the SSL trust managers.
     * 
     * @param keyWrapper
     *            The keystore wrapper.
     * @return The trust managers.
     */
    public static TrustManager[] createTrustManagers(KeystoreWrapper keyWrapper) throws ConnectionFactoryException {
        // The trust managers.
        TrustManager[] trustManagers = null;

        // The algorithm.
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();

        // The same keystore serves as the trust store, so every certificate entry in it becomes a
        // trusted anchor.
        if (keyWrapper != null && keyWrapper.hasKeystoreFile()) {
            try {
                // Create the trust manager factory.
                TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(algorithm);
                tmfactory.init(keyWrapper.getKeystore());

                // Return the trust managers.
                trustManagers = tmfactory.getTrustManagers();
            } catch (Exception e) {
                ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0065", new Object[] {
                        keyWrapper.getKeystoreFile().getAbsolutePath(), e.getMessage() }, e);
            }
        }
        // Null when no wrapper or keystore file is given.
        return trustManagers;
    }

    /**
     * Register cryptographic service provider.
     * <p>
     * <b>Note:</b> This method is only valid if the Provider has an null argument constructor.
     * 
     * @param classname
     *            Fully qualified classname of the security provider.
     */
    public static void registerProvider(String classname) throws ConnectionFactoryException {
        // A null or empty class name registers nothing and raises no error.
        if (StringUtils.isNotEmpty(classname)) {
            try {
                Class clazz = Class.forName(classname);
                // The class needs an accessible no-argument constructor. A class that is not a
                // Provider fails at the cast below, and that failure is reported like any other.
                Object obj = clazz.newInstance();
                Provider provider = (Provider) obj;
                // Insert the provider in the first position in overall list.
                int pos = Security.insertProviderAt(provider, 1);
                // The logged position is -1 when a provider with the same name is already
                // installed, because Security.insertProviderAt leaves the list unchanged in that
                // case.
                ConnectionFactoryLogger.getInstance().getLogger()
                        .debug("0300.0068", new Object[] { classname, Integer.valueOf(pos) });
            } catch (Exception e) {
                ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0067",
                        new Object[] { classname, e.getMessage() }, e);
            }
        }
    }

    /**
     * Create the client key/certificate pair.
     * 
     * @param keyWrapper
     *            The keystore
     * @param clientkey_alias
     *            The client key alias.
     * @param clientkey_password
     *            The client key password.
     * 
     * @return The client key and cert.
     */
    public static ISKeyAndCert createKeyAndCert(KeystoreWrapper keyWrapper, String clientkey_alias, String clientkey_password)
            throws ConnectionFactoryException {
        // Result.
        ISKeyAndCert clientKeyAndCert = null;

        // Both alias and password must be non-empty; otherwise null is returned without any trace
        // output.
        if (StringUtils.isNotEmpty(clientkey_alias) && StringUtils.isNotEmpty(clientkey_password)) {
            // The wrapper is dereferenced here and in the trace below without a null check, so
            // callers must always pass one.
            if (keyWrapper.hasKeystoreFile()) {
                // The key store.
                KeyStore keystore = keyWrapper.getKeystore();

                try {
                    if (keystore != null) {
                        // A missing alias gives a null certificate. A non-X509 entry fails the
                        // cast and is reported with alias and keystore path.
                        X509Certificate cert = (X509Certificate) keystore.getCertificate(clientkey_alias);
                        if (cert != null && StringUtils.isNotEmpty(clientkey_password)) {
                            PrivateKey key = (PrivateKey) keystore.getKey(clientkey_alias, clientkey_password.toCharArray());
                            // Only the entry's own certificate is wrapped, not its full chain.
                            clientKeyAndCert = new ISKeyAndCert(new X509Certificate[] { cert }, key);
                        }
                    }
                } catch (Exception e) {
                    ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0077", new Object[] { clientkey_alias,
                            keyWrapper.getKeystoreFile().getAbsolutePath(), e.getMessage() }, e);
                }
            }
            // The trace records whether the pair was found, using the alias and keystore path.
            if (ConnectionFactoryLogger.getInstance().getLogger().isTraceEnabled()) {
                if (clientKeyAndCert == null)
                    ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0078",
                            new Object[] { clientkey_alias, keyWrapper.getKeystoreFile().getAbsolutePath() });
                else
                    ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0079",
                            new Object[] { clientkey_alias, keyWrapper.getKeystoreFile().getAbsolutePath() });
            }
        }
        // Null when alias or password is empty, no keystore file exists, or the alias has no
        // certificate.
        return clientKeyAndCert;
    }
    
    /**
     * Create an SSL factory loader based on the default SSL context. The hostname verifier class is taken from the
     * "cls.connfactory.apacheHostVerifier" system property; if it is not set, the default hostname verifier is used.
     * 
     * @return The SSL factory loader.
     */
    public static BaseSSLFactoryLoader getDefaultApacheSSLFactory() throws ConnectionFactoryException {
        // The socket factory built here uses the JVM default SSLContext, so key and trust material
        // come from the JVM defaults, not from a KeystoreWrapper.
        BaseSSLFactoryLoader factoryLoader = new BaseSSLFactoryLoader() {
            @Override
            protected LayeredConnectionSocketFactory onCreateHCSocketFactory() throws ConnectionFactoryException {
                try {
                    String hostnameVerifier = System.getProperty("cls.connfactory.apacheHostVerifier");
                    // When the property is absent, the socket factory keeps the library's default
                    // hostname verifier.
                    if (hostnameVerifier == null)
                        return (new SSLConnectionSocketFactory(SSLContext.getDefault()));
                    
                    return (new SSLConnectionSocketFactory(SSLContext.getDefault(), BaseSSLFactoryLoader.initVerifier(hostnameVerifier)));
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    // The thrown exception carries neither message nor cause; the stack trace goes
                    // to standard error only.
                    throw new ConnectionFactoryException();
                }
            }
        };
        
        // The socket factory is created before the loader is returned.
        factoryLoader.createHCSocketFactory();
        
        return factoryLoader;
    }
}
