/*
 * Static helpers that write listener metadata from a connector model into a pipeline. The model is
 * found either from a provider name and connector ID or from the connection node saved under an
 * alias. listListeners stores every listener under "listeners" as IData built with toIData(false).
 * getAllSubscribers stores one listener, chosen by name, under "listener" using toIData(true).
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ListenerType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.List;

public class CloudStreamsListenerMetadataService {

	public static void listListeners(IData pipeline, String connectionAlias) throws Exception {
		CloudStreamsConnectorType providerInstance = getCloudStreamsProviderInstance(connectionAlias);
		listListeners(pipeline, providerInstance);
	}

	public static void listListeners(IData pipeline, String providerName,
			String connectorID) throws Exception {
		CloudStreamsConnectorType providerInstance = CloudStreamsProviderManager.getInstance().getConnectorModel(providerName, connectorID);
		listListeners(pipeline, providerInstance);
	}

	private static void listListeners(IData pipeline, CloudStreamsConnectorType providerInstance) throws DetailedServiceException {

		List<ListenerType> listenersList = providerInstance.getListeners();
		// The array is sized to the list and filled in list order; an empty list gives an empty
		// array.
		IData[] listeners = new IData[listenersList.size()];
		int i = 0;
		for (ListenerType listener : listenersList) {
			listeners[i++] = listener.toIData(false);
		}
		ValuesEmulator.put(pipeline, "listeners", listeners);
	}

	public static void getAllSubscribers(IData pipeline, CloudStreamsConnectorType providerInstance, String listenerName) 
			throws DetailedServiceException {
		try {			
			// Names match ignoring case, and the first match wins; any exception during lookup or
			// conversion is rethrown as a DetailedServiceException.
			ListenerType listener = providerInstance.getListeners().stream()
					.filter(listenerInstance -> listenerInstance.getName().equalsIgnoreCase(listenerName))
					.findFirst().orElse(null);

			ValuesEmulator.put(pipeline, "listener", listener.toIData(true));
		} catch (Exception ex) {
			throw new DetailedServiceException(ex);
		}
	}

	public static void getAllSubscribers(IData pipeline, String connectionAlias, String listenerName) 
			throws DetailedServiceException {
		try {
			CloudStreamsConnectorType providerInstance = getCloudStreamsProviderInstance(connectionAlias);
			// An error from the inner call is already a DetailedServiceException and is wrapped
			// once more here.
			getAllSubscribers(pipeline, providerInstance, listenerName);
		} catch (Exception ex) {
			throw new DetailedServiceException(ex);
		}
	}

	public static void getAllSubscribers(IData pipeline, String providerName, String connectorID, String listenerName) 
			throws DetailedServiceException {
		try {			
			CloudStreamsConnectorType providerInstance = CloudStreamsProviderManager.getInstance().getConnectorModel(providerName, connectorID);
			getAllSubscribers(pipeline, providerInstance, listenerName);
		} catch (Exception ex) {
			throw new DetailedServiceException(ex);
		}
	}

	private static CloudStreamsConnectorType getCloudStreamsProviderInstance(String connectionAlias) throws Exception {
		// The connection node is fetched separately for each attribute, both times from the same
		// alias.
		String providerName = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias).getProviderName();
		String connectorID = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias).getConnectorID();
		CloudStreamsConnectorType providerInstance = CloudStreamsProviderManager.getInstance().getConnectorModel(providerName, connectorID);
		return providerInstance;
	}
}
