package com.zallador.pg.security;

import com.zallador.pg.axis2.rampart.RampartCreationHandler;
import com.zallador.pg.config.ICreationHandler;
import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Reapplies keystore, truststore and signing alias settings when a properties manager publishes
 * new Properties.
 */
public class SecurityConfigUpdater implements Observer {

	/** The Constant KEYSTORE_KEY. */
	public static final String KEYSTORE_KEY = "pg.keystore.keyStoreHandle";
	
	/** The Constant TRUSTSTORE_KEY. */
	public static final String TRUSTSTORE_KEY = "pg.keystore.trustStoreHandle";
	
	/** The Constant SIGNING_ALIAS_KEY. */
	public static final String SIGNING_ALIAS_KEY = "pg.rampartdeploymenthandler.signingCertAlias";
	
	/** The Constant UT_KEY. */
	public static final String UT_KEY = "pg.rampartdeploymenthandler.usernameTokenUser";
	
	public static final String DEF_KS_ERR_MSG = "Keystore could not be re-initialized!";
	
	public static final String DEF_TS_ERR_MSG = "Truststore could not be re-initialized!";
	
	/** The logging resources. */
	private static PGLoggingResources LOG_RES = new PGLoggingResources(SecurityConfigUpdater.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	
	/** The logger. */
	static WmJournalLogger log = LOG_RES.logger();
	
	/** The prop mgr. */
	private IPropertiesManagerWithMessages propMgr;

	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable o, Object arg) {
		// propMgr is captured here; addUIMessage depends on it, so messages can only be added
		// during an update.
		if(o instanceof IPropertiesManagerWithMessages){
			propMgr = (IPropertiesManagerWithMessages)o;
			// Other argument types are ignored once the manager is stored.
			if (arg instanceof Properties) {
				Properties props = (Properties) arg;
				
				// Update keystore & truststore
				updateKeystoreAndTrustStore(props);
				
				// Update Rampart config
				updateRampartConfig(props);
			}
		}
	}

	/**
	 * Update keystore and truststore
	 * 
	 * @param props
	 */
	protected void updateKeystoreAndTrustStore(Properties props){
		// get keystoremanager
		IKeystoreManager keyMgr = (IKeystoreManager)ConfigUtil.getInstance().getBean("keystore");
		if(keyMgr != null){
			if ((keyMgr instanceof ISPGKeystoreManager) ) {
				ISPGKeystoreManager ksMgr = (ISPGKeystoreManager)keyMgr;
				
				// update keystoreHandle
				String ksHandle = getProp(props, KEYSTORE_KEY);
				// update truststoreHandle
				String tsHandle = getProp(props, TRUSTSTORE_KEY);
				
				// set keystore and re-initialize
				ksMgr.setKeyStoreHandle(ksHandle);
				// initKeyStore reports errors only in its log, so a non-empty handle with no
				// resulting file is taken as failure.
				ksMgr.initKeyStore();
				if (StringUtils.isNotEmpty(ksHandle) && ksMgr.getKeyStoreFile() == null) {
					addUIMessage("0050.0087", DEF_KS_ERR_MSG);
				}
				else {
					log.debug("0050.0096");
				}
				
				// set truststore
				ksMgr.setTrustStoreHandle(tsHandle);
				ksMgr.initTrustStore();
				if (StringUtils.isNotEmpty(tsHandle) && ksMgr.getTrustStoreFile() == null) {
					addUIMessage("0050.0088", DEF_TS_ERR_MSG);
				}
			}
			else {
				log.debug("0050.0097");
			}
		}
		else {
			log.error("0050.0086");
			addUIMessage("0050.0086");
		}
	}
	
	/**
	 * Update Rampart config.
	 * 
	 * @param props
	 * 		Properties
	 */
	protected void updateRampartConfig(Properties props) {
		ICreationHandler iHandler = (ICreationHandler)ConfigUtil.getInstance().getBean("rampartcreationhandler");
		if(iHandler != null){
			// A handler of any other type is skipped without a message.
			if ((iHandler instanceof RampartCreationHandler) ) {
				RampartCreationHandler rampHandler = (RampartCreationHandler)iHandler;
				
				// get signing alias
				String signingAlias = getProp(props, SIGNING_ALIAS_KEY);
				
				// update signingCertAlias
				String oldAlias = rampHandler.getSigningCertAlias();
				// Re-initializes only for a non-empty, changed alias; that alias also becomes the
				// username token user.
				if (StringUtils.isNotEmpty(signingAlias) && ! StringUtils.equals(oldAlias, signingAlias)) {
					rampHandler.setSigningCertAlias(signingAlias);
				 	rampHandler.setUsernameTokenUser(signingAlias);
				 	rampHandler.init();
				}
				else {
					// signing certificate alias has not changed
					log.debug("0050.0091", new Object[] { oldAlias, signingAlias });
				}
			}
		}
		else {
			// important bean is missing
			log.error("0050.0089");
			addUIMessage("0050.0089");
		}
	}
	
	/**
	 * Get the property
	 * @param props
	 * 		Properties
	 * @param key
	 * 		Key for the property
	 * @return
	 * 		String
	 */
	private String getProp(Properties props, String key) {
		// Null or empty props or a missing key give an empty string; values are trimmed, so
		// whitespace-only counts as empty.
		String val = "";
		if (props != null && props.size() > 0) {
			if (props.containsKey(key)) {
				val = (String) props.get(key);
			}
		}
		return val.trim();
	}
	
	/**
	 * Retrieve the message using the key from the resource bundle and display in the UI.
	 * 
	 * @param msgKey
	 * 		String Key of the message
	 * @param defMsgs 
	 * 		String Default message.
	 */
	private void addUIMessage(String msgKey, String... defMsgs) {
		// Default messages are shown only when the bundle has no entry for the key; with none
		// given, nothing is shown.
		LocalizedMessage locMsg = LOG_RES.newMessage(msgKey);
		if (locMsg != null) {
			propMgr.addMessage(locMsg.getMessage());
		} else {
			if (defMsgs != null && defMsgs.length > 0) {
				for (String s : defMsgs) {
					propMgr.addMessage(s);
				}
			}
		}
	}
}
