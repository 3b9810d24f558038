/*
 * Applies a new connection alias and/or virtual service name to an existing cloud service node and
 * saves the result. The UpdateInput entry point sanitizes the input, looks up the node and passes
 * a two-key map to the core update method, turning any Exception into a failed UpdateOutput. The
 * core method validates the node and the requested values and snapshots the node values. When the
 * connector ID changes, it resolves the matching service type and interaction on the new
 * connector. It then builds one UpdateDelta that a fixed sequence of updaters share, all mutating
 * the same ServiceNodeModel. Finally it compares the model before and after, together with the
 * results of the signature updaters, to decide whether to write node.ndf, restore the snapshot for
 * a simulation, or fail.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.SOAPServiceNodeModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.common.model.ServiceMetadata;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.ns.CloudstreamNodeUtil;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.update.model.UpdateInput;
import com.zallador.cloudstreams.update.model.UpdateOutput;
import com.zallador.cloudstreams.update.sanitize.UpdateInputSanitizer;
import com.zallador.cloudstreams.update.util.UpdateUtil;
import com.zallador.cloudstreams.util.ServiceUtils;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServiceUpdater {

	/**
	 * Returns an UpdateOutput carrying a message instead of throwing for any Exception, so success
	 * stays false whenever the sanitizer, the node lookup, the cast or the core update fails.
	 */
	static UpdateOutput update(UpdateInput input) {

		boolean success = false;
		String errorMessage = null;
		// The locale is read before the try so that even the null-input message can be localized.
		Locale locale = InvokeState.getCurrentLocale();

		try {

			// Null Value Check
			if (input == null) {
				throw new NullPointerException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0313").getMessage(locale));
			}

			//Sanitize Input
			UpdateInputSanitizer.sanitize(input);
			String cloudServiceName = input.getCloudServiceName();
			String connectionAlias = input.getConnectionAlias();
			String virtualServiceName = input.getVirtualServiceName();

			NSNode nsNode = Namespace.current().getNode(cloudServiceName.trim());

			// A node of another type makes this cast fail with ClassCastException, which the catch
			// below reports. A missing node yields null, which the core update rejects with
			// message 0503.0234.
			CloudstreamServiceNode csServiceNode = (CloudstreamServiceNode) nsNode;

			// These two keys are the only ones the core method reads. A null or blank value means
			// that setting is left unchanged rather than cleared.
			Map<String, Serializable> updatedValues = new HashMap<String, Serializable>();
			updatedValues.put("connectionAlias", connectionAlias);
			updatedValues.put("virtualServiceName", virtualServiceName);

			// The two calls differ only in varSub. With varSub true, an update that changes
			// nothing still reports success instead of throwing 0503.0274.
			if (input.isVarSub()) {
				success = update(csServiceNode, updatedValues, input.isSimulate(), input.isForce(), locale, input.isVarSub());
			} else {
				success = update(csServiceNode, updatedValues, input.isSimulate(), input.isForce(), locale);
			}
		} catch (Exception e) {

			// The localized message becomes the output's error text. The log entry names the
			// service when it is known and falls back to a generic message otherwise.
			errorMessage = e.getLocalizedMessage();

			if ((input != null) && (input.getCloudServiceName() != null)) {
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0314", new String[] { input.getCloudServiceName(), errorMessage });
			} else {
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0315", new String[] { errorMessage });
			}

			// The full stack trace is only written at DEBUG level.
			ICloudStreamsLogger.cloudServiceLogger.logString(WmJournalLogger.DEBUG, "", e);
		}

		// Build UpdateOutput
		UpdateOutput output = new UpdateOutput(success, errorMessage);
		return output;
	}

	/**
	 * Delegates with varSub false, so a request that changes nothing is treated as an error.
	 */
	static boolean update(CloudstreamServiceNode csServiceNode, Map<String, Serializable> updatedValues, boolean simulate, boolean force, Locale locale) throws DetailedServiceException {
		return update(csServiceNode, updatedValues, simulate, force, locale, false);
	}

	/**
	 * Returns false only when updatedValues is null or empty. It returns true after saving, after
	 * a simulation that found changes, or for a no-op varSub call, and throws
	 * DetailedServiceException in every other failing case.
	 */
	static boolean update(CloudstreamServiceNode csServiceNode, Map<String, Serializable> updatedValues, boolean simulate, boolean force, Locale locale, boolean varSub) throws DetailedServiceException {

		if (csServiceNode == null) {
			throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0234", new String[] { "csServiceNode" }).getMessage(locale));
		}

		String nodeName = csServiceNode.getNSName().getFullName();
		ICloudStreamsLogger.cloudServiceLogger.info("0503.0337", new String[] { nodeName });

		// check for complete service node
		if (!UpdateUtil.isCompleteCloudServiceNode(csServiceNode)) {
			throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0359", new String[] { nodeName }).getMessage(locale));
		}

		if ((updatedValues == null) || updatedValues.isEmpty()) {
			ICloudStreamsLogger.cloudServiceLogger.warn("0503.0270", new String[] { nodeName });
			return false;
		}

		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0271", new Object[] { updatedValues });

		ServiceMetadata metadata = null;

		try {
			// Provider name, connector ID, alias, service type, interaction and the node model are
			// all read from this metadata, and any failure to build it is rewrapped with only its
			// message.
			metadata = new ServiceMetadata(csServiceNode);
		} catch (Exception e) {
			throw new DetailedServiceException(e.getLocalizedMessage());
		}

		// check for migration
		if (MigrationAspect.needsMigration(csServiceNode, true)) {
			throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0334", new String[] { nodeName }).getMessage(locale));
		}

		// update connectionAlias and virtualServiceName
		// depending on what is provided in input
		String oldProviderName = metadata.getProviderName();
		String oldConnectorID = metadata.getConnectorID();
		String oldConnectionAlias = metadata.getConnectionAlias();

		boolean updateConnection = false;
		String newConnectionAlias = null;
		String newConnectorID = null;
		String newProviderName = null;

		// A value that is not a String is rejected with 0503.0272. A blank String leaves
		// updateConnection false, so the current alias and connector stay in place.
		Serializable ca = updatedValues.get("connectionAlias");
		if (ca != null) {
			if (ca instanceof String) {
				newConnectionAlias = (String) ca;

				if (!StringUtil.isNullEmptyOrBlankString(newConnectionAlias)) {
					newConnectionAlias = newConnectionAlias.trim();

					// get CloudstreamConnectionDataNode
					try {
						// The new alias decides the provider and connector; any lookup failure is
						// rewrapped with its message only.
						CloudstreamConnectionDataNode newConnectionNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(newConnectionAlias);

						// get the new provider name and new connector ID
						newProviderName = newConnectionNode.getProviderName();
						newConnectorID = newConnectionNode.getConnectorID();
					} catch (Exception e) {
						throw new DetailedServiceException(e.getMessage());
					}

					// Compares the new connection with the old one; it throws if the switch is not
					// allowed, before anything is modified.
					Updater.validateConnection(newConnectionAlias, newProviderName, newConnectorID, oldConnectionAlias, oldProviderName, oldConnectorID, locale);

					updateConnection = true;
				}
			} else {
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0272", new String[] { "connectionAlias", "String" }).getMessage(locale));
			}
		}

		boolean updateVirtualService = false;
		String newVirtualServiceName = null;
		// The virtual service is checked against the connector that will be in effect. For
		// example, if the alias moves the service to connector B, the name must appear in B's
		// list; otherwise it is checked against the current connector.
		Serializable vsn = updatedValues.get("virtualServiceName");
		if (vsn != null) {
			if (vsn instanceof String) {
				newVirtualServiceName = (String) vsn;
				if (!StringUtil.isNullEmptyOrBlankString(newVirtualServiceName)) {
					newVirtualServiceName = newVirtualServiceName.trim();

					// validate
					if (updateConnection) {
						validateVirtualService(newVirtualServiceName, newProviderName, newConnectorID, locale);
					} else {
						validateVirtualService(newVirtualServiceName, oldProviderName, oldConnectorID, locale);
					}

					updateVirtualService = true;
				}
			} else {
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0272", new String[] { "virtualServiceName", "String" }).getMessage(locale));
			}
		}

		// Declared outside the try so that the catch can restore it. It stays null only if the
		// clone itself fails, and then nothing is restored.
		IData oldServiceNodeData = null;
		try {
			// save old values; will be required for roll back
			oldServiceNodeData = IDataUtil.deepClone(csServiceNode.getNodeValues());
			ServiceNodeModel serviceNodeModel = metadata.getServiceNodeModel();
			// A second snapshot, of the model only, used solely for the before/after comparison
			// further down.
			IData oldServiceNodeModelData = IDataUtil.deepClone(serviceNodeModel.getModelIData());

			InteractionMetadata oldInteractionMetadata = metadata.getInteractionMetadata();
			InteractionMetadata newInteractionMetadata = null;

			ServiceType oldServiceType = metadata.getServiceType();
			ServiceType newServiceType = null;

			CloudstreamsInteraction oldServiceInteraction = metadata.getServiceInteraction();
			CloudstreamsInteraction newServiceInteraction = null;

			// New interaction metadata, service type and interaction are looked up only when the
			// connector ID really changes. Switching to an alias on the same connector reuses the
			// old objects, so the delta's old and new sides are identical.
			if (updateConnection && !oldConnectorID.equals(newConnectorID)) {

				String oldServiceName = metadata.getServiceName();
				String oldInteractionName = metadata.getInteractionName();
				String oldServiceSubType = metadata.getServiceSubType();

				// get new InteractionModel
				newInteractionMetadata = UpdateUtil.getInteractionMetadata(newProviderName, newConnectorID, oldServiceName, oldInteractionName, oldServiceSubType, newConnectionAlias, null);

				// get new ServiceType
				CloudStreamsConnectorType newConnectorType = Updater.csProviderManager.getConnectorModel(newProviderName, newConnectorID);

				// The service must exist under the same name on the new connector, otherwise the
				// update stops with 0503.0340.
				newServiceType = CloudstreamModelAccessor.getService(newConnectorType, oldServiceName);
				if (newServiceType == null) {
					String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0340", new String[] { oldServiceName, newConnectorID }).getMessage(locale);
					throw new Exception(s);
				}

				// get new CloudstreamsInteraction
				Collection<CloudstreamsInteraction> serviceInteractions = newServiceType.getServiceInteractions();
				if (serviceInteractions == null || serviceInteractions.isEmpty()) {
					String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0282", new String[] { oldServiceName, newConnectorID, newProviderName }).getMessage(locale);
					throw new Exception(s);
				}

				// iterate over all interactions
				for (CloudstreamsInteraction si : serviceInteractions) {

					if (si == null) {
						continue;
					}

					// compare the interaction name with interactionName
					if (oldInteractionName.equals(si.getName())) {
						newServiceInteraction = si;
						break;
					}
				}

				if (newServiceInteraction == null) {
					String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0283", new String[] { oldInteractionName, oldServiceSubType, oldServiceName, newConnectorID, newProviderName }).getMessage();
					throw new Exception(s);
				}
			} else {
				newInteractionMetadata = oldInteractionMetadata;
				newServiceType = oldServiceType;
				newServiceInteraction = oldServiceInteraction;
			}

			// Derived from the old and new service types; updaters that read the delta compare
			// these two paths to decide whether document type references must be rewritten.
			String oldDocTypeNSPath = UpdateUtil.getDocTypeNSPath(oldServiceType);
			String newDocTypeNSPath = UpdateUtil.getDocTypeNSPath(newServiceType);

			// create an UpdateDelta object
			UpdateDelta delta = new UpdateDelta(metadata.getServiceNodeName(), serviceNodeModel, oldInteractionMetadata, newInteractionMetadata, oldServiceInteraction, newServiceInteraction,
					oldDocTypeNSPath, newDocTypeNSPath, oldConnectorID, newConnectorID, simulate, force, locale);

			// Runs before the model is touched, so a blocked connector change leaves the node
			// unchanged.
			validateCustomService(delta);

			// update
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0284");
			// From here on, the shared serviceNodeModel is changed in place. Every updater below
			// receives the same delta, and through it the same model, in this fixed order.
			if (updateConnection) {
				serviceNodeModel.setDefaultConnectionName(newConnectionAlias);
				serviceNodeModel.setConnectorID(newConnectorID);
			}

			if (updateVirtualService) {
				serviceNodeModel.setVirtualServiceName(newVirtualServiceName);
			}

			// update header parameters
			CustomHeaderUpdater chu = new CustomHeaderUpdater(delta);
			chu.update();

			// update document types
			CustomDocTypeUpdater cdtu = new CustomDocTypeUpdater(delta);
			cdtu.update();

			// update parameters
			CustomParameterUpdater cpu = new CustomParameterUpdater(delta);
			cpu.update();

			//Update parts
			CustomPartUpdater cpcu = new CustomPartUpdater(delta);
			cpcu.update();

			//Update connection metadata
			CustomConnectionUpdater ccu = new CustomConnectionUpdater(delta);
			ccu.update();

			//Update BusinessObject
			BusinessObjectUpdater bou = new BusinessObjectUpdater(delta);
			bou.update();

			//Update SOAP OperationType
			//Following code section makes sense only if old nodeModel is SOAPServiceNodeModel
			if ((serviceNodeModel instanceof SOAPServiceNodeModel) && (newServiceInteraction instanceof SOAPOperationType)) {
				SOAPOperationUpdater sou = new SOAPOperationUpdater(delta);
				sou.update();
			}

			//Update REST resourceType
			if ((serviceNodeModel instanceof RESTServiceNodeModel) && (newServiceInteraction instanceof RESTResourceType)) {
				RESTResourceUpdater rru = new RESTResourceUpdater(delta);
				rru.update();
			}

			//Check if any changes have been done so far to nodeModel
			IData newServiceNodeModelData = serviceNodeModel.getModelIData();
			// Deep comparison against the earlier snapshot. The result tells both signature
			// updaters whether the model changed.
			boolean updateServiceNodeModel = !IDataUtil.equals(oldServiceNodeModelData, newServiceNodeModelData);

			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0287");

			// update signatures
			boolean updateSignature = false;
			boolean updateNativeSignature = false;

			// Both signature updaters always run, and each returns whether it changed its
			// signature.
			SignatureUpdater su = new SignatureUpdater(csServiceNode, delta, updateServiceNodeModel);
			updateSignature = su.update();

			NativeSignatureUpdater nsu = new NativeSignatureUpdater(csServiceNode, delta, updateServiceNodeModel);
			updateNativeSignature = nsu.update();

			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0289");

			// ok at this point, check if the node values have changed
			if (updateServiceNodeModel || updateSignature || updateNativeSignature) {
				// any of the above updates returned true, update the service

				if (simulate) {
					//simulate then rollback any modifications
					ICloudStreamsLogger.cloudServiceLogger.debug("0503.0341");

					if (oldServiceNodeData != null) {
						csServiceNode.setNodeValues(Values.use(oldServiceNodeData));
					}

					return true;
				}

				String packageName = csServiceNode.getPackageName();

				// The node values are first written to node.ndf in the package store, and the node
				// is then put back into the current namespace.
				PackageManager.getPackage(packageName).getStore().addToNode(csServiceNode.getNSName(), "node.ndf", csServiceNode.getNodeValues());
				Namespace.current().putNode(csServiceNode);
				ICloudStreamsLogger.cloudServiceLogger.info("0503.0273", new String[] { metadata.getServiceNodeName(), packageName });
				return true;

			}

			// no updates; fail unless this is a variable substitution
			if (varSub == false) {
				ICloudStreamsLogger.cloudServiceLogger.info("0503.0342", new String[] { metadata.getServiceNodeName() });
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0274", new String[] { metadata.getServiceNodeName() }).getMessage(locale));
			}

			return true;

		} catch (Exception e) {
			// roll back old values before throwing an exception
			if (oldServiceNodeData != null) {
				csServiceNode.setNodeValues(Values.use(oldServiceNodeData));
			}

			throw new DetailedServiceException(e.getLocalizedMessage());
		}

	}

	/**
	 * Uses an exact, case-sensitive List.contains match against the connector type's virtual
	 * services. Every failure, including a name that is not found, is rethrown with its message
	 * only.
	 */
	private static void validateVirtualService(String newVirtualServiceName, String providerName, String connectorID, Locale locale) throws DetailedServiceException {
		try {

			ConnectorInfo connectorInfo = Updater.csProviderManager.getConnectorInfo(providerName, connectorID);

			List<String> virtualServices = ServiceUtils.getVirtualServices(connectorInfo.getConnectorType());
			if (!virtualServices.contains(newVirtualServiceName)) {
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0276", new String[] { newVirtualServiceName, connectorID }).getMessage(locale));
			}
		} catch (Exception e) {
			throw new DetailedServiceException(e.getMessage());
		}
	}

	// block the update when custom services are involved and the connector changes
	private static void validateCustomService(UpdateDelta delta) throws DetailedServiceException {

		String serviceName = delta.getServiceNodeModel().getServiceName();
		String interactionName = delta.getServiceNodeModel().getInteractionName();

		// Applies only when the connectors differ. A change of connector is blocked whenever
		// either side counts as custom, with 0503.0360 when only the old side is custom, 0503.0361
		// when only the new side is, and 0503.0362 when both are; only two non-custom sides pass.
		if (delta.areConnectorsDifferent()) {

			String oldConnectorID = delta.getOldConnectorID();
			String newConnectorID = delta.getNewConnectorID();

			// check if old service is custom or not
			boolean oldIsCustom = CloudstreamNodeUtil.isCustomConnectorService(oldConnectorID, serviceName, interactionName);
			boolean newIsCustom = CloudstreamNodeUtil.isCustomConnectorService(newConnectorID, serviceName, interactionName);

			// There can still be a case when inputsettings/outputsettings are
			// added by developer. In that case,
			// the services are not custom but we still need to block the service
			// update

			// check if old service has custom handler registered or not
			if (!oldIsCustom) {
				// The handler check is a second test, consulted only when the node utility did not
				// already mark the service as custom.
				oldIsCustom = isCustomHandlerPresent(delta.getOldInteractionMetadata());
			}

			// check if new service has custom handler registered or not
			if (!newIsCustom) {
				newIsCustom = isCustomHandlerPresent(delta.getNewInteractionMetadata());
			}

			if (oldIsCustom && !newIsCustom) {
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0360", new String[] { delta.getNodeName(), serviceName, interactionName, newConnectorID })
						.getMessage(delta.getLocale()));
			} else if (!oldIsCustom && newIsCustom) {
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0361", new String[] { delta.getNodeName(), serviceName, interactionName, newConnectorID })
						.getMessage(delta.getLocale()));
			} else if (oldIsCustom && newIsCustom) {
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0362", new String[] { delta.getNodeName(), serviceName, interactionName, oldConnectorID,
						newConnectorID }).getMessage(delta.getLocale()));
			}
		}

	}

	// check custom registered interaction handler
	private static boolean isCustomHandlerPresent(InteractionMetadata interactionMetadata) {
		// Null metadata or no handler counts as not custom. A handler counts as custom unless its
		// NS name matches the multipart handler name, ignoring case.
		if (interactionMetadata != null && (interactionMetadata.getInteractionModelHandler() != null)) {
			if (!interactionMetadata.getInteractionModelHandler().getNSName().equalsIgnoreCase("com.zallador.cloudstreams.cdk.api.MultipartInteractionHandler")) {
				return true;
			}
		}

		return false;
	}

}
