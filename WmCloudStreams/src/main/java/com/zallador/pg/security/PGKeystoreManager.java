package com.zallador.pg.security;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Define keystores and truststores.
 */
public class PGKeystoreManager implements IKeystoreManager {

    /**
     * Constants used in the implementation
     */
    public static final String DEFAULT_KEYSTORE_FILE = "resources/security/pgkeystore.jks";
    /**
     * Like the key store default, this path is relative and is resolved against the ConfigUtil
     * configuration directory.
     */
    public static final String DEFAULT_TRUSTSTORE_FILE = "resources/security/cacerts";
    public static final String DEFAULT_KEYSTORE_TYPE = "jks";
    public static final String DEFAULT_TRUSTSTORE_TYPE = "jks";

    /**
     * Common Logger class for resource bundle
     */
    final static PGLoggingResources LOG_RES = new PGLoggingResources(
            PGKeystoreManager.class, PGLoggingResources.LoggingFacility.CORE);

    static WmJournalLogger logger =  LOG_RES.logger();
    /**
     * External properties used by the class.
     */
    String keyStorePath;
    File keyStoreFile = null;
    String keyStorePwdHandle;
    String keyStorePwd;
    String keyStoreType;

    String trustStorePath;
    File trustStoreFile = null;
    String trustStorePwdHandle;
    String trustStorePwd;
    String trustStoreType;


    /**
     * Password Management reference
     */
    IPasswordManager pwdMgr;

    KeyStore keyStore;
    KeyStore trustStore;


    /** {@inheritDoc} */
    public void init() {
        // Order matters: both store loaders fetch their passwords through the password manager, so
        // it must be set first. initPassMan throws when none can be found, and then neither store
        // is loaded.
        initPassMan();
        initKeyStore();
        initTrustStore();
    }

