package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ListenerType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.List;

/**
 * This class is a wrapper to provide API to fetch listener as IData object
 */
public class CloudStreamsListenerMetadataService {

	/**
	 * Lists all Listeners for the CloudStreams connectorID under the specified
	 * CS connection.
	 * 
	 * @param pipeline
	 *            the pipeline to set listeners for
	 * @param connectionAlias
	 *            the connection alias
	 * @throws Exception
	 */
	public static void listListeners(IData pipeline, String connectionAlias) throws Exception {
		// The alias is resolved to a provider and connector through its connection node.
		CloudStreamsConnectorType providerInstance = getCloudStreamsProviderInstance(connectionAlias);
		listListeners(pipeline, providerInstance);
	}

	/**
	 * Lists all Listeners for the CloudStreams connectorID under the specified
	 * CS connection.
	 * 
	 * @param pipeline
	 *            the pipeline to set listeners for
	 * @param providerName
	 *            the provider name
	 * @param connectorID
	 *            the connector id
	 * @throws Exception
	 */
	public static void listListeners(IData pipeline, String providerName, String connectorID) throws Exception {
		CloudStreamsConnectorType providerInstance = CloudStreamsProviderManager
				.getInstance().getConnectorModel(providerName, connectorID);
		listListeners(pipeline, providerInstance);
	}

	/**
	 * Private method to list listeners
	 * 
	 * @param pipeline
	 *            the pipeline to set listeners for
	 * @param providerInstance
	 *            the CS connector model
	 * @throws DetailedServiceException
	 */
	private static void listListeners(IData pipeline, CloudStreamsConnectorType providerInstance)
			throws DetailedServiceException {

		// The model must return a non-null list. An empty list puts an empty array under
		// "listeners".
		List<ListenerType> listenersList = providerInstance.getListeners();

		IData[] listeners = new IData[listenersList.size()];
		int i = 0;
		for (ListenerType listener : listenersList) {
			// Listing passes false to toIData, while a single-listener lookup passes true.
			listeners[i++] = listener.toIData(false);
		}

		ValuesEmulator.put(pipeline, "listeners", listeners); //$NON-NLS-1$
	}

	/**
	 * Gets subscribers for a cloud streams listener from the cloud streams
	 * connector and provides it in the IData.
	 *
	 * @param pipeline
	 *            the pipeline to set listener for
	 * @param providerInstance
	 *            the CS connector model
	 * @param listenerName
	 *            the listener name
	 * @throws DetailedServiceException
	 */
	public static void getAllSubscribers(IData pipeline, CloudStreamsConnectorType providerInstance, String listenerName)
			throws DetailedServiceException {

		// Names match case-insensitively and the first match wins. A null listenerName matches
		// nothing and throws.
		ListenerType listener = providerInstance.getListeners().stream()
				.filter(listenerInstance -> listenerInstance.getName().equalsIgnoreCase(listenerName)).findFirst()
				.orElse(null);

		if (listener == null) {
			throw new DetailedServiceException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0504.0031", //$NON-NLS-1$
					new String[] { listenerName, providerInstance.getId(), ICloudStreamsLogger.CONNECTION_LOG_RES
							.newMessage("0504.0032", //$NON-NLS-1$
									new String[] { listenerName, providerInstance.getId() })
							.getMessage(InvokeState.getCurrentLocale()) }).getMessage(InvokeState.getCurrentLocale()));
		}

		ValuesEmulator.put(pipeline, "listener", //$NON-NLS-1$
				listener.toIData(true));

	}

	/**
	 * This is the same lookup as getAllSubscribers, but it returns the listener instead of putting
	 * it in the pipeline.
	 */
	static ListenerType getListener(CloudStreamsConnectorType providerInstance, String listenerName)
			throws DetailedServiceException {

		ListenerType listener = providerInstance.getListeners().stream()
				.filter(listenerInstance -> listenerInstance.getName().equalsIgnoreCase(listenerName)).findFirst()
				.orElse(null);

		if (listener == null) {
			throw new DetailedServiceException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0504.0031", //$NON-NLS-1$
					new String[] { listenerName, providerInstance.getId(), ICloudStreamsLogger.CONNECTION_LOG_RES
							.newMessage("0504.0032", //$NON-NLS-1$
									new String[] { listenerName, providerInstance.getId() })
							.getMessage(InvokeState.getCurrentLocale()) }).getMessage(InvokeState.getCurrentLocale()));
		}

		return listener;
	}

	/**
	 * Gets subscribers for a cloud streams listener from the cloud streams
	 * connector and provides it in the IData
	 * 
	 * @param pipeline
	 *            the pipeline to set listener for
	 * @param connectionAlias
	 *            the CS connection alias
	 * @param listenerName
	 *            the listener name
	 * @throws DetailedServiceException
	 */
	public static void getAllSubscribers(IData pipeline, String connectionAlias, String listenerName)
			throws DetailedServiceException {

		// Any failure, including a listener that is not found, is wrapped in a new
		// DetailedServiceException.
		try {
			CloudStreamsConnectorType providerInstance = getCloudStreamsProviderInstance(connectionAlias);
			getAllSubscribers(pipeline, providerInstance, listenerName);
		} catch (Exception ex) {
			throw new DetailedServiceException(ex);
		}
	}

	/**
	 * Gets subscribers for a cloud streams listener from the cloud streams
	 * connector and provides it in the IData
	 * 
	 * @param pipeline
	 *            the pipeline to set listener for
	 * @param providerName
	 *            the provider name
	 * @param connectorID
	 *            the connector id
	 * @param listenerName
	 *            the listener name
	 * @throws DetailedServiceException
	 */
	public static void getAllSubscribers(IData pipeline, String providerName, String connectorID, String listenerName)
			throws DetailedServiceException {

		// Any failure is wrapped the same way as in the alias variant.
		try {
			CloudStreamsConnectorType providerInstance = CloudStreamsProviderManager
					.getInstance().getConnectorModel(providerName, connectorID);
			getAllSubscribers(pipeline, providerInstance, listenerName);
		} catch (Exception ex) {
			throw new DetailedServiceException(ex);
		}
	}

	/* This method creates the instance of ConnectorType from connection alias name */
	private static CloudStreamsConnectorType getCloudStreamsProviderInstance(String connectionAlias) throws Exception {

		// The provider name and connector ID both come from the connection node for this alias.
		String providerName = CloudstreamConnectionDataNodeManager
				.getConnectionDataNode(connectionAlias).getProviderName();
		String connectorID = CloudstreamConnectionDataNodeManager
				.getConnectionDataNode(connectionAlias).getConnectorID();
		CloudStreamsConnectorType providerInstance = CloudStreamsProviderManager.getInstance()
				.getConnectorModel(providerName, connectorID);
		return providerInstance;
	}
}
