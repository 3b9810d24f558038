/* Stand-in for the host integration server's API: the shared outbound password store, the shared store of OutboundPasswordManager
 * (config/passman/_shared.cnf), so that its passwords outlast a restart. */
package com.wm.security;

import com.webmethods.sc.security.passman.PasswordManager;

public class OutboundPasswordStore {
    private static final PasswordManager SC_PASSMAN = com.wm.app.b2b.server.OutboundPasswordAdministrator.getPkgPassMan(null);

    public static PasswordManager getSCPasswordManager() { return SC_PASSMAN; }
}
