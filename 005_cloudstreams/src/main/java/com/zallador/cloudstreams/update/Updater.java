package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.SOAPServiceNodeModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.config.ConfigurationManager;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.ns.CloudstreamNodeUtil;
import com.zallador.cloudstreams.ns.CloudstreamRESTServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamSOAPServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.update.model.BatchUpdateInput;
import com.zallador.cloudstreams.update.model.BatchUpdateOutput;
import com.zallador.cloudstreams.update.model.ServiceMetadata;
import com.zallador.cloudstreams.update.model.UpdateInput;
import com.zallador.cloudstreams.update.model.UpdateOutput;
import com.zallador.cloudstreams.update.sanitize.BatchUpdateInputSanitizer;
import com.zallador.cloudstreams.update.sanitize.UpdateInputSanitizer;
import com.zallador.cloudstreams.update.util.PackageNodesInfo;
import com.zallador.cloudstreams.update.util.UpdateUtil;
import com.zallador.cloudstreams.util.ServiceUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NullArgumentException;

/**
 * This class takes care of updating an existing cloud service instance to match 
 * the metadata from a newer version of a corresponding connector.
 */
class Updater {
	/**
	 * The visible contract with the client, which takes a valid, non-null
	 * {@link UpdateInput} object; which is a bean to encapsulate all the input
	 * parameters required by <code>updateService</code> service. The returned
	 * object is a bean to encapsulate all the output parameters from updating
	 * the cloud service node.
	 * 
	 * @param input
	 *            A {@link UpdateInput} object containing all the information
	 *            describing the cloud service node to be updated, the extended
	 *            connection node to use, and a parameter indicating if simulation
	 *            is desired.
	 * @return An {@link UpdateOutput} object suitable to be used as return
	 *         values from the service <code>updateService</code>.
	 */
	UpdateOutput update(UpdateInput input) {
		boolean success = false;
		String errorMessage = null;
		Locale locale = InvokeState.getCurrentLocale();
		try {
			if (input == null) {
				throw new NullPointerException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0313").getMessage(locale));
			}
			// Sanitize UpdateInput object
			UpdateInputSanitizer.sanitize(input);
			String cloudServiceName = input.getCloudServiceName();
			String connectionAlias = input.getConnectionAlias();
			String virtualServiceName = input.getVirtualServiceName();
			// Convert node name to a CloudstreamServiceNode instance.
			NSNode nsNode = Namespace.current().getNode(cloudServiceName.trim());
			// If the name resolves to no node, the cast yields null and the inner update rejects
			// it. A node of another type fails here with a ClassCastException, which the catch
			// below turns into an error output.
			CloudstreamServiceNode csServiceNode = (CloudstreamServiceNode) nsNode;
			// These keys must match the ones read by the private update method. A null or blank
			// value there means "keep the current setting", not "clear it".
			Map<String, Serializable> updatedValues = new HashMap<String, Serializable>();
			updatedValues.put("connectionAlias", connectionAlias);
			updatedValues.put("virtualServiceName", virtualServiceName);
			// Now, dispatch the request to the internal Updater#update method
			// using the CloudstreamServiceNode object converted from the
			// node name.
			success = update(csServiceNode, updatedValues, input.isSimulate(), input.isForce(),
					locale);
		} catch (Exception e) {
			// Every failure is reported through the returned UpdateOutput rather than thrown.
			// Batch callers rely on this, so one bad node cannot abort the rest of the batch.
			errorMessage = e.getLocalizedMessage();
			if (input != null && input.getCloudServiceName() != null) {
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0314",
						new String[] { input.getCloudServiceName(), errorMessage });
			} else {
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0315",
						new String[] { errorMessage });
			}
			ICloudStreamsLogger.cloudServiceLogger.logString(WmJournalLogger.DEBUG, "", e);
		}
		// success stays false whenever an exception was caught. errorMessage is null only on
		// success, or when the private update returned false without throwing.
		return new UpdateOutput(success, errorMessage);
	}

	/**
	 * The visible contract with the client, which takes a valid, non-null
	 * {@link BatchUpdateInput} object; which is a bean to encapsulate all the
	 * input parameters required by <code>updatePackageService</code> service.
	 * The returned object is a bean to encapsulate all the output parameters
	 * from updating the cloud service nodes in the specified package.
	 * 
	 * @param input
	 *            A {@link BatchUpdateInput} object containing all the
	 *            information describing the package containing one or more
	 *            cloud service nodes that may potentially need to be updated,
	 *            the extended connection node to use, and a parameter
	 *            indicating if simulation is desired.
	 * @param simulate
	 * 		The boolean parameter to denote if updating is being carried out in a simulated mode.
	 * @param force
	 * 		The boolean parameter to denote if force update is needed in case metadata signature mismatch occurs.
	 * @return A {@link BatchUpdateOutput} object suitable to be used as return
	 *         values from the service <code>updatePackageService</code>.
	 */
	BatchUpdateOutput batchUpdate(BatchUpdateInput input, boolean simulate, boolean force) {
		String packageName = null;
		boolean status = false;
		String statusMessage = null;
		BatchUpdateOutput.Node[] nodes = null;
		Locale locale = InvokeState.getCurrentLocale();
		int updatedSOAPServiceNodeCount = 0;
		int updatedRESTServiceNodeCount = 0;
		try {
			if (input == null) {
				throw new NullPointerException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0316")
								.getMessage(locale));
			}
			packageName = input.getPackageName();
			ICloudStreamsLogger.cloudServiceLogger.info("0503.0317", new String[] { packageName });
			// Sanitize the input.
			BatchUpdateInputSanitizer.sanitize(input);
			// Collect all cloud service and connection nodes in the specified
			// package.
			PackageNodesInfo pni = UpdateUtil.getAllCloudStreamsNodes(packageName);
			if (pni == null) {
				throw new NullArgumentException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0323")
								.getMessage(locale));
			}
			ICloudStreamsLogger.cloudServiceLogger.info("0503.0258",
					new Object[] {
							pni.getServiceNodeCount(),
							pni.getSoapServiceNodeCount(),
							pni.getRestServiceNodeCount(),
							pni.getConnectionNodeCount()
					});
			int serviceNodeCount = pni.getServiceNodeCount();
			if (serviceNodeCount > 0) {
				// Filter according to the specified cloud services given by the
				// BatchUpdateInput.NSFilter instance, if any. 
				List<CloudstreamServiceNode> serviceNodes = pni.getServiceNodes();
				// Names are kept in package order so that the filtered list, and therefore the
				// output nodes, follow the order returned by getServiceNodes. If two nodes share a
				// full name, the later node wins in the map, while the name keeps its first
				// position in the set.
				Map<String, CloudstreamServiceNode> nsNameNodeMap = new LinkedHashMap<String, CloudstreamServiceNode>();
				Set<String> nsNames = new LinkedHashSet<String>();
				for (CloudstreamServiceNode serviceNode : serviceNodes) {
					String nsName = serviceNode.getNSName().getFullName();
					nsNameNodeMap.put(nsName, serviceNode);
					nsNames.add(nsName);
				}
				ICloudStreamsLogger.cloudServiceLogger.debug("0503.0357", new Object[] { nsNames });
				BatchUpdateInput.NSFilter nsFilter = input.getNSFilter();
				if (nsFilter != null) {
					nsNames = nsFilter.filter(nsNames);
				}
				if (nsNames.isEmpty()) {
					status = true;
					statusMessage = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
							.newMessage("0503.0324").getMessage(locale);
				} else {
					ICloudStreamsLogger.cloudServiceLogger.debug("0503.0356",
							new Object[] { nsNames });
					// Reduce the original list of CloudstreamServiceNode
					// objects to the one that match the NSNames in the
					// specified list.
					List<CloudstreamServiceNode> filteredServiceNodes = new ArrayList<CloudstreamServiceNode>();
					for (String nsName : nsNames) {
						filteredServiceNodes.add(nsNameNodeMap.get(nsName));
					}
					// Filter (previously filtered, if applicable) cloud service
					// nodes by the specified old connection name.
					String oldConnectionAlias = input.getOldConnectionAlias();
					// Only nodes that currently use the old connection alias are touched. The name
					// filter and the alias filter must both match.
					List<CloudstreamServiceNode> matchedServiceNodes = UpdateUtil
							.getMatchedServicesForConnectionAlias(filteredServiceNodes, oldConnectionAlias);
					if (matchedServiceNodes.isEmpty()) {
						status = true;
						statusMessage = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
								.newMessage("0503.0325", new String[] {
										oldConnectionAlias
								}).getMessage(locale);
					} else {
						ICloudStreamsLogger.cloudServiceLogger.debug("0503.0358", new Object[] {
								oldConnectionAlias, UpdateUtil.getNodeNSNames(matchedServiceNodes)
						});
						String newConnectionAlias = input.getNewConnectionAlias();
						// The new connection and its connector are resolved once for the whole
						// batch. If the alias does not resolve, the outer catch ends the batch
						// with status false and nodes left null.
						CloudstreamConnectionDataNode connectionNode = CloudstreamConnectionDataNodeManager
								.getConnectionDataNode(newConnectionAlias);
						String connectorID = connectionNode.getConnectorID();
						ConnectorResourceType connectorResource = csProviderManager
								.getConnectorResourceType(connectorID);
						ConfigurationManager configurationManager = connectorResource
								.getConfigurationManager();
						// Get the default virtual service configured for the
						// specified connector.
						String virtualServiceName = configurationManager.getConnectorConfiguration()
								.getDefaultVirtualService();
						// There is one output entry per matched node, at the same index. Entries
						// are filled even for failed nodes.
						nodes = new BatchUpdateOutput.Node[matchedServiceNodes.size()];
						for (int i = 0; i < matchedServiceNodes.size(); i++) {
							CloudstreamServiceNode csServiceNode = matchedServiceNodes.get(i);
							String cloudServiceName = csServiceNode.getNSName().getFullName();
							UpdateInput ui = new UpdateInput(cloudServiceName, newConnectionAlias,
									virtualServiceName, simulate, force);
							// This goes through the public update, which never throws, so a
							// failing node only marks its own entry as failed.
							UpdateOutput uo = this.update(ui);
							boolean success = uo.isSuccess();
							String errorMessage = uo.getErrorMessage();
							String message = null;
							String messageKey = null;
							// Only successful nodes are counted, split by SOAP and REST. A
							// simulated success counts too.
							if (success) {
								if (csServiceNode instanceof CloudstreamSOAPServiceNode) {
									updatedSOAPServiceNodeCount++;
								} else if (csServiceNode instanceof CloudstreamRESTServiceNode) {
									updatedRESTServiceNodeCount++;
								}
								// The four keys cover the simulate/force combinations. For
								// example, simulate=true and force=false selects "0503.0327".
								messageKey = simulate ? force ? "0503.0326" : "0503.0327"
										: force ? "0503.0328" : "0503.0329";
								message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
										.newMessage(messageKey).getMessage(locale);
								ICloudStreamsLogger.cloudServiceLogger.info(messageKey);
							} else {
								// An update can fail without a message, for example when the
								// private update returns false. A generic message is substituted
								// so every failed entry carries text.
								if (errorMessage == null) {
									errorMessage = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
											.newMessage("0503.0263").getMessage(locale);
									ICloudStreamsLogger.cloudServiceLogger.error("0503.0263");
								}
								message = errorMessage;
							}
							nodes[i] = new BatchUpdateOutput.Node(cloudServiceName, success,
									message);
						}
						// Determine if all nodes have been updated
						// successfully.
						int nodesUpdated = 0;
						// status is true only when every entry succeeded. For example, 3 matched
						// nodes with 2 successes gives status false.
						for (int i = 0; i < nodes.length; i++) {
							BatchUpdateOutput.Node node = nodes[i];
							if (node != null && node.isSuccess()) {
								nodesUpdated++;
							}
						}
						status = nodes.length == nodesUpdated;
						statusMessage = UpdateUtil.nodesSummary(pni.getSoapServiceNodeCount(),
								pni.getRestServiceNodeCount(),
								updatedSOAPServiceNodeCount,
								updatedRESTServiceNodeCount, simulate);
					}
				}
			} else {
				status = true;
				statusMessage = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0330")
						.getMessage(locale);
			}
			ICloudStreamsLogger.cloudServiceLogger.info("0503.0331", new Object[] {
					updatedSOAPServiceNodeCount + updatedRESTServiceNodeCount,
					updatedSOAPServiceNodeCount,
					updatedRESTServiceNodeCount
			});
			// Reload the package so as to reflect the post-update state of
			// the updated service nodes.
			try {
				// The package is reloaded only when at least one node was counted as updated.
				if (updatedSOAPServiceNodeCount > 0 || updatedRESTServiceNodeCount > 0) {
					ICloudStreamsLogger.cloudServiceLogger.debug("0503.0291",
							new String[] { packageName });
					// A failed reload is only logged as a warning. The per-node results and the
					// overall status are not changed by it.
					if (!PackageManager.loadPackage(packageName, true)) {
						ICloudStreamsLogger.cloudServiceLogger.warn("0503.0292",
								new String[] { packageName });
					}
				}
			} catch (Exception e) {
				ICloudStreamsLogger.cloudServiceLogger.warn("0503.0293",
						new String[] { packageName, e.getLocalizedMessage() });
			}
		} catch (Exception e) {
			// Reaching here leaves status false, or at the value already set, and reports the
			// exception text as the status message. nodes may still be null.
			ICloudStreamsLogger.cloudServiceLogger.logString(WmJournalLogger.DEBUG, "", e);
			statusMessage = e.getLocalizedMessage();
		}
		String messageKey = null;
		if (status) {
			// The final log key depends on status, simulate and force. For example, status=true
			// with simulate=false and force=false selects "0503.0332".
			messageKey = simulate ? force ? "0503.0364" : "0503.0365" : force ? "0503.0366" : "0503.0332";
		} else {
			messageKey = simulate ? force ? "0503.0367" : "0503.0368" : force ? "0503.0369" : "0503.0333";
		}
		ICloudStreamsLogger.cloudServiceLogger.info(messageKey, new String[] {statusMessage});
		return new BatchUpdateOutput(packageName, status, statusMessage, nodes);
	}

	/**
	 * This is the core internal implementation for the <code>updateService</code> 
	 * service as it accepts a valid, non-null cloud service node, 
	 * a map of values from which to update attributes of the cloud service node, 
	 * and a boolean parameter indicating if simulation is desired. When running 
	 * in a simulated mode, the cloud service node is not updated for real, but 
	 * preview output is logged.
	 * 
	 * @param csServiceNode 
	 * 		The CloudstreamServiceNode instance to be updated. Must be non-null.
	 * @param updatedValues 
	 * 		The map of updated values (connection alias and virtual service name). 
	 * 		Must be non-null and contain at least one updated value. Otherwise, 
	 * 		nothing is updated.
	 * @param simulate 
	 * 		The boolean parameter to denote if updating is being carried out in a simulated mode.
	 * @param force
	 * 		The boolean parameter to denote if force update is needed in case metadata signature mismatch occurs.
	 * @param locale 
	 * 		The Locale object for internationalization purposes.
	 * @return This method returns <code>true</code> if the specified cloud service 
	 * 		node is successfully updated. Otherwise, this method returns <code>false</code>.
	 * @throws DetailedServiceException If the specified cloud service 
	 * 		node could not be updated for any reasons consistent with a failure.
	 */
	private boolean update(CloudstreamServiceNode csServiceNode, Map<String, Serializable> updatedValues,
			boolean simulate, boolean force, Locale locale)
			throws DetailedServiceException {
		// A null node here usually means the service name did not resolve in the namespace.
		if (csServiceNode == null) {
			throw new DetailedServiceException(
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0234",
							new String[] { "csServiceNode" }).getMessage(locale));
		}
		String nodeName = csServiceNode.getNSName().getFullName();
		ICloudStreamsLogger.cloudServiceLogger.info("0503.0337", new String[] { nodeName });
		// Ensure that the cloud service node is a complete one.
		if (!UpdateUtil.isCompleteCloudServiceNode(csServiceNode)) {
			throw new DetailedServiceException(
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0359", new String[] {
							nodeName
					}).getMessage(locale));
		}
		// Ensure that the cloud service node is a migrated one.
		if (MigrationAspect.needsMigration(csServiceNode, true)) {
			throw new DetailedServiceException(
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0334", new String[] {
							nodeName
					}).getMessage(locale));
		}
		// This is a no-op request. It returns false without throwing, so nothing is rolled back
		// and no error message is produced.
		if (updatedValues == null || updatedValues.isEmpty()) {
			ICloudStreamsLogger.cloudServiceLogger.warn("0503.0270", new String[] { nodeName });
			return false;
		}
		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0271", new Object[] { updatedValues });
		ServiceMetadata metadata = null;
		try {
			// Any failure while reading the node's metadata is rethrown as a
			// DetailedServiceException, carrying only the message.
			metadata = new ServiceMetadata(csServiceNode);
		} catch (Exception e) {
			throw new DetailedServiceException(e.getLocalizedMessage());
		}
		String oldProviderName = metadata.getProviderName();
		String oldConnectorID = metadata.getConnectorID();
		boolean updateConnection = false;
		String newConnectionAlias = null;
		String newConnectorID = null;
		String newProviderName = null;
		Serializable ca = updatedValues.get("connectionAlias");
		// A non-String value is rejected. A null, empty or blank alias leaves the connection
		// unchanged. A non-blank alias is trimmed before lookup.
		if (ca != null) {
			if (!(ca instanceof String)) {
				throw new DetailedServiceException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0272",
								new String[] { "connectionAlias", "String" }).getMessage(locale));
			}
			newConnectionAlias = (String) ca;
			if (!StringUtil.isNullEmptyOrBlankString(newConnectionAlias)) {
				newConnectionAlias = newConnectionAlias.trim();
				try {
					CloudstreamConnectionDataNode newConnectionNode = CloudstreamConnectionDataNodeManager
							.getConnectionDataNode(newConnectionAlias);
					newProviderName = newConnectionNode.getProviderName();
					newConnectorID = newConnectionNode.getConnectorID();
				} catch (Exception e) {
					throw new DetailedServiceException(e.getMessage());
				}
				// Compatibility is checked before any part of the node is modified, so a rejected
				// connection needs no rollback.
				validateConnection(newConnectionAlias, newProviderName, newConnectorID,
						oldProviderName, oldConnectorID, locale);
				updateConnection = true;
			}
		}
		boolean updateVirtualService = false;
		String newVirtualServiceName = null;
		Serializable vsn = updatedValues.get("virtualServiceName");
		if (vsn != null) {
			if (!(vsn instanceof String)) {
				throw new DetailedServiceException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0272",
								new String[] { "virtualServiceName", "String" }).getMessage(locale));
			}
			newVirtualServiceName = (String) vsn;
			if (!StringUtil.isNullEmptyOrBlankString(newVirtualServiceName)) {
				newVirtualServiceName = newVirtualServiceName.trim();
				// When the connection is changing, the virtual service must exist on the new
				// connector. Otherwise it is checked against the connector the node already uses.
				if (updateConnection) {
					validateVirtualService(newVirtualServiceName, newProviderName, newConnectorID,
							locale);
				} else {
					validateVirtualService(newVirtualServiceName, oldProviderName, oldConnectorID,
							locale);
				}
				updateVirtualService = true;
			}
		}
		IData oldServiceNodeData = null;
		try {
			// Save the old cloud service node's values to roll back to if the 
			// update to any of the service node's attributes including 
			// signature have failed. Note that this update operation is 
			// considered atomic here.
			oldServiceNodeData = IDataUtil.deepClone(csServiceNode.getNodeValues());
			ServiceNodeModel serviceNodeModel = metadata.getServiceNodeModel();
			IData oldServiceNodeModelData = IDataUtil.deepClone(serviceNodeModel.getModelIData());
			InteractionMetadata oldInteractionMetadata = metadata.getInteractionMetadata();
			InteractionMetadata newInteractionMetadata = null;
			ServiceType oldServiceType = metadata.getServiceType();
			ServiceType newServiceType = null;
			CloudstreamsInteraction oldServiceInteraction = metadata.getServiceInteraction();
			CloudstreamsInteraction newServiceInteraction = null;
			// Since the connector has changed for the target cloud service node, 
			// get the interaction metadata object from the new connector and find
			// it a matching interaction with the one in use.
			if (updateConnection && !oldConnectorID.equals(newConnectorID)) {
				String oldServiceName = metadata.getServiceName();
				String oldInteractionName = metadata.getInteractionName();
				String oldServiceSubType = metadata.getServiceSubType();
				newInteractionMetadata = UpdateUtil.getInteractionMetadata(newProviderName,
						newConnectorID, oldServiceName, oldInteractionName, oldServiceSubType);
				CloudStreamsConnectorType newConnectorType = csProviderManager.getConnectorModel(
						newProviderName, newConnectorID);
				newServiceType = CloudstreamModelAccessor.getService(newConnectorType, oldServiceName);
				if (newServiceType == null) {
					String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0340",
							new String[] { oldServiceName, newConnectorID }).getMessage(locale);
					throw new Exception(s);
				}
				Collection<CloudstreamsInteraction> serviceInteractions = newServiceType
						.getServiceInteractions();
				if (serviceInteractions == null || serviceInteractions.isEmpty()) {
					String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0282",
							new String[] { oldServiceName, newConnectorID, newProviderName }).getMessage(locale);
					throw new Exception(s);
				}
				// Now, iterate through the collection of interactions of a new 
				// connector service type to find a matching interaction name
				for (CloudstreamsInteraction si : serviceInteractions) {
					// The first interaction with exactly the same name is used. The comparison is
					// case-sensitive, and null entries are skipped.
					if (si != null && oldInteractionName.equals(si.getName())) {
						newServiceInteraction = si;
						break;
					}
				}
				if (newServiceInteraction == null) {
					String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0283",
							new String[] { oldInteractionName, oldServiceSubType, oldServiceName,
									newConnectorID, newProviderName }).getMessage(locale);
					throw new Exception(s);
				}
			} else {
				newInteractionMetadata = oldInteractionMetadata;
				newServiceType = oldServiceType;
				newServiceInteraction = oldServiceInteraction;
			}
			String oldDocTypeNSPath = UpdateUtil.getDocTypeNSPath(oldServiceType);
			String newDocTypeNSPath = UpdateUtil.getDocTypeNSPath(newServiceType);
			// Now let's compute the dependency delta.
			UpdateDelta delta = new UpdateDelta(metadata.getServiceNodeName(),
					serviceNodeModel, oldInteractionMetadata, newInteractionMetadata,
					oldServiceInteraction, newServiceInteraction, oldDocTypeNSPath,
					newDocTypeNSPath, oldConnectorID, newConnectorID, 
					simulate, force, locale);
			// Validate the old and new connector IDs to ensure that custom 
			// (i.e. undocumented) connector services are not mixed with normal 
			// ones because of possible conflicts.
			this.validateCustomService(delta);
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0284");
			// The model setters and all updaters must run before the model is compared with the
			// snapshot below. Otherwise their changes would not count toward
			// updateServiceNodeModel.
			if (updateConnection) {
				serviceNodeModel.setDefaultConnectionName(newConnectionAlias);
				serviceNodeModel.setConnectorID(newConnectorID);
			}
			if (updateVirtualService) {
				serviceNodeModel.setVirtualServiceName(newVirtualServiceName);
			}
			CustomHeaderUpdater chu = new CustomHeaderUpdater(delta);
			chu.update();
			CustomDocTypeUpdater cdtu = new CustomDocTypeUpdater(delta);
			cdtu.update();
			CustomParameterUpdater cpu = new CustomParameterUpdater(delta);
			cpu.update();
			BusinessObjectUpdater bou = new BusinessObjectUpdater(delta);
			bou.update();
			// For a SOAP service, no matter what the new/old business
			// object types are, update the custom operation reference as
			// well, if any.
			if (serviceNodeModel instanceof SOAPServiceNodeModel
					&& newServiceInteraction instanceof SOAPOperationType) {
				SOAPOperationUpdater sou = new SOAPOperationUpdater(delta);
				sou.update();
			}
			// For a REST service, no matter what the new/old business
			// object types are, update the custom resource reference as
			// well, if any.
			if (serviceNodeModel instanceof RESTServiceNodeModel
					&& newServiceInteraction instanceof RESTResourceType) {
				RESTResourceUpdater rru = new RESTResourceUpdater(delta);
				rru.update();
			}
			IData newServiceNodeModelData = serviceNodeModel.getModelIData();
			// Whether the model changed is passed to both signature updaters, so they can act even
			// when the signatures alone match.
			boolean updateServiceNodeModel = !IDataUtil.equals(oldServiceNodeModelData, 
					newServiceNodeModelData);
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0287");
			SignatureUpdater su = new SignatureUpdater(csServiceNode, delta, updateServiceNodeModel);
			boolean updateSignature = su.update();
			NativeSignatureUpdater nsu = new NativeSignatureUpdater(csServiceNode, delta, updateServiceNodeModel);
			boolean updateNativeSignature = nsu.update();
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0289");
			// If nothing changed at all, the request is treated as a failure. The throw restores
			// the snapshot and reports "0503.0274" to the caller, so a no-op update never returns
			// true.
			if (!updateServiceNodeModel && !updateSignature && !updateNativeSignature) {
				ICloudStreamsLogger.cloudServiceLogger.info("0503.0342",
						new String[] { metadata.getServiceNodeName() });
				throw new DetailedServiceException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0274",
								new String[] { metadata.getServiceNodeName() }).getMessage(locale));
			}
			// The simulate branch still returns true once changes were computed. Only the
			// in-memory node values are reverted.
			if (simulate) {
				ICloudStreamsLogger.cloudServiceLogger.debug("0503.0341");
				// If simulating, roll back to the old values in the cloud 
				// service node object. Nothing is saved to the package store, 
				// and the service node object in the NS is not updated.
				if (oldServiceNodeData != null) {
					csServiceNode.setNodeValues(Values.use(oldServiceNodeData));
				}
			} else {
				String packageName = csServiceNode.getPackageName();
				// The node is written to node.ndf in its package store before it replaces the
				// namespace entry.
				PackageManager.getPackage(packageName).getStore().addToNode(csServiceNode.getNSName(),
						"node.ndf", csServiceNode.getNodeValues());
				Namespace.current().putNode(csServiceNode);
				ICloudStreamsLogger.cloudServiceLogger.info("0503.0273", new String[] {
						metadata.getServiceNodeName(), packageName
				});
			}
			return true;
		} catch (Exception e) {
			// Any failure, including the no-change case above, restores the node values. The error
			// is rethrown carrying only its localized message.
			if (oldServiceNodeData != null) {
				csServiceNode.setNodeValues(Values.use(oldServiceNodeData));
			}
			throw new DetailedServiceException(e.getLocalizedMessage());
		}
	}

	/**
	 * Given the old and new connection data, this method verifies if they can 
	 * be used interchangeably.
	 * 
	 * @param newConnectionAlias 
	 * 		The alias of the connection node whose connection data needs to be 
	 * 		validated.
	 * @param newProviderName
	 * 		The provider name of the connection node to use.
	 * @param newConnectorID 
	 * 		The connector ID value of the connection node to use.
	 * @param oldProviderName
	 * 		The provider name currently used by the service node.
	 * @param oldConnectorID
	 * 		The connector ID currently used by the service node.
	 * @param locale 
	 * 		The Locale object for internationalization purposes.
	 * @throws DetailedServiceException 
	 * 		If the specified connections are not compatible for updating 
	 * 		purposes. If they have the same provider name and identical 
	 * 		connector types, then they are compatible for updating purposes.
	 */
	private void validateConnection(String newConnectionAlias, String newProviderName,
			String newConnectorID, String oldProviderName, String oldConnectorID, Locale locale)
					throws DetailedServiceException {
		try {
			// When the connectors are the same, then consider them compatible for updating.
			ConnectorInfo oldCI = csProviderManager.getConnectorInfo(oldProviderName, oldConnectorID);
			ConnectorInfo newCI = csProviderManager.getConnectorInfo(newProviderName, newConnectorID);
			// The instances are compared by identity. Separate but equal ConnectorInfo objects go
			// on to the provider and type check below.
			if (oldCI != null && newCI != null && oldCI == newCI) {
				return;
			}
			// When the connectors are different, then both must belong to the same
			// provider and have the same connector type in order to be compatible 
			// for updating.
			if (!oldProviderName.equalsIgnoreCase(newProviderName) 
					|| !oldCI.getConnectorType().equals(newCI.getConnectorType())) {
				throw new DetailedServiceException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0275",
								new String[] { newConnectionAlias, newConnectorID, oldConnectorID })
								.getMessage(locale));
			}
		} catch (Exception e) {
			// The DetailedServiceException thrown above is also caught here and rewrapped with the
			// same message.
			throw new DetailedServiceException(e.getMessage());
		}
	}

	/**
	 * Given the name of the virtual service to use and a valid connector ID, 
	 * this method verifies if the specified virtual service is defined for the 
	 * corresponding connector.
	 * 
	 * @param newVirtualServiceName 
	 * 		The name of the virtual service being validated.
	 * @param providerName
	 * 		The provider name of the connector.
	 * @param connectorID
	 * 		The connector ID of the connector.
	 * @param locale 
	 * 		The Locale object for internationalization purposes.
	 * @throws DetailedServiceException 
	 * 		If the specified virtual service is not defined for the connector 
	 * 		bearing the specified ID.
	 */
	private void validateVirtualService(String newVirtualServiceName, String providerName,
			String connectorID, Locale locale)
					throws DetailedServiceException {
		try {
			ConnectorInfo connectorInfo = csProviderManager.getConnectorInfo(providerName, connectorID);
			List<String> virtualServices = ServiceUtils.getVirtualServices(connectorInfo.getConnectorType());
			// The virtual service name must match an entry exactly, case included. It has already
			// been trimmed by the caller.
			if (!virtualServices.contains(newVirtualServiceName)) {
				throw new DetailedServiceException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0276", new String[] {
								newVirtualServiceName, connectorID
						}).getMessage(locale));
			}
		} catch (Exception e) {
			throw new DetailedServiceException(e.getMessage());
		}
	}

	/**
	 * Validates if custom (i.e. undocumented) connector services are compatible
	 * respectively with the connectors from which they are invoked. This method
	 * basically does not allow any update attempt to the connector of a service 
	 * node object if either or both the old and new connector services are 
	 * custom services.
	 *  
	 * @param delta	An instance of the {@link UpdateDelta} class computed for 
	 * 		the service node being updated.
	 * @throws DetailedServiceException If an update attempt is discovered to be
	 * 		to or from a custom connector service.
	 */
	private void validateCustomService(UpdateDelta delta) throws DetailedServiceException {
		String serviceName = delta.getServiceNodeModel().getServiceName();
		String interactionName = delta.getServiceNodeModel().getInteractionName();
		// Within one connector, custom services are allowed. When the connectors differ, a custom
		// service on either side is rejected, and each of the three cases has its own message.
		// Only normal-to-normal passes.
		if (delta.areConnectorsDifferent()) {
			String oldConnectorID = delta.getOldConnectorID();
			String newConnectorID = delta.getNewConnectorID();
			boolean oldIsCustom = CloudstreamNodeUtil.isCustomConnectorService(oldConnectorID, 
					serviceName, interactionName);
			boolean newIsCustom = CloudstreamNodeUtil.isCustomConnectorService(newConnectorID, 
					serviceName, interactionName);
			if (oldIsCustom && !newIsCustom) {
				// Update custom service to normal service is not allowed.
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
						"0503.0360", new String[] {
							delta.getNodeName(),
							serviceName,
							interactionName,
							newConnectorID})
						.getMessage(delta.getLocale()));
			} else if (!oldIsCustom && newIsCustom) {
				// Update normal service to custom service is not allowed.
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
						"0503.0361", new String[] {
							delta.getNodeName(),
							serviceName,
							interactionName,
							newConnectorID})
						.getMessage(delta.getLocale()));
			} else if (oldIsCustom && newIsCustom) {
				// Update custom service to custom service is not allowed.
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
						"0503.0362", new String[] {
							delta.getNodeName(),
							serviceName,
							interactionName,
							oldConnectorID,
							newConnectorID})
						.getMessage(delta.getLocale()));
			}
		}
	}

	/**
	 * A single shared provider manager serves all connector, model and connection lookups made by
	 * this class.
	 */
	private static final CloudStreamsProviderManager csProviderManager = CloudStreamsProviderManager.getInstance();
}
