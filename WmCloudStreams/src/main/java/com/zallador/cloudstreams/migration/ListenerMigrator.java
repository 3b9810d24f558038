/*
 * Brings a CloudStreams listener node's model in line with the current subscriber and connection
 * metadata. migrateListeners loads the named node, wraps it in ListenerMetadata and snapshots the
 * model's IData. It then rectifies custom headers and parameters through ServiceMigrator, switches
 * the event document reference and merges connection group properties. The node is saved to its
 * package's node.ndf and re-registered only when the model differs from the snapshot. An unchanged
 * listener adds an info message, and any exception adds an error message, to the caller's lists.
 */
package com.zallador.cloudstreams.migration;

import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.ListenerNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.common.model.ListenerMetadata;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.CloudStreamsListenerNode;
import com.zallador.cloudstreams.ns.CloudStreamsListenerNodeManager;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSNode;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListenerMigrator {
	private static final CloudStreamsListenerNodeManager csListenerManager = CloudStreamsListenerNodeManager
			.getManager();

	/**
	 * Set to true only after a changed listener has been persisted; it is never set back to false.
	 */
	boolean success = false;

	ListenerMigrator() {

	}

	void migrateListeners(String nodeName, String packageName,
			List<String> info, List<String> warnings, List<String> errors) {
		try {
			ICloudStreamsLogger.listenerLogger.debug("0503.0259",
					new Object[] { nodeName });

			CloudStreamsListenerNode listenerNode = csListenerManager
					.getListenerNode(nodeName);

			ListenerMetadata metadata = null;
			try {
				metadata = new ListenerMetadata(listenerNode);
			} catch (Exception e) {
				throw new DetailedServiceException(e.getLocalizedMessage());
			}

			// Deep copy taken before the four update steps so that IDataUtil.equals below can tell
			// whether the model actually changed.
			IData oldListenerNodeModelData = IDataUtil.deepClone(metadata
					.getListenerNodeModel().getModelIData());

			ICloudStreamsLogger.listenerLogger.debug("0504.0073");

			// Any of these steps may throw, for example when the event document does not exist;
			// the catch below then records the error and nothing is saved.
			updateListenerHeaders(metadata.getListenerNodeModel(), metadata
					.getSubscriberMetadata().getInputHeaders());
			updateListenerParameters(metadata.getListenerNodeModel(), metadata
					.getSubscriberMetadata().getParameters());
			updateListenerEventDocument(metadata.getListenerNodeModel(),
					metadata.getSubscriberMetadata().getNamespace());

			updateListenerConnGroupProperties(metadata.getListenerNodeModel(),
					metadata.getConnectionGroupProperties());

			IData newListenerNodeModelData = metadata.getListenerNodeModel()
					.getModelIData();
			boolean updateListenerNodeModel = !IDataUtil.equals(
					oldListenerNodeModelData, newListenerNodeModelData);

			if (updateListenerNodeModel) {
				ICloudStreamsLogger.listenerLogger.debug("0503.0290");

				// Persists the listener node's current values under its namespace name, then
				// re-registers it so the running server uses the updated listener.
				PackageManager
						.getPackage(packageName)
						.getStore()
						.addToNode(
								listenerNode.getNSName(),
								"node.ndf",
								listenerNode.getValues());
				Namespace.current().putNode(listenerNode);

				this.success = true;
			} else if (!updateListenerNodeModel) {
				String s = ICloudStreamsLogger.LISTENER_LOG_RES
						.newMessage("0503.0250", new Object[] { nodeName })
						.getMessage();
				info.add(s);
				ICloudStreamsLogger.listenerLogger.info("0503.0260",
						new String[] { s });
			}
		} catch (Exception e) {
			String s = ICloudStreamsLogger.LISTENER_LOG_RES
					.newMessage("0503.0251",
							new Object[] { nodeName, e.getLocalizedMessage() })
					.getMessage();
			errors.add(s);
			ICloudStreamsLogger.listenerLogger.error("0503.0260",
					new String[] { s });
		}
	}

	private void updateListenerHeaders(ListenerNodeModel listenerNodeModel,
			Collection<CustomHeader> newInputHeaders) {
		if (listenerNodeModel != null) {
			// A null result from rectifyHeaders leaves the model's existing headers untouched;
			// rectifyParameters below follows the same rule.
			CustomHeader[] rectifiedInputHeaders = ServiceMigrator
					.rectifyHeaders(listenerNodeModel.getCustomHeaders(),
							newInputHeaders);
			if (rectifiedInputHeaders != null) {
				listenerNodeModel.setCustomHeaders(rectifiedInputHeaders);
			}
		}
	}

	private void updateListenerParameters(ListenerNodeModel listenerNodeModel,
			Collection<CustomParameter> parameters) {
		if (listenerNodeModel != null) {
			CustomParameter[] rectifiedParameters = ServiceMigrator
					.rectifyParameters(
							listenerNodeModel.getCustomParameters(), parameters);
			if (rectifiedParameters != null) {
				listenerNodeModel.setCustomParameters(rectifiedParameters);
			}
		}
	}

	private void updateListenerConnGroupProperties(
			ListenerNodeModel listenerNodeModel,
			IData[] connectionGroupProperties) {
		if (listenerNodeModel != null) {
			IDataMap modelConnectionGroupProperties = new IDataMap(
					listenerNodeModel.getConnectionGroupProperties());

			Map<String, String> fields = getAllFields(connectionGroupProperties);

			for (String fieldName : fields.keySet()) {
				String fieldValue = fields.get(fieldName);
				if (modelConnectionGroupProperties.containsKey(fieldName)) {
					if (!StringUtil.isNullEmptyOrBlankString(fieldValue)) {
						Object o = modelConnectionGroupProperties
								.get(fieldName);
						if (o != null) {
							if (o instanceof String) {
								String oldValue = (String) o;

								if (!fieldName.equals("hp.endpoint")) {
									modelConnectionGroupProperties.put(
											fieldName, oldValue);
									continue;
								}
								try {
									new URL(fieldValue).toURI();

									modelConnectionGroupProperties.put(
											fieldName, fieldValue);
								} catch (Exception e) {
									// an invalid endpoint URL keeps the old value
								}
							}

						} else {
							modelConnectionGroupProperties.put(fieldName,
									fieldValue);
						}
					}
				} else if (!StringUtil.isNullEmptyOrBlankString(fieldValue)) {
					modelConnectionGroupProperties.put(fieldName, fieldValue);
				}

			}

			// Keys absent from the metadata are removed through the iterator; unlike connection
			// migration, no cr. aliases are renamed.
			Iterator<Map.Entry<String, Object>> iterator = modelConnectionGroupProperties
					.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator
						.next();
				String fieldName = entry.getKey();
				if (!fields.containsKey(fieldName)) {
					iterator.remove();
				}
			}

			listenerNodeModel
					.setConnectionGroupProperties(modelConnectionGroupProperties
							.getIData());
		}
	}

	/**
	 * Acts only when the new reference is non-blank and differs from the current one. The
	 * referenced document must already exist in the current namespace; otherwise an exception with
	 * message 0503.0278 aborts this listener's migration.
	 */
	private void updateListenerEventDocument(
			ListenerNodeModel listenerNodeModel, String eventDocRef)
			throws Exception {
		if ((listenerNodeModel != null)
				&& (!StringUtil.isNullEmptyOrBlankString(eventDocRef))
				&& (!eventDocRef.equals(listenerNodeModel.getEventNamespace()))) {
			NSNode node = com.wm.app.b2b.server.ns.Namespace.current()
					.getNode(eventDocRef);

			if (node == null) {
				String s = ICloudStreamsLogger.LISTENER_LOG_RES
						.newMessage("0503.0278", new String[] { eventDocRef })
						.getMessage();

				throw new Exception(s);
			}
			listenerNodeModel.setEventNamespace(eventDocRef);
		}
	}

	/**
	 * Maps propertyKey to defaultValue, not propertyValue as for connections, and later groups
	 * overwrite earlier keys. The array and each fields entry are used without null checks, so a
	 * null there raises NullPointerException, which migrateListeners records as an error.
	 */
	private Map<String, String> getAllFields(IData[] connectionGroupProperties) {
		Map<String, String> groupPropMap = new HashMap();

		for (IData groupIData : connectionGroupProperties) {
			IData[] fields = (IData[]) ValuesEmulator.get(groupIData, "fields");

			for (IData field : fields) {
				String key = ValuesEmulator.getString(field, "propertyKey");
				String value = ValuesEmulator.getString(field, "defaultValue");
				groupPropMap.put(key, value);
			}
		}
		return groupPropMap;
	}
}
