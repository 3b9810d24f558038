package com.zallador.cloudstreams.update;

import static com.zallador.cloudstreams.logging.ICloudStreamsLogger.CLOUDSERVICE_LOG_RES;
import static com.zallador.cloudstreams.logging.ICloudStreamsLogger.CONNECTION_LOG_RES;
import static com.zallador.cloudstreams.logging.ICloudStreamsLogger.cloudServiceLogger;
import static com.webmethods.sc.logging.log4j.WmJournalLogger.DEBUG;

import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.SOAPServiceNodeModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.GroupField;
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
import com.zallador.cloudstreams.update.model.AssetRuntimeData;
import com.zallador.cloudstreams.update.model.AssetType;
import com.zallador.cloudstreams.update.model.BatchUpdateExtInput;
import com.zallador.cloudstreams.update.model.BatchUpdateExtOutput;
import com.zallador.cloudstreams.update.model.BatchUpdateExtOutput.Detail;
import com.zallador.cloudstreams.update.model.ServiceMetadata;
import com.zallador.cloudstreams.update.model.Status;
import com.zallador.cloudstreams.update.model.Summary;
import com.zallador.cloudstreams.update.sanitize.BatchUpdateExtInputSanitizer;
import com.zallador.cloudstreams.common.model.PackageNodesInfo;
import com.zallador.cloudstreams.update.util.UpdateUtil;
import com.zallador.cloudstreams.util.ServiceUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSignature;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Values;
import com.wm.util.security.WmSecureString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NullArgumentException;

/**
 * Runs a batch update over one package: connections first, then native services, then their
 * wrapper flow services. Each asset gets its own Detail. In simulation nodes are restored and
 * nothing is saved.
 */
class UpdaterExt {

	/*****************************************************************/
	/*                        Updater Data Attributes                */
	/****************************************************************/

	
	private final static CloudStreamsProviderManager csProviderManager = CloudStreamsProviderManager.getInstance();
	
	
	/**
	 * Updates the CloudStreams assets present in the input package that match the source connector criteria.<br>
	 * Optionally generates a backup copy of the package before update.<br>
	 * Supports simulation of the update operation.<br>
	 *
	 * @param input The input details.
	 * @param backup Indicates whether a copy of the package has to generated before updating.
	 * @param overwrite Indicates whether existing nodes can be overwritten.
	 * @param simulate Indicates whether the update operation has to be simulated.
	 * @param force Indicates whether the update has to be forced if required.
	 *
	 * @return Output details of individual assets and batch operation performed.
	 */
	BatchUpdateExtOutput batchUpdate(BatchUpdateExtInput input, boolean backup, boolean overwrite, boolean simulate, boolean force) {

		// default values for outputs
		String packageName = null;
		Status status = Status.UNKNOWN;
		Summary summary = null;
		String errorMessage = null;
		Detail[] details = null;

		final SummaryBuilderExt sb = new SummaryBuilderExt();

		final Locale locale = InvokeState.getCurrentLocale();
		try {

			// This is thrown inside the try so a null input becomes an ERROR output instead of
			// escaping.
			if (input == null) {
				throw new NullPointerException(CLOUDSERVICE_LOG_RES.newMessage("0503.0316").getMessage(locale));
			}

			packageName = input.getPackageName();
			cloudServiceLogger.info("0503.0317", new String[] { packageName });

			// verify presence of extensions package
			Package extensionPkg = PackageManager.getPackage("WmCloudStreamsExt");
			// The update needs the extension package; without it the whole batch fails before any
			// node is touched.
			if (extensionPkg == null) {
				throw new Exception(CLOUDSERVICE_LOG_RES.newMessage("0503.0387", new String[] { "WmCloudStreamsExt" }).getMessage(locale));
			}

			// sanitize input
			BatchUpdateExtInputSanitizer.sanitize(input);

			PackageNodesInfo pni = UpdateUtil.getAllCloudStreamsNodes(packageName);
			if (pni == null) {
				throw new NullArgumentException(CLOUDSERVICE_LOG_RES.newMessage("0503.0323").getMessage(locale));
			}
			cloudServiceLogger.info("0503.0394", new Object[]{pni.getServiceNodeCount(), pni.getSoapServiceNodeCount(), pni.getRestServiceNodeCount(), 
					pni.getConnectionNodeCount(), pni.getFlowServiceNodeCount()});

			// create backup copy if opted for and not simulating
			if (backup && !simulate) {
				// The archive is taken before any node changes and never during simulation.
				UpdateUtil.archivePackage(packageName);
			}

			// first update the connection nodes
			List<Detail> listDetails = new LinkedList<Detail>();
			// Connections go first because service updates use their results to rename default
			// connections.
			final List<Detail> connectionsDetails = updateConnections(input, backup, overwrite, simulate, force, pni, locale, sb);
			if (connectionsDetails != null) {
				listDetails.addAll(connectionsDetails);
			}

			// then the service nodes
			final List<Detail> servicesDetails = updateServices(input, connectionsDetails, backup, overwrite, simulate, force, pni, locale, sb);
			if (servicesDetails != null) {
				listDetails.addAll(servicesDetails);
			}

			sb.addAll(listDetails);

			sb.build();

			status = sb.getStatus();
			summary = sb.getSummary();
			details = sb.getDetails();

			cloudServiceLogger.info("0503.0395", new Object[]{sb.getSOAPServiceCount() + sb.getRESTServiceCount(), sb.getSOAPServiceCount(),
				sb.getRESTServiceCount(), sb.getConnectionCount(), sb.getWrapperServiceCount()});
		} catch(Exception e) {
			// Only batch-level failures reach this point, since per-asset failures are caught
			// inside the update methods. Summary and details then stay null.
			status = Status.ERROR;
			cloudServiceLogger.logString(DEBUG, "", e);
			errorMessage = e.getLocalizedMessage();
			if (errorMessage == null) {
				errorMessage = CLOUDSERVICE_LOG_RES.newMessage("0503.0396").getMessage(locale);
			}
		}

		//log the update status
		String cscode = null;
		// Any status other than SUCCESS, including WARNING, selects a failure log code. The code
		// then varies by simulate and force.
		if (status == Status.SUCCESS) {
			if (simulate) {
				cscode = !force ? "0503.0365" : "0503.0364";
			} else {
				cscode = !force ? "0503.0332" : "0503.0366";
			}
		} else {
			if (simulate) {
				cscode = !force ? "0503.0368" : "0503.0367";
			} else {
				cscode = !force ? "0503.0333" : "0503.0369";
			}
		}
		cloudServiceLogger.info(cscode, new String[] { status.getCodeString() });

		return new BatchUpdateExtOutput(packageName, status, summary, errorMessage, details);
	}


	/**
	 * Updates the CloudStreams connection nodes that match the data profile input.<br>
	 * 
	 * @param input The batch input details.
	 * @param backup Indicates whether a copy of the package has to generated before updating.
	 * @param overwrite Indicates whether existing nodes can be overwritten.
	 * @param simulate Indicates whether the update operation has to be simulated.
	 * @param force Indicates whether the update has to be forced if required.
	 * @param pni Contains the information related to package nodes of target package.
	 * @param locale Locale to be used for messages if any.
	 * @param sb Summary builder to collect update counts.
	 * 
	 * @return Collection of Asset Result detail(s) from updating connection nodes. Null if none.
	 */
	private List<Detail> updateConnections(BatchUpdateExtInput input, boolean backup, boolean overwrite, boolean simulate, boolean force, PackageNodesInfo pni, Locale locale, SummaryBuilderExt sb) {

		// Null means no connection details. updateServices accepts null and then leaves default
		// connection names as they are.
		int connectionNodeCount = pni.getConnectionNodeCount();
		if (connectionNodeCount <= 0) {
			cloudServiceLogger.info("0503.0412");
			return null;
		}
		// get all the connection nodes in the package
		List<CloudstreamConnectionDataNode> connectionNodes = pni.getConnectionNodes();
		Map<String, CloudstreamConnectionDataNode> nsNameNodeMap = new LinkedHashMap<String, CloudstreamConnectionDataNode>();
		Set<String> nsNames = new LinkedHashSet<String>();
		Map<String, AssetType> nsNameTypeMap = new LinkedHashMap<String, AssetType>();
		for (CloudstreamConnectionDataNode connectionNode : connectionNodes) {
			String nsName = connectionNode.getNSName().getFullName();
			nsNameNodeMap.put(nsName, connectionNode);						
			nsNames.add(nsName);
			AssetType type = getAssetType(connectionNode);
			nsNameTypeMap.put(nsName, type);
			// Every node is counted in the total before filtering. The filtered and matched counts
			// are added in the two later steps.
			sb.addToTotal(AssetType.Type.CONNECTION, type.getSubType(), nsName);
		}
		cloudServiceLogger.debug("0503.0397", new Object[] { nsNames });

		//filter the nodes based on source folder
		final String sourceFolder = input.getSourceFolder();
		Set<String> filteredNames = new LinkedHashSet<String>();
		for (String name : nsNames) {
			// Only names beginning with the source folder text are kept.
			if (name != null && name.startsWith(sourceFolder)) {
				filteredNames.add(name);
			}
		}
		nsNames = filteredNames;

		if (nsNames.isEmpty()) {
			cloudServiceLogger.info("0503.0412");
			return null;
		}
		cloudServiceLogger.debug("0503.0398", new Object[] { nsNames });

		//get connection node list from filtered names
		List<CloudstreamConnectionDataNode> filteredConnectionNodes = new ArrayList<CloudstreamConnectionDataNode>();
		for (String nsName : nsNames) {
			filteredConnectionNodes.add(nsNameNodeMap.get(nsName));
			AssetType type = nsNameTypeMap.get(nsName);
			sb.addToFiltered(AssetType.Type.CONNECTION, type.getSubType(), nsName);
		}

		//filter out connection nodes with matching source connector ID
		final String sourceConnectorID = input.getSourceConnectorID();
		final List<CloudstreamConnectionDataNode> matchedConnectionNodes = UpdateUtil.getMatchedConnectionsForConnectorID(filteredConnectionNodes, sourceConnectorID);
		if (matchedConnectionNodes.isEmpty()) {
			cloudServiceLogger.info("0503.0400", new String[] { sourceConnectorID });
			return null;
		}				
		Collection<String> matchedNames = UpdateUtil.getNodeNSNames(matchedConnectionNodes);		
		cloudServiceLogger.debug("0503.0399", new Object[] { sourceConnectorID, matchedNames });
		for (String nsName : matchedNames) {
			AssetType type = nsNameTypeMap.get(nsName);
			sb.addToMatched(AssetType.Type.CONNECTION, type.getSubType(), nsName);											
		}

		//update connections and prepare details list
		final List<Detail> details = new LinkedList<Detail>();
		for (int i = 0; i < matchedConnectionNodes.size(); i++) {
			CloudstreamConnectionDataNode csConnectionNode = matchedConnectionNodes.get(i);
			Detail detail = updateConnection(input, csConnectionNode, backup, overwrite, simulate, force, locale, sb);
			details.add(detail);
		}

		return details;
	}

