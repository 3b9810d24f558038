/*
 * Creates and persists connection nodes in the server namespace, and builds the folder
 * ("interface") nodes they sit under. createNewNode first creates any missing interface levels
 * through createInterface, then hands the node data to the node-creation proxy service. Afterwards
 * it reads the registered node back and removes it if the node carries an error. saveNode rewrites
 * an existing node's description in its package store. The remaining helpers check whether an
 * interaction defines body transformers and generate a name for a new connection.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.config.ConfigurationManager;
import com.zallador.cloudstreams.metadata.handler.config.InteractionConfiguration;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Name;
import com.wm.util.Values;

import java.security.SecureRandom;

public class CloudstreamNodeUtil {

	/**
	 * Keys of the two-entry description that createInterfaceDefinition writes for each interface
	 * folder.
	 */
	private static final String NODE_TYPE = "node_type";
	private static final String NODE_NSNAME = "node_nsName";
	private static final String CONNECTION_PREFIX = "conn_";
	/**
	 * Exclusive upper bound for getRandom, so the random part of a connection name is 0 to 49.
	 */
	private static final int MAX_RANDOM_NUM = 50;

	public static void createNewNode(CloudstreamConnectionDataNode node) throws DetailedException {
		Throwable eatenNodeError = null;
		NSName nodeNameNS = node.getNSName();
		Package pkg = (Package) node.getPackage();
		NSName interfaceNSName = nodeNameNS.getInterfaceNSName();
		// A node name that yields no interface name is rejected before any folder or node is
		// created.
		if (interfaceNSName == null) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0020", new String[] { nodeNameNS.getFullName() }).getMessage(InvokeState.getCurrentLocale()));
		}
		// Parent folders must exist in the package before the node can be created under them.
		createInterface(pkg, interfaceNSName);
		
		IData nodeIData = null;
		try {
			// Pass the LOCK_REQUIRED flag to New Node ISService.
			nodeIData = node.getAsData();
			ValuesEmulator.put(nodeIData, "LOCK_REQUIRED", "false");
			ISServiceProxy.createNode(nodeIData);
		} catch (Exception ex) {
			ICloudStreamsLogger.connectionLogger.error("0502.0017", new String[] { node.getNSName().toString() }, ex);

			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0017", new String[] { node.getNSName().toString() }).getMessage(InvokeState.getCurrentLocale()), ex);

		}
		// A failure may be recorded on the registered node instead of being thrown by the proxy
		// call, so the node is read back from the current namespace and its stored error is
		// checked.
		NSNode node2 = Namespace.current().getNode(node.getNSName());
		if(node2!=null && node2 instanceof CloudstreamConnectionDataNode){
			eatenNodeError = ((CloudstreamConnectionDataNode)node2).getError();
			if(eatenNodeError!=null){
				try {
					// The failed node is removed so no broken entry remains; if the delete fails,
					// that is only logged and the original error is still thrown.
					Namespace.current().deleteNode(node2);
				} catch (NSException e) {
					ICloudStreamsLogger.connectionLogger.error("0502.0056", e);
				}
				// A DetailedException is rethrown as is to keep its message; any other error type
				// is replaced by the generic creation-failure message without a cause.
				if(eatenNodeError instanceof DetailedException){
					throw (DetailedException)eatenNodeError;
				}
				throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
						.newMessage("0502.0017", new String[] { node.getNSName().toString() }).getMessage(InvokeState.getCurrentLocale()));
				
			}
		}
	}
	
	public static void saveNode(CloudstreamConnectionDataNode node) throws DetailedException {
		Package pkg = (Package) node.getPackage();
		// Without a package there is no store to write to, so the save fails with message
		// 0502.0018.
		if (pkg == null) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0018", new String[] { node.getNSName().toString() }).getMessage(InvokeState.getCurrentLocale()));
		}

		try {
			// Replaces the stored description with the node's current data; any error, including
			// unchecked ones, surfaces as a DetailedException carrying the cause.
			pkg.getStore().updateDescription(node.getNSName(), node.getAsData());
		} catch (Throwable t) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0019", new String[] { node.getNSName().toString() }).getMessage(InvokeState.getCurrentLocale()), t);
		}
	}


	private static void createInterface(Package targetPackage, NSName interfaceName) throws DetailedException {
		// was the interface name set?
		Name[] interfacePaths = interfaceName.getInterfacePath();
		if (interfacePaths != null) {
			NSName currentIfName = null;

			// Builds each prefix of the path in turn, so for path a, b, c it checks a, then a.b,
			// then a.b.c. Parents are created before children, and levels that already exist are
			// skipped.
			for (int i = 0; i < interfacePaths.length; i++) {
				if (i > 0) {
					currentIfName = NSName.create(currentIfName.toString() + "." + interfacePaths[i].toString());
				} else if (i == 0) {
					currentIfName = NSName.create(interfacePaths[i].toString());
				}

				if (!targetPackage.getStore().descriptionExists(currentIfName)) {
					// create the interface description
					try {
						Values ifValues = createInterfaceDefinition(currentIfName.toString());
						targetPackage.getStore().addToNode(currentIfName, "node.idf", ifValues);
					} catch (Throwable t) {
						throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0021", new String[] { interfaceName.toString() }).getMessage(InvokeState.getCurrentLocale()));
					}
				}
			}
		}
	}

	private static Values createInterfaceDefinition(String ifName) {
		Values ifValues = new Values(2);
		ifValues.put(NODE_TYPE, "interface");
		ifValues.put(NODE_NSNAME, ifName);
		return ifValues;
	}
	
	/**
	 * Returns true only when the interaction configuration names an input or an output body
	 * transformer. Blank arguments, an unknown connector, or any exception during lookup, such as
	 * a missing configuration, all give false.
	 */
	public static boolean isCustomConnectorService(String connectorID, String serviceName, String interactionName) {
		
		if (StringUtil.isNullEmptyOrBlankString(connectorID) || StringUtil.isNullEmptyOrBlankString(serviceName) || StringUtil.isNullEmptyOrBlankString(interactionName))
			return false;
		ConnectorResourceType connectorResourceType = CloudStreamsProviderManager.getInstance().getConnectorResourceType(connectorID);
		if (connectorResourceType == null)
			return false;
		try {
			ConfigurationManager configurationManager = connectorResourceType.getConfigurationManager();
			
			InteractionConfiguration interactionConfiguration = configurationManager.getInteractionConfiguration(serviceName, interactionName);
			
			String inputBodyTransformer = interactionConfiguration.getInputBodyTransformer();
			String outputBodyTransformer = interactionConfiguration.getOutputBodyTransformer();
			
			if(!StringUtil.isNullEmptyOrBlankString(inputBodyTransformer) || !StringUtil.isNullEmptyOrBlankString(outputBodyTransformer))
				return true;
			
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static NSName createConnectionNSName() {
		int randomNum = getRandom();
		// The random number and the current time in milliseconds are appended with no separator,
		// so random 7 and time 123 give conn_7123.
		NSName nodeNSName = NSName.create(CONNECTION_PREFIX + randomNum + System.currentTimeMillis());
		return nodeNSName;
	}

	private static int getRandom() {
		SecureRandom rand = new SecureRandom();
		return rand.nextInt(MAX_RANDOM_NUM);
	}

}
