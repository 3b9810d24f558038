package com.zallador.pg.security;

/**
 * Abstraction around Password related operations
 */
public interface IPasswordManager {

    /**
     * PGKeystoreManager.initPassMan passes this bean name to ConfigUtil.getBean, so renaming it
     * breaks keystore initialization.
     */
    public static final String DEFAULT_NAME = "passman";

    /**
     * Store the provided clear password into the password store and associate the provided handle to it.
     * 
     * @param handle the handle to identify the stored clear password to be stored
     * @param clearpw the clear password to be stored into the password store and referred by the provided handle
     * 
     * @return true if the password has been correctly stored; false if the password has failed to be stored
     * 
     * @throws Exception in case of failure to store the password
     */
    public boolean storePassword(String handle, String clearpw) throws Exception;

    /**
     * Store the provided password to the password store and associate the provided handle to it, together with
     * the provided password encryption code.
     * 
     * @param handle the handle to identify the stored password
     * @param password the password to be stored into the password store and referred by the provided handle
     * @param encCode the password encryption code
     * 
     * @return true if the password has been correctly stored; false if the password has failed to be stored
     * 
     * @throws Exception in case of failure to store the password
     */
    public boolean storePassword(String handle, String password, String encCode) throws Exception;

    /**
     * Returns the clear password associated with the provided handle.
     * 
     * @param handle identifies the password to be returned
     * 
     * @return the clear password associated with the provided handle
     * 
     * @throws Exception in case of failure to retrieve the password
     */
    public String retrievePassword(String handle) throws Exception;

    /**
     * Return the password encryption code associated with the provided handle.
     * 
     * @param handle identifies the password encryption code to be returned
     * 
     * @return the password encryption code associated with the provided handle
     */
    public String retrieveEncryptionCode(String handle) throws Exception;

    /**
     * Removes the password identified by the provided handle.
     * 
     * @param handle 
     * 
     * @return the result of the removal
     */
    public boolean removePassword(String handle) throws Exception;

    /**
     * @param handle
     * 
     * @return whether or not the provided handle is already being used to identify a password.
     */
    public boolean handleInUse(String handle);

    /**
     * These overloads key an entry by service id plus entry id instead of by a single handle.
     */
    public boolean storePassword(String serviceId, String entryId, String password, String encCode) throws Exception;

    /**
     * Returns the clear password for the pair, like the single-handle retrievePassword.
     */
    public String retrievePassword(String serviceId, String entryId) throws Exception;

    public String retrieveEncryptionCode(String serviceId, String entryId) throws Exception;

    public boolean removePassword(String serviceId, String entryId) throws Exception;

    /**
     * Unlike the single-handle handleInUse, this variant declares Exception, so callers must
     * handle a failed lookup.
     */
    public boolean handleInUse(String serviceId, String entryId) throws Exception;
}
