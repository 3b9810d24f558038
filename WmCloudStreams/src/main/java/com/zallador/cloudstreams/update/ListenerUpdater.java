package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.ListenerNodeModel;
import com.zallador.cloudstreams.client.common.ListenerSubscriberMetaData;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.common.model.ListenerMetadata;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsListenerConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ListenerType;
import com.zallador.cloudstreams.metadata.handler.model.SubscriberType;
import com.zallador.cloudstreams.metadata.handler.model.SubscribersType;
import com.zallador.cloudstreams.migration.CloudStreamsMigrationUtil;
import com.zallador.cloudstreams.ns.CloudStreamsListenerNode;
import com.zallador.cloudstreams.ns.CloudStreamsListenerNodeManager;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.update.model.ListenerUpdateInput;
import com.zallador.cloudstreams.update.model.UpdateOutput;
import com.zallador.cloudstreams.update.sanitize.ListenerUpdateInputSanitizer;
import com.zallador.cloudstreams.update.util.UpdateUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Java implementation of a Listener node updater service for WmCloudConnectors.
 */
public class ListenerUpdater {

	/**
	 * Never throws. Every failure, including a null input, ends up in errorMessage with
	 * successfulUpdate left false.
	 */
	static UpdateOutput updateListener(ListenerUpdateInput listenerUpdateInput) {

		boolean successfulUpdate = false;
		String errorMessage = null;

		Locale locale = InvokeState.getCurrentLocale();
		try {
			if (listenerUpdateInput == null) {
				// The message is resolved in the caller's locale so the returned error text
				// matches the invoking session.
				throw new NullPointerException(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0503.0313")
						.getMessage(locale));
			}

			// sanitize the input
			ListenerUpdateInputSanitizer.sanitize(listenerUpdateInput);

			// get properties input by user
			String listenerNodeName = listenerUpdateInput.getListenerNodeName();
			String connectionAlias = listenerUpdateInput.getConnectionAlias();
			// a blank connection alias keeps the existing one

			// Get listener node
			NSNode nsNode = Namespace.current().getNode(listenerNodeName.trim());
			// A missing node gives null here, which the inner updateListener rejects. A node of
			// another type throws ClassCastException, which the catch below reports like any other
			// failure.
			CloudStreamsListenerNode listenerNode = (CloudStreamsListenerNode) nsNode;

			// populate the map with necessary values
			Map<String, Serializable> updatedValues = new HashMap<String, Serializable>();
			updatedValues.put("connectionAlias", connectionAlias);

			// This only returns true once the listener model has actually changed. Every other
			// outcome, including "nothing changed", arrives as an exception.
			successfulUpdate = updateListener(listenerNode, updatedValues, listenerUpdateInput.isSimulate(), listenerUpdateInput.isForce(), locale);

			// simulation mode => reset the node values, otherwise store the node
			if (successfulUpdate) {
				if (listenerUpdateInput.isSimulate()) {
					IData oldConnectionNodeData = IDataUtil.deepClone(listenerNode.getAsData());
					ICloudStreamsLogger.listenerLogger.debug("0503.0341");
					if (oldConnectionNodeData != null) {
						listenerNode.setValues(Values.use(oldConnectionNodeData));
					}
				} else {

					PackageManager.getPackage(listenerNode.getPackage().getName()).getStore()
							.addToNode(listenerNode.getNSName(), "node.ndf", listenerNode.getValues());
					Namespace.current().putNode(listenerNode);

				}
			}
		} catch (Exception e) {
			// This may be null for exceptions that carry no message, so the output then has no
			// error text.
			errorMessage = e.getLocalizedMessage();
			// The node name is logged when known, so the error can be traced to a specific
			// listener.
			if ((listenerUpdateInput != null) && (listenerUpdateInput.getListenerNodeName() != null)) {
				ICloudStreamsLogger.listenerLogger.error("0504.0061", new String[] {
						listenerUpdateInput.getListenerNodeName(), errorMessage});
			} else {
				ICloudStreamsLogger.listenerLogger.error("0503.0315", new String[] { errorMessage});
			}

			ICloudStreamsLogger.listenerLogger.logString(WmJournalLogger.DEBUG, "", e);
		}

		return new UpdateOutput(successfulUpdate, errorMessage);
	}

