/*
 * Keeps one tenant's registry of loaded connector resource types in a concurrent map keyed by
 * connector id plus project name, and serves discovery, lookup, enabling and deletion against it.
 * Discovery loads connector info through a project discovery helper, then updateProviderRegistry
 * resolves each entry's metadata handler, loads the connector, runs the lifecycle steps for
 * enabled connectors and stores the result. Most one-argument lookups read the project from the
 * current invoke state, so one connector id can map to a different entry in each project, while
 * the two-argument overloads take the project explicitly. Discovery is synchronized; reads go
 * straight to the map.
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
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class CloudStreamsTenantProviderImpl extends CloudStreamsProviderImpl {

	/**
	 * Tenant and stage identify this provider; isTenantProvider and matches read them.
	 */
	private String tenantId;
	private String stageId;

	/**
	 * The concurrent map lets lookups run while a synchronized discovery is writing; because it
	 * rejects null values, a null loaded connector fails inside updateProviderRegistry's try block
	 * and becomes an error entry.
	 */
	private final Map<ProjectKey,ConnectorResourceType> connectorTypes = new ConcurrentHashMap<>();

	public CloudStreamsTenantProviderImpl(String providerName, String providerDisplayName, String tenantId, String stageId) {

		super(providerName, providerDisplayName);
		this.tenantId = tenantId;
		this.stageId = stageId;
	}

	@Override
	public Collection<ConnectorInfo> getInstalledConnectors() throws CloudStreamsConnectorException {

		// Collects entries from every project, unlike the per-project lookups; the caller gets a
		// read-only view of this fresh list, so later registry changes do not show in it.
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
			// A null group name returns every connector; otherwise only connectors whose group
			// name equals it exactly are kept.
			if (groupName != null) {
				if (groupName == null || !groupName.equals(connectorInfo.getGroupName())) continue;
			}
			connectors.add(connectorInfo);
		}
		return Collections.unmodifiableCollection(connectors);
	}

	public Collection<ConnectorInfo> getInstalledConnectorsInProject(String project ) throws CloudStreamsConnectorException {

		// A null or empty project means all projects, not only entries stored under the empty
		// project name.
		if (project == null || project.isEmpty()) {
			return getInstalledConnectors();
		}

		List<ConnectorInfo> connectors = new ArrayList<>();

		// Keys are filtered first and values fetched afterwards, so an entry removed in between by
		// a concurrent delete comes back null.
		List<ProjectKey> filteredConnectorKeys = connectorTypes.keySet().stream()
				.filter(connectorType -> project.equals(connectorType.getProjectName()))
				.collect(Collectors.toList());

		Iterator<ProjectKey> ite = filteredConnectorKeys.iterator();
		while (ite.hasNext()) {

			ProjectKey key = ite.next();
			ConnectorResourceType connectorResourceType = connectorTypes.get(key);
			// Skips keys whose entry disappeared after the key list was built.
			if (connectorResourceType == null) continue;
			connectors.add(connectorResourceType.getConnectorInfo());
		}
		return Collections.unmodifiableCollection(connectors);
	}
	@Override
	public synchronized Collection<DiscoveryInfo> discoverConnectors() throws CloudStreamsConnectorException {

		// Passes null ids to the array overload; both overloads are synchronized on this provider,
		// so two discovery runs cannot interleave.
		return discoverConnectors(null);
	}

	@Override
	public synchronized Collection<DiscoveryInfo> discoverConnectors(String[] connectorIDs) throws CloudStreamsConnectorException {

		Collection<DiscoveryInfo> discoveryInfo = new LinkedList<>();
		ICloudStreamsLogger.connectorLogger.debug("0501.0101", this.providerName);

		CloudStreamsProjectConnectorDiscovery discovery = new CloudStreamsProjectConnectorDiscovery(this.providerName);
		// Each returned connector info is registered separately below; the map's string keys are
		// not used here.
		Map<String,ConnectorInfo> connectorProviders = discovery.loadConnectorInfo(connectorIDs);

		// register each discovered connector in the provider registry
		Iterator<ConnectorInfo> ite = connectorProviders.values().iterator();
		while (ite.hasNext()) {
			ConnectorInfo connectorInfo = ite.next();

			// updateProviderRegistry catches every Throwable, so one failing connector yields an
			// error entry and the loop carries on with the rest.
			DiscoveryInfo entryInfo =  updateProviderRegistry(connectorInfo);
			discoveryInfo.add(entryInfo);
		}
		// Logs the count found in this run next to the full registry size, which also includes
		// entries from earlier runs and other projects.
		ICloudStreamsLogger.connectorLogger.debug("0501.0102",
				new Object[]{providerName, Integer.valueOf(connectorProviders.size()), Integer.valueOf(connectorTypes.size())});

		return discoveryInfo;

	}

	// Retrieves the project name of the current session
	private String getProject() {
		// Returns null when there is no invoke state or no project in its private data; ProjectKey
		// turns that null into an empty name, so lookups outside a session hit connectors
		// registered without a project.
		InvokeState current = InvokeState.getCurrentState();
		String projectName = null;
		if(current!=null){
			projectName = (String)current.getPrivateData("project");
		}
		return projectName;
	}
	private DiscoveryInfo updateProviderRegistry(ConnectorInfo connectorInfo) {

		// need to load the connector metadata and update the provider connectorTypes.
		DiscoveryInfo info = new DiscoveryInfo(connectorInfo.getKey());
		try {
			CloudstreamMetadataHandler metadataHandler = MetadataFactory.getInstance().getMetadataHandler(connectorInfo.getMetadataHandler());
			if (metadataHandler == null) {
				String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES
						.newMessage("0501.0252",
								new Object[] { connectorInfo.getMetadataHandler(), connectorInfo.getKey() })
						.getMessage();

				// A missing handler is raised as a plain exception so it takes the same catch path
				// as load failures and ends up as the discovery entry's error message.
				throw new Exception(msg);
			}
			ConnectorResourceType connectorType = metadataHandler.loadConnector(connectorInfo, true);
			// Disabled connectors are still loaded and registered but not initialized;
			// enableConnector initializes them later, running preLoad, initialize and postLoad in
			// the same order.
			if (connectorInfo.isEnabledState()) {
				@SuppressWarnings("static-access")
				LifecycleManager lcm = LifecycleManager.getInstance(connectorType, connectorInfo.getProviderPackage());
				lcm.preLoad();
				connectorType.initialize();
				lcm.postLoad();
			}
			// The type name comes from the handler, not from the discovered info, and is set
			// before the info is reachable through the registry.
			connectorInfo.setTypeName(metadataHandler.getHandlerInfo().getConnectorType());

			// A put replaces any earlier entry with the same id and project; the old value picks
			// the update type, so rediscovering id abc in project p1 gives UPDATE while abc in p2
			// is NEW.
			ConnectorResourceType oldValue = connectorTypes.put(new ProjectKey(connectorInfo.getKey(), connectorInfo.getProject()), connectorType);

			info.setUpdateType(oldValue == null ? DiscoveryInfo.Type.NEW : DiscoveryInfo.Type.UPDATE);

			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0110",
					 new Object[]{connectorInfo.getName(), connectorInfo.getKey()})
					.getMessage();

			ICloudStreamsLogger.connectorLogger.info("0501.0110", new Object[]{connectorInfo.getName(), connectorInfo.getKey()});
			info.setMessage(msg);

		} catch (Throwable e) {

			// On failure nothing is stored, any earlier entry for this key stays in place, and the
			// entry carries only an error message.
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES
					.newMessage("0501.0005",
							 new Object[]{connectorInfo.getName(), connectorInfo.getKey()})
					.getMessage();

			ICloudStreamsLogger.connectorLogger.error("0501.0005", new Object[] {connectorInfo.getKey(), e.getMessage()},e);
			info.setErrorMessage(msg);
		}

		return info;
	}

	@Override
	public ConnectorInfo getConnectorInfo(String connectorID) {

		// Resolves against the session's project; callers without a session should use the
		// overload that takes a project.
		ConnectorResourceType resourceType = connectorTypes.get(new ProjectKey(connectorID,getProject()));
		return (resourceType != null) ? resourceType.getConnectorInfo() : null;
	}

	public ConnectorInfo getConnectorInfo(String connectorID, String project) {

		ConnectorResourceType resourceType = connectorTypes.get(new ProjectKey(connectorID,project));
		return (resourceType != null) ? resourceType.getConnectorInfo() : null;
	}

	@Override
	public CloudStreamsConnectorType getConnectorModel(String connectorID) throws CloudStreamsConnectorException {

		// An unknown id in the session's project raises an exception here, whereas
		// getConnectorInfo returns null for the same case.
		ConnectorResourceType connectorResourceType = connectorTypes.get(new ProjectKey(connectorID,getProject()));
		if (connectorResourceType == null) {

			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES
					.newMessage("0501.0071", new Object[]{connectorID,getProviderName()})
					.getMessage(InvokeState.getCurrentLocale());

			throw new CloudStreamsConnectorException(msg);
		}

		return connectorResourceType.getModel();
	}

	/**
	 * Same lookup and error as above but with an explicit project, where null is treated as the
	 * empty project name.
	 */
	public CloudStreamsConnectorType getConnectorModel(String connectorID, String project) throws CloudStreamsConnectorException {

		ConnectorResourceType connectorResourceType = connectorTypes.get(new ProjectKey(connectorID,project));
		if (connectorResourceType == null) {

			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES
					.newMessage("0501.0071", new Object[]{connectorID,getProviderName()})
					.getMessage(InvokeState.getCurrentLocale());

			throw new CloudStreamsConnectorException(msg);
		}

		return connectorResourceType.getModel();
	}

	@Override
	public void deleteConnector(ConnectorInfo connectorInfo, boolean cleanAll) throws CloudStreamsConnectorException {

		// Without cleanAll only the registry entry is dropped; document types and packages stay
		// installed.
		if (cleanAll) {
			// remove doctypes and packages
			Iterator<String> ite = connectorInfo.getDoctypePackages().iterator();
			while (ite.hasNext()) {

				String doctypePackage = ite.next();
				Collection<String> nsCollection = connectorInfo.getDoctypeNamespaces(doctypePackage);
				for (String ns : nsCollection ) {
					// A failed namespace deletion is logged and skipped, so the remaining
					// namespaces and packages are still processed.
					try {
						ISServiceProxy.deleteNode(ns, doctypePackage);
					} catch (Exception e) {
						ICloudStreamsLogger.connectorLogger.warn("0501.0051", new Object[] {ns,doctypePackage,e.getMessage()},e);
						System.out.println("Unable to delete the document type at namespace: " + ns + " in package "
								+ doctypePackage + ". Details: " + e.getMessage());
					}
				}

				// The provider package keeps existing; only its document type namespaces were
				// removed above.
				if ((doctypePackage.equals(connectorInfo.getProviderPackage()))) continue;

				// delete doctype packages other than the provider package
				try {
					// A package deletion failure is logged but not rethrown, so the registry entry
					// below is still removed.
					ISServiceProxy.packageDelete(doctypePackage);
					ICloudStreamsLogger.connectorLogger.debug("0501.0240", doctypePackage);
				} catch (Exception e) {

					ICloudStreamsLogger.connectorLogger.error("0501.0052",
							new Object[] {"delete",doctypePackage, connectorInfo.getKey(), e.getMessage()}, e);

				}

			}

		}
		// the key combines the connectorID with the project name
		connectorTypes.remove(new ProjectKey(connectorInfo.getKey(), connectorInfo.getProject()));
	}

	@Override
	public boolean enableConnector(String connectorID) throws CloudStreamsConnectorException {

		// Both this lookup and the one below use the session project, so an id registered only
		// under another project fails here.
		ConnectorInfo connectorInfo = getConnectorInfo(connectorID);
		if (connectorInfo == null) {

			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES
					.newMessage("0501.0071", new Object[] {connectorID,getProviderName()}).getMessage(InvokeState.getCurrentLocale());

			throw new CloudStreamsConnectorException(msg);
		}

		ICloudStreamsLogger.connectorLogger.debug("0501.0103", connectorID);

		// initialize the connector in case it is not initialized yet
		// the key combines the connectorID with the project name
		ConnectorResourceType connectorType = connectorTypes.get(new ProjectKey(connectorInfo.getKey(), getProject()));
		// Initialization runs at most once per loaded type; if no entry is found, packages are
		// still enabled and the state still saved.
		if ((connectorType != null) && !connectorType.isInitialized()) {

			@SuppressWarnings("static-access")
			LifecycleManager lcm = LifecycleManager.getInstance(connectorType, connectorInfo.getProviderPackage());
			lcm.preLoad();
			connectorType.initialize();

			lcm.postLoad();
		}

		Iterator<String> ite = connectorInfo.getDoctypePackages().iterator();
		while (ite.hasNext()) {

			String doctypePackage = ite.next();
			try {

				String providerPackage = connectorInfo.getProviderPackage();
				// The provider package is never enabled here; only separate document type packages
				// are.
				if (!doctypePackage.equals(providerPackage)) {
					ISServiceProxy.packageEnable(doctypePackage);
				}
			} catch (Exception e) {

				String errMsg = ICloudStreamsLogger.CONNECTOR_LOG_RES
						.newMessage("0501.0052", new Object[]{ "enable",doctypePackage, connectorInfo.getKey(), e.getMessage()})
						.getMessage(InvokeState.getCurrentLocale());
				ICloudStreamsLogger.connectorLogger.error(errMsg, e);

				// The first package that fails aborts the call; packages enabled before it stay
				// enabled and the enabled state is not saved.
				throw new CloudStreamsConnectorException(errMsg, e);
			}
		}

		try {
			// The state is persisted only after every document type package was enabled.
			connectorInfo.setState(CloudStreamsPLMConstants.ENABLED);
			connectorInfo.save();
		} catch (IOException ioe) {

			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES
					.newMessage("0501.0053", new Object[]{connectorInfo.getKey()}).getMessage(InvokeState.getCurrentLocale());

			throw new CloudStreamsConnectorException(msg, ioe);
		}

		ICloudStreamsLogger.connectorLogger.debug("0501.0104", connectorID);
		return true;
	}

	@Override
	public IData getServiceInteractions(String connectorID, String serviceName, InteractionTypeFilter filter) throws CloudStreamsConnectorException {

		// An unknown id in the session's project and a missing metadata handler raise different
		// messages.
		ConnectorResourceType resourceType = connectorTypes.get(new ProjectKey(connectorID,getProject()));
		if (resourceType == null) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES
					.newMessage("0501.0071", new Object[]{connectorID,getProviderName()}).getMessage();

			throw new CloudStreamsConnectorException(msg);
		}

		CloudstreamMetadataHandler metadataHandler = resourceType.getMetadataHandler();
		if (metadataHandler == null) {

			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0253", new Object[]{connectorID}).getMessage();
			throw new CloudStreamsConnectorException(msg);
		}

		// A fresh exporter is asked for each call; the interactions come from the handler's export
		// of this resource type.
		MetadataModelExporter exporter = metadataHandler.getModelExporter(resourceType);
		return exporter.getServiceInteractions(serviceName, filter);
	}

	@Override
	public IData[] getServicesInfo(String connectorID, ServiceTypeFilter filter) throws CloudStreamsConnectorException {

		// Same lookup and handler checks as getServiceInteractions, then the exporter lists
		// services matching the filter.
		ConnectorResourceType resourceType =  connectorTypes.get(new ProjectKey(connectorID,getProject()));
		if (resourceType == null) {
			
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES
					.newMessage("0501.0071", new Object[]{connectorID,getProviderName()}).getMessage();

			throw new CloudStreamsConnectorException(msg);
		}

		CloudstreamMetadataHandler metadataHandler = resourceType.getMetadataHandler();
		if (metadataHandler == null) {

			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0253", new Object[]{connectorID}).getMessage();
			throw new CloudStreamsConnectorException(msg);
		}

		MetadataModelExporter exporter = metadataHandler.getModelExporter(resourceType);
		return exporter.getServicesInfo(filter);
	}

	@Override
	public Collection<String> listMetadataCallback(String connectorID) throws CloudStreamsConnectorException {
		String project = getProject();
		// Only connectors registered under the session's project are found; the callback list
		// comes from the resource type itself.
		ConnectorResourceType resourceType = connectorTypes.get(new ProjectKey(connectorID,project));
		if (resourceType == null) {

			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES
					.newMessage("0501.0071", new Object[]{connectorID,getProviderName()}).getMessage();

			throw new CloudStreamsConnectorException(msg);
		}

		return resourceType.listMetadataCallback();
	}

	@Override
	public boolean containsConnector(String connectorID) {

		// Checks only the session's project; the same id under another project reports false.
		return connectorTypes.containsKey(new ProjectKey(connectorID,getProject()));
	}

	@Override
	public ConnectorResourceType getConnectorResourceType(String connectorID) {

		return connectorTypes.get(new ProjectKey(connectorID,getProject()));
	}

	public ConnectorResourceType getConnectorResourceType(String connectorID, String project) {

		return connectorTypes.get(new ProjectKey(connectorID,project));
	}

	@Override
	public boolean isTenantProvider() {

		// A provider counts as a tenant provider only when both tenant and stage are set.
		return tenantId != null && stageId != null;
	}
	
	public String getTenantId() {
		return tenantId;
	}
	
	public String getStageId() {
		return stageId;
	}
	
	public boolean matches(String tenantId, String stageId) {
		
		// Both values must match exactly; the arguments are compared with equals against this
		// provider's fields.
		return this.tenantId.equals(tenantId) && this.stageId.equals(stageId);
	}
	/**
	 * Map key for a connector resource type, combining the connector id and the
	 * project name. A null project name is stored as an empty string.
	 */

	final class ProjectKey {
		private String projectName;
		private String connectorId;

		public String getProjectName() {
			return projectName;
		}

		public String getConnectorId() {
			return connectorId;
		}

		public ProjectKey(String connectorId, String projectName) {
			this.connectorId = connectorId;
			// Normalizing here means keys built with a null project and with an empty project are
			// equal and share one map entry.
			this.projectName = projectName != null ? projectName : "";
		}
		
		@Override
		public int hashCode() {
		    // The project name is non-null after construction, so the first branch applies: for
		    // project "" whose hash is 0, the result is 31 times the connector id's hash.
		    return (this.projectName != null)
		      ? 31 * this.projectName.hashCode() + ((this.connectorId != null) ? (31 * this.connectorId.hashCode()) : 0)
		      : ((this.connectorId != null) ? (31 * this.connectorId.hashCode()) : 0);
		}
		 
		@Override 
		public boolean equals(Object input) {
		  // Keys match only when both project name and connector id are equal, so one connector id
		  // in two projects occupies two separate entries.
		  if(input instanceof ProjectKey){
		    ProjectKey keyInp = (ProjectKey) input;
		    String inputProject = keyInp.getProjectName();
		    String inputConnectorId = keyInp.getConnectorId();
		    if(inputProject != null){
		      return inputProject.equals(this.projectName) && inputConnectorId.equals(this.connectorId);
		    }else{
		      return inputConnectorId.equals(this.connectorId);
		    }
		  }else{
		    return false;
		  }
		}
	}

}
