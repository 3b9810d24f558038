package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.webmethods.sc.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Utility class that wraps the underlying key store to handle trusted certificates and private keys.
 */
public class KeystoreWrapper
{
    /**
     * When null, getKeystore returns null without reading anything.
     */
    protected File keystoreFile = null;  // keystore file location
    protected String storeType = null;  // store type
    protected String storePassword = null;  // password for store
    /**
     * Maps a key alias to its plaintext password. getKey reads from this map.
     */
    protected Map<String, String> keyPasswords = new HashMap<String, String>();  // key passwords

    /**
     * Constructor (default keystore type: JKS)
     *
     * @param keystoreFile
     */
    public KeystoreWrapper(File keystoreFile)
    {
        this(keystoreFile, "JKS", null);
    }

    /**
     * Constructor
     *
     * @param keystoreFile
     * @param storeType    JKS, UBER, etc
     */
    public KeystoreWrapper(File keystoreFile, String storeType)
    {
        this(keystoreFile, storeType, null);
    }

    /**
     * Constructor
     *
     * @param keystoreFile
     * @param storeType
     * @param storePassword
     */
    public KeystoreWrapper(File keystoreFile, String storeType, String storePassword)
    {
        this.keystoreFile = keystoreFile;
        this.storeType = storeType;
        this.storePassword = storePassword;
    }

    /**
     * @return store type e.g jks, uber etc.
     */
    public String getStoreType()
    {
        return this.storeType;
    }

    /**
     * @return keystore file
     */
    public File getKeystoreFile()
    {
        return this.keystoreFile;
    }

    /**
     * @return storePassword
     */
    public char[] getStorePassword()
    {
        // A null or empty store password gives null. KeyStore.load then loads the store without
        // checking its integrity.
        char[] pwd = null;
        if (StringUtils.isNotEmpty(this.storePassword))
        {
            pwd = this.storePassword.toCharArray();
        }
        return pwd;
    }

    /**
     * Get the KeyStore
     *
     * @return keystore
     * @throws ConnectionFactoryException
     */
    public KeyStore getKeystore() throws ConnectionFactoryException
    {
        // The file is read again on every call; nothing is cached. An empty storeType is
        // permanently replaced with "JKS" in the field.
        KeyStore keystore = null;
        FileInputStream fis = null;
        if (this.keystoreFile != null)
        {
            if (StringUtils.isEmpty(this.storeType))
            {
                // default to JKS when not specified
                this.storeType = "JKS";
            }
            try
            {
                // hasKeystoreFile does not check readability. A file that exists but cannot be
                // read reaches load, and the failure is reported as 0300.0075.
                if (hasKeystoreFile())
                {
                    fis = new FileInputStream(this.keystoreFile);
                    keystore = KeyStore.getInstance(this.storeType);
                    keystore.load(fis,getStorePassword());
                }
                else
                {
                    // Keystore file does not exist or no rights!
                    ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0076", new Object[] { this.keystoreFile.getAbsolutePath(), Boolean.valueOf(this.keystoreFile.exists()), Boolean.valueOf(this.keystoreFile.canRead()) });
                }
            }
            catch (Exception e)
            {
                ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0075", new Object[] { this.keystoreFile.getAbsolutePath(), e.getMessage() }, e);
            }
            finally
            {
                if (fis != null)
                {
                    // The stream is closed on every path, including failures.
                    IOUtils.closeQuietly(fis);
                }
            }
        }
        return keystore;
    }

    /**
     * Get the password for key alias in keystore
     *
     * @param keyAlias Keystore alias for key
     * @return plaintext password or null (rest handles it)
     */
    public String getPassword(String keyAlias)
    {
        // A null or empty alias returns null without a lookup.
        String pwd = null;
        if (StringUtils.isNotEmpty(keyAlias))
        {
            pwd = this.keyPasswords.get(keyAlias);
        }
        return pwd;
    }

    /**
     * Store key and password into map, to be used to retrieve key if required.
     *
     * @param keyAlias Keystore alias for key
     * @param password plaintext password for key alias
     */
    public void addKeyAndPassword(String keyAlias, String password)
    {
        // An empty alias is ignored. A repeated alias replaces the earlier password. A null or
        // empty password is stored, but getKey treats it as absent.
        if (StringUtils.isNotEmpty(keyAlias))
        {
            this.keyPasswords.put(keyAlias, password);
        }
    }

    public boolean hasKeystoreFile()
    {
        // Directories are excluded, but readability is not checked here.
        return this.keystoreFile != null && this.keystoreFile.exists() && !this.keystoreFile.isDirectory();
    }

    /**
     * Utility to get all certificates (trusted/chain) in keystore
     *
     * @return
     * @throws KeyStoreException
     */
    public List<Certificate[]> getCertsInStore() throws KeyStoreException
    {
        KeyStore keystore = getKeystore();
        List<Certificate[]> list = new ArrayList<Certificate[]>();
        if (keystore != null)
        {
            Enumeration<String> aliases = keystore.aliases();
            String alias = null;
            while (aliases.hasMoreElements())
            {
                alias = aliases.nextElement();
                Certificate[] c_chain = keystore.getCertificateChain(alias);
                // A key entry contributes its whole chain. A trusted-certificate entry has no
                // chain and is added as an array of length 1. The list has one element per alias,
                // in keystore.aliases() order.
                if (c_chain != null && c_chain.length > 0)
                {
                    list.add(c_chain);
                }
                else
                {
                    // maybe a trusted certificate, add single cert as array
                    Certificate c = keystore.getCertificate(alias);
                    if (c != null)
                    {
                        list.add(new Certificate[] { c });
                    }
                }
            }
        }
        return list;
    }

    /**
     * Extract key from key store using given alias and its stored password
     *
     * @param alias
     * @return
     * @throws UnrecoverableKeyException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    public Key getKey(String alias)
            throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException
    {
        // The keystore is loaded on each call. Returns null unless a non-empty password was
        // registered for the alias through addKeyAndPassword.
        Key key = null;
        KeyStore keystore = getKeystore();
        String pwd = this.keyPasswords.get(alias);
        if (keystore != null && StringUtils.isNotEmpty(pwd))
        {
            key = keystore.getKey(alias, pwd.toCharArray());
        }
        return key;
    }
}
