package com.zallador.cloudstreams.migration;

import com.zallador.cloudstreams.Constants;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.ListenerSubscriberMetaData;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.common.model.PackageNodesInfo;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService;
import com.zallador.cloudstreams.metadata.CloudstreamsCommonMetadataService;
import com.zallador.cloudstreams.metadata.handler.InteractionTypeFilter;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ListenerType;
import com.zallador.cloudstreams.ns.CloudstreamRESTServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamSOAPServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.WmPathItem;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Holds the methods to extract the Cloudstreams related information along with utility methods
 */
public class CloudStreamsMigrationUtil {

	public static final String PARAMETER_TYPE_REST = "REST";
	public static final String PARAMETER_TYPE_URI_CONTEXT = "URI_CONTEXT";
	public static final String PARAMETER_TYPE_CUSTOM = "CUSTOM";
	public static final String HEADER_KEY_DEFAULT_VALUE = "defaultValue";

	/**
	 * Only static helpers; not meant to be instantiated.
	 */
	private CloudStreamsMigrationUtil() {

	}

	/**
	 * Get all cloudstreams node information
	 *
	 * @param pkgName
	 * @return
	 */
	public static PackageNodesInfo getAllCloudStreamsNodes(String pkgName) {
		// A null or blank name still yields a PackageNodesInfo, never null.
		if (pkgName == null || pkgName.trim().length() <= 0) {
			return new PackageNodesInfo(null);
		}

		// The package is referenced by name only, to look up its nodes.
		com.wm.app.b2b.server.Package pkg = new com.wm.app.b2b.server.Package(pkgName);
		Vector<NSNode> nodes = PackageManager.getNodes(pkg);

		PackageNodesInfo info = new PackageNodesInfo(nodes);
		return info;

	}

	/**
	 * Get all cloudstreams service nodes of the package.
	 *
	 * @param pkgName
	 * @return
	 */
	public static List<NSNode> getAllCloudStreamsServiceNodes(String pkgName) {
		List<NSNode> serviceNodes = new LinkedList<NSNode>();
		// A null or blank name gives an empty list rather than null.
		if (pkgName == null || pkgName.trim().length() <= 0) {
			return serviceNodes;
		}
		com.wm.app.b2b.server.Package pkg = new com.wm.app.b2b.server.Package(pkgName);
		Vector<NSNode> nodes = PackageManager.getNodes(pkg);
		for (int i = 0; i < nodes.size(); i++) {
			NSNode node = nodes.get(i);
			if (isCloudStreamsServiceNode(node)) {
				serviceNodes.add(node);
			}
		}

		return serviceNodes;
	}

	/**
	 * Get all cloudstreams soap service nodes of the package.
	 *
	 * @param pkgName
	 * @return
	 */
	public static List<NSNode> getAllCloudStreamsSOAPServiceNodes(String pkgName) {
		List<NSNode> serviceNodes = new LinkedList<NSNode>();
		if (pkgName == null || pkgName.trim().length() <= 0) {
			return serviceNodes;
		}
		com.wm.app.b2b.server.Package pkg = new com.wm.app.b2b.server.Package(pkgName);
		Vector<NSNode> nodes = PackageManager.getNodes(pkg);
		for (int i = 0; i < nodes.size(); i++) {
			NSNode node = nodes.get(i);
			if (isCloudStreamsSOAPServiceNode(node)) {
				serviceNodes.add(node);
			}
		}

		return serviceNodes;
	}

	/**
	 * Get all cloudstreams rest service nodes of the package.
	 *
	 * @param pkgName
	 * @return
	 */
	public static List<NSNode> getAllCloudStreamsRESTServiceNodes(String pkgName) {
		List<NSNode> serviceNodes = new LinkedList<NSNode>();
		if (pkgName == null || pkgName.trim().length() <= 0) {
			return serviceNodes;
		}
		com.wm.app.b2b.server.Package pkg = new com.wm.app.b2b.server.Package(pkgName);
		Vector<NSNode> nodes = PackageManager.getNodes(pkg);
		for (int i = 0; i < nodes.size(); i++) {
			NSNode node = nodes.get(i);
			if (isCloudStreamsRESTServiceNode(node)) {
				serviceNodes.add(node);
			}
		}

		return serviceNodes;
	}

	/**
	 * Check whether it is cloudstreams node or not
	 *
	 * @param node
	 * @return
	 */
	public static boolean isCloudStreamsServiceNode(NSNode node) {
		// instanceof is false for null, so a null node is reported as not a CloudStreams node.
		if (node instanceof CloudstreamServiceNode) {
			return true;
		}
		return false;
	}

