package com.zallador.pg.security;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.ISKeyStoreManager;

import java.io.File;
import java.security.KeyStore;

import org.apache.commons.lang.StringUtils;

/**
 * Resolves the key store and trust store named by the handles into file, password, type and
 * KeyStore fields.
 */
public class ISPGKeystoreManager implements IKeystoreManager {

	public static final String DEFAULT_STORE_TYPE = "jks";

	WmJournalLogger log;

	String keyStoreHandle;

	File keyStoreFile = null;

	String keyStorePwd;

	String keyStoreType;

	String trustStoreHandle;

	File trustStoreFile = null;

	String trustStorePwd;

	String trustStoreType;

	IPasswordManager pwdMgr;

	KeyStore keystore;

	KeyStore truststore;

	/**
	 * Default constructor.
	 */
	public ISPGKeystoreManager() {
		PGLoggingResources lr = new PGLoggingResources(ISPGKeystoreManager.class, PGLoggingResources.LoggingFacility.CORE);
		log = lr.logger();
	}
	
	/**
	 * Each init catches its own failure, so a key store error does not stop the trust store from
	 * loading.
	 */
	public void init() {
		initKeyStore();
		initTrustStore();
	}
	
	private void shutdown() {
		pwdMgr = null;
	}
		
	/**
	 * Initiate a KeyStore from the configured key store handle.
	 */
	public void initKeyStore() {
		try {
			ISKeyStoreManager isKeyStrMgr = ISKeyStoreManager.getInstance();
			// Loads all stores on first use so the handle lookups below can find them.
			if (!isKeyStrMgr.isStoresLoaded) {
				isKeyStrMgr.loadAllStores();
			}
			if (StringUtils.isNotEmpty(keyStoreHandle)) {
				IData keyStoreData = isKeyStrMgr.getKeyStoreAsIData(keyStoreHandle);
				// When the handle yields no data, file, password and type keep their earlier
				// values.
				if (keyStoreData != null) {
					// The password handle comes from the store handle, e.g. handle ks1 gives
					// wm.security.keystore.ks1.
					String keyStorePasswordHandle = "wm.security.keystore." + keyStoreHandle;
					keyStorePwd = getPassMan().retrievePassword(keyStorePasswordHandle);
					IDataCursor idc = keyStoreData.getCursor();
					try {
						String filePath = IDataUtil.getString(idc, "keyStoreLocation");
						if (filePath != null) {
							keyStoreFile = new File(filePath);
						}
						keyStoreType = IDataUtil.getString(idc, "keyStoreType");
					} finally {
						idc.destroy();
					}
				}
				// Falls back to jks whenever keyStoreType is still empty at this point.
				if (StringUtils.isEmpty(keyStoreType)) {
					keyStoreType = DEFAULT_STORE_TYPE;
				}
				keystore = isKeyStrMgr.getKeyStore(keyStoreHandle);
			}
			else {
				// An empty handle clears every key store field.
				resetKeyStoreData();
			}
		} catch (Exception e) {
			// Any failure, including a missing passman bean, clears the fields and is only logged,
			// never rethrown.
			resetKeyStoreData();
			// Keystore cannot be loaded!
			log.error("0010.0065", new Object[] { "keystore", keyStoreHandle }, e);
		}
	}

	/**
	 * Initializes key store data to default.
	 */
	private void resetKeyStoreData() {
		// no keystore handle defined
		keyStorePwd = "";
		keyStoreFile = null;
		keyStoreType = "";
		keystore = null;
	}
	
	/**
	 * Initiate a TrustStore from the configured trust store handle.
	 */
	public void initTrustStore() {
		try {
			ISKeyStoreManager isKeyStrMgr = ISKeyStoreManager.getInstance();
			if (!isKeyStrMgr.isStoresLoaded) {
				isKeyStrMgr.loadAllStores();
			}
			// Same steps as initKeyStore, with the trust store lookups and the same password
			// handle prefix.
			if (StringUtils.isNotEmpty(trustStoreHandle)) {
				IData trustStoreData = isKeyStrMgr.getTrustStoreAsIData(trustStoreHandle);
				if (trustStoreData != null) {
					IDataCursor idc = trustStoreData.getCursor();
					try {
						String trustStorePwdHandle = "wm.security.keystore." + trustStoreHandle;
						trustStorePwd = getPassMan().retrievePassword(trustStorePwdHandle);
						String filePath = IDataUtil.getString(idc, "keyStoreLocation");
						if (filePath != null) {
							trustStoreFile = new File(filePath);
						}
						trustStoreType = IDataUtil.getString(idc, "keyStoreType");
					} finally {
						idc.destroy();
					}
				}
				if (StringUtils.isEmpty(trustStoreType)) {
					trustStoreType = DEFAULT_STORE_TYPE;
				}
				truststore = isKeyStrMgr.getTrustStore(trustStoreHandle);
			}
			else {
				resetTrustStoreData();
			}
		} catch (Exception e) {
			// Failures clear the trust store fields and are only logged.
			resetTrustStoreData();
			// Truststore cannot be loaded!
			log.error("0010.0065", new Object[] { "truststore", trustStoreHandle }, e);
		}
	}
	