	/**
	 * Update the CloudStreams connection node with the target connector ID. 
	 * 
	 * @param input The batch input details.
	 * @param backup Indicates whether a copy of the package has to generated before updating.
	 * @param overwrite Indicates whether existing nodes can be overwritten.
	 * @param simulate Indicates whether the update operation has to be simulated.
	 * @param force Indicates whether the update has to be forced if required.
	 * @param csConnectionNode The cloudstreams connection node to be updated.
	 * @param locale Locale to be used for messages if any.
	 * @param sb Summary builder to collect update counts.
	 * 
	 * @return Asset result detail for updating the individual node.
	 */
	private Detail updateConnection(BatchUpdateExtInput input, CloudstreamConnectionDataNode csConnectionNode, boolean backup, boolean overwrite, boolean simulate, boolean force, Locale locale, SummaryBuilderExt sb) {
		String sourceFolder = input.getSourceFolder();
		String targetFolder = input.getTargetFolder();
		NSName sourceNSName = csConnectionNode.getNSName();
		NSName targetNSName = getTargetNSName(sourceNSName, sourceFolder, targetFolder);

		//initialize the result
		String name = sourceNSName.getNodeName().toString();		
		AssetType assetType = null;
		Status status = Status.UNKNOWN;
		String message = null;

		boolean success = false;
		try {
			boolean oldEnabled = csConnectionNode.isConnectionEnabled();
			assetType = getAssetType(csConnectionNode);

			//execute pre-update callback
			executePreUpdateCallback(input, csConnectionNode, assetType, sourceNSName, targetNSName, backup, overwrite, simulate, force);			

			boolean targetNodeExists = Namespace.current().nodeExists(targetNSName);
			// When no folder move takes place, the target name equals the source name, so the
			// target always exists. In-place updates therefore only happen with overwrite set;
			// otherwise every node is reported SKIPPED. SKIPPED sets success to true but does not
			// increment the connection count.
			if (targetNodeExists && !overwrite) {								
				success = true;
				status = Status.SKIPPED;
				message = CLOUDSERVICE_LOG_RES.newMessage("0503.0508").getMessage(locale);
				cloudServiceLogger.info("0503.0508");

				//execute post-update callback
				NSNode nsNode = Namespace.current().getNode(targetNSName);
				// On a skip the callback receives the node already at the target, not the source.
				executePostUpdateCallback(input, nsNode, assetType, sourceNSName, targetNSName, status, null, backup, overwrite, simulate, force);
			} else {
				boolean newEnabled = false;							
				// An enabled connection that is about to be overwritten at the target is disabled
				// first. Its earlier state is kept in newEnabled so it can be re-enabled after a
				// successful update.
				if (targetNodeExists) {
					NSNode nsNode = Namespace.current().getNode(targetNSName);
					if (nsNode instanceof CloudstreamConnectionDataNode) {
						newEnabled = ((CloudstreamConnectionDataNode) nsNode).isConnectionEnabled();
						if (newEnabled) {
							CloudstreamConnectionDataNodeManager.setConnectionState(targetNSName.getFullName(), "disabled");
						}
					}
				}

				// The inner exception is held back so the post-update callback always runs and
				// receives it. It is rethrown at the end, where the outer catch turns it into an
				// ERROR detail.
				Exception exception = null;
				try {
					success = updateConnection(csConnectionNode, input.getTargetConnectorID(), sourceFolder, targetFolder, input.isRetainSource(), simulate, force, locale);
				} catch (Exception e) {
					exception = e;
				}

				status = success ? Status.SUCCESS : Status.ERROR;

				// The source is re-enabled only if it was enabled before and still resolves to a
				// connection node. A source deleted because retainSource was off does not resolve,
				// so this step is skipped for it.
				NSNode oldNSNode = Namespace.current().getNode(sourceNSName);
				if (oldEnabled && oldNSNode instanceof CloudstreamConnectionDataNode) {
					try {
						CloudstreamConnectionDataNodeManager.setConnectionState(sourceNSName.getFullName(),  "enabled");
					} catch (Exception e) {
						cloudServiceLogger.warn("0503.0401", new String[] { oldNSNode.getNSName().getFullName(), e.getLocalizedMessage() });
					}
				}

				// In simulation, or when nothing was created at the target, this may not be a
				// connection node. The enabled-state steps then do nothing, and the callback
				// receives whatever the lookup returned.
				NSNode nsNode = Namespace.current().getNode(targetNSName);

				if (success) {
					sb.incrementConnectionCount();
					String cscode = null;
					if (simulate) {
						cscode = !force ? "0503.0403" : "0503.0402";
					} else {
						cscode = !force ? "0503.0405" : "0503.0404";
					}
					message = CLOUDSERVICE_LOG_RES.newMessage(cscode).getMessage(locale);
					cloudServiceLogger.info(cscode);

					if (nsNode instanceof CloudstreamConnectionDataNode) {
						// The target ends up enabled if either the source or the overwritten
						// target was enabled. A failure to enable is only logged here; the check
						// below turns it into a WARNING.
						if (oldEnabled || (targetNodeExists && newEnabled)) {
							try {
								CloudstreamConnectionDataNodeManager.setConnectionState(targetNSName.getFullName(), "enabled");
							} catch (Exception e) {
								cloudServiceLogger.warn("0503.0401", new String[] { nsNode.getNSName().getFullName(), e.getLocalizedMessage() });
							}
						}

						// The state is re-read after the enable attempt. WARNING still counts as a
						// successful update, and updateService also accepts WARNING when it remaps
						// default connection names.
						if ((oldEnabled || (targetNodeExists && newEnabled)) && !((CloudstreamConnectionDataNode) nsNode).isConnectionEnabled()) {							
							status = Status.WARNING;
							if (simulate) {
								cscode = !force ? "0503.0407" : "0503.0406";
							} else {
								cscode = !force ? "0503.0409" : "0503.0408";
							}
							message = CLOUDSERVICE_LOG_RES.newMessage(cscode).getMessage(locale);
							cloudServiceLogger.warn(cscode);
						}
					}
				}

				//execute post-update callback
				executePostUpdateCallback(input, nsNode, assetType, sourceNSName, targetNSName, status, exception, backup, overwrite, simulate, force);							

				// The exception is rethrown only after the source and target states are restored
				// and the callback has run.
				if (exception != null) {
					throw exception;
				}
			}
		} catch(Exception e) {
			status = Status.ERROR;
			cloudServiceLogger.logString(DEBUG, "", e);
			message = e.getLocalizedMessage();
			if (message == null) {
				message = CLOUDSERVICE_LOG_RES.newMessage("0503.0410").getMessage(locale);
				cloudServiceLogger.error("0503.0410");
			}
		}

		return new Detail(name, sourceNSName.getFullName(), targetNSName.getFullName(), assetType, status, message);
	}

	/**
	 * Update the CloudStreams connection node with the provided details.
	 * 
	 * @param csConnectionNode The cloudstreams connection node to be updated.
	 * @param targetConnectorID The connector ID to be used for update.
	 * @param sourceFolder The source folder under which the CloudStreams node is placed.
	 * @param targetFolder The target folder to which the CloudStreams node is to be placed.
	 * @param retainSource Indicates whether the source node has to be retained.
	 * @param simulate Indicates whether the update operation has to be simulated.
	 * @param force Indicates whether the update has to be forced if required.
	 * @param locale The locale to be used for error/diagnostic messages.
	 * 
	 * @return true if update is successful
	 * @throws DetailedServiceException on error
	 */
	private boolean updateConnection(CloudstreamConnectionDataNode csConnectionNode, 
			String targetConnectorID, String sourceFolder, String targetFolder, boolean retainSource, boolean simulate, boolean force, Locale locale) 
					throws DetailedServiceException {

		String nodeName = csConnectionNode.getNSName().getFullName();
		IData oldConnectionNodeData = null;

		boolean success = false;
		try {
			// The node is deep-cloned before ConnectionUpdater mutates it in place. Simulation,
			// retainSource and every failure path restore the node from this copy.
			oldConnectionNodeData = IDataUtil.deepClone(csConnectionNode.getAsData());

			ConnectionUpdater cu = new ConnectionUpdater(csConnectionNode, targetConnectorID, force);
			cloudServiceLogger.info("0503.0431", new String[] { nodeName });
			success = cu.update();

			if (success) {
				// if simulating, don't update the connection node
				if (simulate) {
					cloudServiceLogger.debug("0503.0341");
					if (oldConnectionNodeData != null) {
						// In simulation the in-memory node is put back to its old values, so only
						// the success result remains.
						csConnectionNode.setValues(Values.use(oldConnectionNodeData));
					}
				} else {
					// updating the connection node in its package for persistence
					String packageName = csConnectionNode.getPackageName();
					Package pkg = PackageManager.getPackage(packageName);
					NSName sourceNSName = csConnectionNode.getNSName();
					Values nodeValues = csConnectionNode.getValues();

					if (StringUtil.isNullEmptyOrBlankString(targetFolder) || sourceFolder.equals(targetFolder)) {
						// source and target folders are same, so not moving the node to a different folder

						// add the node to the in-memory package
						pkg.getStore().addToNode(sourceNSName, "node.ndf", nodeValues);
						
						// update pass man handles and put node in name space
						updatePassmanHandles(csConnectionNode, locale);
						Namespace.current().putNode(csConnectionNode);
					} else {
						// if the old and new folder names are different then this means the connection node has to be copied to the new
						// folder and removed from the old folder, based on retain source.

						// find the new nsName for copying
						NSName targetNSName = getTargetNSName(sourceNSName, sourceFolder, targetFolder);
						// The stored node name inside the values is rewritten before they are
						// written under the target name, so the persisted node refers to its new
						// location.
						ValuesEmulator.put(nodeValues, "node_nsName", targetNSName.getFullName());

						// add the node to the in-memory package
						pkg.getStore().addToNode(targetNSName, "node.ndf", nodeValues);

						// clone the node in the new folder and update its pass man handles
						NSNode clonedNode = PackageManager.createNode(pkg, targetNSName, nodeValues);
						if (clonedNode instanceof CloudstreamConnectionDataNode) {
							updatePassmanHandles((CloudstreamConnectionDataNode) clonedNode, locale);
						}

						// put the node in name space
						Namespace.current().putNode(clonedNode);

						// With retainSource the source keeps its old values and is saved again
						// unchanged. Otherwise it is removed from the namespace, so the package
						// save drops it.
						if (retainSource) {
							// revert the source connection node to old values - so it will be re-written to persistence with old values
							csConnectionNode.setValues(Values.use(oldConnectionNodeData));
						} else {
							// delete the original node from name space - so it is deleted from the package during save as it is missing in the in-memory package
							Namespace.current().deleteNode(csConnectionNode);
						}
					}

					cloudServiceLogger.info("0503.0411", new String[] { nodeName, packageName });
				}
			}

			return success;
		} catch(Exception e) {
			// revert to old data, if needed
			if (oldConnectionNodeData != null) {
				csConnectionNode.setValues(Values.use(oldConnectionNodeData));
			}

			throw new DetailedServiceException(e.getLocalizedMessage());
		}
	}

