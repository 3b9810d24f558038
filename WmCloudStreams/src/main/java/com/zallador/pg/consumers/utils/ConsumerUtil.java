/*
 * Static helpers for Synapse messages and keystore files. One unwraps the Axis2 context from a
 * Synapse message context to reach the service name. Others add or remove a certificate under an
 * alias in a keystore file. Each keystore change loads the file, edits the entry in memory, then
 * writes the whole keystore back with the same password, logging failures and returning false
 * rather than throwing.
 */
package com.zallador.pg.consumers.utils;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public final class ConsumerUtil {

    static final PGLoggingResources LOG_RES = new PGLoggingResources(ConsumerUtil.class,
            PGLoggingResources.LoggingFacility.CORE);
    
    static WmJournalLogger logger = LOG_RES.logger();

    /**
     * Returns null for a null context or one that is not an Axis2MessageContext.
     */
    public static MessageContext getAxis2Context(org.apache.synapse.MessageContext synCtx) {
        MessageContext realAxis2MC = null;
        if (synCtx != null) {
            if (synCtx instanceof Axis2MessageContext) {
                Axis2MessageContext axis2MC = (Axis2MessageContext) synCtx;
                realAxis2MC = axis2MC.getAxis2MessageContext();
            }
        }
        return realAxis2MC;
    }
    
    public static String getServiceName(org.apache.synapse.MessageContext inCtx) {
        // An empty string, not null, is returned whenever the context, its Axis2 context or its
        // AxisService is missing.
        String name = "";
            if (inCtx != null) {
                MessageContext realAxis2MC = getAxis2Context(inCtx);
                AxisService svc = realAxis2MC != null ? realAxis2MC.getAxisService() : null;
                name = svc != null ? svc.getName() : "";
            }
        return name;
    }

    public static boolean addCertToKeyStore(String aliasName, Certificate cert, 
    		String keyStoreFile, String keyStorePwd, String keyStoreType) {
    	boolean isAdded = false;
    	// A null certificate or empty file path returns false without logging.
    	if (cert == null || StringUtils.isEmpty(keyStoreFile)) {
    		return false;
    	}
    	
    	KeyStore ks = loadKeyStore(keyStoreFile, keyStorePwd, keyStoreType);
    	if (ks != null) {
    		try {
    			// Any entry already under the alias is deleted first so the new certificate
    			// replaces it.
    			if (ks.containsAlias(aliasName)) {
    				ks.deleteEntry(aliasName);
    			}
    			
    			ks.setCertificateEntry(aliasName, cert);
    			// storeKeyStore logs and does not rethrow its own errors, so isAdded becomes true
    			// once the in-memory entry is set.
    			storeKeyStore(ks, keyStoreFile, keyStorePwd);
    			
    			isAdded = true;
    			logger.info("0010.0026", new Object[] {aliasName, keyStoreFile});
    		} catch (Exception e) {
    			logger.error("0010.0186", new Object[] {aliasName, keyStoreFile, e.getMessage(), cert}, e);
    		}
    	} else {
    		logger.warn("0010.0025", new Object[] {keyStoreFile});
    	}
    	
    	return isAdded;
    }
    
    public static boolean removeCertFromKeyStore(String aliasName, String keyStoreFile, String keyStorePwd, String keyStoreType) {
    	boolean isRemoved = false;
    	if (StringUtils.isEmpty(aliasName) || StringUtils.isEmpty(keyStoreFile)) {
    		return isRemoved;
    	}
    	KeyStore ks = loadKeyStore(keyStoreFile, keyStorePwd, keyStoreType) ;
    	if (ks != null) {
    		try {
    			// An alias that is not present leaves the file unwritten and returns false.
    			if (ks.containsAlias(aliasName)) {
    				ks.deleteEntry(aliasName);
    				storeKeyStore(ks, keyStoreFile, keyStorePwd);
    				
    				isRemoved = true;
					logger.info("0010.0027", new Object[] {aliasName, keyStoreFile});
    			}
    		} catch (KeyStoreException e) {
    			logger.error("0010.0187", new Object[] {aliasName, keyStoreFile, e.getMessage()}, e);
    		}
    	} else {
    		logger.warn("0010.0025", new Object[] {keyStoreFile});
    	}
    	
    	return isRemoved;
    }
    
    private static KeyStore loadKeyStore(String keyStoreFile, String keyStorePwd, 
    		String keyStoreType) {
    	KeyStore ks = null;
    	
    	// An empty type falls back to KeyStore.getDefaultType(), and an empty or null password
    	// becomes an empty char array.
    	String ksType = StringUtils.isNotEmpty(keyStoreType) ? keyStoreType : KeyStore.getDefaultType();
    	char[] ksPwd = StringUtils.isNotEmpty(keyStorePwd) ? keyStorePwd.toCharArray() : new char[0];
    	try {
    		ks = KeyStore.getInstance(ksType);
    		File ksfile = new File(keyStoreFile);
    		// A missing file is not treated as an error, and the instance is returned without
    		// being loaded. A load failure is logged and the instance is still returned, so ks is
    		// null only when getInstance fails.
    		if (ksfile.exists()) {
    			FileInputStream fis = new FileInputStream(ksfile);
    			ks.load(fis, ksPwd);
    			fis.close();
    		}
    	} catch (Exception e) {
    		logger.error("0010.0188", new Object[] {keyStoreFile, e.getMessage()});
    	}
        
    	return ks;
    }
    
    private static void storeKeyStore(KeyStore ks, String keyStoreFile, String keyStorePwd) {
    	char[] ksPwd = StringUtils.isNotEmpty(keyStorePwd) ? keyStorePwd.toCharArray() : new char[0];

    	try {
    		// Replaces the whole file with the keystore's current contents.
    		FileOutputStream fos = new FileOutputStream(keyStoreFile);
    		ks.store(fos, ksPwd);
    		fos.close();
    	} catch (Exception e) { 
    		logger.error("0010.0189", new Object[] {keyStoreFile, e.getMessage()});
    	}
    }

}