	/**
	 * Returns false only when updatedValues is null or empty. It returns true when the model
	 * changed and throws in every other case. Failures after the snapshot put the node values back
	 * before rethrowing.
	 */
	private static boolean updateListener(CloudStreamsListenerNode listenerNode,
			Map<String, Serializable> updatedValues, boolean simulate, boolean force, Locale locale) throws DetailedServiceException, DetailedException {

		boolean isEnabled = false;
		if (listenerNode == null) {
			String s = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0503.0234", new String[]{"listenerNode"}).getMessage(locale);
			throw new DetailedServiceException(s);
		}
		
		String nodeName = listenerNode.getNSName().getFullName();
		ICloudStreamsLogger.listenerLogger.info("0504.0062", new String[] { nodeName });

		// Check if the listener node is a complete node
		if (!UpdateUtil.isCompleteListenerNode(listenerNode)) {
			// Since it is not a complete listener node and we cannot do anything here,
			// report an error
			String s = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0063",  new String[] { nodeName }).getMessage(locale);
			throw new DetailedServiceException(s);
		}

		// The public updateListener always puts the connectionAlias key, even with a null value,
		// so this early exit is not reached from there.
		if (updatedValues == null || updatedValues.isEmpty()) {// return if there is nothing to update
			ICloudStreamsLogger.listenerLogger.warn("0504.0064", new String[] { nodeName });
			return false;
		}
		ICloudStreamsLogger.listenerLogger.debug("0503.0271", new Object[] { updatedValues });

		// we deactivate the listener but the user needs to enable it her/himself
		isEnabled = listenerNode.isListenerEnabled();
		// The listener is disabled before any validation and is not re-enabled anywhere in this
		// method, whatever the outcome.
		if (isEnabled) {
			CloudStreamsListenerNodeManager.setListenerState(nodeName, "disabled");
		}

		ListenerMetadata metadata = null;
		try {
			// Any failure reading the node's metadata is rewrapped with its message only.
			metadata = new ListenerMetadata(listenerNode);
		} catch (Exception e) {
			throw new DetailedServiceException(e.getLocalizedMessage());
		}
		String oldProviderName = metadata.getProviderName();
		String oldConnectorID = metadata.getConnectorID();
		String oldConnectionAlias = metadata.getConnectionAlias();
		IData oldConnectionGroupProperties = metadata.getListenerNodeModel().getConnectionGroupProperties();

		boolean updateConnection = false;
		String newConnectionAlias = null;
		String newConnectorID = null;
		String newProviderName = null;
		// An absent or null alias is handled like a blank one: updateConnection stays false and
		// the current connection is kept.
		Serializable ca = updatedValues.get("connectionAlias");
		if (ca != null) {
			if (ca instanceof String == false) {
				String s = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0503.0272", new String[]{"connectionAlias",  "String" }).getMessage(locale);
				throw new DetailedServiceException(s);
			}

			newConnectionAlias = (String) ca;

			// if the new alias is not provided, we need to keep the
			// existing one!
			if (!StringUtil.isNullEmptyOrBlankString(newConnectionAlias)) {
				newConnectionAlias = newConnectionAlias.trim();

				try {
					// Get the connection data node from namespace using the given alias
					CloudstreamConnectionDataNode newConnectionNode = CloudstreamConnectionDataNodeManager.
							getConnectionDataNode(newConnectionAlias);
					// get the new connector ID & provider name (could be the same as the previous values)
					newProviderName = newConnectionNode.getProviderName();
					newConnectorID = newConnectionNode.getConnectorID();

				} catch (Exception e) {
					throw new DetailedServiceException(e.getMessage());
				}

				// Are the new connection's connectorID and provider name valid?
				Updater.validateConnection(newConnectionAlias, newProviderName, newConnectorID,
						oldConnectionAlias, oldProviderName,
						oldConnectorID, locale);
				// This is set only after the alias resolved to a connection node and
				// validateConnection returned without throwing.
				updateConnection = true;
			}
		}

		IData oldListenerNodeData = null;
		try {
			// The snapshot is taken before any updater mutates the node, so the simulate branch
			// and the catch block can restore it.
			oldListenerNodeData = IDataUtil.deepClone(listenerNode.getAsData());

			ListenerNodeModel listenerNodeModel = metadata.getListenerNodeModel();
			// A deep copy is needed because the updaters change listenerNodeModel in place.
			// Without it the comparison further down would compare the model with itself.
			IData oldListenerNodeModelData = IDataUtil.deepClone(listenerNodeModel.getModelIData());

			ListenerSubscriberMetaData oldSubscriberMetadata = metadata.getSubscriberMetadata();
			String oldConnectionType = metadata.getConnectionType();
			ListenerSubscriberMetaData newSubscriberMetadata = null;
			ListenerType oldListenerType = metadata.getListenerType();
			ListenerType newListenerType = null;
			//  if there is no change, need to work with oldListenerSubscriber
			SubscriberType oldListenerSubscriber = metadata.getSubscriber();
			SubscriberType newListenerSubscriber = null;
			IData[] newConnectionGroupProperties = null;

			// The connector ID is unchanged, or no new alias was given. The old subscriber,
			// listener type and subscriber metadata are reused, and null connection group
			// properties mean no new ones.
			if (updateConnection == true && !(oldConnectorID.equals(newConnectorID))) {
				// connectorID changed => we need to get new metadata for subscribers, listener and connection in order
				// to adapt these metadata to the suitable ones associated with newConnectorID

				String oldListenerName = metadata.getListenerName();
				String oldSubscriberName = metadata.getSubscriberName();
				String oldListenerSubType = metadata.getListenerSubType();

				newSubscriberMetadata = CloudStreamsMigrationUtil.getSubscriberMetadata(newProviderName,
						newConnectorID, oldListenerName, oldSubscriberName, oldListenerSubType);

				CloudStreamsConnectorType newConnectorType = Updater.csProviderManager.
						getConnectorModel(newProviderName, newConnectorID);

				// Get the listener type with the given name from the new connector metadata
				newListenerType = CloudstreamModelAccessor.
						getListener(newConnectorType, oldListenerName);
				if (newListenerType == null) {
					String s = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0065", new String[]{oldListenerName, newConnectorID}).getMessage(locale);
					throw new Exception(s);
				}

				SubscribersType subscribers = newListenerType.getSubscribers();
				if (subscribers == null) {
					String s = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0071", new String[]{oldListenerName, newConnectorID, newProviderName}).getMessage(locale);
					throw new Exception(s);
				}

				// The first non-null subscriber whose name equals the old subscriber name is
				// taken.
				for (SubscriberType si : subscribers.getSubscriber()) {
					if ((si != null) && oldSubscriberName.equals(si.getName())) {
						newListenerSubscriber = si;
						break;
					}
				}

				if (newListenerSubscriber == null) {
					String s = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0072", new String[]{oldSubscriberName, oldListenerSubType, oldListenerName, newConnectorID, newProviderName }).getMessage(locale);
					throw new Exception(s);
				}

				CloudStreamsListenerConnectionMetadataService listenerConnectionMetadataService = 
						new CloudStreamsListenerConnectionMetadataService(
								newProviderName, newConnectorID, oldListenerName, oldConnectionType);
				newConnectionGroupProperties = listenerConnectionMetadataService.getConnectionGroupProperties();
			} else {
				newSubscriberMetadata = oldSubscriberMetadata;
				newListenerType = oldListenerType;
				newListenerSubscriber = oldListenerSubscriber;
				newConnectionGroupProperties = null;
			}

			// collect old and new values so that the updaters are aware of the changes
			UpdateListenerDelta delta = new UpdateListenerDelta(metadata.getListenerName(),
					listenerNodeModel, oldSubscriberMetadata, newSubscriberMetadata, oldListenerSubscriber, newListenerSubscriber, 
					oldConnectionGroupProperties, newConnectionGroupProperties, oldConnectorID, newConnectorID, simulate, force, locale);

			ICloudStreamsLogger.listenerLogger.debug("0504.0073");
			// These are set before the updaters run, so their changes are applied on top of the
			// new connection and connector ID.
			if (updateConnection) {
				listenerNodeModel.setDefaultConnectionName(newConnectionAlias);
				// modify listenerNodeModel with the new given values
				listenerNodeModel.setConnectorID(newConnectorID);
			}

			// Update the custom listener headers
			CustomListenerHeaderUpdater clhu = new CustomListenerHeaderUpdater(delta);
			// The updaters run in this fixed order on the shared model, and each one sees the
			// changes made by those before it.
			clhu.update();

			// Update the parameters in the listener node model
			CustomListenerParameterUpdater cpu = new CustomListenerParameterUpdater(delta);
			cpu.update();

			// Update the subscribers
			ListenerSubscriberUpdater lsu = new ListenerSubscriberUpdater(delta);
			lsu.update();

			// Update the connections for the listener
			ListenerConnectionUpdater lcu = new ListenerConnectionUpdater(delta);
			lcu.update();

			// Update the listener events
			ListenerEventUpdater leu = new ListenerEventUpdater(delta);
			leu.update();

			IData newListenerNodeModelData = listenerNodeModel.getModelIData();
			// Comparing against the deep copy detects whether any updater actually changed the
			// model.
			boolean updateListenerNodeModel = !IDataUtil.equals(oldListenerNodeModelData, newListenerNodeModelData);
			ICloudStreamsLogger.listenerLogger.debug("0503.0289");

			if (!updateListenerNodeModel) {
				// no change was made to the listener node model => report it as an error,
				// the old node values are set back below
				ICloudStreamsLogger.listenerLogger.info("0503.0342", new String[] { metadata.getListenerNodeName() });

				String s = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0503.0274",  new String[] { metadata.getListenerNodeName() }).getMessage(locale);
				// Thrown rather than returning false. The catch below restores the node and wraps
				// this message.
				throw new DetailedServiceException(s);
			}

			// simulate => set back the old node values and return true
			// no simulation => store the modified node data and return true
			if (simulate) {
				ICloudStreamsLogger.listenerLogger.debug("0503.0341");
				if (oldListenerNodeData != null) {
					// Simulation restores the pre-update node values but still returns true, so
					// the caller learns the update would succeed.
					listenerNode.setNodeValues(Values.use(oldListenerNodeData));
				}
			} else {
				// store the node values
				String packageName = listenerNode.getPackage().getName();
				// The node is written to node.ndf in its package store before being registered in
				// the current namespace.
				PackageManager.getPackage(packageName).getStore().addToNode(listenerNode.getNSName(), "node.ndf", listenerNode.getAsData());
				Namespace.current().putNode(listenerNode);

				ICloudStreamsLogger.listenerLogger.info("0504.0066", new String[] { metadata.getListenerNodeName(), packageName});
			}

			return true;

		} catch (Exception e) {
			// This restore runs on every failure after the snapshot, including the no-change case.
			// The original exception type and stack are not kept, only the localized message.
			if (oldListenerNodeData != null) {
				listenerNode.setNodeValues(Values.use(oldListenerNodeData));
			}
			throw new DetailedServiceException(e.getLocalizedMessage());
		}
	}
}