	/**
	 * Updates the passman handles of the secure properties present in the Cloudstreams connection node.
	 * 
	 * @param connectionNode The connection node to be processed.
	 * @param locale The locale to be used for error messages.
	 * 
	 * @throws Exception on error
	 */
	private void updatePassmanHandles(CloudstreamConnectionDataNode connectionNode, Locale locale) throws Exception {
		try {
			CloudStreamsConnectionMetadataService connectionMetadataService = null; 

			try {
				connectionMetadataService = new CloudStreamsConnectionMetadataService(connectionNode.getProviderName(), connectionNode.getConnectorID(), connectionNode.getConnectionType());
			} catch (ConnectionMetadataException cme) {
				throw new DetailedException(CONNECTION_LOG_RES.newMessage("0502.0111", new String[] { connectionNode.getNSName().getFullName() }).getMessage(locale), cme);
			}

			List<String> passmanHandleList = new ArrayList<String>();
			IData groupProperties = connectionNode.getConnectionGroupProperties();
			IDataCursor groupPropertiesCursor = groupProperties.getCursor();
			while (groupPropertiesCursor.next()) {

				String propertyKey = groupPropertiesCursor.getKey();
				Object o = ValuesEmulator.get(groupProperties, propertyKey);

				if (o instanceof String) {
					String propertyValue = (String) o;
					GroupField connectionField = connectionMetadataService.getConnectionField(propertyKey);
					if (connectionField != null && connectionField.isEncrypted()) {
						// The new handle is derived from the node's full name and the property
						// key. For example node "a.b:conn" and key "password" give
						// "a.b:conn.password". It is stored under the prefix
						// "com.zallador.cloudstream.".
						String passmanHandle = connectionNode.getNSName().getFullName() + "." + propertyKey;
						try {
							// The property's current value is treated as the old handle. The
							// secret is read from the old handle and copied to the new one; the
							// old entry is left in place.
							WmSecureString secureString = OutboundPasswordManager.retrievePassword(connectionNode.getPackageName(), "com.zallador.cloudstream." + propertyValue);
							// With no stored secret, the property keeps its old handle and is left
							// out of the handle list set on the node.
							if (secureString == null) {
								// no secure value, so no need to store value against a new passman handle
								continue;
							}
							OutboundPasswordManager.storePassword(connectionNode.getPackageName(), "com.zallador.cloudstream." + passmanHandle, secureString);
						} catch(PasswordManagerException pme) {
							throw new DetailedException(CONNECTION_LOG_RES.newMessage("0502.0106").getMessage(locale), pme);
						}					
						// The property value now points at the new handle, so a copied or moved
						// node no longer shares the source node's password entry.
						ValuesEmulator.put(groupProperties, propertyKey, passmanHandle);
						passmanHandleList.add(passmanHandle);
					}
				}
			}
			groupPropertiesCursor.destroy();

			// set back the updated connection data
			connectionNode.setConnectionGroupProperties(groupProperties);
			connectionNode.setPassmanHandles(passmanHandleList.toArray(new String[passmanHandleList.size()]));
		} catch(Exception e) {
			cloudServiceLogger.error("0503.0510", new String[] { connectionNode.getNSName().getFullName(), e.getLocalizedMessage() });
			// The caller gets only this generic message. The node name and the original cause are
			// written to the error log just above.
			throw new Exception(CLOUDSERVICE_LOG_RES.newMessage("0503.0511").getMessage(locale));
		}
	}

	/**
	 * Updates the CloudStreams service nodes and wrapper services related to them that match the data profile input.<br>
	 * 
	 * @param input The batch input details.
	 * @param connectionsDetails Collection of Asset Result detail(s) from updating connection nodes.
	 * @param backup Indicates whether a copy of the package has to generated before updating.
	 * @param overwrite Indicates whether existing nodes can be overwritten.
	 * @param simulate Indicates whether the update operation has to be simulated.
	 * @param force Indicates whether the update has to be forced if required.
	 * @param pni Contains the information related to package nodes of target package.
	 * @param locale Locale to be used for messages if any.
	 * @param sb Summary builder to collect update counts.
	 * 
	 * @return Collection of Asset Result detail(s) from updating service and wrapper nodes. Null if none.
	 */
	private List<Detail> updateServices(BatchUpdateExtInput input, List<Detail> connectionsDetails, boolean backup, boolean overwrite, boolean simulate, boolean force, PackageNodesInfo pni, Locale locale, SummaryBuilderExt sb) {

		int serviceNodeCount = pni.getServiceNodeCount();
		if (serviceNodeCount <= 0) {
			cloudServiceLogger.info("0503.0413");
			return null;
		}
		// get all the cloudstreams service nodes in the package
		List<CloudstreamServiceNode> serviceNodes = pni.getServiceNodes();
		Map<String, CloudstreamServiceNode> nsNameNodeMap = new LinkedHashMap<String, CloudstreamServiceNode>();
		Set<String> nsNames = new LinkedHashSet<String>();
		Map<String, AssetType> nsNameTypeMap = new LinkedHashMap<String, AssetType>();
		for (CloudstreamServiceNode serviceNode : serviceNodes) {
			String nsName = serviceNode.getNSName().getFullName();
			nsNameNodeMap.put(nsName, serviceNode);						
			nsNames.add(nsName);
			AssetType type = getAssetType(serviceNode);
			nsNameTypeMap.put(nsName, type);
			sb.addToTotal(AssetType.Type.NATIVE_SERVICE, type.getSubType(), nsName);
		}
		cloudServiceLogger.debug("0503.0357", new Object[] { nsNames });

		//filter the nodes based on source folder
		final String sourceFolder = input.getSourceFolder();
		Set<String> filteredNames = new LinkedHashSet<String>();
		for (String name : nsNames) {
			if (name != null && name.startsWith(sourceFolder)) {
				filteredNames.add(name);
			}
		}
		nsNames = filteredNames;

		if (nsNames.isEmpty()) {
			cloudServiceLogger.info("0503.0413");
			return null;
		}
		cloudServiceLogger.debug("0503.0356", new Object[] { nsNames });

		//get service node list from filtered names
		List<CloudstreamServiceNode> filteredServiceNodes = new ArrayList<CloudstreamServiceNode>();
		for (String nsName : nsNames) {
			filteredServiceNodes.add(nsNameNodeMap.get(nsName));
			AssetType type = nsNameTypeMap.get(nsName);
			sb.addToFiltered(AssetType.Type.NATIVE_SERVICE, type.getSubType(), nsName);
		}

		//filter out service nodes with matching source connector ID
		final String sourceConnectorID = input.getSourceConnectorID();
		final List<CloudstreamServiceNode> matchedServiceNodes = UpdateUtil.getMatchedServicesForConnectorID(filteredServiceNodes, sourceConnectorID);
		if (matchedServiceNodes.isEmpty()) {
			cloudServiceLogger.info("0503.0414", new String[] { sourceConnectorID });
			return null;
		}			
		Collection<String> matchedNames = UpdateUtil.getNodeNSNames(matchedServiceNodes);
		cloudServiceLogger.debug("0503.0415", new Object[] { sourceConnectorID, matchedNames });
		for (String nsName : matchedNames) {
			AssetType type = nsNameTypeMap.get(nsName);
			sb.addToMatched(AssetType.Type.NATIVE_SERVICE, type.getSubType(), nsName);											
		}

		String targetConnectorID = input.getTargetConnectorID();
		// The target connector's default virtual service is applied to every matched service.
		ConnectorResourceType connectorResource = csProviderManager.getConnectorResourceType(targetConnectorID);
		ConfigurationManager configurationManager = connectorResource.getConfigurationManager();			
		String virtualServiceName = configurationManager.getConnectorConfiguration().getDefaultVirtualService();

		//prepare a map of updated values that are used to update native service nodes
		final Map<String, Serializable> updatedValues = new HashMap<String, Serializable>();
		updatedValues.put("connectorID", targetConnectorID);
		updatedValues.put("virtualServiceName", virtualServiceName);

		//get the native service nodes and corresponding wrapper services to match with updated details
		Map<String, FlowSvcImpl> wrapperNSNameNodeMap = new LinkedHashMap<String, FlowSvcImpl>();
		Map<String, AssetType> wrapperNSNameTypeMap = new LinkedHashMap<String, AssetType>();
		Collection<String> csServiceNames = UpdateUtil.getNodeNSNames(matchedServiceNodes);
		List<FlowSvcImpl> flowServices = pni.getFlowServiceNodes();
		for (FlowSvcImpl flowService : flowServices) {
			String nativeServiceName = getNativeServiceName(flowService);
			// Candidates are chosen by name first, using the naming convention in
			// getNativeServiceName. Only then are dependencies checked.
			if (csServiceNames.contains(nativeServiceName)) {
				NSNode nsNode = Namespace.current().getNode(NSName.create(nativeServiceName));
				if (nsNode instanceof CloudstreamServiceNode) {
					CloudstreamServiceNode csServiceNode = (CloudstreamServiceNode) nsNode;
					String nsName = flowService.getNSName().getFullName();

					//find dependents either based on Cloudstreams service node or flow service node
					List<NSName> dependents = UpdateUtil.getDependents(csServiceNode.getNSName());
					// If nothing depends on the native node, the flow service's own references are
					// checked instead.
					if (dependents.isEmpty()) {
						dependents = UpdateUtil.getReferences(flowService.getNSName());
					}
					Collection<String> dependentNames = UpdateUtil.getFullNames(dependents);

					// A flow service counts as the wrapper when it depends on the native service.
					// It also counts when it references the getNativeCloudServiceName utility.
					// Flow services that only match by name are not counted.
					if (dependentNames.contains(nsName) || dependentNames.contains("wm.cloudstreams.ext.utils:getNativeCloudServiceName")) {
						// candidate wrapper service matched
						AssetType nativeType = getAssetType(csServiceNode);
						wrapperNSNameNodeMap.put(nsName, flowService);
						AssetType wrapperType = getAssetType(flowService, nativeType.getSubType()); 
						wrapperNSNameTypeMap.put(nsName, wrapperType);
						sb.addToTotal(AssetType.Type.WRAPPER_SERVICE, wrapperType.getSubType(), nsName);
					}
				}
			}
		}

		//update services and prepare corresponding details and update the native-wrapper map
		final Map<Detail, FlowSvcImpl> nativeWrapperMap = new HashMap<Detail, FlowSvcImpl>();
		final List<Detail> details = new LinkedList<Detail>();
		for (int i = 0; i < matchedServiceNodes.size(); i++) {
			CloudstreamServiceNode csServiceNode = matchedServiceNodes.get(i);
			// The wrapper is found through the name derived from the native node. A native service
			// without a matched wrapper is updated on its own and gets no entry in
			// nativeWrapperMap.
			FlowSvcImpl wrapperService = wrapperNSNameNodeMap.get(getWrapperServiceName(csServiceNode));
			// Native services are all updated before any wrapper. Wrapper regeneration reads each
			// native service's result and its target node.
			Detail detail = updateService(input, csServiceNode, updatedValues, connectionsDetails, backup, overwrite, simulate, force, locale, sb);
			details.add(detail);
			if (wrapperService != null) {
				nativeWrapperMap.put(detail, wrapperService);
			}
		}

		//update wrapper services
		List<Detail> wrapperDetails = updateWrapperServices(input, backup, overwrite, simulate, force, wrapperNSNameNodeMap, wrapperNSNameTypeMap, nativeWrapperMap, locale, sb);
		if (wrapperDetails != null) {
			details.addAll(wrapperDetails);
		}

		return details;
	}

