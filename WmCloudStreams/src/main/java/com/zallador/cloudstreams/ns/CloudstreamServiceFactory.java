package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.ServiceNodeModel;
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
 * <code>CloudstreamServiceFactory</code> is responsible for creation of CloudstreamServiceNode Object.
* 
 */
public class CloudstreamServiceFactory implements NSPluginNodeFactory {

	/**
	 * Creates an instance of the NSNode if needed.
	 * 
	 * @param pkg package this node is associated with
	 * @param name name of the node
	 * @param data node definition
	 * 
	 * @return an instance of the NSNode
	 */
	public NSNode createFromNodeDef(Package pkg, NSName name, Values data) {
		// Any Throwable during construction is logged under 0503.0106 and turned into a null
		// return, so this method never propagates an exception.
		try {
			CloudstreamServiceNode serviceNode = null;

			// The svc_subtype value picks the node class by exact, case-sensitive match; any other
			// value, including a missing one, is logged and returns null without caching.
			String serviceSubType = ValuesEmulator.getString(data, "svc_subtype");
			if ("SOAP".equals(serviceSubType)) {
				serviceNode = new CloudstreamSOAPServiceNode(pkg, name, data);
			} else if ("REST".equals(serviceSubType)) {
				serviceNode = new CloudstreamRESTServiceNode(pkg, name, data);
			} else {
				// name may be null here, so "<???>" is logged in its place.
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0107", new Object[]{name == null ? "<???>" : name.getFullName(), serviceSubType});
				return null;
			}
			
			// cache the node
			CloudstreamServiceManager.getInstance().cacheNode(serviceNode);

			// Only SOAP and REST nodes reach this point, each cached under its NSName string and
			// replacing any earlier entry with the same name.
			return serviceNode;
		} catch (Throwable t) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0106", name == null ? "<???>" : name.getFullName(), t);
			return null;
		}

	}
	
	/**
	 * Creates a Cloud Service node.
	 * 
	 * @param pkg the package to create the Cloud Service in
	 * @param name the NSName for this Cloud Service
	 * @param connectionNode the CloudstreamConnectionDataNode to use
	 * @param interactionName the name of the interaction
	 * @param serviceName the name of the corresponding service
	 * @param virtualServiceName the name of the virtual service
	 * @param inputRecordDef the definition of the input document (IDataDocument)
	 * @param outputRecordDef the definition of the output document (IDataDocument)
	 * @param addToNamespace true of this created Cloud Service is to be added to the namespace
	 * @return the created node.
	 * 
	 * @throws IOException in case of IO Error
	 * @throws DetailedException in case of other error
	 */
	public static CloudstreamServiceNode createCloudstreamService(
			Package pkg, 
			NSName name, 
			CloudstreamConnectionDataNode connectionNode,
			String interactionName,
			String serviceName,
			String virtualServiceName,
			NSRecord inputRecordDef,
			NSRecord outputRecordDef,
			boolean addToNamespace
			) throws IOException, DetailedException {
		// connectionNode must not be null; its name, connector ID, provider and connection type
		// fill the positional parameters of the overload below.
		String connectionName = connectionNode.getNodeName();
		String connectorID = connectionNode.getConnectorID();
		String providerName = connectionNode.getProviderName();
		
		// The parameter order differs from this method's: the connection name follows
		// addToNamespace, and the connection type comes before the connector ID.
		return createCloudstreamService(pkg, name, interactionName, serviceName, virtualServiceName, inputRecordDef, outputRecordDef, addToNamespace, connectionName, connectionNode.getConnectionType(),
				connectorID, providerName);
	}
	
	/**
	 * Creates a Cloud Service node for the given connector and provider.
	 * 
	 * @param connectionType set on the service node model when not null
	 * @return the created node.
	 * @throws DetailedException in case the connector is unknown or the node cannot be created
	 * @throws IOException in case of IO Error
	 */
	public static CloudstreamServiceNode createCloudstreamService(
			Package pkg, 
			NSName name, 
			String interactionName,
			String serviceName,
			String virtualServiceName,
			NSRecord inputRecordDef,
			NSRecord outputRecordDef,
			boolean addToNamespace,
			String connectionName,
			String connectionType,
			String connectorID,
			String providerName
			) throws DetailedException, IOException {
		CloudstreamServiceNode serviceNode = null;
		ConnectorInfo connectorInfo = null;

		// Both exceptions thrown inside this block are caught below and rewrapped as 0503.0224,
		// keeping the original as the cause.
		try {

			connectorInfo = CloudStreamsProviderManager.getInstance().getConnectorInfo(providerName, connectorID);
			if (connectorInfo == null) {
				String errMsg = String.format(
						"Unable to find connector info for connectorID : %s and provider name : %s",
						connectorID, providerName);
				String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0260", new String[]{errMsg}).getMessage();
				throw new DetailedException(msg);
			}

			// The connector's registered type, not any caller input, picks the SOAP or REST node
			// class.
			if ("SOAP".equals(connectorInfo.getConnectorType())) {
				serviceNode = new CloudstreamSOAPServiceNode(pkg, name, providerName, connectorID, interactionName, connectionName, serviceName, virtualServiceName);
			} else if ("REST".equals(connectorInfo.getConnectorType())) {
				serviceNode = new CloudstreamRESTServiceNode(pkg, name, providerName, connectorID, interactionName, connectionName, serviceName, virtualServiceName);
			} else {
				String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0223", new Object[]{connectorInfo.getConnectorType()}).getMessage();
				throw new DetailedException(msg);
			}
		} catch (Exception cce) {
			// name is dereferenced here, so it must not be null.
			String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0224", new Object[]{name.getFullName()}).getMessage();
			throw new DetailedException(msg, cce);
		}

		// A null connectionType keeps the model's own value, and a node without a model skips the
		// step.
		ServiceNodeModel serviceNodeModel = serviceNode.getServiceNodeModel();
		if (connectionType != null && serviceNodeModel != null) {
			serviceNodeModel.setConnectionType(connectionType);
		}
		
		// stateless by default
		serviceNode.setStateless(true);
		
		// The signature and package name are set before getNodeValues() is read, so the stored
		// node.ndf carries them.
		serviceNode.adjustServiceSignature(inputRecordDef, outputRecordDef, true);

		if (serviceNode.isCacheEnabled()) {
			serviceNode.enableCache();
		}
		
		if (serviceNode.isPrefetchEnabled()) {
			serviceNode.enablePrefetch();
		}

		serviceNode.setPackageName(pkg.getName());
		
		// When false, the node is only cached in memory; nothing is written to the package store
		// or put into the namespace.
		if (addToNamespace) {
			// add the node
			pkg.getStore().addToNode(name, "node.ndf", serviceNode.getNodeValues());

			// put the node in the package to finish
			Namespace.current().putNode(serviceNode, pkg);
		}
		
		// cache the node
		CloudstreamServiceManager.getInstance().cacheNode(serviceNode);

		return serviceNode;
	}

	/**
	 * Returns the NSType as a String.
	 * 
	 * @return the NSType as a String
	 */
	public String getNSType() {
		return "CloudService";
	}

	/**
	 * Get our Display Name for the Locale
	 * 
	 * @param l the Locale
	 * 
	 * @return the Display Name
	 */
	public String getDisplayName(Locale l) {
		// Returns the resource key, e.g. "CloudService.displayName", not localized text; the
		// locale is not used.
		return displayNameKey;
	}

	/**
	 * Get Display Info for the Locale
	 * 
	 * @param l the Locale
	 * 
	 * @return the Display Info
	 */
	public String getDisplayInfo(Locale l) {
		return displayInfoKey;
	}

	/**
	 * Used to create messages to present in the Developer.
	 */
	private String displayNameKey = null;

	/**
	 * Used to create messages to present in the Developer.
	 */
	private String displayInfoKey = null;

	/**
	 * Initializes keys for a Resource Bundle.
	 */
	protected void initResourceKeys() {
		displayNameKey = getNSType() + ".displayName";
		displayInfoKey = getNSType() + ".displayInfo";
	}

	/**
	 * build an instance.
	 */
	public CloudstreamServiceFactory() {
		// The keys derive from getNSType(); a subclass override of it runs here, before that
		// subclass's own fields are initialized.
		initResourceKeys();
	}
}
