/* Stand-in for the host integration server's API: checks a user's credentials against the server's users. */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.auth.ISCredentials;

public class AuthenticationManager {

    /** The user when the name and password match a user of the server, else null. */
    public static User authenticate(ISCredentials creds, Object unused1, Object unused2) throws AccessException {
        if (creds == null || creds.getUserName() == null) return null;
        User u = UserManager.getUser(creds.getUserName());
        return u != null && UserManager.checkPassword(u.getName(), creds.getPassword()) ? u : null;
    }

    public static boolean isJaasEnabled() { return "true".equalsIgnoreCase(System.getProperty("watt.server.security.useJAAS")); }
}