	/**
	 * Update the CloudStreams service node with the provided details.
	 * 
	 * @param input The batch input details.
	 * @param csServiceNode The service nodes to be updated.
	 * @param updatedValues The service attributes that have to be updated.
	 * @param connectionsDetails Collection of Asset results details of connection nodes.
	 * @param backup Indicates whether a copy of the package has to generated before updating.
	 * @param overwrite Indicates whether existing nodes can be overwritten.
	 * @param simulate Indicates whether the update operation has to be simulated.
	 * @param force Indicates whether the update has to be forced if required.
	 * @param locale Locale to be used for messages if any.
	 * @param sb Summary builder to collect update counts.
	 * 
	 * @return Asset result detail for updating the individual node.
	 */
	private Detail updateService(BatchUpdateExtInput input, CloudstreamServiceNode csServiceNode, Map<String, Serializable> updatedValues, List<Detail> connectionsDetails, boolean backup, boolean overwrite, boolean simulate, boolean force, Locale locale, SummaryBuilderExt sb) {
		String sourceFolder = input.getSourceFolder();
		String targetFolder = input.getTargetFolder();
		NSName sourceNSName = csServiceNode.getNSName();
		NSName targetNSName = getTargetNSName(sourceNSName, sourceFolder, targetFolder);

		//initialize the result
		String name = sourceNSName.getNodeName().toString();
		String cloudServiceName = sourceNSName.getFullName();
		AssetType assetType = null;
		Status status = Status.UNKNOWN;
		String message = null;

		boolean success = false;
		String errorMessage = null;
		try {

			assetType = getAssetType(csServiceNode);			

			//execute pre-update callback
			executePreUpdateCallback(input, csServiceNode, assetType, sourceNSName, targetNSName, backup, overwrite, simulate, force);	
			
			// The skip rule is the same as for connections. A service updated in place, with no
			// folder move, is skipped unless overwrite is set.
			if (Namespace.current().nodeExists(targetNSName) && !overwrite) {
				success = true;
				status = Status.SKIPPED;
				message = CLOUDSERVICE_LOG_RES.newMessage("0503.0508").getMessage(locale);
				cloudServiceLogger.info("0503.0508");
				
				//execute post-update callback
				NSNode nsNode = Namespace.current().getNode(targetNSName);
				executePostUpdateCallback(input, nsNode, assetType, sourceNSName, targetNSName, status, null,backup, overwrite, simulate, force);							
			} else {
				Exception exception = null;				
				try {
					success = updateService(csServiceNode, updatedValues, sourceFolder, targetFolder, input.isRetainSource(), connectionsDetails, simulate, force, locale);
				} catch (Exception e) {
					exception = e;
				}
				
				status = success ? Status.SUCCESS : Status.ERROR;
				
				//execute post-update callback
				NSNode nsNode = Namespace.current().getNode(targetNSName);
				executePostUpdateCallback(input, nsNode, assetType, sourceNSName, targetNSName, status, exception,backup, overwrite, simulate, force);							

				if (exception != null) {
					throw exception;
				}
			}
		} catch(Exception e) {
			status = Status.ERROR;
			errorMessage = e.getLocalizedMessage();
			if (cloudServiceName != null) {
				cloudServiceLogger.error("0503.0314", new String[] { cloudServiceName, errorMessage });
			} else {
				cloudServiceLogger.error("0503.0315", new String[] { errorMessage });
			}
			cloudServiceLogger.logString(DEBUG, "", e);
		}

		// SKIPPED also sets success, so skipped services are added to the SOAP and REST counts.
		// The skip message is kept.
		if (success) {
			if (csServiceNode instanceof CloudstreamSOAPServiceNode) {
				sb.incrementSOAPServiceCount();
			} else if (csServiceNode instanceof CloudstreamRESTServiceNode) {
				sb.incrementRESTServiceCount();
			} 

			if (message == null) {
				String cscode = null;
				if (simulate) {
					cscode = !force ? "0503.0327" : "0503.0326";
				} else {
					cscode = !force ? "0503.0329" : "0503.0328";
				}
				message = CLOUDSERVICE_LOG_RES.newMessage(cscode).getMessage(locale);
				cloudServiceLogger.info(cscode);
			}
		} else {			
			if (errorMessage == null) {
				errorMessage = CLOUDSERVICE_LOG_RES.newMessage("0503.0263").getMessage(locale);
				cloudServiceLogger.error("0503.0263");
			}
			message = errorMessage;
		}

		return new Detail(name, sourceNSName.getFullName(), targetNSName.getFullName(), assetType, status, message);
	}

