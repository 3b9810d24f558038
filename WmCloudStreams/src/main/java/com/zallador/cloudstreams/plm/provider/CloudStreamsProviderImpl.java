/*
 * Keeps a registry of one provider package's connectors, keyed by connector key, and answers
 * queries, lifecycle changes and metadata lookups against it. discoverConnectors gets connector
 * descriptions from CloudStreamsConnectorDiscovery and loads each through the metadata handler it
 * names. Enabled connectors are initialized between LifecycleManager preLoad and postLoad, and
 * each result is stored in a concurrent map. Lookups, enable, disable and delete all read or
 * change that map, so a connector is reachable only after discovery has registered it. The
 * description, publisher and version come from the package manifest, read once in the constructor.
 */
package com.zallador.cloudstreams.plm.provider;

import com.zallador.cloudstreams.lifecycle.api.LifecycleManager;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.CloudstreamMetadataHandler;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.InteractionTypeFilter;
import com.zallador.cloudstreams.metadata.handler.MetadataFactory;
import com.zallador.cloudstreams.metadata.handler.MetadataModelExporter;
import com.zallador.cloudstreams.metadata.handler.ServiceTypeFilter;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.plm.CloudStreamsPLMConstants;
import com.zallador.cloudstreams.plm.CloudStreamsProvider;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class contains the methods to discover the connectors, delete a connector,
 * and get the connector's information. 
 */
public class CloudStreamsProviderImpl implements CloudStreamsProvider {

	/**
	 * Provider package name, used to read the manifest, to run discovery and as an argument in
	 * "not found" messages.
	 */
	protected String providerName;

	private String providerDisplayName;

	/**
	 * Set only by initializePackageManifest and never null afterwards, because an empty IData
	 * stands in when no manifest is returned.
	 */
	private Values pkgManifestValues;

	/**
	 * Registry keyed by ConnectorInfo key; only discovery adds entries and only deleteConnector
	 * removes them, and the concurrent map lets the unsynchronized lookups run while a
	 * synchronized discovery is writing.
	 */
	private final Map<String, ConnectorResourceType> connectorTypes;

	/**
	 * The manifest is read once here, so the description, publisher and version getters keep
	 * returning what was read at construction.
	 */
	public CloudStreamsProviderImpl(String providerName, String providerDisplayName) {
		connectorTypes = new ConcurrentHashMap<String, ConnectorResourceType>();
		this.providerName = providerName;
		this.providerDisplayName = providerDisplayName;
		initializePackageManifest();
	}

	private void initializePackageManifest() {
		pkgManifestValues = ISServiceProxy.getPackageManifest(providerName);
		// The empty fallback lets the manifest getters below read keys without a null check on the
		// manifest itself.
		if (pkgManifestValues == null)
			pkgManifestValues = Values.use(IDataFactory.create());
	}

	@Override
	public String getProviderName() throws CloudStreamsConnectorException {
		return providerName;
	}

	@Override
	public String getProviderDisplayName() throws CloudStreamsConnectorException {
		return providerDisplayName;
	}

	@Override
	public String getProviderDescription(Locale locale) throws CloudStreamsConnectorException {
		// The locale argument is ignored, so every locale gets the same manifest description;
		// getVendorName does the same.
		return pkgManifestValues.getString("description");
	}

	@Override
	public String getVendorName(Locale locale) throws CloudStreamsConnectorException {
		return pkgManifestValues.getString("publisher");
	}

	@Override
	public String getProviderVersion() throws CloudStreamsConnectorException {
		return pkgManifestValues.getString("version");
	}

	@Override
	public Collection<ConnectorInfo> getInstalledConnectors() throws CloudStreamsConnectorException {
		// Builds a new snapshot list from the map's current values on each call and wraps it
		// read-only, so callers cannot change the registry through the result.
		List<ConnectorInfo> connectors = new ArrayList<ConnectorInfo>(connectorTypes.size());
		Iterator<ConnectorResourceType> ite = connectorTypes.values().iterator();
		while (ite.hasNext()) {
			ConnectorResourceType resourceType = ite.next();
			connectors.add(resourceType.getConnectorInfo());
		}
		return Collections.unmodifiableCollection(connectors);
	}