	/**
	 * Resets the trust store data to default.
	 */
	private void resetTrustStoreData() {
		// no truststore handle defined
		trustStoreFile = null;
		trustStorePwd = "";
		trustStoreType = "";
		truststore = null;
	}
	
	/**
	 * @return Always null.
	 */
	public String getKeyStorePwdHandle() {
		return null;
	}

	/**
	 * @param keyStorePwdHandle
	 * 		Ignored.
	 */
	public void setKeyStorePwdHandle(String keyStorePwdHandle) {
	}

	/**
	 * @return Returns the keyStoreType.
	 */
	public String getKeyStoreType() {
		return keyStoreType;
	}

	/**
	 * @param keyStoreType
	 * 		The keyStoreType to set.
	 */
	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	/**
	 * @return Always null.
	 */
	public String getTrustStorePwdHandle() {
		return null;
	}

	/**
	 * @param trustStorePwdHandle
	 * 		Ignored.
	 */
	public void setTrustStorePwdHandle(String trustStorePwdHandle) {
	}
	
	/**
	 * @return Returns the trustStoreType.
	 */
	public String getTrustStoreType() {
		return trustStoreType;
	}

	/**
	 * @param trustStoreType
	 * 		The trustStoreType to set.
	 */
	public void setTrustStoreType(String trustStoreType) {
		this.trustStoreType = trustStoreType;
	}
	
	/**
	 * @param passman
	 * 		The passman to set.
	 */
	public void setPassman(IPasswordManager passman) {
		this.pwdMgr = passman;
	}

	/**
	 * @return Returns the keyStoreFile.
	 */
	public File getKeyStoreFile() {
		return keyStoreFile;
	}

	/**
	 * @return Returns the trustStoreFile.
	 */
	public File getTrustStoreFile() {
		return trustStoreFile;
	}

	/**
	 * @return Returns the keyStorePwd.
	 */
	public String getKeyStorePwd() {
		return keyStorePwd;
	}

	/**
	 * @return Returns the trustStorePwd.
	 */
	public String getTrustStorePwd() {
		return trustStorePwd;
	}

	/**
	 * Retrieves the Password Manager.
	 * 
	 * @return IPasswordManager
	 * 			If passman not found then an Exception is thrown.
	 */
	public IPasswordManager getPassMan() {
		// if passman not found then throw exception
		Object pmObject = ConfigUtil.getInstance().getBean("passman");
		if (pmObject == null) {
			// passman bean is not registered
			ICloudStreamsLogger.coreLogger.error("0101.0064");
			// The missing bean is logged and also thrown, so callers see the failure.
			throw new PGException(ICloudStreamsLogger.CORE_LOG_RES.bundleName(), "0101.0064");
		}
		return (IPasswordManager) pmObject;
	}

	/**
	 * @return Returns the keyStoreHandle.
	 */
	public String getKeyStoreHandle() {
		return keyStoreHandle;
	}

	/**
	 * @return Returns the trustStoreHandle.
	 */
	public String getTrustStoreHandle() {
		return trustStoreHandle;
	}

	/**
	 * @param keyStoreHandle
	 * 		The keyStoreHandle to set.
	 */
	public void setKeyStoreHandle(String keyStoreHandle) {
		this.keyStoreHandle = keyStoreHandle;
	}

	/**
	 * @param trustStoreHandle
	 * 		The trustStoreHandle to set.
	 */
	public void setTrustStoreHandle(String trustStoreHandle) {
		this.trustStoreHandle = trustStoreHandle;
	}
	
	/**
	 * @return keystore KeyStore.
	 */
	public KeyStore getKeyStore() {
		return keystore;
	}
	
	/**
	 * @return Returns the truststore.
	 */
	public KeyStore getTrustStore() {
		return truststore;
	}
}