	/**
	 * Update the CloudStreams service node with the provided details.
	 * 
	 * @param csServiceNode The cloudstreams service node to be updated.
	 * @param updatedValues The service attributes that have to be updated.
	 * @param sourceFolder The source folder under which the CloudStreams node is placed.
	 * @param targetFolder The target folder to which the CloudStreams node is to be placed.
	 * @param retainSource Indicates whether the source node has to be retained.
	 * @param connectionsDetails Collection of Asset results details of connection nodes.
	 * @param simulate Indicates whether the update operation has to be simulated.
	 * @param force Indicates whether the update has to be forced if required.
	 * @param locale The locale to be used for error/diagnostic messages.
	 * 
	 * @return true if update is successful
	 * @throws DetailedServiceException on error
	 */
	private boolean updateService(CloudstreamServiceNode csServiceNode, 
			Map<String, Serializable> updatedValues, String sourceFolder, String targetFolder, boolean retainSource,
			List<Detail> connectionsDetails, boolean simulate, boolean force, Locale locale) 
					throws DetailedServiceException {

		String nodeName = csServiceNode.getNSName().getFullName();
		cloudServiceLogger.info("0503.0337", new String[] { nodeName });

		// Incomplete nodes and nodes needing migration are rejected before anything is cloned or
		// changed.
		if (!UpdateUtil.isCompleteCloudServiceNode(csServiceNode)) {
			String message = CLOUDSERVICE_LOG_RES.newMessage("0503.0359", new String[] { nodeName }).getMessage(locale);			
			throw new DetailedServiceException(message);	
		}

		// does the native service need migration
		if (MigrationAspect.needsMigration(csServiceNode, true)) {
			// migration needed, so fail
			String message = CLOUDSERVICE_LOG_RES.newMessage("0503.0334", new String[] { nodeName }).getMessage(locale);
			throw new DetailedServiceException(message);			
		}

		// With nothing to apply the method returns false. The caller then reports ERROR with the
		// generic message 0503.0263.
		if (updatedValues == null || updatedValues.isEmpty()) {
			cloudServiceLogger.warn("0503.0270", new String[] { nodeName });
			return false;
		}
		cloudServiceLogger.debug("0503.0271", new Object[] { updatedValues });

		// create metadata to get all current (old) details
		ServiceMetadata metadata = null;
		try {
			metadata = new ServiceMetadata(csServiceNode);
		} catch(Exception e) {
			throw new DetailedServiceException(e.getLocalizedMessage());
		}				
		String oldProviderName = metadata.getProviderName();
		String oldConnectorID = metadata.getConnectorID();

		// validate and extract new connectorID
		boolean updateConnectorID = false;
		String newConnectorID = null;
		String newProviderName = null;
		Serializable cid = updatedValues.get("connectorID");
		if (cid != null) {
			if (cid instanceof String == false) {
				throw new DetailedServiceException(CLOUDSERVICE_LOG_RES.newMessage("0503.0272", new String[] { "connectorID", "String" }).getMessage(locale));
			}
			newConnectorID = (String) cid;
			// A blank connector ID is ignored, and the node keeps its current connector.
			if (!StringUtil.isNullEmptyOrBlankString(newConnectorID)) {
				newConnectorID = newConnectorID.trim();

				try {
					// get the new connector details
					ConnectorResourceType connectorResource = csProviderManager.getConnectorResourceType(newConnectorID);
					newProviderName = connectorResource.getConnectorInfo().getProviderPackage();
				} catch(Exception e) {
					throw new DetailedServiceException(e.getMessage());
				}

				validateConnector(newProviderName, newConnectorID, oldProviderName, oldConnectorID, locale);
				updateConnectorID = true;
			}
		}
		
		// extract new virtual service name
		boolean updateVirtualService = false;
		String newVirtualServiceName = null;
		Serializable vsn = updatedValues.get("virtualServiceName");
		if (vsn != null) {
			if (vsn instanceof String == false) {
				throw new DetailedServiceException(CLOUDSERVICE_LOG_RES.newMessage("0503.0272", new String[] { "virtualServiceName", "String" }).getMessage(locale));
			}
			newVirtualServiceName = (String) vsn;
			if (!StringUtil.isNullEmptyOrBlankString(newVirtualServiceName)) {
				newVirtualServiceName = newVirtualServiceName.trim();
				
				// The virtual service is validated against the connector the node will end up
				// with.
				if (updateConnectorID) {
					// if wanting to update the connectorID too, then validate using that provided connector information
					validateVirtualService(newVirtualServiceName, newProviderName, newConnectorID, locale);	
				} else {
					// if not updating connectorID, then validate using old connectorID information
					validateVirtualService(newVirtualServiceName, oldProviderName, oldConnectorID, locale);
				}	
				
				updateVirtualService = true;				
			}
		}		

		IData oldServiceNodeData = null;			
		try {
			oldServiceNodeData = IDataUtil.deepClone(csServiceNode.getNodeValues());

			ServiceNodeModel serviceNodeModel = metadata.getServiceNodeModel();
			// The model is deep-cloned before the updaters below change it in place. The
			// comparison after them uses this copy to decide whether the model changed.
			IData oldServiceNodeModelData = IDataUtil.deepClone(serviceNodeModel.getModelIData());

			InteractionMetadata oldInteractionMetadata = metadata.getInteractionMetadata();
			InteractionMetadata newInteractionMetadata = null;
			
			ServiceType oldServiceType = metadata.getServiceType();
			ServiceType newServiceType = null;
			
			CloudstreamsInteraction oldServiceInteraction = metadata.getServiceInteraction();
			CloudstreamsInteraction newServiceInteraction = null;
			
			// extract new metadata information if connectorID is being updated
			// new metadata is for the new connectorID but the service and interaction remains the same as old one
			if (updateConnectorID && !oldConnectorID.equals(newConnectorID)) {
				String oldServiceName = metadata.getServiceName();
				String oldInteractionName = metadata.getInteractionName();
				String oldServiceSubType = metadata.getServiceSubType();

				// get new interaction metadata
				newInteractionMetadata = UpdateUtil.getInteractionMetadata(newProviderName, newConnectorID, oldServiceName, oldInteractionName, oldServiceSubType);
				
				// get new service type and the new interaction type for the old service name and interaction name
				CloudStreamsConnectorType newConnectorType = csProviderManager.getConnectorModel(newProviderName, newConnectorID);
				newServiceType = CloudstreamModelAccessor.getService(newConnectorType, oldServiceName);
				if (newServiceType == null) {
					// can't find service for service name in new connector so fail
					String message = CLOUDSERVICE_LOG_RES.newMessage("0503.0340", new String[] { oldServiceName, newConnectorID }).getMessage(locale);
					throw new Exception(message);
				}

				Collection<CloudstreamsInteraction> serviceInteractions = newServiceType.getServiceInteractions();
				if (serviceInteractions == null || serviceInteractions.isEmpty()) {
					// no interactions present for service name in new connector so fail
					String message = CLOUDSERVICE_LOG_RES.newMessage("0503.0282", new String[] { oldServiceName, newConnectorID, newProviderName }).getMessage(locale);
					throw new Exception(message);
				}
				// The first interaction with the old interaction name is used. A null entry is
				// passed over.
				for (CloudstreamsInteraction si : serviceInteractions) {
					if (si != null && oldInteractionName.equals(si.getName())) {
						newServiceInteraction = si;
						break;
					}
				}
				if (newServiceInteraction == null) {
					// can't find the interaction type for the interaction name in new connector
					String message = CLOUDSERVICE_LOG_RES.newMessage("0503.0283", new String[] { oldInteractionName, oldServiceSubType, oldServiceName, newConnectorID, newProviderName }).getMessage();
					throw new Exception(message);
				}
			} else {
				// the new details are same as old details
				newInteractionMetadata = oldInteractionMetadata;
				newServiceType = oldServiceType;
				newServiceInteraction = oldServiceInteraction;
			}
			
			// get old and new doc type namespace paths to be used for updating custom doc types and custom signatures
			String oldDocTypeNSPath = UpdateUtil.getDocTypeNSPath(oldServiceType);
			String newDocTypeNSPath = UpdateUtil.getDocTypeNSPath(newServiceType);

			// gather the details required to update the service node model and signature			
			UpdateDelta delta = new UpdateDelta(metadata.getServiceNodeName(), serviceNodeModel, oldInteractionMetadata, newInteractionMetadata,
					oldServiceInteraction, newServiceInteraction, oldDocTypeNSPath, newDocTypeNSPath, oldConnectorID, newConnectorID, simulate, force, locale);
			
			// is providing connector ID valid
			validateCustomService(delta);
			
			cloudServiceLogger.debug("0503.0284");
			
			// if connector id has changed then update it
			if (updateConnectorID) {
				serviceNodeModel.setConnectorID(newConnectorID);
			}

			// if virtual service name is provided then update it
			if (updateVirtualService) {
				serviceNodeModel.setVirtualServiceName(newVirtualServiceName);
			}

			// if related connection name is present, check if it matches with any connection in connections details
			// if so update it with the target connection name, if available
			String connectionName = serviceNodeModel.getDefaultConnectionName();
			if (!StringUtil.isNullEmptyOrBlankString(connectionName) && connectionsDetails != null && !connectionsDetails.isEmpty()) {
				for (Detail connectionDetail : connectionsDetails) {
					if (connectionDetail == null) {
						continue;
					}
					String connectionSourceName = connectionDetail.getSourceNSName();
					Status connectionStatus = connectionDetail.getAssetStatus();
					String connectionTargetName = connectionDetail.getTargetNSName();
					// The service is pointed at the connection's new name only if that connection
					// was updated with SUCCESS or WARNING. This is why connections are updated
					// first in batchUpdate.
					if (connectionName.equals(connectionSourceName) && (connectionStatus == Status.SUCCESS || connectionStatus == Status.WARNING) && !StringUtil.isNullEmptyOrBlankString(connectionTargetName)) {
						serviceNodeModel.setDefaultConnectionName(connectionTargetName);
						break;
					}
				}
			}

			// update custom header
			CustomHeaderUpdater chu = new CustomHeaderUpdater(delta);
			chu.update();

			// update custom doc types
			CustomDocTypeUpdater cdtu = new CustomDocTypeUpdater(delta);
			cdtu.update();

			// update custom other parameters (outside of custom doc types)
			CustomParameterUpdater cpu = new CustomParameterUpdater(delta);
			cpu.update();
			
			// update business object
			BusinessObjectUpdater bou = new BusinessObjectUpdater(delta);
			bou.update();
			
			if (serviceNodeModel instanceof SOAPServiceNodeModel && newServiceInteraction instanceof SOAPOperationType) {
				SOAPOperationUpdater sou = new SOAPOperationUpdater(delta);
				sou.update();
			}
			
			if (serviceNodeModel instanceof RESTServiceNodeModel && newServiceInteraction instanceof RESTResourceType) {
				RESTResourceUpdater rru = new RESTResourceUpdater(delta);
				rru.update();
			}
			
			IData newServiceNodeModelData = serviceNodeModel.getModelIData();
			// The model counts as changed only if its data differs from the snapshot. Signature
			// updates also depend on this flag.
			boolean updateServiceNodeModel = !IDataUtil.equals(oldServiceNodeModelData, newServiceNodeModelData);

			cloudServiceLogger.debug("0503.0287");

			// update signature
			SignatureUpdater su = new SignatureUpdater(csServiceNode, delta, updateServiceNodeModel);
			boolean updateSignature = su.update();			
			
			// update native signature
			NativeSignatureUpdater nsu = new NativeSignatureUpdater(csServiceNode, delta, updateServiceNodeModel);
			boolean updateNativeSignature = nsu.update();				

			cloudServiceLogger.debug("0503.0289");
			// nothing updated so no need to persist
			if (!updateServiceNodeModel && !updateSignature && !updateNativeSignature) {
				cloudServiceLogger.info("0503.0342", new String[] { metadata.getServiceNodeName() });
				throw new DetailedServiceException(CLOUDSERVICE_LOG_RES.newMessage("0503.0274", new String[] { metadata.getServiceNodeName() }).getMessage(locale));
			}

			// if simulating, don't update the service node
			if (simulate) {
				cloudServiceLogger.debug("0503.0341");
				if (oldServiceNodeData != null) {
					// In simulation every in-place change made by the updaters is undone.
					csServiceNode.setNodeValues(Values.use(oldServiceNodeData));
				}
			} else {
				// updating the service node details in its package for persistence						
				String packageName = csServiceNode.getPackageName();
				Package pkg = PackageManager.getPackage(packageName);
				NSName sourceNSName = csServiceNode.getNSName();
				Values nodeValues = csServiceNode.getNodeValues();
				
				if (StringUtil.isNullEmptyOrBlankString(targetFolder) || sourceFolder.equals(targetFolder)) {
					// source and target folders are same, so not moving the node to a different folder									
					pkg.getStore().addToNode(sourceNSName, "node.ndf", nodeValues);
					Namespace.current().putNode(csServiceNode);
				} else {
					// if the old and new folder names are different then this means the service node has to be copied to the new
					// folder and removed from the old folder, based on retain source.

					// find the new nsName for copying
					NSName targetNSName = getTargetNSName(sourceNSName, sourceFolder, targetFolder);

					// With retainSource the source is reverted and saved with its old values.
					// Otherwise it leaves the namespace and is dropped at the next save.
					if (retainSource) {
						// revert the source service node to old values - so it will be re-written to persistence with old values
						csServiceNode.setNodeValues(Values.use(oldServiceNodeData));
					} else {
						// delete the original node from name space - so it is deleted from the package during save as it is missing in the in-memory package
						Namespace.current().deleteNode(csServiceNode);
					}

					// add the new node to the in-memory package
					pkg.getStore().addToNode(targetNSName, "node.ndf", nodeValues);

					// create the node in the new folder
					NSNode clonedNode = PackageManager.createNode(pkg, targetNSName, nodeValues);

					// put the node in name space
					Namespace.current().putNode(clonedNode);

					// get the signature corresponding to new name and set it
					if (clonedNode instanceof CloudstreamServiceNode) {
						CloudstreamServiceNode clonedServiceNode = (CloudstreamServiceNode) clonedNode;
						// The signature carried in the values is set on the new node explicitly.
						Object signature = nodeValues.get("svc_sig");
						if (signature instanceof NSSignature) {
							clonedServiceNode.setSignature((NSSignature) signature);
						}
					}
				}

				cloudServiceLogger.info("0503.0273", new String[] { metadata.getServiceNodeName(), packageName });				
			}			
			return true;
		} catch(Exception e) {
			// revert to old data, if needed
			if (oldServiceNodeData != null) {
				// Any failure after the snapshot reverts the in-memory node, so a half-updated
				// node is not left in the namespace.
				csServiceNode.setNodeValues(Values.use(oldServiceNodeData));
			}
			throw new DetailedServiceException(e.getLocalizedMessage());
		}
	}