	@Override
	public Collection<ConnectorInfo> getInstalledConnectors(String groupName) throws CloudStreamsConnectorException {
		List<ConnectorInfo> connectors = new ArrayList<ConnectorInfo>(connectorTypes.size());
		Iterator<ConnectorResourceType> ite = connectorTypes.values().iterator();
		while (ite.hasNext()) {
			ConnectorResourceType resourceType = ite.next();
			ConnectorInfo connectorInfo = resourceType.getConnectorInfo();
			// A null groupName keeps every connector; otherwise only exact, case-sensitive matches
			// are kept. For example, "crm" skips a connector whose group is "CRM" or null.
			if(groupName != null && (groupName==null || !groupName.equals(connectorInfo.getGroupName()) ) ){
				continue;
			}
			connectors.add(connectorInfo);
		}
		return Collections.unmodifiableCollection(connectors);
	}

	@Override
	public synchronized Collection<DiscoveryInfo> discoverConnectors() throws CloudStreamsConnectorException {
		// Passes null as the ID list, leaving the loader to decide which connectors that selects.
		return discoverConnectors(null);
	}

	@Override
	public synchronized Collection<DiscoveryInfo> discoverConnectors(String[] connectorIDs)
			throws CloudStreamsConnectorException {
		Collection<DiscoveryInfo> discoveryInfo = new LinkedList<DiscoveryInfo>();

		ICloudStreamsLogger.connectorLogger.debug("0501.0101", providerName);

		// Discover the connectors deployed to the provider
		CloudStreamsConnectorDiscovery discovery = new CloudStreamsConnectorDiscovery(providerName);
		// Each loaded connector is registered on its own, so one failure yields an error entry in
		// the result without stopping the rest.
		Map<String, ConnectorInfo> connectorProviders = discovery.loadConnectorInfo(connectorIDs);

		Iterator<ConnectorInfo> ite = connectorProviders.values().iterator();
		while (ite.hasNext()) {
			ConnectorInfo connectorInfo = ite.next();
			DiscoveryInfo entryInfo = updateProviderRegistry(connectorInfo);
			discoveryInfo.add(entryInfo);
		}
		// Logs the count found in this run next to the registry size. For example, with 5
		// registered, 2 new connectors that both load give 2 and 7; if one fails, 2 and 6.
		ICloudStreamsLogger.connectorLogger.debug("0501.0102", new Object[]{ providerName,
				Integer.valueOf(connectorProviders.size()), Integer.valueOf(connectorTypes.size()) });

		return discoveryInfo;
	}

	/**
	 * Always returns a DiscoveryInfo and never throws: any Throwable is caught and recorded as the
	 * entry's error message, and a failure before the put leaves the registry unchanged.
	 */
	private DiscoveryInfo updateProviderRegistry(ConnectorInfo connectorInfo) {
		DiscoveryInfo info = new DiscoveryInfo(connectorInfo.getKey());

		try {
			// Check if the metadata format is supported, and invoke its handler
			CloudstreamMetadataHandler metadataHandler = MetadataFactory.getInstance().getMetadataHandler(
					connectorInfo.getMetadataHandler());
			// An unknown handler name is raised as an exception here only so that the catch block
			// below turns it into the entry's error message.
			if (metadataHandler == null) {
				String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0252",
						new Object[] { connectorInfo.getMetadataHandler(), connectorInfo.getKey() }).getMessage();
				throw new Exception(msg);
			}

			ConnectorResourceType connectorType = metadataHandler.loadConnector(connectorInfo, true);

			// Only enabled connectors are initialized here. Disabled ones are registered
			// uninitialized and get initialized later by enableConnector, which checks
			// isInitialized.
			if (connectorInfo.isEnabledState()) {
				LifecycleManager lcm = LifecycleManager.getInstance(connectorType, connectorInfo.getProviderPackage());
				lcm.preLoad();
				connectorType.initialize();
				lcm.postLoad();
			}

			// Set before the put so that anyone reading this ConnectorInfo from the registry
			// already sees the type name.
			connectorInfo.setTypeName(metadataHandler.getHandlerInfo().getConnectorType());

			// Add the connector to provider registry
			ConnectorResourceType oldValue = connectorTypes.put(connectorInfo.getKey(), connectorType);
			// put replaces any entry with the same key, and the replaced value decides the
			// outcome: rediscovering an already registered key reports UPDATE.
			info.setUpdateType(oldValue == null ? DiscoveryInfo.Type.NEW : DiscoveryInfo.Type.UPDATE);

			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0110",
					new Object[] { connectorInfo.getName(), connectorInfo.getKey() }).getMessage();
			ICloudStreamsLogger.connectorLogger.info("0501.0110",
					new Object[] { connectorInfo.getName(), connectorInfo.getKey() });

