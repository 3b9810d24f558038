package com.zallador.cloudstreams.util;

import com.zallador.cloudstreams.metadata.CloudStreamsListenerConnectionMetadataService;
import com.zallador.cloudstreams.ns.CloudStreamsListenerNodeFactory;
import com.zallador.cloudstreams.ns.CloudStreamsListenerNodeManager;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.List;

/**
 * The listener services of the administration API, pub.cloudstreams.admin.listener:enable,
 * disable, queryListenerState, listEnabledListeners and update, over the listener node manager, and the
 * configuration of a listener connection. As their
 * callers read them, a failure is reported in the pipeline (status "false" and statusMessage).
 */
public class ListenerAdminServices {

	public static void enable(IData pipeline) {
		setState(pipeline, "enabled");
	}

	public static void disable(IData pipeline) {
		setState(pipeline, "disabled");
	}

	/**
	 * The listener editor's save: the disabled listener listenerAlias takes its connection
	 * (connectionAlias), the fields of its listener connection (connectionGroupProperties), its
	 * subscriber (subscriber: name, path, headers, parameters) and its event (event: action/service
	 * name and runAsUser, action/log level).
	 */
	public static void update(IData pipeline) {
		try {
			CloudStreamsListenerNodeFactory.updateNode(ValuesEmulator.getString(pipeline, "listenerAlias"),
					ValuesEmulator.getString(pipeline, "connectionAlias"), ValuesEmulator.getString(pipeline, "enabled"),
					(IData) ValuesEmulator.get(pipeline, "connectionGroupProperties"), (IData) ValuesEmulator.get(pipeline, "subscriber"),
					(IData) ValuesEmulator.get(pipeline, "event"));
			ValuesEmulator.put(pipeline, "status", "true");
		} catch (Exception e) {
			failed(pipeline, e);
		}
	}

	/** listenerState of listener listenerAlias: "enabled" or "disabled". */
	public static void queryListenerState(IData pipeline) {
		try {
			boolean enabled = CloudStreamsListenerNodeManager.isListenerEnabled(ValuesEmulator.getString(pipeline, "listenerAlias"));
			ValuesEmulator.put(pipeline, "listenerState", enabled ? "enabled" : "disabled");
			ValuesEmulator.put(pipeline, "status", "true");
		} catch (Exception e) {
			failed(pipeline, e);
		}
	}

	/** The enabled listeners (listenerAlias) that use connection connectionAlias. */
	public static void listEnabledListeners(IData pipeline) {
		try {
			List<String> listeners = CloudstreamConnectionDataNodeManager.getEnabledDependentListeners(
					CloudstreamConnectionDataNodeManager.getConnectionDataNode(ValuesEmulator.getString(pipeline, "connectionAlias")));
			ValuesEmulator.put(pipeline, "listenerAlias", listeners == null ? new String[0] : listeners.toArray(new String[0]));
			ValuesEmulator.put(pipeline, "status", "true");
		} catch (Exception e) {
			failed(pipeline, e);
		}
	}

	/**
	 * wm.cloudstreams.listener.connection:getConfiguration: the groups of fields
	 * (connectionGroupProperties) of the listener connection listenerConnectionType of connector
	 * connectorID (providerName, listenerName), hidden fields included.
	 */
	public static void getConnectionConfiguration(IData pipeline) throws Exception {
		CloudStreamsListenerConnectionMetadataService metadata = new CloudStreamsListenerConnectionMetadataService(
				ValuesEmulator.getString(pipeline, "providerName"), ValuesEmulator.getString(pipeline, "connectorID"),
				ValuesEmulator.getString(pipeline, "listenerName"), ValuesEmulator.getString(pipeline, "listenerConnectionType"));
		ValuesEmulator.put(pipeline, "connectionGroupProperties", metadata.getConnectionGroupProperties(true, false));
	}

	private static void setState(IData pipeline, String state) {
		try {
			CloudStreamsListenerNodeManager.setListenerState(ValuesEmulator.getString(pipeline, "listenerAlias"), state);
			ValuesEmulator.put(pipeline, "status", "true");
		} catch (Exception e) {
			failed(pipeline, e);
		}
	}

	private static void failed(IData pipeline, Exception e) {
		ValuesEmulator.put(pipeline, "status", "false");
		ValuesEmulator.put(pipeline, "statusMessage", e.getLocalizedMessage());
	}
}
