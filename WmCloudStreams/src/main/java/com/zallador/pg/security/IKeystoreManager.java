/*
 * Contract for a key store and trust store holder. Callers set store handles, password handles,
 * types and a password manager, then call init. The getters then expose the resolved files, the
 * clear passwords and the loaded KeyStore objects.
 */
package com.zallador.pg.security;

import java.io.File;
import java.security.KeyStore;

/**
 * Abstraction around Keystore related operations
 */
public interface IKeystoreManager {

    public static final String DEFAULT_NAME = "keystore";

    public void init();

    /**
     * In PGKeystoreManager this handle is the store's path, while a password handle is the key
     * passed to IPasswordManager.retrievePassword.
     */
    public String getKeyStoreHandle();

    public void setKeyStoreHandle(String keyStoreHandle);

    public String getKeyStorePwdHandle();

    public void setKeyStorePwdHandle(String keyStorePwdHandle);

    public String getKeyStoreType();

    public void setKeyStoreType(String keyStoreType);

    public String getTrustStoreHandle();

    public void setTrustStoreHandle(String trustStoreHandle);

    public String getTrustStorePwdHandle();

    public void setTrustStorePwdHandle(String trustStorePwdHandle);

    public String getTrustStoreType();

    public void setTrustStoreType(String trustStoreType);

    public void setPassman(IPasswordManager passman);

    public IPasswordManager getPassMan();

    public String getKeyStorePwd();

    public String getTrustStorePwd();

    public File getKeyStoreFile();

    public File getTrustStoreFile();

    public KeyStore getKeyStore();

    public KeyStore getTrustStore();
}
