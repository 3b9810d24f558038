/*
 * Keeps the web-services port registry in line with the HTTP and HTTPS ports chosen for the
 * gateway. init builds a PortsInfo, which sets the registry once the server has started. After
 * that, each properties save routed here calls update. It turns the chosen ports into
 * comma-separated pg.http.ports and pg.https.ports entries in the same Properties object and
 * passes the matching listener keys to PortRegistry. FilePropertiesManager notifies before it
 * merges, so these rewritten strings are what reach the file.
 */
package com.zallador.pg.ui;

import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.wss.PortRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;

/**
 * In order for WS Stack to correctly handle incoming request it has
 * to know upfront of what port is to be treated as HTTP and what as HTTPS. 
 * Incorrect configuration of this ends up with WS Stack misbehaving/throwing exceptions on runtime.
 * 
 *   
 */

public class PortsUpdater implements Observer {

	public static final String SELECTED_HTTP_PORTS = "pg.http.ports";
	public static final String SELECTED_HTTPS_PORTS = "pg.https.ports";
	
	public static final WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME).logger();
	
	/**
	 * Built once by init, and its background thread fills the registry after server startup;
	 * getPortsInfo returns null until init has run.
	 */
	private PortsInfo portsInfo;
	

	public void init() {
		portsInfo = new PortsInfo();
	}
	
	public PortsInfo getPortsInfo() {
		return portsInfo;
	}
	
	@Override
	public void update(Observable o, Object arg) {
		if(o != null && o instanceof IPropertiesManagerWithMessages) {
			if(arg != null && arg instanceof Properties) {
				Properties properties = (Properties)arg;
				// A change that arrives before the server is running leaves both the properties
				// and the registry untouched.
				if(Server.isRunning()) {
					updateHttpPorts(properties);
					updateHttpsPorts(properties);
				}
			}
		}
		
	}



	private void updateHttpsPorts(Properties properties) {
		// The array form pg.https.portsList takes precedence over the string form; with neither
		// key present the method returns without touching the properties or the registry.
		String[] httpsPorts = (String[]) properties.get("pg.https.portsList");
		String httpsPort = (String) properties.get(SELECTED_HTTPS_PORTS);
		String pgHttpsPorts = "";
		if(httpsPorts != null) {
			pgHttpsPorts = new StrBuilder().appendWithSeparators(httpsPorts, ",").toString();
			updateHttpsPortRegistry(httpsPorts);
		} else if(httpsPort != null) {
				// A selection that is present but empty gives PortRegistry an empty key list. The
				// primary listener's port is stored only if that listener is https; otherwise an
				// empty string is stored.
				if(StringUtils.isEmpty(httpsPort)) {
					ServerListenerIf listener = ListenerAdmin.getPrimaryListener();
					if(listener != null) {
						if(listener.getProtocol().equalsIgnoreCase("https")) pgHttpsPorts = listener.getPort() + "";
					}
					updateHttpsPortRegistry();
				} else {
					pgHttpsPorts = httpsPort;
					// For example, "8443,host:9443" becomes lookups of HTTPSListener@8443 and
					// HTTPSListener@9443@host.
					updateHttpsPortRegistry(StringUtils.split(httpsPort, ","));
				}
		} else {
			//nothing is to be done
			return; 
		}
		
		properties.put(SELECTED_HTTPS_PORTS, pgHttpsPorts);
		
	}

	private void updateHttpPorts(Properties properties) {
		// Uses the same precedence as for HTTPS, but with neither key present it falls back to the
		// primary listener when that is http; for example, port 5555 is stored as "5555" and
		// registered.
		String[] httpPorts = (String[]) properties.get("pg.http.portsList");
		String httpPort = (String) properties.get(SELECTED_HTTP_PORTS);
		if(httpPorts != null) {
			String pgHttpPorts = new StrBuilder().appendWithSeparators(httpPorts, ",").toString();
			//update the key value pair
			properties.put(SELECTED_HTTP_PORTS, pgHttpPorts);
			updateHttpPortRegistry(httpPorts);
		} else if(httpPort != null) {
			properties.put(SELECTED_HTTP_PORTS, httpPort);
			// An empty string is stored as is, and since split yields no elements, no keys are
			// registered.
			updateHttpPortRegistry(StringUtils.split(httpPort, ","));
		} else {
			//fall back to the primary listener if it is an http listener
			ServerListenerIf listener = ListenerAdmin.getPrimaryListener();
			if(listener != null) {
				if(listener.getProtocol().equalsIgnoreCase("http")) {
					Integer port = listener.getPort();
					properties.put(SELECTED_HTTP_PORTS, port.toString());
					updateHttpPortRegistry(port.toString());
				}
			}
		}	
	}
	
	/**
	 * The varargs form lets the primary-listener fallback pass a single port; the call replaces
	 * the registry's HTTP keys.
	 */
	private void updateHttpPortRegistry(String... ports) {
		String[] keys = getKeys(ports, "HTTP");
		PortRegistry.setHttpPortKey(keys);
	}
	
	
	private void updateHttpsPortRegistry(String... ports) {
		String[] keys = getKeys(ports, "HTTPS");
		PortRegistry.setHttpsPortKey(keys);
	}


	/**
	 * Ports with no matching listener are dropped, so the registry can hold fewer keys than the
	 * stored string lists ports; null input yields an empty array.
	 */
	private String[] getKeys(String[] ports, String protocol) {
		List<String> keys = new ArrayList<String>();
		if(ports != null) {
			for(String port : ports) {
				ServerListenerIf listener = PortsInfo.getListener(port, protocol);
				if(listener != null) keys.add(listener.getKey());
			}
		}
		return keys.toArray(new String[keys.size()]);
	}


}
