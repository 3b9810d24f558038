package com.zallador.pg.security;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

/**
 * Webmethods Authentication Manager definition
 *
 */
public interface IAuthenticationManager {

    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * logger.
     */
    static final WmJournalLogger logger = (new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME)).logger();

    public static final String BEAN_NAME = "authenticationManager";

    /**
     * Authenticate the user and password
     * @param user
     * @param password
     * @return true if the user is authenticated; false otherwise
     */
    public boolean isUserAuthenticated(String user, char[] password);
    
    public boolean isJaasEnabled();
}
