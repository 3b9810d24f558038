/*
 * Keeps an in-memory registry of cloud service nodes keyed by namespace name, and creates new
 * cloud services from a pipeline request. The factory adds each node it builds through cacheNode,
 * so the registry holds the nodes the factory has created and not removed with uncacheNode.
 * createCloudstreamService resolves the connection (a saved alias or a connector ID given
 * directly), fills in a default virtual service from the connector's configuration, and builds the
 * input and output records. It then hands off to CloudstreamServiceFactory, which writes and
 * caches the node. getCloudStreamServices reads the registry through optional filters.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.config.ConnectorConfiguration;
import com.zallador.cloudstreams.ns.filter.Filter;
import com.zallador.cloudstreams.plm.CloudStreamsProvider;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.util.CloudStreamUtil;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudstreamServiceManager {
	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls still end up
	 * sharing one manager.
	 */
	private static CloudstreamServiceManager instance = null;

	// cloudstreams services cache
	protected ConcurrentHashMap<String, CloudstreamServiceNode> allCloudServices = new ConcurrentHashMap<String, CloudstreamServiceNode>();
	
	public static String DEFAULT_SOAP_VS_NAME = null;

	public static String DEFAULT_REST_VS_NAME = null;
	
	private CloudstreamServiceManager() {
		
	}

	/**
	 * get single instance of the CloudstreamServiceManager
	 */
	public static synchronized CloudstreamServiceManager getInstance() {
		if (instance == null) {
			instance = new CloudstreamServiceManager();
		}
		return instance;
	}
	
	/**
	 * Keyed by NSName.toString(); a later put for the same name replaces the earlier node, so
	 * recreating a service leaves one entry.
	 */
	void cacheNode(CloudstreamServiceNode node) {
		String name = node.getNSName().toString();
		allCloudServices.put(name, node);
	}
	
	/**
	 * Uses the same toString key as cacheNode; removing a name that is not cached does nothing.
	 */
	void uncacheNode(CloudstreamServiceNode node) {
		String name = node.getNSName().toString();
		allCloudServices.remove(name);
	}

	/**
	 * Returns a snapshot array of the keys; nodes added or removed afterwards do not change it.
	 */
	public String[] getCloudstreamServiceNames() {
		return allCloudServices.keySet().toArray(new String[allCloudServices.size()]);
	}
	
	/**
	 * The name must be in the same toString form used as the key; an unknown name gives null.
	 */
	public CloudstreamServiceNode getCloudstreamServiceNode(String name) {
		return allCloudServices.get(name);
	}
	
	/**
	 * cloudServiceName, packageName and serviceName are required inputs, while the other inputs
	 * are optional. Any failure, including the checks below, is logged with its stack and rethrown
	 * as a DetailedServiceException that carries only the localized message.
	 */
	public static void createCloudstreamService(IData pipeline) throws DetailedServiceException {
		
		String nodeName = null;
		
		IDataCursor cursor = pipeline.getCursor();
		try { 
			nodeName = CloudStreamUtil.getRequiredInputParamAsString(cursor, "cloudServiceName");
			String packageName = CloudStreamUtil.getRequiredInputParamAsString(cursor, "packageName");
			String connectionAlias = IDataUtil.getString(cursor, "connectionAlias");
			String serviceName = CloudStreamUtil.getRequiredInputParamAsString(cursor, "serviceName");
			String interactionName = IDataUtil.getString(cursor, "interactionName");
			String virtualServiceName = IDataUtil.getString(cursor, "virtualServiceName");
			String connectorID = "";
			String providerName = ""; 
			
			// A missing alias and the literal "$connectionAlias" both mean no saved connection is
			// used, so the connector ID must come straight from the pipeline. An empty alias is
			// turned into "$connectionAlias" so the later branches treat both cases alike.
			if (StringUtil.isEmpty(connectionAlias) || "$connectionAlias".equals(connectionAlias)) {
				connectorID = ValuesEmulator.getString(pipeline, "connectorID");
				
				if (connectorID == null || "".equals(connectorID)) {
					DetailedException de = new DetailedException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0513").getMessage());
					throw de;					
				}
				
				providerName = ValuesEmulator.getString(pipeline, "providerName");
				if (StringUtil.isEmpty(providerName)) { // if providerName is empty, fetch the providerName of one of the providers that provide this connectorID.
					CloudStreamsProvider provider = CloudStreamsProviderManager.getInstance().getProviderFromConnectorID(connectorID);
					
					if (provider == null) {
						DetailedException de = new DetailedException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0440", new String[]{connectorID}).getMessage());
						throw de;						
					}
					
					providerName = provider.getProviderName();
				}
				
				if (StringUtil.isEmpty(connectionAlias)) {
					connectionAlias = "$connectionAlias";
				}
			}
			
			// Only when no virtual service is given: the connector is looked up again from the
			// alias or the pipeline, and its configured default virtual service is used.
			if (virtualServiceName == null || virtualServiceName.isEmpty()) {
				ConnectorResourceType connectorResourceType = getConnectorResourceType(connectionAlias, pipeline);
				ConnectorConfiguration connectorConfiguration = connectorResourceType.getConfigurationManager().getConnectorConfiguration();
				virtualServiceName = connectorConfiguration.getDefaultVirtualService();
			}
			
			IData inputRecordDef = IDataUtil.getIData(cursor, "inputRecordDef");
			IData outputRecordDef = IDataUtil.getIData(cursor, "outputRecordDef");
			
			//Load target package
			Package pkg = PackageManager.getPackage(packageName);
			if (pkg == null) {
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0105", new String[]{packageName}).getMessage());
			}
	
			// validate the node name
			String error = NSName.validateName(nodeName);
			if (error != null) {
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0104", new String[]{nodeName}).getMessage());
			}
			NSName nodeNSName = NSName.create(nodeName);
			
			CloudstreamConnectionDataNode connectionNode = null;

			// A missing record definition gives an empty record, so the service still gets a
			// signature.
			NSRecord inputRecord;
			if (inputRecordDef == null) {
				inputRecord = new NSRecord(Namespace.current());
			} else {
				inputRecord = NSRecord.createRecord(Namespace.current(), inputRecordDef);
			}
			NSRecord outputRecord;
			if (outputRecordDef == null) {
				outputRecord = new NSRecord(Namespace.current());
			} else {
				outputRecord = NSRecord.createRecord(Namespace.current(), outputRecordDef);
			}
			
			// For "$connectionAlias", connectionType is passed as null so the service node model
			// keeps its own connection type, and the connector ID and provider name come from the
			// pipeline. Otherwise the saved connection node supplies them, and an unknown alias
			// fails with 0100.0014.
			if ("$connectionAlias".equals(connectionAlias)) {
				CloudstreamServiceFactory.createCloudstreamService(pkg, nodeNSName, interactionName, serviceName, virtualServiceName, inputRecord, outputRecord, true, connectionAlias, null, connectorID, providerName);
			} else {
				connectionNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);				
				if (connectionNode == null) {
					throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0100.0014", new String[]{connectionAlias, ""}).getMessage());
				}
				
				CloudstreamServiceFactory.createCloudstreamService(pkg, nodeNSName, connectionNode, interactionName, serviceName, virtualServiceName, inputRecord, outputRecord, true);
			}
			
			// Reached only after the factory has written the node to the package and put it in the
			// namespace.
			NSLockManager.lockNode(nodeName);
			
		} catch (Throwable t) {
			ServerAPI.logError(t);
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0106", new String[]{nodeName,t.getLocalizedMessage()}, t);
			throw new DetailedServiceException(t.getLocalizedMessage());
		} finally {
			// Runs on success and failure alike, releasing the cursor opened above.
			cursor.destroy();
		}
	}
	
	/**
	 * Filters combine as AND: a node is kept only if every filter accepts it, and checking stops
	 * at the first rejection. With null or no filters, every cached node is returned. Results are
	 * full names in the map's iteration order.
	 */
	public String[] getCloudStreamServices(Collection<Filter<CloudstreamServiceNode>> filters) {
		Collection<CloudstreamServiceNode> servicesList = new ArrayList<CloudstreamServiceNode>();

		if (filters == null || filters.isEmpty()) {
			servicesList = new ArrayList<CloudstreamServiceNode>(allCloudServices.values());
		} else {
			for (CloudstreamServiceNode node : allCloudServices.values()) {
				boolean match = true;
				for (Filter<CloudstreamServiceNode> handler : filters) {
					if (!handler.accept(node)) {
						match = false;
						break;
					}
				}
				if (match) {
					servicesList.add(node);
				}
			}
		}

		String[] nsNames = new String[servicesList.size()];
		int i = 0;
		for (CloudstreamServiceNode node : servicesList) {
			nsNames[i] = node.getNSName().getFullName();
			i++;
		}

		return nsNames;
	}
	
	/**
	 * Takes the connector ID from the pipeline for "$connectionAlias", or from the saved
	 * connection node otherwise. An empty ID fails with 0503.0513, and an ID with no known
	 * resource type fails with 0503.0439.
	 */
	private static ConnectorResourceType getConnectorResourceType(String connectionAlias, IData pipeline) throws DetailedException {
		String connectorID = "";
		if ("$connectionAlias".equals(connectionAlias)) { 
			connectorID = ValuesEmulator.getString(pipeline, "connectorID"); 
	    } else {
			CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
			if (connectionDataNode == null) {
				throw new DetailedException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0100.0014", new String[]{connectionAlias, ""}).getMessage());
			}
			connectorID = connectionDataNode.getConnectorID();				
	    }
		
		if (connectorID == null || "".equals(connectorID)) {
			DetailedException de = new DetailedException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0513").getMessage());
			throw de;					
		}

		ConnectorResourceType connectorResourceType = CloudStreamsProviderManager.getInstance().getConnectorResourceType(connectorID);

		if (connectorResourceType == null) {
			DetailedException de = new DetailedException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0439", new String[]{connectorID}).getMessage());
			throw de;						
		}
		
		return connectorResourceType;
	}
}