	/**
	 * Check whether it is cloudstreams SOAP node or not
	 *
	 * @param node
	 * @return
	 */
	public static boolean isCloudStreamsSOAPServiceNode(NSNode node) {
		if (node instanceof CloudstreamSOAPServiceNode) {
			return true;
		}
		return false;
	}

	/**
	 * Check whether it is cloudstreams REST node or not
	 *
	 * @param node
	 * @return
	 */
	public static boolean isCloudStreamsRESTServiceNode(NSNode node) {
		if (node instanceof CloudstreamRESTServiceNode) {
			return true;
		}
		return false;
	}

	/**
	 * Check whether the package depends on the WmCloudStreams package
	 *
	 * @param packageName
	 * @return
	 */
	public static boolean isCloudStreamsDependent(String packageName) {
		if (StringUtil.isEmpty(packageName))
			return false;
		// The WmCloudStreams predecessors are the packages that depend on it; a null array is
		// treated as having none.
		String[] dependents = PackageManager.getPredecessors(Constants.IS_PACKAGE_NAME);
		if (dependents != null) {
			for (int i = 0; i < dependents.length; i++) {
				// The package name must match exactly, including case.
				if (packageName.equals(dependents[i]))
					return true;
			}
		}
		return false;
	}

	/**
	 * Get all packages depending on the WmCloudStreams package
	 *
	 * @return
	 */
	public static String[] getAllCloudStreamsDependentPackages() {
		String[] dependents = PackageManager.getPredecessors(Constants.IS_PACKAGE_NAME);
		// Never returns null, so callers can iterate without a check.
		return dependents == null ? new String[0] : dependents;
	}

	/**
	 * Nodes Summary
	 *
	 * @param soapNodes
	 * @param restNodes
	 * @param connNodes
	 * @param listenerNodes
	 * @param migSOAPNodes
	 * @param migRESTNodes
	 * @param migConnNodes
	 * @param migListenerNodes
	 * @return
	 */
	public static String nodesSummary(int soapNodes, int restNodes, int connNodes, int migSOAPNodes, int migRESTNodes, int migConnNodes) {
		return nodesSummary(soapNodes, restNodes, connNodes, 0, migSOAPNodes, migRESTNodes, migConnNodes, 0);
	}

	public static String nodesSummary(int soapNodes, int restNodes, int connNodes, int listenerNodes, int migSOAPNodes, int migRESTNodes, int migConnNodes,
			int migListenerNodes) {
		String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
				.newMessage("0503.0244",
						new Object[] { (soapNodes + restNodes), soapNodes, restNodes, (migSOAPNodes + migRESTNodes), migSOAPNodes, migRESTNodes, connNodes, migConnNodes,
								listenerNodes, migListenerNodes })
				.getMessage();
		return message;
	}

	/**
	 * Get the interactionMetadata based on below parameters, including hidden interactions.
	 *
	 * @param providerName
	 *            Name of the selected provider
	 * @param connectorID
	 *            Connector Id of the selected provider
	 * @param serviceName
	 *            Service Name of the selected service
	 * @param interactionName
	 *            Interaction Name of the selected interaction
	 * @param type
	 *            Interaction Type
	 * @return Interaction Metadata for the requested information
	 * @throws Exception
	 */
	public static InteractionMetadata getInteractionMetadata(String providerName, String connectorID, String serviceName, String interactionName, String type)
			throws Exception {
		InteractionTypeFilter interactionFilter = new InteractionTypeFilter();
		// Hidden interactions are included so that services built on interactions the connector
		// hides can still be resolved.
		interactionFilter.setIncludeHidden(true);
		return CloudstreamInteractionMetadataService.getInteractionMetadata(providerName, connectorID, serviceName, interactionName, type, interactionFilter);
	}

