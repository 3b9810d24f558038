package com.zallador.pg.security;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Authorizes users by name or by group membership. It also hands out and closes HTTP connections.
 */
public interface IAuthorizationManager {

    public static final String DEFAULT_NAME = "authorizationManager";

    /**
     * Authorize the currently authenticated user
     * @param user
     * @return true if the user is authorized; false otherwise
     */
    public boolean isAuthorizedUser(String user);
    
	public boolean isUserInGroups(final String user, final Collection<String> groups);
    
	public void notifyJaasContainer(String loginContext, String contextEntries) throws Exception;
	
	public String getSessionUser();
	
	public HttpURLConnection getHttpURLConnection(URL url);

	public void closeHttpURLConnection(URLConnection conn);
}
