/*
 * Batch-switches the CloudStreams services of one package from an old connection alias to a new
 * one, and checks that two connections are compatible. batchUpdate finds the package's service
 * nodes using the old alias, narrows them by an optional namespace filter, and updates each
 * through ServiceUpdater with the new alias and the new connector's default virtual service. It
 * then reloads the package if any update succeeded. validateConnection compares the providers,
 * connector types and authentication schemes of two connections, using getAuthentication to map a
 * connection's first known group type to an AuthSchemeType; both methods share one provider
 * manager instance.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.common.model.PackageNodesInfo;
import com.zallador.cloudstreams.conn.impl.auth.AuthSchemeType;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.config.ConfigurationManager;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.ns.CloudstreamRESTServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamSOAPServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.update.model.BatchUpdateInput;
import com.zallador.cloudstreams.update.model.BatchUpdateOutput;
import com.zallador.cloudstreams.update.model.UpdateInput;
import com.zallador.cloudstreams.update.model.UpdateOutput;
import com.zallador.cloudstreams.update.sanitize.BatchUpdateInputSanitizer;
import com.zallador.cloudstreams.update.util.UpdateUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.NullArgumentException;

/**
 * Updates the CloudStreams services of a package to a new connection.
 *
 */
class Updater {

	/**
	 * Updates all services of the input package that use the old connection
	 * alias so that they use the new connection alias.
	 */
	BatchUpdateOutput batchUpdate(BatchUpdateInput input, boolean simulate,
			boolean force) {
		String packageName = null;
		boolean status = false;
		String statusMessage = null;
		BatchUpdateOutput.Node[] nodes = null;
		Locale locale = InvokeState.getCurrentLocale();
		// Counters of successful updates per node kind; they drive both the final log and whether
		// the package is reloaded.
		int updatedSOAPServiceNodeCount = 0;
		int updatedRESTServiceNodeCount = 0;
		try {
			if (input == null) {
				throw new NullPointerException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
								.newMessage("0503.0316").getMessage(locale));
			}
			packageName = input.getPackageName();
			// log the start of the batch update
			ICloudStreamsLogger.cloudServiceLogger.info("0503.0317",
					new String[] { packageName });

			BatchUpdateInputSanitizer.sanitize(input);

			PackageNodesInfo pni = UpdateUtil
					.getAllCloudStreamsNodes(packageName);
			
			// A missing package node summary is treated as an error and ends in the outer catch.
			if(pni == null) {
				throw new NullArgumentException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0323").getMessage(locale));
			}

			ICloudStreamsLogger.cloudServiceLogger.info("0503.0258", new Object[] {
					pni.getServiceNodeCount(), pni.getSoapServiceNodeCount(),
					pni.getRestServiceNodeCount(),
					pni.getConnectionNodeCount() });

			int serviceNodeCount = pni.getServiceNodeCount();
			if (serviceNodeCount > 0) {
				List<CloudstreamServiceNode> serviceNodes = UpdateUtil
						.getMatchedServicesForConnectionAlias(
								pni.getServiceNodes(),
								input.getOldConnectionAlias());

				// The insertion-ordered map and set keep nodes in discovery order; if two nodes
				// share a full name, the later node replaces the earlier one in the map and the
				// set keeps a single entry.
				Map<String, CloudstreamServiceNode> nsNameNodeMap = new LinkedHashMap<String, CloudstreamServiceNode>();
				Set<String> nsNames = new LinkedHashSet<String>();
				for (CloudstreamServiceNode serviceNode : serviceNodes) {
					String nsName = serviceNode.getNSName().getFullName();
					nsNameNodeMap.put(nsName, serviceNode);
					nsNames.add(nsName);
				}
				ICloudStreamsLogger.cloudServiceLogger.debug("0503.0357",
						new Object[] { nsNames });

				// The filter is optional; without one every matched name is kept.
				BatchUpdateInput.NSFilter nsFilter = input.getNSFilter();
				if (nsFilter != null) {
					nsNames = nsFilter.filter(nsNames);
				}

				// Nothing left after filtering counts as success with an explanatory message, not
				// as a failure.
				if (nsNames.isEmpty()) {
					status = true;
					statusMessage = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
							.newMessage("0503.0324").getMessage(locale);
				} else {
					ICloudStreamsLogger.cloudServiceLogger.debug("0503.0356",
							new Object[] { nsNames });

					List<CloudstreamServiceNode> matchedServiceNodes = new ArrayList<CloudstreamServiceNode>();
					// Rebuilds the node list in the filtered name order from the map.
					for (String nsName : nsNames) {
						matchedServiceNodes.add(nsNameNodeMap.get(nsName));
					}
					
					String oldConnectionAlias = input.getOldConnectionAlias();
					if (matchedServiceNodes.isEmpty()) {
						status = true;
						statusMessage = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
								.newMessage("0503.0325",
										new String[] { oldConnectionAlias })
								.getMessage(locale);
					} else {
						ICloudStreamsLogger.cloudServiceLogger.debug("0503.0358",
								new Object[] { oldConnectionAlias,
										UpdateUtil.getNodeNSNames(matchedServiceNodes) });

						String newConnectionAlias = input
								.getNewConnectionAlias();
						// The target connector is taken from the new alias once, and its default
						// virtual service is passed to every service update.
						CloudstreamConnectionDataNode connectionNode = CloudstreamConnectionDataNodeManager
								.getConnectionDataNode(newConnectionAlias);
						String connectorID = connectionNode.getConnectorID();
						ConnectorResourceType connectorResource = csProviderManager
								.getConnectorResourceType(connectorID);
						
						ConfigurationManager configurationManager = connectorResource.getConfigurationManager();
						String virtualServiceName = configurationManager.getConnectorConfiguration().getDefaultVirtualService();

						nodes = new BatchUpdateOutput.Node[matchedServiceNodes
								.size()];
						// Updates nodes one at a time; a failed update is recorded in its output
						// slot and the loop goes on, while an exception thrown here stops the loop
						// and reaches the outer catch.
						for (int i = 0; i < matchedServiceNodes.size(); i++) {
							CloudstreamServiceNode csServiceNode = matchedServiceNodes
									.get(i);
							String cloudServiceName = csServiceNode.getNSName().getFullName();

							UpdateInput ui = new UpdateInput(cloudServiceName,
									newConnectionAlias,
									virtualServiceName, simulate, force);
							UpdateOutput uo = ServiceUpdater.update(ui);

							// determine status and message for this service node
							boolean success = uo.isSuccess();
							String errorMessage = uo.getErrorMessage();
							String message = null;
							String messageKey = null;

							if (success) {
								// Successful nodes of any other service kind count toward status
								// but toward neither counter.
								if (csServiceNode instanceof CloudstreamSOAPServiceNode) {
									updatedSOAPServiceNodeCount++;
								}
								else if (csServiceNode instanceof CloudstreamRESTServiceNode) {
									updatedRESTServiceNodeCount++;
								}
								messageKey = (simulate ? (force ? "0503.0326" : "0503.0327")
										: (force ? "0503.0328" : "0503.0329"));
								message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
										.newMessage(messageKey).getMessage(locale);
								ICloudStreamsLogger.cloudServiceLogger
										.info(messageKey);
							} else {
								// if unsuccessful and no message, then set error
								// default message
								if (errorMessage == null) {
									errorMessage = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
											.newMessage("0503.0263")
											.getMessage(locale);
									ICloudStreamsLogger.cloudServiceLogger
											.error("0503.0263");
								}
								message = errorMessage;
							}
							nodes[i] = new BatchUpdateOutput.Node(
									cloudServiceName, success, message);
						}
						
						// set success
						int nodesUpdated = 0;
						for (int i = 0; i < nodes.length; i++) {
							BatchUpdateOutput.Node node = nodes[i];
							if (node != null && node.isSuccess()) {
								nodesUpdated++;
							}
						}
						// Status is true only when every node succeeded; with three nodes and two
						// successes it is false.
						status = nodes.length == nodesUpdated;

						// summarize the update
						statusMessage = UpdateUtil.nodesSummary(pni
								.getSoapServiceNodeCount(), pni
								.getRestServiceNodeCount(),
								matchedServiceNodes.size(),
								updatedSOAPServiceNodeCount,
								updatedRESTServiceNodeCount, simulate);
					}
				}
			} else { // no service nodes found
				status = true;
				statusMessage = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0330").getMessage(locale);
			}
			ICloudStreamsLogger.cloudServiceLogger.info("0503.0331", new Object[] {
							(updatedSOAPServiceNodeCount + updatedRESTServiceNodeCount),
							updatedSOAPServiceNodeCount,
							updatedRESTServiceNodeCount });
			// reload the package
			try {
				// The package is reloaded only when at least one update succeeded, and this
				// includes simulated runs, since successes are counted regardless of the simulate
				// flag.
				if (updatedSOAPServiceNodeCount > 0
						|| updatedRESTServiceNodeCount > 0) {

					ICloudStreamsLogger.cloudServiceLogger.debug(
							"0503.0291", new String[] { packageName });

					if (!PackageManager.loadPackage(packageName, true)) {
						ICloudStreamsLogger.cloudServiceLogger.warn(
								"0503.0292", new String[] { packageName });
					}
				}
			} catch (Exception e) {
				ICloudStreamsLogger.cloudServiceLogger.warn("0503.0293",
						new String[] { packageName, e.getLocalizedMessage() });
			}
		} catch (Exception e) {
			ICloudStreamsLogger.cloudServiceLogger.logString(
					WmJournalLogger.DEBUG, "", e);

			// set error message
			statusMessage = e.getLocalizedMessage();
		}

