/*
 * Checks a username and password against the server's authentication manager, and reports whether
 * JAAS login is enabled there.
 */
package com.zallador.pg.security;

import com.zallador.pg.exceptions.PGException;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.ISCredentials;

public class ISAuthenticationManager implements IAuthenticationManager {

	public boolean isUserAuthenticated(final String username, final char[] password) {
		boolean isAuthenticated = false;
		ISCredentials creds = ISCredentials.create(username, password);
		try {
			// A null user means the credentials were rejected and yields false. An AccessException
			// does not yield false; it is rethrown as a PGException that carries the username.
			User user = AuthenticationManager.authenticate(creds, null, null);
			isAuthenticated = user != null;
		} catch (AccessException e) {
			throw new PGException(getClass(), e, "0050.0408", new Object[] { username });
		}
		return isAuthenticated;
	}

	@Override
	public boolean isJaasEnabled() {
		return AuthenticationManager.isJaasEnabled();
	}

}
