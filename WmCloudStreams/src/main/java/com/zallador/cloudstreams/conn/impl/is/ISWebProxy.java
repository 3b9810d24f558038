/*
 * Loads a named proxy alias from the Integration Server proxy manager into the inherited
 * proxyHost, creds and authScope fields. It returns true only when the alias exists and its status
 * is Enabled.
 */
package com.zallador.cloudstreams.conn.impl.is;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.impl.BaseWebProxy;
import com.wm.util.ISProxyManager;
import com.wm.util.Values;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Proxy details using ISProxyManager
 *
 */
public class ISWebProxy extends BaseWebProxy
{
	@Override
	public boolean loadProxyDetails(String aliasName) 
	{
		// Clearing first means a missing or disabled alias leaves none of the values from an
		// earlier lookup.
		proxyHost = null;
		creds = null;
		authScope = null;
		
		// Get the proxy from the IS ProxyManager
		Values proxyDetails = ISProxyManager.getProxyDetails(aliasName);

		if (proxyDetails == null)
		{
			// Specified proxy alias is missing from the IS proxy manager!
			ConnectionFactoryLogger.getInstance().getLogger().error("0300.0129", new Object[]{aliasName});
			return false;
		}

		// Only Enabled proxies can be used
		String proxyStatus = proxyDetails.getString("status");
		// Case-insensitive match; a null or other status returns false without logging, unlike a
		// missing alias.
		if ("Enabled".equalsIgnoreCase(proxyStatus))
		{
			// Proxy details
			String proxyProtocol = proxyDetails.getString("protocol");
			String handle = ISProxyManager.getPasswordHandle(aliasName);
			String proxyHostname = proxyDetails.getString("host");
			String proxyPort = proxyDetails.getString("port");
			String proxyUser = proxyDetails.getString("username");
			String proxyPass = ISProxyManager.getProxyPassword(handle);
			
			int port = -1;
		    if(StringUtils.isNotEmpty(proxyPort))
		    {
				// An empty port leaves -1, and a non-numeric one throws NumberFormatException out
				// of this method.
				port = Integer.parseInt(proxyPort);
			}

			if (StringUtils.isEmpty(proxyProtocol))
				proxyProtocol = "http";

			proxyProtocol = "http";
			
			proxyHost = new HttpHost(proxyHostname, port, proxyProtocol);
			// Credentials are set only for a non-empty username and are scoped to the proxy host
			// and port.
			if (StringUtils.isNotEmpty(proxyUser)) {
				creds = new UsernamePasswordCredentials(proxyUser, proxyPass);
				authScope = new AuthScope(proxyHost.getHostName(), proxyHost.getPort());
			}

			return true;
		}
		return false;
	}
}