		// log batch update done
		String messageKey = null;
		// The end-log key depends on status and the simulate and force pair, giving eight keys.
		if (status) {
			messageKey = (simulate ? (force ? "0503.0364" : "0503.0365")
					: (force ? "0503.0366" : "0503.0332"));
		} else {
			messageKey = (simulate ? (force ? "0503.0367" : "0503.0368")
					: (force ? "0503.0369" : "0503.0333"));
		}
		ICloudStreamsLogger.cloudServiceLogger.info(messageKey,
				new String[] { statusMessage });

		// create the BatchUpdateOutput bean
		BatchUpdateOutput output = new BatchUpdateOutput(packageName, status,
				statusMessage, nodes);

		return output;
	}

	/**
	 * Validate that the new connection is compatible with the old one: same
	 * provider, same connector type and same authentication scheme.
	 * 
	 * @throws DetailedServiceException
	 */
	static void validateConnection(String newConnectionAlias,
			String newProviderName, String newConnectorID,
			String oldConnectionAlias, String oldProviderName,
			String oldConnectorID, Locale locale)
			throws DetailedServiceException {
		// Both connector infos and both connection nodes are looked up before any comparison, so a
		// lookup failure surfaces as a DetailedServiceException.
		try {
			ConnectorInfo oldCI = csProviderManager.getConnectorInfo(
					oldProviderName, oldConnectorID);
			ConnectorInfo newCI = csProviderManager.getConnectorInfo(
					newProviderName, newConnectorID);
			CloudstreamConnectionDataNode newConnectionNode = CloudstreamConnectionDataNodeManager
					.getConnectionDataNode(newConnectionAlias);
			CloudstreamConnectionDataNode oldConnectionNode = CloudstreamConnectionDataNodeManager
					.getConnectionDataNode(oldConnectionAlias);

			// The same ConnectorInfo instance on both sides is accepted without checking
			// authentication.
			if (oldCI != null && newCI != null && oldCI == newCI) { // same
																	// connector
																	// info
				return;
			}

			// The provider name is compared ignoring case, and the connector type and auth scheme
			// with equals. If either ConnectorInfo is null, the NullPointerException raised here
			// becomes a DetailedServiceException in the catch.
			if (oldProviderName.equalsIgnoreCase(newProviderName)
					&& oldCI.getConnectorType().equals(newCI.getConnectorType())
					&& Objects.equals(getAuthentication(newConnectionNode), getAuthentication(oldConnectionNode))) {
				return;
			} else {
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage(
								"0503.0275",
								new String[] { newConnectionAlias,
										newConnectorID, oldConnectorID })
						.getMessage(locale));
			}
		} catch (Exception e) {
			// Rewraps every exception, including the incompatibility error above, keeping only its
			// message.
			throw new DetailedServiceException(e.getMessage());
		}
	}

	
	/**
	 * Returns the scheme of the first connection group whose groupType is one of the known values,
	 * skipping unknown types, and null when none matches or there are no groups; a null groupType
	 * makes the switch throw, which becomes a DetailedException.
	 */
	private static AuthSchemeType getAuthentication(CloudstreamConnectionDataNode connectionDataNode) throws DetailedException{
		// map the first known connection group type to its authentication scheme
		try {
			CloudStreamsConnectionMetadataService connectionMetadataService = new CloudStreamsConnectionMetadataService(connectionDataNode);
			IData[] connectionGroups = connectionMetadataService.getConnectionGroupProperties(false, false);
			for(IData connGroup : connectionGroups) {
				IDataCursor cursor = connGroup.getCursor();
				String authGroupType = IDataUtil.getString(cursor, "groupType");
				// The cursor is released right after reading the type, before the switch can
				// return.
				cursor.destroy();
				switch (authGroupType) {
				case "credentials":
					return AuthSchemeType.basic;
				case "oauth_v10a":
					return AuthSchemeType.oauth1_0a;
				case "aws_v2":
					return AuthSchemeType.aws_v2;
				case "aws_s3":
					return AuthSchemeType.aws_s3;
				case "aws_v4":
					return AuthSchemeType.aws_v4;
				case "oauth_v20_jwt":
				// All three OAuth 2.0 group types map to one scheme, so connections using
				// different ones among them still match.
				case "oauth_v20":
				case "oauth_v20_authorization_code":
					return AuthSchemeType.oauth2_0;
				case "oauth_v21":
					return AuthSchemeType.oauth2_1;
				}
			}
		}catch (Exception e) {
			throw new DetailedException(e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * A single provider manager instance, shared by batchUpdate and validateConnection and
	 * obtained when the class is initialised.
	 */
	final static CloudStreamsProviderManager csProviderManager = CloudStreamsProviderManager.getInstance();
	
}
