/*
 * Reacts to server package lifecycle events for CloudStreams assets. After a package loads, it
 * enables that package's enabled connections, registers its connector services, and then enables
 * its enabled listeners. Before a package unloads, it disables that package's enabled listeners.
 * One instance is registered with PackageManager when it is constructed, and destroy() removes it.
 * Each per-node failure is logged and the loop moves on, so one bad node does not block the rest
 * of the package.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.pg.axis2.PGAxisOperationClient;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ListenerNodeCache;
import com.zallador.pg.util.ConfigUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageListener;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

import javax.resource.ResourceException;

public class CloudStreamsPackageListener implements PackageListener {

	/**
	 * Holds the single registered listener. It is read and written only under the class lock, in
	 * getInstance() and in destroy().
	 */
	private static CloudStreamsPackageListener _instance = null;

	public static void initialize() {
		// Lazy create instance on demand.
		getInstance();
	}

	/**
	 * Being static synchronized, this locks on the class, the same monitor destroy() uses, so
	 * creating the instance and clearing it cannot interleave.
	 */
	public synchronized static CloudStreamsPackageListener getInstance() {
		if(_instance == null) {
			_instance = new CloudStreamsPackageListener();
		}
		return _instance;
	}

	/**
	 * Construction itself subscribes to package events, so each new instance adds another
	 * registration; getInstance() keeps this to one.
	 */
	protected CloudStreamsPackageListener() {
		PackageManager.addPackageListener(this);
	}

	@Override
	public void postload(String pkgName) throws Exception {
		processArtifactPostLoading(pkgName);
	}
	
	/**
	 * Phases run in a fixed order: connections, then connector services, then listeners. This way
	 * a listener's default connection has already had its chance to be enabled before the listener
	 * starts.
	 */
	public static void processArtifactPostLoading(String pkgName) throws CloudStreamsConnectorException {
		// enable connection nodes of this package and registered listeners
		CloudstreamConnectionDataNodeManager cdndManager = CloudstreamConnectionDataNodeManager.getInstance();
		// With no connection nodes at all, this early return also skips service registration and
		// listener enabling.
		if(cdndManager.isEmpty()) {
			return;
		}
		// Until the configuration context is loaded, nothing is enabled for this package; the
		// attempt is logged and dropped.
		if(!ConfigUtil.getInstance().isContextLoaded()) {
			ICloudStreamsLogger.connectionLogger.info("0502.0038");
			return;
		}
		for(CloudstreamConnectionDataNode cdnd : cdndManager.listConnectionDataNodes()) {
			try {
				// Package names are matched case-insensitively, and disabled connections are left
				// alone.
				if (cdnd.isEnabled() && cdnd.getPackage().getName().equalsIgnoreCase(pkgName)) {
					ICloudStreamsLogger.connectionLogger.trace("0502.0229", "Going to check and enable " + cdnd.getNodeName() + " connection while package load process");
					cdnd.checkAndEnable();
				}
			}catch (DetailedException cscpe) {
				ICloudStreamsLogger.connectionLogger.warn("0502.0032", new String[] { cdnd.getNodeName() }, cscpe);
				ServerAPI.logError(cscpe);
			}catch (Throwable pme) {
				ICloudStreamsLogger.connectionLogger.warn("0502.0032", new String[] { cdnd.getNodeName() }, pme);
				ServerAPI.logError(pme);
			}
		}
		// register connector services
		CloudstreamServiceManager csnManager = CloudstreamServiceManager.getInstance();
		String[] serviceNodeALiases = csnManager.getCloudstreamServiceNames();
		// When no service names are available, the registration phase is skipped.
		if (serviceNodeALiases != null) {
			for (String alias : serviceNodeALiases) {
				CloudstreamServiceNode csn = csnManager.getCloudstreamServiceNode(alias);
				// The registered flag stops a service from being registered a second time when the
				// same package is reloaded.
				if (csn.getPackage().getName().equalsIgnoreCase(pkgName) && !csn.isConnectorServiceRegistered) {
					csn.registerConnectorService();
				}
			}
		}
		// enable listeners
		CloudStreamsListenerNodeManager cslnManager = CloudStreamsListenerNodeManager.getManager();
		if (cslnManager != null) {
			for (CloudStreamsListenerNode n : cslnManager.listListenerNodes()) {
				try {
					if (n.isListenerEnabled() && n.getPackage().getName().equalsIgnoreCase(pkgName)) {
						// If handleConn throws, the tenant is not set and the listener is not
						// enabled; the catch below logs it and the loop continues.
						handleConn(n);
						checkAndSetTenantInfo(n.getNodeName());
						ICloudStreamsLogger.connectionLogger.info("0502.0229", "Going to check and enable " + n.getNodeName() + " listener while package load process");
						n.enable();
					}
				} catch (DetailedException cscpe) {
					ICloudStreamsLogger.connectionLogger.warn("0502.0032", new String[] { n.getNodeName() }, cscpe);
					ServerAPI.logError(cscpe);
				} catch (Throwable pme) {
					ICloudStreamsLogger.connectionLogger.warn("0502.0032", new String[] { n.getNodeName() }, pme);
					ServerAPI.logError(pme);
				}
			}
		}
	}
	

	/*
	 * Sets the tenant ID of the current invoke state to the one derived from the listener alias
	 * 
	 * */
	
	private static void checkAndSetTenantInfo(String listenerAlias) {
		// Outside iLive this method does nothing.
		if (Server.inILive()) {
			InvokeState currentState = InvokeState.getCurrentState();
			if (currentState == null) {
				ICloudStreamsLogger.connectionLogger.error("0502.0229",
						"During processArtifactPostLoading Getting current invoke state as null so creating new one for listenerALias:" + listenerAlias);
				// A fresh invoke state is created so the tenant ID has somewhere to be stored.
				currentState = InvokeState.create();
			} else {
				ICloudStreamsLogger.connectionLogger.debug("0502.0229",
						"During processArtifactPostLoading Got non null current invoke state for listenerALias:" + listenerAlias);
			}
			String tenantIDSetInInvokeState = currentState.getTenantID();
			String retrievedTenantID = "";
			// The tenant comes from the first dot-separated segment when that segment splits into
			// exactly three underscore tokens. Example: "ab_t1_x.folder:lsn" gives segment
			// "ab_t1_x", tokens ["ab","t1","x"], tenant "t1". Any other token count leaves the
			// tenant empty.
			String[] nsFolders = listenerAlias.split("\\.");
			if(nsFolders != null && nsFolders.length > 0) {
				String[] tokens = nsFolders[0].split("_");
				if(tokens != null && tokens.length == 3) {
					retrievedTenantID = tokens[1];
				}
			}
			// A null tenant in the state never equals the retrieved value, so it is always
			// overwritten. Likewise, an empty retrieved value replaces whatever tenant was set.
			if (!retrievedTenantID.equals(tenantIDSetInInvokeState)) {
				ICloudStreamsLogger.connectionLogger.warn("0502.0229",
						"During processArtifactPostLoading, for listener alias:" + listenerAlias + ", In invoke state tenantID set as: " + tenantIDSetInInvokeState + " and retrieved tenant ID: " + retrievedTenantID + " and they do not match");
				currentState.setTenantID(retrievedTenantID);
			}
		}
	}
	
	private static void handleConn(CloudStreamsListenerNode listenerNode) throws DetailedException {
		// Only under lazy asset loading does the listener's default connection need to be enabled
		// here.
		if (!PGAxisOperationClient.isLazyAssetLoadingEnabled()) {
			return;
		}

		// get default connection
		final String connectionNSName = listenerNode.getListenerNodeModel().getDefaultConnectionName();
		CloudstreamConnectionDataNode cdnd = null;
		try {
			cdnd = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionNSName);
			// Re-enabling happens only when the connection is enabled, still suspended, and has no
			// managed connection factory.
			if (cdnd.isEnabled()
					&& cdnd.getRuntimeState().state == ConnectionRuntimeState.State.SUSPEND
					&& Objects.isNull(cdnd.getManagedConnectionFactory())) {
				// enabled connection is still suspended without a managed connection factory
				ICloudStreamsLogger.connectionLogger.debug("0502.0229", new String[] { "While package reload Enabling connection " + connectionNSName + " while enabling "
						+ " listener " + listenerNode.getNodeName() + " where ManagedConnectionFactory is null" });
				cdnd.enable();
				cdnd.activateConnection(CloudstreamConnectionDataNode.CONNECTION_TRANSITIONING_TO_ENABLED);
			}
		} catch (DetailedException e) {
			// cdnd is still null if the lookup itself threw, and then there is nothing to disable.
			if (Objects.nonNull(cdnd)) {
				try {
					cdnd.disable(false);
				} catch (ResourceException re) {
					ICloudStreamsLogger.listenerLogger.error("0504.0091",
							"While package reload error occurred while disabling the connection data node: "
									+ cdnd + " Details: " + re.getLocalizedMessage(),
							e);
				}
			}
			// The stack is dumped and the error rethrown wrapped, so processArtifactPostLoading
			// logs it and skips this listener.
			logErrStack(e);
			throw new DetailedException(e);
		}
	}

	/**
	 * The full stack trace is written to the connection log at info level, as one message
	 * following a marker line.
	 */
	private static void logErrStack(DetailedException ce) {
		ICloudStreamsLogger.connectionLogger.info("0502.0229", "Going to dump error stack ++++++ ");
		StringWriter sw = new StringWriter();
		ce.printStackTrace(new PrintWriter(sw));
		String stackTrace = sw.toString();
		ICloudStreamsLogger.connectionLogger.info("0502.0229", stackTrace);
	}
	
	@Override
	public void postunload(String pkgName) throws Exception {
		// do nothing
	}

	@Override
	public void preload(String pkgName) throws Exception {
		// do nothing
	}

	@Override
	public void preunload(String pkgName) throws Exception {
		// disable listeners
		CloudStreamsListenerNodeManager cslnManager = CloudStreamsListenerNodeManager.getManager();
		if (cslnManager != null) {
			for (CloudStreamsListenerNode n : cslnManager.listListenerNodes()) {
				try {
					// A new subscriber is built for each enabled listener of the unloading package
					// and used to disable it.
					if (n.isListenerEnabled() && n.getPackage().getName().equalsIgnoreCase(pkgName)) {
						CloudStreamsListenerNodeSubscriber subscriber = new CloudStreamsListenerNodeSubscriber(n);
						subscriber.disable();
					}
				} catch (DetailedException cscpe) {
					ICloudStreamsLogger.listenerLogger.warn("0504.0030", new String[] { n.getNodeName() }, cscpe);
					ServerAPI.logError(cscpe);
				} catch (Throwable pme) {
					ICloudStreamsLogger.listenerLogger.warn("0504.0030", new String[] { n.getNodeName() }, pme);
					ServerAPI.logError(pme);
				}
			}
		}
	}

	/**
	 * Clears this member's listener cache entries, then unregisters. The singleton field is
	 * cleared afterwards so a later initialize() registers a new instance.
	 */
	public void destroy() {
		// Only the entries keyed by this cluster member's UID are removed; other members' entries
		// stay in the cache.
		ListenerNodeCache listenerNodeCache = CacheManager.inst().getListenerNodeCache();
		if (listenerNodeCache != null) {
			listenerNodeCache.removeEntries(CacheManager.inst().getLocalMemberUid());
		}
		// stop listening to package load/unload events
		PackageManager.removePackageListener(this);
		synchronized (CloudStreamsPackageListener.class) {
			// Clearing only when this object is still the current instance keeps a newer
			// registered instance from being dropped.
			if (_instance == this) {
				_instance = null;
			}
		}
	}
}