	/**
	 * Get the listener subscriber metadata through PLM based on below parameters.
	 *
	 * @param providerName
	 *            Name of the selected provider
	 * @param connectorID
	 *            Connector Id of the selected provider
	 * @param listenerName
	 *            Listener Name of the selected listener
	 * @param subscriberName
	 *            Subscriber Name of the selected subscriber
	 * @param type
	 *            Interaction Type
	 * @return Listener Subscriber Metadata for the requested information
	 * @throws Exception
	 */
	public static ListenerSubscriberMetaData getSubscriberMetadata(String providerName, String connectorID, String listenerName, String subscriberName, String type)
			throws Exception {
		// Any null, empty or blank argument gives null without consulting the provider manager.
		if (!StringUtil.isNullEmptyOrBlankString(providerName) && !StringUtil.isNullEmptyOrBlankString(connectorID)
				&& !StringUtil.isNullEmptyOrBlankString(listenerName) && !StringUtil.isNullEmptyOrBlankString(subscriberName)
				&& !StringUtil.isNullEmptyOrBlankString(type)) {
			ListenerSubscriberMetaData metadata = null;
			try {
				CloudStreamsConnectorType providerInstance = CloudStreamsProviderManager.getInstance().getConnectorModel(providerName, connectorID);

				// Listeners are matched by name ignoring case, and the first match wins; if none
				// matches, metadata stays null and null is returned.
				ListenerType listener = providerInstance.getListeners().stream().filter(listenerInstance -> listenerInstance.getName().equalsIgnoreCase(listenerName))
						.findFirst().orElse(null);
				IData listeners = null;
				if (listener != null) {
					listeners = listener.toIData(true);

					IDataMap listenersMap = new IDataMap(listeners);
					IData input = null;
					IData[] subscribers = listenersMap.getAsIDataArray("subscribers");
					for (IData subscriber : subscribers) {
						IDataMap subscriberMap = new IDataMap(subscriber);
						String name = subscriberMap.getAsString("name");
						// Subscriber names are also compared ignoring case; an unknown subscriber
						// name gives null.
						if (subscriberName.equalsIgnoreCase(name)) {
							input = subscriber;
							break;
						}
					}
					if (input == null) {
						return null;
					}
					MappingsModel.SOURCE sourceType = CloudstreamsCommonMetadataService.getSourceType(providerName, connectorID);
					metadata = new ListenerSubscriberMetaData(input, CloudstreamsCommonMetadataService.getGlobalLookups(listenersMap, sourceType),
							CloudstreamsCommonMetadataService.getGlobalMappings(listenersMap, sourceType), null, null, null, null);
				}
			} catch (Exception e) {
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0280", new String[] { subscriberName, type, listenerName, connectorID, providerName }, e);
			}

			return metadata;

		}

		return null;
	}

	/**
	 * Return the NSField from the NSRecord whose path is provided.
	 *
	 * Here path may be nested and from the root, should give a valid result out of this method. Else returns null
	 *
	 * @param record
	 * @param pathInfo
	 * @return
	 */
	public static NSField getFieldFromPath(NSRecord record, WmPathItem[] pathInfo) {
		if (record == null || pathInfo == null || pathInfo.length == 0) {
			return null;
		}
		// Every segment except the last is walked as a record; the last is looked up as the field
		// itself. For the path a/b/c, the loop descends into a and then b, and c is searched in b.
		int len = pathInfo.length - 1;
		for (int i = 0; i < len; i++) {
			NSField[] fields = record.getFields();
			boolean matched = false;
			for (int j = 0; j < fields.length; j++) {
				NSField field = fields[j];
				// A field matches a path segment only when its name, type and dimension all match;
				// the first such field is taken.
				if (field.getName().equals(pathInfo[i].getName()) && NSRecordWmPathProcessor.typeCheck(field, pathInfo[i]) && NSRecordWmPathProcessor.dimCheck(field, pathInfo[i])) {
					// An intermediate segment can only be stepped into if it is a record, so a
					// matching plain field ends the walk with null.
					if (!(field instanceof NSRecord)) {
						return null;
					}
					record = (NSRecord) field;
					matched = true;
					break;
				}
			}
			if (!matched) {
				return null;
			}
		}
		// With a single-item path the loop does nothing, and the item is looked up directly in the
		// given record.
		return getFieldFromPath(record, pathInfo[len], true);
	}

	/**
	 * Returns the first field of the record whose name, type and dimension match the item, or null
	 * if none does. The record must not be null.
	 */
	private static NSField getFieldFromPath(NSRecord record, WmPathItem wmPathItem, boolean checkTypeAndDim) {
		NSField[] fields = record.getFields();
		for (int j = 0; j < fields.length; j++) {
			NSField field = fields[j];
			if (field.getName().equals(wmPathItem.getName()) && NSRecordWmPathProcessor.typeCheck(field, wmPathItem) && NSRecordWmPathProcessor.dimCheck(field, wmPathItem)) {
				return field;
			}
		}
		return null;
	}

}
