package com.zallador.pg.ui;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.wss.PortRegistry;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;

/**
 * (00) Waits in a background thread for the server start up before
 * fetching the available HTTP and HTTPS ports.
 * 
 * (01) Incase the PG properties contains any valid HTTP ports then adds those valid ports on time, otherwise
 * logs a warning.
 * 
 * (02) Incase the PG properties contains any valid HTTPS ports then adds those valid ports on time, otherwise
 * logs a warning.
 * 
 * (03) Adds the primary port which was not selected in HTTP and HTTPS respective list
 * 
 * (04) Additionally the selected HTTPS and HTTP port are also saved to the PortRegistry 
 * 
 *
 */

public class PortsInfo {

	public static final String REGULAR_LISTENER = "Regular";
	public static final String REGULAR_INTERNAL_LISTENER = "regularinternal";
	
	private List<String> availableHttpPorts;
	private List<String> selectedHttpPorts;
	
	private List<String> availableHttpsPorts;
	private List<String> selectedHttpsPorts;
	
	public static final WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME).logger();
	private Set<String> httpKeys;
	private Set<String> httpsKeys;
	
	/**
	 * The constructor returns at once. All lists stay empty until the background thread has run
	 * initPorts after server start up.
	 */
	public PortsInfo() {
		
		availableHttpPorts = new CopyOnWriteArrayList<String>();
		selectedHttpPorts = new CopyOnWriteArrayList<String>();
		
		availableHttpsPorts = new CopyOnWriteArrayList<String>();
		selectedHttpsPorts = new CopyOnWriteArrayList<String>();
		
		waitAndInitPorts();
	}

	private void waitAndInitPorts() {
		// The wait runs on its own thread so that construction never blocks on server start up.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new ServerStartupListener());
		executor.shutdown();
	}
	
	/**
	 * Returns the HTTP ports selected in the PG properties, or an empty array if none.
	 */
	private String[] getMediatorHttpPorts(Properties props) {
		// Entries are split on "," with no trimming. For example "5555,5556" gives two entries,
		// and each must match a listener key exactly apart from case.
		String[] vals = new String[0];
		Object o = props.get("pg.http.ports");
		if(o != null && o instanceof String) {
			String ports = (String) o;
			if(StringUtils.isNotEmpty(ports)) {
				vals = ports.split(",");
				logger.debug("0050.0335",new Object[]{"HTTP", StringUtils.join(vals, ",")});
			}
		}
		return vals;
	}


	
	/**
	 * Returns the HTTPS ports selected in the PG properties, or an empty array if none.
	 */
	private String[] getMediatorHttpsPorts(Properties props) {
		String[] vals = new String[0];
		Object o = props.get("pg.https.ports");
		if(o != null && o instanceof String) {
			String ports = (String) o;
			if(StringUtils.isNotEmpty(ports)) {
				vals = ports.split(",");
				logger.debug("0050.0335",new Object[]{"HTTPS", StringUtils.join(vals, ",")});
			}
		}
		return vals;
	}
	
	/**
	 * Returns a non null string if
	 * (01) regular is enabled and listenerType is defined as Regular
	 * (02) regularinternal  is eabled and listenerType is defined as regularinternal
	 * @param ServerListenerIf listener
	 * @return String strPort
	 */
	private String getRegularOrRegularInternalPort(ServerListenerIf listener) {
		String portStr = null;
		if(listener != null && listener.isEnabled()) {
			if(isListenerType(listener, REGULAR_LISTENER)) {
				// Regular listeners are listed by bare port, for example "5555".
				portStr = listener.getPort() + "";
			} else if(isListenerType(listener, REGULAR_INTERNAL_LISTENER)) {
				// Regular internal listeners are listed as host:port, for example "myhost:5555".
				// getListener splits this form back into the key "HTTPListener@5555@myhost".
				portStr = getListenerProperty(listener, "proxyHost") + ":" + listener.getPort();
			}	
		}
		return portStr;
	}
	
	
	/**
	 * 
	 * @param listener
	 * @param listenerType
	 * @return true if listener is of the given type else false
	 */
	private boolean isListenerType(ServerListenerIf listener, String listenerType) {		
		String val = getListenerProperty(listener, "listenerType");		
		// Case is ignored, so "regular" and "Regular" both match.
		return val == null ? false : val.equalsIgnoreCase(listenerType);
	}

	/**
	 * returns the value of the property passed, or empty string if the listener has no properties
	 * @param listener
	 * @param propName
	 * @return
	 */
	private String getListenerProperty(ServerListenerIf listener, String propName) {
		// A listener without properties yields "" rather than null.
		String value = "";
		Values props = listener.getProperties();
		if(props != null) {
			value = (String) props.get(propName);
		}
		return value;
	}
	
	public void initPorts() {
		
		// Clearing makes repeated calls rebuild the lists instead of appending duplicates. The key
		// sets are replaced below.
		clearAll();
		
		ServerListenerIf[] listeners = ListenerAdmin.listListeners();
		if(listeners != null) {
			for(ServerListenerIf l : listeners) {
				logger.trace("0050.0336",new Object[]{l.getPort(), l.getKey(), l.getProtocol(), l.isEnabled()});
				// Need only regular (listenerType is regular) 
				//and regularinternal listeners(i.e. listenerType is regularinternal) 
				String port = getRegularOrRegularInternalPort(l);
				if(port != null) {
					// Listeners with a protocol other than http or https are left out of both
					// lists.
					if(l.getProtocol().equalsIgnoreCase("http")) {
						availableHttpPorts.add(port);
					} else if(l.getProtocol().equalsIgnoreCase("https")){
						availableHttpsPorts.add(port);
					}
				}
			}
		}
		
		//get the ports selected in the PG properties
		Properties props = PGPropertyPlaceholderConfigurer.getAllProperties();
		//adding HTTP
		String[] httpPorts = getMediatorHttpPorts(props);

		httpKeys = new HashSet<String>();
		httpsKeys = new HashSet<String>();
		
		if(httpPorts != null) {
			for(String portVal : httpPorts) {
				ServerListenerIf listener = getListener(portVal, "HTTP");
				// Only configured entries that resolve to an enabled listener are selected. Others
				// are logged and dropped, so a selected list can be shorter than the property
				// value.
				if(listener != null && listener.isEnabled()) {
					selectedHttpPorts.add(portVal);
					httpKeys.add(listener.getKey());
				} else {
					logger.warn("0050.0337", new Object[]{"HTTP", portVal});
				}
			}
		}
		
		//adding HTTPS
		String[] httpsPorts = getMediatorHttpsPorts(props);
		if(httpsPorts != null) {
			for(String portVal : httpsPorts) {
				ServerListenerIf listener = getListener(portVal, "HTTPS");
				if(listener != null && listener.isEnabled()) {
					selectedHttpsPorts.add(portVal);
					httpsKeys.add(listener.getKey());
				} else {
					logger.warn("0050.0337", new Object[]{"HTTPS", portVal});
				}
			}
		}
		
		// The primary port must be added before the key sets are handed to PortRegistry. This
		// keeps the primary listener registered even when it is not configured.
		addPrimaryPort();
		 
		String[] keys = httpKeys.toArray(new String[httpKeys.size()]);
		logger.trace("0050.0340", new StrBuilder().appendWithSeparators(keys, ", ").toString());
		// The registry receives listener keys such as "HTTPListener@5555", not port strings.
		PortRegistry.setHttpPortKey(keys);
		
		keys = httpsKeys.toArray(new String[httpsKeys.size()]);
		logger.trace("0050.0341", new StrBuilder().appendWithSeparators(keys, ", ").toString());
		PortRegistry.setHttpsPortKey(keys);
	}

	private void addPrimaryPort() {
		// Assumes the server always has a primary listener. Its port is compared in bare form.
		ServerListenerIf primary = ListenerAdmin.getPrimaryListener();
		String port = primary.getPort()+"";
		String key = primary.getKey();
		
		String protocol = primary.getProtocol().toLowerCase();
		//not already selected then just add it for registering
		if(protocol.equals("http") && (selectedHttpPorts.isEmpty() || !selectedHttpPorts.contains(port))) {
			logger.debug("0050.0342", new Object[]{"HTTP", port});
			selectedHttpPorts.add(port);
			httpKeys.add(key);
		} else if(protocol.equals("https") && (selectedHttpsPorts.isEmpty() || !selectedHttpsPorts.contains(port))){
			logger.debug("0050.0342", new Object[]{"HTTPS", port});
			selectedHttpsPorts.add(port);
			httpsKeys.add(key);
		}
	}

	private void clearAll() {
		availableHttpPorts.clear();
		availableHttpsPorts.clear();
		selectedHttpPorts.clear();
		selectedHttpsPorts.clear();
	}


	/**
	 * Based on the port and protocol fetch the listener info from the server
	 * @param portStr
	 * @param protocol
	 * @return
	 */
	public static ServerListenerIf getListener(String portStr, String protocol) {
		   ServerListenerIf listener = null;
		   // A null or empty input returns null without scanning the listeners.
		   if(StringUtils.isNotEmpty(portStr)) {
		         String port = "";
		         String host = "";
		         // The key is built as protocol + "Listener@" + port, then "@" + host when a host
		         // is given. For example ("HTTPS", "myhost:443") gives "HTTPSListener@443@myhost",
		         // and ("HTTP", "8080") gives "HTTPListener@8080". Only the first two ":" parts
		         // are used.
		         StringBuilder listnerKey = new StringBuilder(protocol).append("Listener@");
		         try {
		        	 
		        	 //it might have Host:Port or just Port perse
		        	 String[] portStrA = portStr.split(":");
		        	 if(portStr.contains(":") ) {
		        		 host = portStrA[0];
		        		 port = portStrA[1];
		        	 } else {
		        		 port = portStr;
		        	 }
		        	 
		        	 if(StringUtils.isNotEmpty(port)) {
		        		 listnerKey.append(port);
		        	 }
		        	 
		        	 if(StringUtils.isNotEmpty(host)) {
		        		 listnerKey.append("@").append(host);
		        	 }
		        	 
		        	 ServerListenerIf[] ifs = ListenerAdmin.listListeners();
		        	 
		        	 // The first key that matches, ignoring case, wins. If none matches, the
		        	 // result is null.
		        	 for(ServerListenerIf l : ifs) {
		        		if(l.getKey().equalsIgnoreCase(listnerKey.toString())) {
		        			listener = l;
		        			break;
		        		} 
		        	}
		         }
		         catch(NumberFormatException e) {
		               listener = null;
		         }
		   }
		   return listener;
		}
	

	/**
	 * returns the unmodifiable list containing all http ports on SAG that can be selected
	 * @return
	 */
	public List<String> getAvailableHttpPorts() {
		// These are live read-only views, so they reflect later initPorts runs rather than a
		// snapshot.
		return Collections.unmodifiableList(availableHttpPorts);
	}
	
	/**
	 * return unmodifiable list of selected http ports
	 * @return
	 */
	public List<String> getSelectedHttpPorts() {
		return Collections.unmodifiableList(selectedHttpPorts);
	}


	/**
	 * returns the unmodifiable list containing all https ports on SAG that can be selected
	 * @return
	 */
	public List<String> getAvailableHttpsPorts() {
		return Collections.unmodifiableList(availableHttpsPorts);
	}	
	
	/**
	 * return unmodifiable list of selected https ports
	 * @return
	 */
	public List<String> getSelectedHttpsPorts() {
		return Collections.unmodifiableList(selectedHttpsPorts);
	}

	/**
	 * Runs initPorts once the server is up.
	 */
	class ServerStartupListener implements Runnable {

		@Override
		public void run() {
			logger.trace("0050.0338");
			//this will wait until the server is up and running
			//However this is called from a thread and hence the 
			//hang doesnt affect the server and rest of others gets executed.
			Server.waitForStartup();
			logger.trace("0050.0339");
			initPorts();
		}		
	}
	

}
