package com.zallador.pg.security;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;
import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.security.OutboundPasswordStore;

/**
 * Adapts the platform password stores; overloads taking pkgName use the per-package store, the
 * others the shared store.
 */
public class ISPassMan implements IPasswordManager {

	WmJournalLogger log;

	public ISPassMan() {
		PGLoggingResources lr = new PGLoggingResources(ISPassMan.class, PGLoggingResources.LoggingFacility.CORE);
		log = lr.logger();
	}
	
	/**
	 * Store a password in the Password Manager.
	 * 
	 * @param inHandle
	 * 					Handle this password will be stored as.
	 * @param inPw
	 * 					Password to be stored.
	 * @return boolean
	 * 					True if password stored successfully.
	 * @throws Exception
	 */
    public boolean storePassword(String inHandle, String inPw) throws Exception {
		return getPassMan().storePassword(inHandle, new WmSecureString(inPw));
	}
	
	/**
	 * Store a password in the Password Manager, using the specified algorithm
	 * to encrypt the password.
	 * 
	 * @param inHandle
	 * 					Handle this password will be stored as.
	 * @param inPw
	 * 					Password to be stored.
	 * @param inCode
	 * 					Algorithm to use for encryption.
	 * @return
	 * @throws Exception
	 */
    public boolean storePassword(String inHandle, String inPw, String inCode) throws Exception {
		// inCode selects the encryption algorithm; the two-argument form passes none.
		return getPassMan().storePassword(inHandle, new WmSecureString(inPw), inCode);
	}
	
	/**
	 * Retrieve the decrypted password for the specified handle from the password store.
	 * 
	 * @param inHandle
	 * 				Password handle.
	 * @return
	 * @throws Exception
	 */
    public String retrievePassword(String inHandle) throws Exception {
    	// Empty string, never null, when the handle has no stored password.
    	String passwd = "";
		WmSecureString pwd = getPassMan().retrievePassword(inHandle);
    	if (pwd != null) {
    		passwd = pwd.toString();
    	}
    	return passwd;
	}
	
	/**
	 * Retrieves the key encryption algorithm associated with the specified password handle.
	 * 
	 * @param inHandle
	 * 					Password handle.
	 * @return
	 * @throws Exception
	 */
    public String retrieveEncryptionCode(String inHandle) throws Exception {
		return getPassMan().retrieveEncryptionCode(inHandle);
	}

	/**
	 * Removes the password associated with the specified handle.
	 * 
	 * @param inHandle
	 * 				Password handle.
	 * @return
	 * 				True if the password is successfully removed.
	 * @throws Exception 
	 */
	public boolean removePassword(String inHandle) throws Exception {
		return getPassMan().removePassword(inHandle);
	}
	
	/**
	 * Determines if the password handle is already associated with another password.
	 * 
	 * @param inHandle
	 * 				Password handle.
	 * @return
	 * 				True if there is password associated with the specified handle.
	 */
	public boolean handleInUse(String inHandle) {
		return getPassMan().handleInUse(inHandle);
	}
	
	protected PasswordManager getPassMan() {
		// get the PasswordManager from OutboundPasswordStore using sc share library
		return OutboundPasswordStore.getSCPasswordManager();
	}
	
	/**
	 * Resolved on every call for the given package; lookup errors propagate to the caller.
	 */
	protected com.wm.passman.PasswordManager getPassMan(String pkgName) throws Exception {
		// get the PasswordManager from OutboundPasswordManager using IS share library
		return OutboundPasswordManager.getPasswordManager(pkgName);
	}
	
	public boolean storePassword(String pkgName, String inHandle, String inPw, String inCode) throws Exception {
		// The per-package store takes the com.wm.util.security WmSecureString type, not the
		// com.webmethods.sc one.
		return getPassMan(pkgName).storePassword(inHandle, new com.wm.util.security.WmSecureString(inPw), inCode);
	}
	
	public String retrievePassword(String pkgName, String inHandle) throws Exception {
		com.wm.util.security.WmSecureString pwd = getPassMan(pkgName).retrievePassword(inHandle);
    	if (pwd != null) {
    		return pwd.toString();
    	}
    	// Same empty-string rule as the shared-store variant.
    	return "";
	}
	
	public String retrieveEncryptionCode(String pkgName, String inHandle) throws Exception {
		return getPassMan(pkgName).retrieveEncryptionCode(inHandle);
	}

	public boolean removePassword(String pkgName, String inHandle) throws Exception {
		return getPassMan(pkgName).removePassword(inHandle);
	}
	
	public boolean handleInUse(String pkgName, String inHandle) throws Exception {
		return getPassMan(pkgName).handleInUse(inHandle);
	}
}
