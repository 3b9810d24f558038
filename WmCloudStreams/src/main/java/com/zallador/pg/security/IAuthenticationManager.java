/*
 * Contract for checking a username and password pair and for reporting whether JAAS is enabled. It
 * also holds a shared logger and a bean name constant.
 */
package com.zallador.pg.security;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

public interface IAuthenticationManager {

    static WmJournalLogger logger  = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME).logger();

    static final String BEAN_NAME = "authenticationManager";
    boolean isUserAuthenticated(String username,char[] password);

     /**
     * Returns true if jaas is enabled.
     *
     * @return boolean jaas's presence
     */
    boolean isJaasEnabled();
}