	/**
	 * Updates the CloudStreams wrapper service nodes that match the data profile input.<br>
	 * 
	 * @param input The batch input details.
	 * @param backup Indicates whether a copy of the package has to generated before updating.
	 * @param overwrite Indicates whether existing nodes can be overwritten.
	 * @param simulate Indicates whether the update operation has to be simulated.
	 * @param force Indicates whether the update has to be forced if required.
	 * @param nsNameNodeMap Map of NSName and corresponding wrapper service nodes.
	 * @param nsNameTypeMap Map of NSName and corresponding wrapper asset types.
	 * @param nativeWrapperMap Map of Asset Details corresponding to updating native services related to each of the wrapper services (FlowSvcImpl).
	 * @param locale Locale to be used for messages if any.
	 * @param sb Summary builder to collect update counts.
	 * 
	 * @return Collection of Asset result(s) from updating wrapper services.
	 */
	private List<Detail> updateWrapperServices(BatchUpdateExtInput input, boolean backup, boolean overwrite, boolean simulate, boolean force,
			Map<String, FlowSvcImpl> nsNameNodeMap, Map<String, AssetType> nsNameTypeMap, Map<Detail, FlowSvcImpl> nativeWrapperMap, Locale locale, SummaryBuilderExt sb) {

		if (nsNameNodeMap == null || nsNameNodeMap.isEmpty()) {
			cloudServiceLogger.info("0503.0416");
			return null;
		}

		Set<String> nsNames = nsNameNodeMap.keySet();
		cloudServiceLogger.debug("0503.0417", new Object[] { nsNames });

		//filter the nodes based on source folder
		final String sourceFolder = input.getSourceFolder();
		Set<String> filteredNames = new LinkedHashSet<String>();
		for (String name : nsNames) {
			if (name != null && name.startsWith(sourceFolder)) {
				filteredNames.add(name);
			}
		}
		nsNames = filteredNames;
		if (nsNames.isEmpty()) {
			cloudServiceLogger.info("0503.0416");
			return null;
		}
		cloudServiceLogger.debug("0503.0418", new Object[] { nsNames });

		//get flow service node list from filtered names
		List<FlowSvcImpl> filteredFlowServiceNodes = new ArrayList<FlowSvcImpl>();
		for (String nsName : nsNames) {
			filteredFlowServiceNodes.add(nsNameNodeMap.get(nsName));
			AssetType type = nsNameTypeMap.get(nsName);
			sb.addToFiltered(AssetType.Type.WRAPPER_SERVICE, type.getSubType(), nsName);	
		}
		List<FlowSvcImpl> matchedWrapperServiceNodes = new ArrayList<FlowSvcImpl>();
		// The wrappers to update are exactly those paired with a native result. The folder filter
		// above only feeds the filtered counts.
		matchedWrapperServiceNodes.addAll(nativeWrapperMap.values());
		if (matchedWrapperServiceNodes.isEmpty()) {
			cloudServiceLogger.info("0503.0420", new String[] { input.getSourceConnectorID() });
			return null;
		}
		Collection<String> matchedNames = UpdateUtil.getNodeNSNames(matchedWrapperServiceNodes);
		cloudServiceLogger.debug("0503.0419", new Object[] { input.getSourceConnectorID(), matchedNames });
		for (String nsName : matchedNames) {
			AssetType type = nsNameTypeMap.get(nsName);
			sb.addToMatched(AssetType.Type.WRAPPER_SERVICE, type.getSubType(), nsName);											
		}

		//update flow services and prepare corresponding details
		final List<Detail> details = new LinkedList<Detail>();
		for (int i = 0; i < matchedWrapperServiceNodes.size(); i++) {
			FlowSvcImpl wrapperServiceNode = matchedWrapperServiceNodes.get(i);
			// Each native and wrapper pair is taken out of the map as it is used, so no native
			// result is applied twice.
			Detail nativeServiceDetail = getAndRemoveNativeServiceDetail(wrapperServiceNode, nativeWrapperMap);
			Detail detail = updateWrapperService(input, wrapperServiceNode, nativeServiceDetail, backup, overwrite, simulate, force, locale, sb);
			details.add(detail);
		}

		return details;
	}

	/**
	 * Update the wrapper service with the provided details.
	 * 
	 * @param input The batch input details.
	 * @param wrapperServiceNode The flow service node to be updated.
	 * @param nativeServiceDetail Asset results from updating the native/service node related to this wrapper service node.
	 * @param backup Indicates whether a copy of the package has to generated before updating.
	 * @param overwrite Indicates whether existing nodes can be overwritten.
	 * @param simulate Indicates whether the update operation has to be simulated.
	 * @param force Indicates whether the update has to be forced if required.
	 * @param locale Locale to be used for messages if any.
	 * @param sb Summary builder to collect update counts.
	 * 
	 * @return Asset result detail for updating the individual node.
	 */
	private Detail updateWrapperService(BatchUpdateExtInput input, FlowSvcImpl wrapperServiceNode, Detail nativeServiceDetail, boolean backup, boolean overwrite, boolean simulate, boolean force, Locale locale, SummaryBuilderExt sb) {
		String sourceFolder = input.getSourceFolder();
		String targetFolder = input.getTargetFolder();
		NSName sourceNSName = wrapperServiceNode.getNSName();
		NSName targetNSName = getTargetNSName(sourceNSName, sourceFolder, targetFolder);

		//initialize the result
		String name = sourceNSName.getNodeName().toString();		
		AssetType assetType = null;
		Status status = Status.UNKNOWN;
		String message = null;

		boolean success = false;
		try {
			// Without a native result the wrapper gets no asset type and stays UNKNOWN.
			if (nativeServiceDetail != null) {
				String subType = nativeServiceDetail.getAssetType().getSubType();
				assetType = getAssetType(wrapperServiceNode, subType);
				Status nativeStatus = nativeServiceDetail.getAssetStatus();
				// A wrapper is regenerated only when its native service succeeded or was skipped.
				// A native ERROR marks the wrapper as ERROR, with a message naming the native
				// service.
				if (nativeStatus == Status.SUCCESS || nativeStatus == Status.SKIPPED) {
					// Simulation only checks the target for an existing node. It runs no callbacks
					// and does not regenerate anything.
					if (simulate) {
						status = Status.SUCCESS;
						success = true;
						
						// check if target node already exists
						if (Namespace.current().nodeExists(targetNSName) && !overwrite) {							
							status = Status.SKIPPED;
							message = CLOUDSERVICE_LOG_RES.newMessage("0503.0508").getMessage(locale);
							cloudServiceLogger.info("0503.0508");
						}																	
					} else {
						String nativeTargetNSName = nativeServiceDetail.getTargetNSName();
						// The native service is looked up under its target name, so regeneration
						// uses the node that may have been moved or overwritten.
						NSNode nativeServiceNode = Namespace.current().getNode(NSName.create(nativeTargetNSName));

						// If the native target is not a CloudStreams service node, nothing is
						// done. The detail stays UNKNOWN with no message.
						if (nativeServiceNode instanceof CloudstreamServiceNode) {
							//execute pre-update callback
							executePreUpdateCallback(input, wrapperServiceNode, assetType, sourceNSName, targetNSName, backup, overwrite, simulate, force);
							
							if (Namespace.current().nodeExists(targetNSName) && !overwrite) {								
								success = true;
								status = Status.SKIPPED;
								message = CLOUDSERVICE_LOG_RES.newMessage("0503.0508").getMessage(locale);
								cloudServiceLogger.info("0503.0508");
								
								//execute post-update callback
								NSNode nsNode = Namespace.current().getNode(targetNSName);
								executePostUpdateCallback(input, nsNode, assetType, sourceNSName, targetNSName, status, null, backup, overwrite, simulate, force);							
							} else {
								Exception exception = null;
								try {
									success = updateWrapperService(wrapperServiceNode, (CloudstreamServiceNode) nativeServiceNode, 
											sourceFolder, targetFolder, input.isRetainSource(), simulate, force, locale);
								} catch (Exception e) {
									exception = e;
								}
								
								status = success ? Status.SUCCESS : Status.ERROR;
								
								//execute post-update callback
								NSNode nsNode = Namespace.current().getNode(targetNSName);
								executePostUpdateCallback(input, nsNode, assetType, sourceNSName, targetNSName, status, exception, backup, overwrite, simulate, force);							

								if (exception != null) {
									throw exception;
								}
							}
						}
					}						
				} else {
					String cloudServiceName = nativeServiceDetail.getSourceNSName();
					status = Status.ERROR;
					String cscode = null;
					if (simulate) {
						cscode = !force ? "0503.0426" : "0503.0425";
					} else {
						cscode = !force ? "0503.0428" : "0503.0427";
					}
					message = CLOUDSERVICE_LOG_RES.newMessage(cscode, new String[] { cloudServiceName }).getMessage(locale);
					cloudServiceLogger.info(cscode, new String[] { cloudServiceName });
				}
			}
		} catch(Exception e) {
			status = Status.ERROR;
			cloudServiceLogger.logString(DEBUG, "", e);
			message = e.getLocalizedMessage();
			if (message == null) {
				message = CLOUDSERVICE_LOG_RES.newMessage("0503.0429").getMessage(locale);
				cloudServiceLogger.error("0503.0429");
			}
		}

		// Skipped wrappers are counted as updated, the same as services.
		if (success) {
			sb.incrementWrapperServiceCount();
			if (message == null) {
				String cscode = null;
				if (simulate) {
					cscode = !force ? "0503.0422" : "0503.0421";
				} else {
					cscode = !force ? "0503.0424" : "0503.0423";
				}
				message = CLOUDSERVICE_LOG_RES.newMessage(cscode).getMessage(locale);
				cloudServiceLogger.info(cscode);
			}
		}

		return new Detail(name, sourceNSName.getFullName(), targetNSName.getFullName(), assetType, status, message);
	}

