/*
 * Loads a key store and a trust store from configured or default paths, opening each with a clear
 * password that an IPasswordManager returns for a configured handle. Handles, types and the
 * password manager are set through the setters, and then init runs password manager setup, the key
 * store load and the trust store load in that order. Load failures are logged and leave the
 * matching KeyStore null. A missing password manager is thrown as a PGException instead.
 * setSystemSSLProperties copies the resolved files, passwords and types into the javax.net.ssl
 * system properties.
 */
package com.zallador.pg.security;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class PGKeystoreManager implements IKeystoreManager {

    public static final String DEFAULT_KEYSTORE_FILE = "resources/security/pgkeystore.jks";
    public static final String DEFAULT_KEYSTORE_TYPE = "jks";
    public static final String DEFAULT_TRUSTSTORE_FILE = "resources/security/cacerts";
    public static final String DEFAULT_TRUSTSTORE_TYPE = "jks";
    static final PGLoggingResources LOG_RES = new PGLoggingResources(PGKeystoreManager.class, PGLoggingResources.LoggingFacility.CORE);
    static WmJournalLogger logger = LOG_RES.logger();
    /**
     * Set through setKeyStoreHandle. It is resolved to an absolute file through ConfigUtil, and
     * init replaces an empty value with DEFAULT_KEYSTORE_FILE.
     */
    String keyStorePath;
    File keyStoreFile = null;
    /**
     * Key passed to pwdMgr.retrievePassword; the clear password it yields is kept in keyStorePwd.
     */
    String keyStorePwdHandle;
    String keyStorePwd;
    String keyStoreType;
    String trustStorePath;
    File trustStoreFile = null;
    String trustStorePwdHandle;
    String trustStorePwd;
    String trustStoreType;
    IPasswordManager pwdMgr;
    /**
     * Stays null until a load succeeds, for example when the resolved file does not exist.
     */
    KeyStore keyStore;
    KeyStore trustStore;

    @Override
    public void init() {
        // initPassMan must run first, because both store loaders call pwdMgr.retrievePassword.
        initPassMan();
        initKeyStore();
        initTrustStore();
    }

    protected void initKeyStore() {

        // A null or empty type falls back to "jks" here, so the default is applied only when init
        // runs.
        if (StringUtils.isEmpty(keyStoreType)) {
            keyStoreType = DEFAULT_KEYSTORE_TYPE;
        }
        if (StringUtils.isEmpty(keyStorePath)) {
            keyStorePath = DEFAULT_KEYSTORE_FILE;
        }
        // A resolution failure is logged under code 0010.0190, and keyStoreFile keeps its earlier
        // value.
        try {
            String absPath = ConfigUtil.getInstance().getResourceByPath(keyStorePath);
            keyStoreFile = new File(absPath);
        } catch (Exception e) {
            logger.error("0010.0190", new Object[] { keyStorePath, e.getMessage() }, e);
        }

        FileInputStream fis = null;
        try {
            // The password is fetched before the existence check, so keyStorePwd is set even when
            // no file is found.
            keyStorePwd = pwdMgr.retrievePassword(keyStorePwdHandle);
            if (keyStoreFile.exists()) {
                fis = new FileInputStream(keyStoreFile);
                // The loaded store is assigned only after load succeeds, so a wrong password or
                // bad type leaves keyStore unchanged.
                KeyStore loadedKeyStore = KeyStore.getInstance(keyStoreType);
                loadedKeyStore.load(fis, keyStorePwd.toCharArray());
                keyStore = loadedKeyStore;
            }

        } catch (Exception e) {
            logger.error("0010.0038", new Object[] { keyStorePath, keyStorePwdHandle, e.getMessage() }, e);
        } finally {
            // closeQuietly ignores a null stream, which covers the path where the file did not
            // exist.
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Works the same way as initKeyStore but uses the trust store fields and defaults. It logs
     * path failures under 0010.0191 and shares load failure code 0010.0038.
     */
    protected void initTrustStore() {

        if (StringUtils.isEmpty(trustStoreType)) {
            trustStoreType = DEFAULT_TRUSTSTORE_TYPE;
        }
        if (StringUtils.isEmpty(trustStorePath)) {
            trustStorePath = DEFAULT_TRUSTSTORE_FILE;
        }
        try {
            String absPath = ConfigUtil.getInstance().getResourceByPath(trustStorePath);
            trustStoreFile = new File(absPath);
        } catch (Exception e) {
            logger.error("0010.0191", new Object[] { trustStorePath, e.getMessage() }, e);
        }

        FileInputStream fis = null;
        try {
            trustStorePwd = pwdMgr.retrievePassword(trustStorePwdHandle);
            if (trustStoreFile.exists()) {
                fis = new FileInputStream(trustStoreFile);
                KeyStore loadedTrustStore = KeyStore.getInstance(trustStoreType);
                loadedTrustStore.load(fis, trustStorePwd.toCharArray());
                trustStore = loadedTrustStore;
            }

        } catch (Exception e) {
            logger.error("0010.0038", new Object[] { trustStorePath, trustStorePwdHandle, e.getMessage() }, e);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    protected void initPassMan() {
        // A manager injected through setPassman is kept. Otherwise the "passman" bean is fetched
        // from ConfigUtil, and a null result throws a PGException.
        if (pwdMgr == null) {
            pwdMgr = (IPasswordManager)ConfigUtil.getInstance().getBean(IPasswordManager.DEFAULT_NAME);
            if (pwdMgr == null) {
                throw new PGException(PGKeystoreManager.class, "0010.0039");
            }
        }
    }

    /**
     * Reads the values filled in by init, so it gives the defaults and retrieved passwords only
     * after init. Each null value is skipped rather than set.
     */
    protected void setSystemSSLProperties() {
        if (trustStoreFile != null) {
            PolicyGateway.setSystemProp("javax.net.ssl.trustStore", trustStoreFile.getAbsolutePath());
        }
        if (getTrustStorePwd() != null) {
            PolicyGateway.setSystemProp("javax.net.ssl.trustStorePassword", getTrustStorePwd());
        }
        if (getTrustStoreType() != null) {
            PolicyGateway.setSystemProp("javax.net.ssl.trustStoreType", getTrustStoreType());
        }
        if (keyStoreFile != null) {
            PolicyGateway.setSystemProp("javax.net.ssl.keyStore", getKeyStoreFile().getAbsolutePath());
        }
        if (getKeyStorePwd() != null) {
            PolicyGateway.setSystemProp("javax.net.ssl.keyStorePassword", getKeyStorePwd());
        }
        if (getKeyStoreType() != null) {
            PolicyGateway.setSystemProp("javax.net.ssl.keyStoreType", getKeyStoreType());
        }
    }

    @Override
    public String getKeyStoreHandle() {
        return this.keyStorePath; // the keystore handle is the keystore path
    }

    @Override
    public void setKeyStoreHandle(String keyStoreHandle) {
        this.keyStorePath = keyStoreHandle;
    }

    @Override
    public String getKeyStorePwdHandle() {
        return keyStorePwdHandle;
    }

    @Override
    public void setKeyStorePwdHandle(String keyStorePwdHandle) {
        this.keyStorePwdHandle = keyStorePwdHandle;
    }

    @Override
    public String getKeyStoreType() {
        return keyStoreType;
    }

    @Override
    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    @Override
    public String getTrustStoreHandle() {
        return this.trustStorePath; // the truststore handle is the truststore path
    }

    @Override
    public void setTrustStoreHandle(String trustStoreHandle) {
        this.trustStorePath = trustStoreHandle;
    }

    @Override
    public String getTrustStorePwdHandle() {
        return trustStorePwdHandle;
    }

    @Override
    public void setTrustStorePwdHandle(String trustStorePwdHandle) {
        this.trustStorePwdHandle = trustStorePwdHandle;
    }

    @Override
    public String getTrustStoreType() {
        return trustStoreType;
    }

    @Override
    public void setTrustStoreType(String trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    @Override
    public void setPassman(IPasswordManager passman) {
        this.pwdMgr = passman;
    }

    @Override
    public IPasswordManager getPassMan() {
        return pwdMgr;
    }

    @Override
    public String getKeyStorePwd() {
        return keyStorePwd;
    }

    @Override
    public String getTrustStorePwd() {
        return trustStorePwd;
    }

    @Override
    public File getKeyStoreFile() {
        return keyStoreFile;
    }

    @Override
    public File getTrustStoreFile() {
        return trustStoreFile;
    }

    @Override
    public KeyStore getKeyStore() {
        return keyStore;
    }

    @Override
    public KeyStore getTrustStore() {
        return trustStore;
    }
}
