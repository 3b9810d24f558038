package com.zallador.pg.security;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.lang.StringUtils;
import org.apache.ws.security.WSPasswordCallback;

/**
 * Fills WS-Security password callbacks from aliases of the key store held by the keystore bean.
 */
public class ISPGPWCallback implements CallbackHandler {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ISPGPWCallback.class, PGLoggingResources.LoggingFacility.CORE);

	protected static WmJournalLogger logger = LOG_RES.logger();
	
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (int i = 0; i < callbacks.length; i++) {
			// Any callback that is not a WSPasswordCallback aborts the whole batch.
			if (!(callbacks[i] instanceof WSPasswordCallback)) {
				throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
			}
			WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];
			// Only usages 1, 2 and 3 get a password; other usages pass through unchanged. A username
			// token (usage 2) asks for the user's password, which WSS4J then compares.
			if (pc.getUsage() == WSPasswordCallback.DECRYPT || pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN) {
				// searching for identifier password
				logger.debug("0010.0063", pc.getIdentifier());
				// get the password
				setCallbackPassword(pc);
			} else if (pc.getUsage() == WSPasswordCallback.SIGNATURE) {
				// need to provide identifier password
				logger.debug("0010.0064", pc.getIdentifier());
				// get the password
				setCallbackPassword(pc);
			}
		}
	}

	/**
	 * Set the password in the PWCallback object for a particular identifier.
	 * 
	 * @param pc
	 */
	private void setCallbackPassword(WSPasswordCallback pc) {
		// look up the password for the identifier
		String pwd = getIdentifierPassword(pc);			
		// An empty result, even after the key store password fallback, fails with PGException
		// rather than leaving the password unset.
		if(!StringUtils.isEmpty(pwd)){
			pc.setPassword(pwd);
		}
		else{
			// throw exception
			throw new PGException(ISPGPWCallback.class, PGLoggingResources.getBundleName(ISPGPWCallback.class), "0010.0061", new Object[] { pc.getIdentifier() });
		}
	}
	
	/**
	 * get the password for given identifier.
	 * 
	 * @param pc
	 * @return password  
	 */
	private String getIdentifierPassword(WSPasswordCallback pc){
		String password = null;
		IKeystoreManager pgStoreMgr = (IKeystoreManager)ConfigUtil.getInstance().getBean("keystore");
		// An alias lookup failure is only logged, so processing continues with the fallback below.
		try{
			// get password from keystoremanager
			password = new String(ISKeyStoreAccessorUtil.getAliasPassword(pgStoreMgr.getKeyStoreHandle(), pc.getIdentifier()));
		}
		catch (Exception e) {
			// unable to populate WSS password callback
			logger.error("0010.0062", pc.getIdentifier(), e);
		}
		// failover to keystore password (not for a username token: a user without a password of its own is unknown)
		if(StringUtils.isEmpty(password) && pc.getUsage() != WSPasswordCallback.USERNAME_TOKEN){
			password = pgStoreMgr.getKeyStorePwd();
		}
		return password;
	}
}
