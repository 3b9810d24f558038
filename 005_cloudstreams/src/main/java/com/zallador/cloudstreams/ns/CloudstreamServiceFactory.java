package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.NSPluginNodeFactory;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

import java.io.IOException;
import java.util.Locale;

/**
 * Builds CloudService namespace nodes, both from stored definitions and for newly created
 * services. Every node it builds is registered in the CloudstreamServiceManager cache.
 */
public class CloudstreamServiceFactory implements NSPluginNodeFactory {

	public CloudstreamServiceFactory() {
		initResourceKeys();

	}

	/**
	 * Create a CloudStreams service node from node definition stored in the
	 * package store.
	 * 
	 * @param pkg
	 *            Package where the node should be created
	 * @param name
	 *            Node name
	 * @param data
	 *            Node definition
	 * @return Newly created cloud service node
	 */
	public NSNode createFromNodeDef(Package pkg, NSName name, Values data) {
		// Never throws. An unknown subtype or any failure is logged and gives null. Only nodes
		// that are fully built get cached.
		try {
			CloudstreamServiceNode serviceNode = null;
			String serviceSubType = ValuesEmulator.getString(data, "svc_subtype");
			// The subtype match is case-sensitive. Only "SOAP" and "REST" are accepted.
			if ("SOAP".equals(serviceSubType)) {
				serviceNode = new CloudstreamSOAPServiceNode(pkg, name, data);
			} else if ("REST".equals(serviceSubType)) {
				serviceNode = new CloudstreamRESTServiceNode(pkg, name, data);
			} else {
				// unsupported subtype
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0107", new Object[] { name == null ? "<???>"
						: name.getFullName(), serviceSubType });
				return null;
			}
			CloudstreamServiceManager.getInstance().cacheNode(serviceNode);
			return serviceNode;
		} catch (Throwable t) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0106", name == null ? "<???>"
					: name.getFullName(), t);
			return null;
		}
	}

	/**
	 * Create a CloudService using the given connection node.
	 * 
	 * @param pkg
	 *            Target package
	 * @param name
	 *            NS name for the new Cloud service
	 * @param connectionNode
	 *            Connection providing connection name, connector ID and provider name
	 * @param interactionName
	 *            Interaction for the selected interaction
	 * @param serviceName
	 *            Service Name for the cloud service
	 * @param inputRecordDef
	 *            Signature of the input
	 * @param outputRecordDef
	 *            Signature of the output
	 * @param addToNamespace
	 *            Boolean indicating if the new service should be added to the
	 *            namespace.
	 * @return Newly created cloud service node
	 */
	public static CloudstreamServiceNode createCloudstreamService(Package pkg, NSName name,
			CloudstreamConnectionDataNode connectionNode, String interactionName, String serviceName,
			String virtualServiceName, NSRecord inputRecordDef, NSRecord outputRecordDef, boolean addToNamespace)
			throws IOException, DetailedException {

		// The connection node's own name becomes the service's default connection name.
		String connectionName = connectionNode.getNodeName(); // connectionName
		String connectorID = connectionNode.getConnectorID();
		String providerName = connectionNode.getProviderName();
		
		return createCloudstreamService(pkg, name, interactionName, serviceName, virtualServiceName, inputRecordDef, outputRecordDef, addToNamespace, connectionName, connectorID, providerName);

	}

	/**
	 * Create a CloudService.
	 * 
	 * @param pkg
	 *            Target package
	 * @param name
	 *            NS name for the new Cloud service
	 * @param providerName
	 *            Name of the cloud provider
	 * @param serviceName
	 *            Service Name for the cloud service
	 * @param interactionName
	 *            Interaction for the selected interaction
	 * @param inputRecordDef
	 *            Signature of the input
	 * @param outputRecordDef
	 *            Signature of the output
	 * @param addToNamespace
	 *            Boolean indicating if the new service should be added to the
	 *            namespace.
	 * @return Newly created cloud service node
	 */
	public static CloudstreamServiceNode createCloudstreamService(Package pkg, NSName name, String interactionName,
			String serviceName, String virtualServiceName, NSRecord inputRecordDef, NSRecord outputRecordDef,
			boolean addToNamespace, String connectionName, String connectorID, String providerName) throws DetailedException, IOException {
		CloudstreamServiceNode serviceNode = null;

		ConnectorInfo connectorInfo = null;
		// Errors thrown inside this block, including the two DetailedExceptions below, are
		// rewrapped as 0503.0224 with the original as the cause.
		try {
			connectorInfo = CloudStreamsProviderManager.getInstance().getConnectorInfo(providerName, connectorID);
			if (connectorInfo == null) {
				String errMsg = String.format("Unable to find connector info for connectorID : %s and provider name : %s", connectorID, providerName);
				String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0260", new String[] {errMsg}).getMessage();
				throw new DetailedException(msg);
			}

			// The node class follows the connector's type, not any value the caller passes in.
			if ("SOAP".equals(connectorInfo.getConnectorType())) {
				serviceNode = new CloudstreamSOAPServiceNode(pkg, name, providerName, connectorID, interactionName,
						connectionName, serviceName, virtualServiceName);
			} else if ("REST".equals(connectorInfo.getConnectorType())) {
				 serviceNode = new CloudstreamRESTServiceNode(pkg, name, providerName, connectorID,
										interactionName,connectionName, serviceName, virtualServiceName);
			} else {
				// unsupported subtype
				String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
						"0503.0223", new Object[] { connectorInfo.getConnectorType() })
						.getMessage();
				throw new DetailedException(msg);
			}
		} catch(Exception cce) {
			String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0503.0224", new Object[] { name.getFullName() }).getMessage();
			throw new DetailedException(msg, cce);
		}

		
		
		// set stateless mode
		serviceNode.setStateless(true);

		// adjust the service signature and set it in the serviceNode
		serviceNode.adjustServiceSignature(inputRecordDef, outputRecordDef, true);

		// set the different service execution settings (cache + prefetch)
		if (serviceNode.isCacheEnabled()) {
			serviceNode.enableCache();
		}
		if (serviceNode.isPrefetchEnabled()) {
			serviceNode.enablePrefetch();
		}

		// update package name
		serviceNode.setPackageName(pkg.getName());

		// if required store it immediately
		if (addToNamespace) {
			// write the node to Store
			pkg.getStore().addToNode(name, "node.ndf", serviceNode.getNodeValues());
			// make sure current namespace is aware of this
			Namespace.current().putNode(serviceNode, pkg);
		}

		// add to node cache
		CloudstreamServiceManager.getInstance().cacheNode(serviceNode);

		return serviceNode;
	}

	/**
	 * Get the namespace node type serviced by this factory.
	 */
	public String getNSType() {
		return "CloudService";
	}

	/**
	 * Get the Display Name for a namespace type that this factory services.
	 */
	public String getDisplayName(Locale l) {
		// Returns a resource key, for example "CloudService.displayName", not localized text. The
		// locale is not used.
		return displayNameKey;
	}

	/**
	 * Get the Display Info for a namespace type that this factory services.
	 */
	public String getDisplayInfo(Locale l) {
		return displayInfoKey;
	}

	private String displayNameKey = null;
	private String displayInfoKey = null;

	/**
	 * Called from the constructor, so both keys are set before any display method can be called.
	 */
	protected void initResourceKeys() {

		displayNameKey = getNSType() + ".displayName";
		displayInfoKey = getNSType() + ".displayInfo";
	}
}