	/**
	 * Update the flow (wrapper) service node with the provided details.
	 * 
	 * @param wrapperServiceNode The flow service node to be updated.
	 * @param csServiceNode The cloudstreams service node related to this flow service node.
	 * @param sourceFolder The source folder under which the CloudStreams node is placed.
	 * @param targetFolder The target folder to which the CloudStreams node is to be placed.
	 * @param retainSource Indicates whether the source node has to be retained.
	 * @param simulate Indicates whether the update operation has to be simulated.
	 * @param force Indicates whether the update has to be forced if required.
	 * @param locale The locale to be used for error/diagnostic messages.
	 * 
	 * @return true if update is successful
	 * @throws DetailedServiceException on error
	 */
	private boolean updateWrapperService(FlowSvcImpl wrapperServiceNode, CloudstreamServiceNode csServiceNode, String sourceFolder, String targetFolder, boolean retainSource, boolean simulate, boolean force, Locale locale) 
			throws DetailedServiceException {

		try {
			// Missing nodes count as a plain failure rather than an exception.
			if (wrapperServiceNode == null || csServiceNode == null) {
				return false;
			}

			// if simulating then no need to update flow wrapper service
			if (simulate) {
				// Simulation reports success without checking anything beyond the null guard.
				return true;
			}

			String nodeName = wrapperServiceNode.getNSName().getFullName();			
			cloudServiceLogger.info("0503.0430", new String[] { nodeName });

			// delete node if needed
			if (!retainSource) {
				// Unless the source is retained, the old wrapper is removed before the handler
				// service creates a new one.
				Namespace.current().deleteNode(wrapperServiceNode);
			}

			// Service has to be regenerated
			ServiceMetadata smd = new ServiceMetadata(csServiceNode);
			ServiceNodeModel serviceNodeModel = smd.getServiceNodeModel();

			// create input idata for handleConnectorInteraction input (service)
			IDataMap input = new IDataMap();
			input.put("cloudConnectorServiceName", smd.getServiceNodeName());
			input.put("serviceName", smd.getServiceName());
			input.put("interactionName", smd.getInteractionName());
			input.put("virtualServiceName", smd.getVirtualServiceName());
			input.put("connectorID", smd.getConnectorID());
			input.put("defaultConnectionName", smd.getConnectionAlias());

			if (serviceNodeModel.getBusinessObject() != null) {
				input.put("businessObject", serviceNodeModel.getBusinessObject().getIData());
			}
			if (serviceNodeModel.getCustomInputDocTypes() != null) {
				input.put("inputTypes", serviceNodeModel.getCustomInputDocTypes());
			}
			if (serviceNodeModel.getCustomOutputDocTypes() != null) {
				input.put("outputTypes", serviceNodeModel.getCustomOutputDocTypes());
			}
			input.put("metadata", smd.getInteractionMetadata().toIData());

			// invoke handleConnectorInteraction service (soap or restful) to generate the new wrapper service
			if (csServiceNode instanceof CloudstreamSOAPServiceNode) {
				UpdateUtil.invokeService(NSName.create("pub.cloudstreams.ext.service.soap.handler:handleConnectorInteraction"), input.getIData());				
			} else if (csServiceNode instanceof CloudstreamRESTServiceNode) {
				UpdateUtil.invokeService(NSName.create("pub.cloudstreams.ext.service.restful.handler:handleConnectorInteraction"), input.getIData());
			}

			return true;
		} catch(Exception e) {
			throw new DetailedServiceException(e.getLocalizedMessage());
		}
	}

	/**
	 * Gets the corresponding native service name of the given Flow (wrapper) service node.
	 * 
	 * @param wrapperServiceNode The flow (wrapper) service node.
	 * @return Corresponding native (cloudstreams) service node name. Null if none.
	 */
	private String getNativeServiceName(FlowSvcImpl wrapperServiceNode) {
		if (wrapperServiceNode != null) {
			String interfaceName = wrapperServiceNode.getNSName().getInterfaceName().toString();
			if (interfaceName != null) {
				int index = interfaceName.lastIndexOf(".");
				if (index != -1) {
					// Turns the wrapper's interface name back into a native service name by making
					// the last dot a colon. For example "a.b.svc" becomes "a.b:svc". A trailing
					// dot is dropped with no colon added, so "a.b." becomes "a.b". A name with no
					// dot is returned unchanged.
					interfaceName = interfaceName.substring(0, index) + (index != (interfaceName.length() - 1) ? ":" + interfaceName.substring(index + 1) : "");
				}
				return interfaceName;
			}
		}
		return null;
	}

	/**
	 * Gets the corresponding FlowSvcImpl wrapper service node name of the given CloudStreams (native) service node.
	 * 
	 * @param csServiceNode The cloudstreams service node.
	 * @return Corresponding wrapper service node name.
	 */
	private String getWrapperServiceName(CloudstreamServiceNode csServiceNode) {
		if (csServiceNode != null) {
			String fullName = csServiceNode.getNSName().getFullName();
			// This is the inverse of getNativeServiceName. The native full name, with every colon
			// turned into a dot, becomes the wrapper's folder, and the node name is reused. For
			// example "a.b:svc" becomes "a.b.svc:svc". The wrapper lookup in updateServices
			// depends on both methods keeping this convention.
			fullName = fullName.replaceAll(":", ".");
			return fullName + ":" + csServiceNode.getNSName().getNodeName();
		}
		return null;
	}

	/**
	 * Retrieves the native service detail corresponding to given wrapper service node and removes that pair from the map.
	 * 
	 * @param wrapperServiceNode The wrapper service node being updated.
	 * @param nativeWrapperMap The map that has the native service details and related flow service nodes.
	 * 
	 * @return The native service detail present in the map against given wrapper service node, otherwise null.
	 */
	private Detail getAndRemoveNativeServiceDetail(FlowSvcImpl wrapperServiceNode, Map<Detail, FlowSvcImpl> nativeWrapperMap) {
		Detail detail = null;

		if (wrapperServiceNode != null && nativeWrapperMap != null && !nativeWrapperMap.isEmpty()) {
			for (Detail nativeDetail : nativeWrapperMap.keySet()) {
				if (nativeDetail == null) {
					continue;
				}
				FlowSvcImpl wrapperService = nativeWrapperMap.get(nativeDetail);
				if (wrapperService != null && wrapperService.getNSName().getFullName().equals(wrapperServiceNode.getNSName().getFullName())) {
					detail = nativeDetail;
					break;
				}
			}

			if (detail != null) {
				nativeWrapperMap.remove(detail);
			}
		}

		return detail;
	}
	
	/**
	 * Executes the pre-update callback provided in the input.<br>
	 * 
	 * @param input The input details.
	 * @param node The asset node to be updated.
	 * @param assetType The asset type.
	 * @param sourceNSName The source namespace name of the node.
	 * @param targetNSName The target namespace name.
	 * @param backup Indicates whether a copy of the package has to generated before updating.
	 * @param overwrite Indicates whether existing nodes can be overwritten.
	 * @param simulate Indicates whether the update operation has to be simulated.
	 * @param force Indicates whether the update has to be forced if required.
	 *  
	 * @throws Exception on error
	 */
	private void executePreUpdateCallback(BatchUpdateExtInput input, NSNode node, AssetType assetType, NSName sourceNSName, NSName targetNSName, boolean backup, boolean overwrite, boolean simulate, boolean force) 
			throws Exception {
	
		String preUpdateCallback = input.getPreUpdateCallback();
		
		// The pre-update callback always receives UNKNOWN and no exception. An exception it throws
		// stops that asset before anything is changed.
		executeCallback(preUpdateCallback, node, assetType, sourceNSName, targetNSName, Status.UNKNOWN, null, backup,  overwrite, simulate, force);
	} 
	
