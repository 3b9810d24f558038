/* Stand-in for the host integration server's API: the shared outbound password store. */
package com.wm.security;

import com.webmethods.sc.security.passman.PasswordManager;

public class OutboundPasswordStore {
    private static final PasswordManager SC_PASSMAN = new PasswordManager();

    public static PasswordManager getSCPasswordManager() { return SC_PASSMAN; }
}