			info.setMessage(msg);

		} catch (Throwable e) {
			// The returned message names the connector and its key, while the log entry gets the
			// key, the cause message and the stack trace.
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0005",
					new Object[] { connectorInfo.getName(), connectorInfo.getKey() }).getMessage();
			ICloudStreamsLogger.connectorLogger.error("0501.0005", new Object[] { connectorInfo.getKey(),
					e.getMessage() }, e);
			info.setErrorMessage(msg);
		}

		return info;
	}

	@Override
	public ConnectorInfo getConnectorInfo(String connectorID) {
		ConnectorResourceType resourceType = connectorTypes.get(connectorID);
		// Returns null for an unknown ID instead of throwing, unlike getConnectorModel; enable and
		// disable rely on this null to report "not found".
		return resourceType != null ? resourceType.getConnectorInfo() : null;
	}

	@Override
	public CloudStreamsConnectorType getConnectorModel(String connectorID) throws CloudStreamsConnectorException {
		ConnectorResourceType connectorResourceType = connectorTypes.get(connectorID);

		if (connectorResourceType == null) {
			// The message is localized with the locale of the current invocation.
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0071",
					new Object[] { connectorID, getProviderName() }).getMessage(InvokeState.getCurrentLocale());
			// connectorType is null
			throw new CloudStreamsConnectorException(msg);
		}
		return connectorResourceType.getModel();
	}

	@Override
	public void deleteConnector(ConnectorInfo connectorInfo) throws CloudStreamsConnectorException {
		// Defaults to a full clean-up of document type namespaces and packages.
		deleteConnector(connectorInfo, true);
	}

	@Override
	public void deleteConnector(ConnectorInfo connectorInfo, boolean cleanAll) throws CloudStreamsConnectorException {

		// For each document type package, every recorded namespace node is deleted first, then the
		// package itself. Each failure is logged and skipped, so the loop carries on.
		if (cleanAll) {
			Iterator<String> ite = connectorInfo.getDoctypePackages().iterator();
			while (ite.hasNext()) {
				String doctypePackage = ite.next();
				Collection<String> nsCollection = connectorInfo.getDoctypeNamespaces(doctypePackage);
				Iterator<String> iter = nsCollection.iterator();
				while (iter.hasNext()) {
					String ns = iter.next();
					try {
						ISServiceProxy.deleteNode(ns, doctypePackage);
					} catch (Exception e) {
						ICloudStreamsLogger.connectorLogger.warn("0501.0051", new Object[] { ns, doctypePackage,
								e.getMessage() }, e);

						System.out.println("Unable to delete the document type at namespace: " + ns + " in package "
								+ doctypePackage + ". Details: " + e.getMessage());

					}
				}

				// The provider package's namespace nodes have been deleted above, but the package
				// itself is kept.
				if (doctypePackage.equals(connectorInfo.getProviderPackage()))
					continue;

				// delete the package only if it is not the provider package
				try {
					// Delete the document type package.
					ISServiceProxy.packageDelete(doctypePackage);
					ICloudStreamsLogger.connectorLogger.debug("0501.0240", doctypePackage);
				} catch (Exception e) {
					ICloudStreamsLogger.connectorLogger.error("0501.0052", new Object[] { "delete", doctypePackage,
							connectorInfo.getKey(), e.getMessage() }, e);
				}
			}
		}

		// Runs even when cleanAll is false or clean-up steps failed, so afterwards
		// getConnectorInfo returns null and the other lookups throw for this key.
		connectorTypes.remove(connectorInfo.getKey());
	}

	@Override
	public boolean enableConnector(String connectorID) throws CloudStreamsConnectorException {
		// Found only through the registry, so a connector must have been discovered before it can
		// be enabled.
		ConnectorInfo connectorInfo = getConnectorInfo(connectorID);

		// connector not found
		if (connectorInfo == null) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0071",
					new Object[] { connectorID, getProviderName() }).getMessage(InvokeState.getCurrentLocale());
			throw new CloudStreamsConnectorException(msg);
		}

		ICloudStreamsLogger.connectorLogger.debug("0501.0103", connectorID);

		ConnectorResourceType connectorType = connectorTypes.get(connectorInfo.getKey());

		if (connectorType != null) {
			// Initializes a connector that was registered while disabled, using the same preLoad,
			// initialize, postLoad order as discovery. An already initialized connector is left
			// alone.
			if (!connectorType.isInitialized()) {
				LifecycleManager lcm = LifecycleManager.getInstance(connectorType, connectorInfo.getProviderPackage());
				lcm.preLoad();
				connectorType.initialize();
				lcm.postLoad();

			}
		}

		// The first package that fails to enable aborts the call before the state is saved, so
		// earlier packages may already be enabled while the stored state stays unchanged.
		Iterator<String> ite = connectorInfo.getDoctypePackages().iterator();
		while (ite.hasNext()) {
			String doctypePackage = ite.next();
			try {
				String providerPackage = connectorInfo.getProviderPackage();
				// the provider package itself is not enabled here
				if (!doctypePackage.equals(providerPackage)) {
					ISServiceProxy.packageEnable(doctypePackage);
				}
			} catch (Exception e) {
				String errMsg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0052",
						new Object[] { "enable", doctypePackage, connectorInfo.getKey(), e.getMessage() }).getMessage(
						InvokeState.getCurrentLocale());

				ICloudStreamsLogger.connectorLogger.error(errMsg, e);
				throw new CloudStreamsConnectorException(errMsg, e);
			}
		}

		try {
			// The ENABLED state is persisted only after every document type package has been
			// enabled; an IOException from save is wrapped in the connector exception.
			connectorInfo.setState(CloudStreamsPLMConstants.ENABLED);
			connectorInfo.save();
		} catch (java.io.IOException ioe) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0053", new Object[] { connectorInfo.getKey() }).getMessage(
					InvokeState.getCurrentLocale());
			throw new CloudStreamsConnectorException(msg, ioe);
		}

		ICloudStreamsLogger.connectorLogger.debug("0501.0104", connectorID);

		// Returns true on every path that completes; each failure path throws instead.
		return true;
	}

	@Override
	public boolean disableConnector(String connectorID) throws CloudStreamsConnectorException {
		ConnectorInfo connectorInfo = getConnectorInfo(connectorID);

		// 1. connector not found
		if (connectorInfo == null) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0071",
					new Object[] { connectorID, getProviderName() }).getMessage(InvokeState.getCurrentLocale());
			throw new CloudStreamsConnectorException(msg);
		}
 
		ICloudStreamsLogger.connectorLogger.debug("0501.0105", connectorID);

		// 2. Disable each package associated with the connector
		Iterator<String> ite = connectorInfo.getDoctypePackages().iterator();
		// Unlike enableConnector, a failure here is logged and the loop continues, so the state is
		// still saved as DISABLED even when some packages could not be disabled.
		String providerPackage = connectorInfo.getProviderPackage();
		while (ite.hasNext()) {
			String doctypePackage = ite.next();

			if (!doctypePackage.equals(providerPackage)) {
				try {
					ISServiceProxy.packageDisable(doctypePackage);
				} catch (Exception e) {
					ICloudStreamsLogger.connectorLogger.error("0501.0052", new Object[] { "disable", doctypePackage,
							connectorInfo.getKey(), e.getMessage() }, e);
				}
			}
		}

		// 3. Disable the stored connector info data
		try {
			// Disabling changes only packages and the stored state; the registry entry and its
			// initialized connector type are left as they are.
			connectorInfo.setState(CloudStreamsPLMConstants.DISABLED);
			connectorInfo.save();
		} catch (java.io.IOException ioe) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0053", new Object[] { connectorInfo.getKey() }).getMessage(
					InvokeState.getCurrentLocale());
			// writing failed
			throw new CloudStreamsConnectorException(msg, ioe);
		}

		ICloudStreamsLogger.connectorLogger.debug("0501.0106", connectorID);

		return true;
	}

	@Override
	public IData getServiceInteractions(String connectorID, String serviceName, InteractionTypeFilter filter)
			throws CloudStreamsConnectorException {
		// Looks up only registered connectors, then builds a new model exporter from the
		// connector's own handler on each call and delegates the query to it.
		ConnectorResourceType resourceType = connectorTypes.get(connectorID);

		if (resourceType == null) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0071",
					new Object[] { connectorID, getProviderName() }).getMessage();
			throw new CloudStreamsConnectorException(msg);
		}

		CloudstreamMetadataHandler metadataHandler = resourceType.getMetadataHandler();
		if (metadataHandler == null) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0253", new Object[] { connectorID }).getMessage();
			throw new CloudStreamsConnectorException(msg);
		}
		MetadataModelExporter exporter = metadataHandler.getModelExporter(resourceType);
		return exporter.getServiceInteractions(serviceName, filter);
	}

	@Override
	public IData[] getServicesInfo(String connectorID) throws CloudStreamsConnectorException {
		// Passes a null filter, leaving its meaning to the exporter.
		return getServicesInfo(connectorID, null);
	}
 
	@Override
	public IData[] getServicesInfo(String connectorID, ServiceTypeFilter filter) throws CloudStreamsConnectorException {
		ConnectorResourceType resourceType = connectorTypes.get(connectorID);

		if (resourceType == null) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0071",
					new Object[] { connectorID, getProviderName() }).getMessage();
			throw new CloudStreamsConnectorException(msg);
		}

		CloudstreamMetadataHandler metadataHandler = resourceType.getMetadataHandler();
		if (metadataHandler == null) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0253", new Object[] { connectorID }).getMessage();
			throw new CloudStreamsConnectorException(msg);
		}
		MetadataModelExporter exporter = metadataHandler.getModelExporter(resourceType);
		return exporter.getServicesInfo(filter);
	}

	/**
	 * Throws for an unregistered ID, like the other metadata lookups, rather than returning null.
	 */
	public Collection<String> listMetadataCallback(String connectorID) throws CloudStreamsConnectorException {
		ConnectorResourceType resourceType = connectorTypes.get(connectorID);
		if (resourceType == null) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0071",
					new Object[] { connectorID, getProviderName() }).getMessage();
			throw new CloudStreamsConnectorException(msg);
		}

		return resourceType.listMetadataCallback();
	}

	@Override
	public boolean containsConnector(String connectorID) {
		// True from the moment discovery registers the key until deleteConnector removes it.
		return connectorTypes.containsKey(connectorID);
	}

	@Override
	public ConnectorResourceType getConnectorResourceType(String connectorID) {
		// Returns null for an unknown ID rather than throwing.
		return connectorTypes.get(connectorID);
	}
	
	@Override
	public boolean isTenantProvider(){
		// This implementation always reports false.
		return false;
	}

}
