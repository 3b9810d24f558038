/*
 * Answers user and group-membership questions from the server's user manager and reads the user of
 * the current invocation. It also adds JAAS login-context entries to the configuration file, and
 * opens and closes HTTP connections through the platform's connection class.
 */
package com.zallador.pg.security;

import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.jaas.ConfigFileUtil;
import com.wm.net.NetURLConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Iterator;

public class ISAuthorizationManager implements IAuthorizationManager {

	public boolean isAuthorizedUser(final String username) {
		User user = UserManager.getUser(username);
		return user != null;
	}

	@SuppressWarnings("rawtypes")
	public boolean isUserInGroups(final String username, final Collection<String> groups) {
		boolean isMember = false;
		User user = UserManager.getUser(username);
		// An unknown user or an empty group list gives false without looking up any group. The
		// groups collection itself must not be null.
		if (user != null && !groups.isEmpty()) {
			// Stops at the first group the user belongs to, and a name with no matching group
			// counts as not a member. Example: for groups [a, b], where only b exists and contains
			// the user, the result is true on the second pass.
			for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
				String group = (String) iterator.next();
				Group g = UserManager.getGroup(group);
				isMember = g != null && user.hasMember(g);
				if (isMember) {
					break;
				}
			}
		}
		return isMember;
	}

	public void notifyJaasContainer(final String loginContext, final String contextEntries) throws Exception {
		ConfigFileUtil.addToConfigFile(loginContext, contextEntries);
	}

	public String getSessionUser() {
		String username = null;
		// With no user bound to the current invocation, the method returns null.
		User user = InvokeState.getCurrentUser();
		if (user != null) {
			username = user.getName();
		}
		return username;
	}

	public HttpURLConnection getHttpURLConnection(final URL url) {
		return new NetURLConnection(url);
	}

	public void closeHttpURLConnection(final URLConnection urlConn) {
		// Connections of any other type are left open.
		if (urlConn instanceof NetURLConnection) {
			((NetURLConnection) urlConn).close();
		}
	}

}