	/**
	 * Executes the post-update callback provided in the input.<br>
	 * 
	 * @param input The input details.
	 * @param node The asset node being updated.
	 * @param assetType The asset type.
	 * @param sourceNSName The source namespace name of the node.
	 * @param targetNSName The target namespace name.
	 * @param status The resulting status of the update operation.
	 * @param exception Exception occurred while updating the asset.
	 * @param overwrite Indicates whether existing nodes can be overwritten.
	 * @param backup Indicates whether a copy of the package has to generated before updating.
	 * @param simulate Indicates whether the update operation has to be simulated.
	 * @param force Indicates whether the update has to be forced if required.
	 * 
	 * @throws Exception on error
	 */
	private void executePostUpdateCallback(BatchUpdateExtInput input, NSNode node, AssetType assetType, NSName sourceNSName, NSName targetNSName, Status status, Exception exception, boolean backup, boolean overwrite, boolean simulate, boolean force) 
			throws Exception {
		
		
		String postUpdateCallback = input.getPostUpdateCallback();
		
		executeCallback(postUpdateCallback, node, assetType, sourceNSName, targetNSName, status, exception, backup,  overwrite, simulate, force);
	}
	
	/**
	 * Executes a given callback if provided.<br>
	 * 
	 * @param updateCallback The service namespace path of the callback.
	 * @param node The asset node being updated.
	 * @param assetType The asset type.
	 * @param sourceNSName The source namespace name of the node.
	 * @param targetNSName The target namespace name.
	 * @param status The resulting status of the update operation.
	 * @param exception Exception occurred while updating the asset.
	 * @param backup Indicates whether a copy of the package has to generated before updating.
	 * @param overwrite Indicates whether existing nodes can be overwritten.
	 * @param simulate Indicates whether the update operation has to be simulated.
	 * @param force Indicates whether the update has to be forced if required.
	 * @throws Exception on error
	 */
	private void executeCallback(String updateCallback, NSNode node, AssetType assetType, NSName sourceNSName, NSName targetNSName, Status status, Exception exception, boolean backup, boolean overwrite, boolean simulate, boolean force) 
			throws Exception {
			
		// A blank callback name means no callback. A failing callback propagates to the caller,
		// which marks that asset as ERROR.
		if (!StringUtil.isNullEmptyOrBlankString(updateCallback)) {
			AssetRuntimeData runtimeData = new AssetRuntimeData(node, assetType, sourceNSName, targetNSName, status, exception, backup,  overwrite, simulate, force);
			UpdateUtil.invokeService(NSName.create(updateCallback), runtimeData.getIData());			
		}
	}
	
	/**
	 * Generates the target namespace name from the given the source namespace name.
	 * 
	 * @param sourceNSName The source namespace name.
	 * @param sourceFolder The source folder name.
	 * @param targetFolder The target folder name.
	 * @return The corresponding target namespace name. The source namespace name if any input is null. 
	 */
	private NSName getTargetNSName(NSName sourceNSName, String sourceFolder, String targetFolder) {
		// With any null argument the source name itself is the target. A node in that case always
		// finds itself as an existing target.
		if (sourceNSName == null || sourceFolder == null || targetFolder == null) {
			return sourceNSName;
		}
		// The target name is the source full name with the leading source folder text swapped for
		// the target folder. For example "src.x:conn" with source "src" and target "dst" becomes
		// "dst.x:conn".
		String fullName = sourceNSName.getFullName();
		String targetFullName = fullName.startsWith(sourceFolder) ? targetFolder + fullName.substring(sourceFolder.length()) : fullName;
		
		return NSName.create(targetFullName);
	}

	/**
	 * Given a new and an old provider with connector details, validates the provided details for updating a connector ID on the service.
	 * 
	 * @param newProviderName The new provider Name to be used.
	 * @param newConnectorID The new connector ID to be used.
	 * @param oldProviderName The old provider Name to be used.
	 * @param oldConnectorID The old connector ID to be used.
	 * @param locale The locale to use for messages. 
	 */
	private void validateConnector(String newProviderName, String newConnectorID, String oldProviderName, String oldConnectorID, Locale locale) 
			throws DetailedServiceException {

		// A connector change is accepted only within the same provider name, compared ignoring
		// case, and the same connector type. Every failure, including lookup errors, is rethrown
		// with only its message.
		try {
			// get the old connector details
			ConnectorInfo oldCI = csProviderManager.getConnectorInfo(oldProviderName, oldConnectorID);	

			// get the new connector details
			ConnectorInfo newCI = csProviderManager.getConnectorInfo(newProviderName, newConnectorID);

			if (oldCI == null || newCI == null || oldCI != newCI) {
				if (!oldProviderName.equalsIgnoreCase(newProviderName) || !oldCI.getConnectorType().equals(newCI.getConnectorType())) {
					String message = CLOUDSERVICE_LOG_RES.newMessage("0503.0432", new String[] { newConnectorID, oldConnectorID }).getMessage(locale);
					throw new DetailedServiceException(message);
				}
			}
		} catch(Exception e) {
			throw new DetailedServiceException(e.getMessage());
		}
	}
	
	/**
	 * Given a virtual service name, provider name and connector id checks if the provided virtual service is valid for the connector.
	 * 
	 * @param newVirtualServiceName The virtual service name to be validated. 
	 * @param providerName The provider name.
	 * @param connectorID The connector id.
	 * @param locale The locale to use for messages. 
	 */
	private void validateVirtualService(String newVirtualServiceName, String providerName, String connectorID, Locale locale) 
			throws DetailedServiceException {

		try {
			// get the connector details
			ConnectorInfo connectorInfo = csProviderManager.getConnectorInfo(providerName, connectorID);	
			List<String> virtualServices = ServiceUtils.getVirtualServices(connectorInfo.getConnectorType());
			// The name must appear in the connector type's list of virtual services.
			if (!virtualServices.contains(newVirtualServiceName)) {
				String message = CLOUDSERVICE_LOG_RES.newMessage("0503.0276", new String[] { newVirtualServiceName, connectorID }).getMessage(locale);
				throw new DetailedServiceException(message);
			}
		} catch(Exception e) {
			throw new DetailedServiceException(e.getMessage());
		}
	}	
	
	/**
	 * Validates update input containing old and new connector IDs with regards to custom service nodes.<br>
	 * Fails if the connectors differ and either the old or the new service is a custom connector service.<br>
	 * 
	 * @param delta Contains all the details related to update - old and new connector IDs and interactions.
	 * 
	 * @throws DetailedServiceException on error.
	 */
	private void validateCustomService(UpdateDelta delta) 
			throws DetailedServiceException {

		String serviceName = delta.getServiceNodeModel().getServiceName();
		String interactionName = delta.getServiceNodeModel().getInteractionName();

		// check that connectors are different
		if (delta.areConnectorsDifferent()) {
			String oldConnectorID = delta.getOldConnectorID();
			String newConnectorID = delta.getNewConnectorID();

			boolean oldIsCustom = CloudstreamNodeUtil.isCustomConnectorService(oldConnectorID, serviceName, interactionName);
			boolean newIsCustom = CloudstreamNodeUtil.isCustomConnectorService(newConnectorID, serviceName, interactionName);

			// Any connector change involving a custom connector service on either side is
			// rejected. Only a change where neither side is custom passes.
			if (oldIsCustom && !newIsCustom) {
				// custom service to move to generated service, issue error 
				String message = CLOUDSERVICE_LOG_RES.newMessage("0503.0360", new String[] { delta.getNodeName(), serviceName, interactionName, newConnectorID }).getMessage(delta.getLocale());
				throw new DetailedServiceException(message);
			} else if (!oldIsCustom && newIsCustom) {
				// generated to custom service, issue error
				String message = CLOUDSERVICE_LOG_RES.newMessage("0503.0361", new String[] { delta.getNodeName(), serviceName, interactionName, newConnectorID }).getMessage(delta.getLocale());
				throw new DetailedServiceException(message);	
			} else if (oldIsCustom && newIsCustom) {
				// different custom services, not logical, so error
				String message = CLOUDSERVICE_LOG_RES.newMessage("0503.0362", new String[] { delta.getNodeName(), serviceName, interactionName, oldConnectorID, newConnectorID }).getMessage(delta.getLocale());
				throw new DetailedServiceException(message);	
			}
		}
	}
	
	/**
	 * Gets the corresponding AssetType of a CloudStreams connection node.
	 * The subtype is the connector type of the node's connector.
	 * @param csConnectionNode The connection node.  
	 * @return Corresponding AssetType.
	 */
	private AssetType getAssetType(CloudstreamConnectionDataNode csConnectionNode) {
		String name = csConnectionNode.getNodeTypeObj().getType();
		String connectorID = csConnectionNode.getConnectorID();
		ConnectorResourceType connectorResource = csProviderManager.getConnectorResourceType(connectorID);
		// The subtype comes from the connector registered for the node's connector ID, so that
		// connector must be known to the provider manager.
		String subType = connectorResource.getConnectorInfo().getConnectorType();
		
		return new AssetType(name, subType);
	}
	
	/**
	 * Gets the corresponding AssetType of a CloudStreams service node.
	 * @param csServiceNode The service node.  
	 * @return Corresponding AssetType.
	 */
	private AssetType getAssetType(CloudstreamServiceNode csServiceNode) {
		String name = csServiceNode.getServiceType().getType();
		String subType = csServiceNode.getServiceType().getSubtype();
		
		return new AssetType(name, subType);
	}
	
	/**
	 * Gets the corresponding AssetType of a CloudStreams wrapper service node with a given subType.
	 * The subtype is available from related native service; the flow service subtype is used if it is null.
	 * @param wrapperServiceNode The wrapper service node. 
	 * @param subType The asset subType. 
	 * @return Corresponding AssetType.
	 */
	private AssetType getAssetType(FlowSvcImpl wrapperServiceNode, String subType) {
		String name = wrapperServiceNode.getServiceType().getType();
		String flowSubType = wrapperServiceNode.getServiceType().getSubtype();
		
		// The native service's subtype takes precedence, so a wrapper is classed with its native
		// service.
		return new AssetType(name, ((subType != null) ? subType : flowSubType));
	}
}