    /**
     * Initializes the internal key store. If the keystore type is left blank,
     * the default type <i>JKS</i> is defined. If the keystore path is left
     * blank, the default path is set to <i>resources/security/pgkeystore.jks</i>.
     * The password is retrieved from the password manager by its handle.
     *
     */
    protected void initKeyStore() {

        /**
         * Default type
         */
        if (StringUtils.isEmpty(keyStoreType)) {
            keyStoreType = DEFAULT_KEYSTORE_TYPE;
        }

        /**
         * Default path.
         */
        if (StringUtils.isEmpty(keyStorePath)) {
            keyStorePath = DEFAULT_KEYSTORE_FILE;
        }

        try {
            // Resolved against the configuration directory, e.g. configDir "/opt/pg" gives
            // "/opt/pg/resources/security/pgkeystore.jks". If no directory is set yet, the path is
            // used as given.
            String absPath = ConfigUtil.getInstance().getResourceByPath(
                    keyStorePath);
            keyStoreFile = new File(absPath);
        } catch (Exception e) {
           logger.error("0010.0190",new Object[]{keyStorePath, e.getMessage()}, e );

        }
        FileInputStream fis = null;
        try {
            // The password is fetched even when the file is missing. A missing file is not an
            // error: keyStore stays null and only keyStorePwd is set.
            keyStorePwd = pwdMgr.retrievePassword(keyStorePwdHandle);
            if (keyStoreFile.exists()) {
                fis = new FileInputStream(keyStoreFile);
                KeyStore loadedKeyStore = KeyStore.getInstance(keyStoreType);
                loadedKeyStore.load(fis, keyStorePwd.toCharArray());
                keyStore = loadedKeyStore;
            }
        } catch (Exception e) {
            // Failures are logged and not thrown, so init still goes on to load the trust store.
            logger.error("0010.0038",new Object[]{ keyStorePath, keyStorePwdHandle, e.getMessage() }, e);
            return;
        } finally {
            // closeQuietly accepts null, which covers a missing file and a failure before the
            // stream was opened.
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Initializes the internal trust store. If the trust store type is left
     * blank, the default type <i>JKS</i> is defined. If the trust store path is
     * left blank, the default path is set
     * to <i>resources/security/cacerts</i>. The password is retrieved from the
     * password manager by its handle.
     *
     */
    protected void initTrustStore() {

        /**
         * Default type
         */
        if (StringUtils.isEmpty(trustStoreType)) {
            trustStoreType = DEFAULT_TRUSTSTORE_TYPE;
        }

        /**
         * Default path.
         */
        if (StringUtils.isEmpty(trustStorePath)) {
            trustStorePath = DEFAULT_TRUSTSTORE_FILE;
        }

        try {
            // Resolved the same way as the key store path, e.g.
            // "/opt/pg/resources/security/cacerts" for configDir "/opt/pg".
            String absPath = ConfigUtil.getInstance().getResourceByPath(
                    trustStorePath);
            trustStoreFile = new File(absPath);

        } catch (Exception e) {
            logger.error("0010.0191",new Object[]{ trustStorePath, e.getMessage() }, e);
        }
        FileInputStream fis = null;
        try {
            // As with the key store, a missing trust store file leaves trustStore null but still
            // sets trustStorePwd.
            trustStorePwd = pwdMgr.retrievePassword(trustStorePwdHandle);
            if (trustStoreFile.exists()) {
                fis = new FileInputStream(trustStoreFile);
                KeyStore loadedTrustStore = KeyStore.getInstance(trustStoreType);
                loadedTrustStore.load(fis, trustStorePwd.toCharArray());
                trustStore = loadedTrustStore;
            }

        } catch (Exception e) {
            logger.error("0010.0038",new Object[]{ trustStorePath, trustStorePwdHandle, e.getMessage() }, e);
            return;
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Initializes the password manager. If no password manager has been
     * injected, it is looked up from the bean configuration.
     */
    protected void initPassMan() {
        String beanId = "passman";
        // A manager injected through setPassman takes precedence; the "passman" bean is looked up
        // only when none was set. ConfigUtil.getBean also returns null when no context is loaded,
        // which ends in the exception below.
        if (pwdMgr == null) {
            pwdMgr = (IPasswordManager) ConfigUtil.getInstance().getBean(
                    beanId);
            if (pwdMgr == null) {
                throw new PGException(PGKeystoreManager.class,
                        "0010.0039");
            }
        }
    }




    /**
     * Sets System properties so that the flow of the Server communicate over HTTPS.
     */
    protected void setSystemSSLProperties() {

        // Each system property is set only when its value is non-null. The values are read as they
        // stand, so the type defaults are present only if init has run first.
        if (trustStoreFile != null) {
            PolicyGateway.setSystemProp(
                    "javax.net.ssl.trustStore", trustStoreFile.getAbsolutePath());
        }

        if (getTrustStorePwd() != null)
            PolicyGateway.setSystemProp(
                    "javax.net.ssl.trustStorePassword", getTrustStorePwd());

        if (getTrustStoreType() != null)
            PolicyGateway.setSystemProp(
                    "javax.net.ssl.trustStoreType", getTrustStoreType());

        if (keyStoreFile != null)
            PolicyGateway.setSystemProp(
                    "javax.net.ssl.keyStore", getKeyStoreFile().getAbsolutePath());

        if (getKeyStorePwd() != null)
            PolicyGateway.setSystemProp(
                    "javax.net.ssl.keyStorePassword", getKeyStorePwd());

        if (getKeyStoreType() != null)
            PolicyGateway.setSystemProp(
                    "javax.net.ssl.keyStoreType", getKeyStoreType());


    }

    /** {@inheritDoc} */
    public String getKeyStoreHandle() {
        // The key store "handle" is the file path itself. Unlike the password handle, it is not
        // looked up in the password manager.
        return keyStorePath;
    }

    /** {@inheritDoc} */
    public void setKeyStoreHandle(String keyStoreHandle) {
        this.keyStorePath = keyStoreHandle;
    }

    /** {@inheritDoc} */
    public String getKeyStorePwdHandle() {
        return keyStorePwdHandle;
    }

    /** {@inheritDoc} */
    public void setKeyStorePwdHandle(String keyStorePwdHandle) {
        this.keyStorePwdHandle = keyStorePwdHandle;
    }

    /** {@inheritDoc} */
    public String getKeyStoreType() {
        return keyStoreType;
    }

    /** {@inheritDoc} */
    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    /** {@inheritDoc} */
    public String getTrustStoreHandle() {
        return trustStorePath;
    }

    /** {@inheritDoc} */
    public void setTrustStoreHandle(String trustStoreHandle) {
        // Holds the trust store file path, not a password manager key; it takes effect at the next
        // init.
        this.trustStorePath = trustStoreHandle;
    }

    /** {@inheritDoc} */
    public String getTrustStorePwdHandle() {
        return trustStorePwdHandle;
    }

    /** {@inheritDoc} */
    public void setTrustStorePwdHandle(String trustStorePwdHandle) {
        this.trustStorePwdHandle = trustStorePwdHandle;
    }

    /** {@inheritDoc} */
    public String getTrustStoreType() {
        return trustStoreType;
    }

    /** {@inheritDoc} */
    public void setTrustStoreType(String trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    /** {@inheritDoc} */
    public void setPassman(IPasswordManager passman) {
        this.pwdMgr = passman;
    }

    /** {@inheritDoc} */
    public IPasswordManager getPassMan() {
        return this.pwdMgr;
    }

    /**
     * Retrieves the key store password.
     *
     * @return The key store password.
     */
    public String getKeyStorePwd() {
        return keyStorePwd;
    }

    /**
     * Retrieves the trust store password.
     *
     * @return The trust store password.
     */
    public String getTrustStorePwd() {
        return trustStorePwd;
    }

    /**
     * Retrieves the file handle to the keystore
     *
     * @return The keystore file.
     */
    public File getKeyStoreFile() {
        return keyStoreFile;
    }

    /**
     * Retrieves the file handle to the trust store
     *
     * @return The trust store file.
     */
    public File getTrustStoreFile() {
        return trustStoreFile;
    }

    /**
     * Retrieves the key store
     *
     * @return The key store.
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Retrieves the trust store
     *
     * @return The trust store.
     */
    public KeyStore getTrustStore() {
        return trustStore;
    }
}
