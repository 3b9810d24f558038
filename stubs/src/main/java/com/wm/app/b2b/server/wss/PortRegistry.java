/* Stand-in for the host integration server's API: the listener keys web services are published on. */
package com.wm.app.b2b.server.wss;

public class PortRegistry {
	private static volatile String[] httpPortKeys = new String[0];
	private static volatile String[] httpsPortKeys = new String[0];

	public static void setHttpPortKey(String[] keys) { httpPortKeys = keys == null ? new String[0] : keys.clone(); }
	public static void setHttpsPortKey(String[] keys) { httpsPortKeys = keys == null ? new String[0] : keys.clone(); }
	public static String[] getHttpPortKeys() { return httpPortKeys.clone(); }
	public static String[] getHttpsPortKeys() { return httpsPortKeys.clone(); }
}
