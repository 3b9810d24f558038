package com.zallador.cloudstreams;

import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConfigurationManager;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.api.IConnectionManager;
import com.zallador.cloudstreams.conn.api.IConnectionManagerFactory;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.pg.util.ConfigUtil;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;

/**
 * Helpers for client connection test cases.
 * 
 * 
 */
public class ConnectionFactoryUtils {

	/**
	 * Builds an "hc-httpClient" connection from the named template plus the given groups. Min and
	 * max pool size are both 20, so the pool size is fixed. The configuration must be bound before
	 * getClientConnection.
	 */
	public static IClientConnection makeConnection(String connConfigAlias, ConfigGroup... configGroups) throws Exception {

		IConnectionManagerFactory connMgrFactory = (IConnectionManagerFactory) ConfigUtil.getInstance().getBean(IConnectionManagerFactory.BEAN_NAME);

		//Making clientConnection of type HC
		IConnectionManager connMgr = connMgrFactory.getConnectionManager("hc-httpClient");
		IConfigurationManager configMgr = connMgr.getConfigManager();

		// Create a new connection configuration instance from the client config template.

		IConnectionConfiguration connConfig = configMgr.createConfigurationInstance(connConfigAlias, getGroupAliases(configGroups));
		// Set the connection pool size to 20.
		ConfigFieldValue cfv = connConfig.getConfigFieldValue("cn.maxConnPoolSize");
		cfv.setValue(20);
		cfv = connConfig.getConfigFieldValue("cn.minConnPoolSize");
		cfv.setValue(20);
		configMgr.bind(connConfig);

		// The binding makes the configuration ready to be used with your connection type. Now get your connection instance:
		IClientConnection conn = connMgr.getClientConnection(connConfig);

		return conn;
	}

	/**
	 * Convert the varargs list of config groups to a set of String aliases that can be passed to the 'createConfigurationInstance' method of the ConfigurationManager
	 * 
	 * @param configGroups
	 *            Array of ConfigGroup objects that are to be added to the new connection configuration instance.
	 * @return A new set containing each group alias string passed in as parameter, or an empty set if no groups were passed.
	 */
	public static Set<String> getGroupAliases(ConfigGroup... configGroups ) {
		Set<String> groupAliases = new HashSet<String>();
		for ( ConfigGroup group : configGroups ) {
			groupAliases.add(group.getAlias());
		}
		return groupAliases;
	}

	public static HttpEntity makeEntity(InputStream stream) throws Exception {
		// Not implemented; always returns null.
		return null;
	}

	/**
	 * Each row gives name at index 0 and value at index 1; extra entries are ignored, and null or
	 * short rows are skipped. A null input gives an empty array.
	 */
	public static Header[] makeHeaders(String[][] strHeaders) {
		Header[] headers = null;
		int sz = (strHeaders == null) ? 0 : strHeaders.length;
		headers = new Header[sz];
		int idx = 0;
		if (strHeaders != null) {
			for (String[] h : strHeaders) {
				if (h != null && (h.length>=2)) {
					headers[idx++] = new BasicHeader(h[0], h[1]);
				}
			}
		}
		return Arrays.copyOf(headers, idx);
	}

	/**
	 * Same row rules as makeHeaders. These are BasicClientCookie objects, so the mock provider
	 * sends them as "Set-Cookie" headers.
	 */
	public static Cookie[] makeMockServerCookies(String[][] strCookies) {
		Cookie[] cookies = null;

		int sz = (strCookies == null) ? 0 : strCookies.length;
		cookies = new Cookie[sz];
		int idx = 0;
		if (strCookies != null) {
			for (String[] c : strCookies ) {
				if (c != null && (c.length>=2))
					cookies[idx++] = new BasicClientCookie(c[0], c[1]);
			}
		}
		return Arrays.copyOf(cookies, idx);
	}

}
