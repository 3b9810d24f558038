/*
 * Resolves and validates, once and at construction, everything needed to run a CloudStreams
 * service node: provider, connector, interaction metadata, service model and the named
 * interaction. The constructor reads identifiers from the node's model. It derives the provider
 * name from the default connection, or from the connector's resource when that fails. It then
 * checks in turn that the connector exists and is enabled, that interaction metadata exists, that
 * the connector model has the service, and that the service has the named interaction. The first
 * failed check throws an exception with a localized message. Resolved values are final fields read
 * through getters, while two private helpers memoize lookups into per-instance maps.
 */
package com.zallador.cloudstreams.common.model;

import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.InteractionModelHandler;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.update.util.UpdateUtil;
import com.wm.app.b2b.server.InvokeState;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ServiceMetadata {
	/**
	 * A reference to Provider manager.
	 */
	private static final CloudStreamsProviderManager csProviderManager = CloudStreamsProviderManager.getInstance();
	private final CloudstreamServiceNode serviceNode;
	private final String serviceNodeName;
	private final String serviceSubType;
	private final String providerName;
	private final String connectorID;
	private final ServiceNodeModel serviceNodeModel;
	private final String connectionAlias;
	private final String connectionType;
	private final String serviceName;
	private final String interactionName;
	private final String virtualServiceName;
	private final ConnectorInfo connectorInfo;
	private final InteractionMetadata interactionMetadata;
	private final CloudStreamsConnectorType connectorType;
	private final ServiceType serviceType;
	private final CloudstreamsInteraction serviceInteraction;
	private final InteractionModelHandler interactionModelHandler;
	/**
	 * Per-instance cache of connection nodes keyed by connection alias, filled by
	 * getConnectionNode.
	 */
	private Map<String, CloudstreamConnectionDataNode> connectionNodes = new HashMap<String, CloudstreamConnectionDataNode>();
	/**
	 * Two-level cache: provider name, then connector ID, to connector model, filled by
	 * getConnectorModel.
	 */
	private Map<String, Map<String, CloudStreamsConnectorType>> connectorModels = new HashMap<String, Map<String, CloudStreamsConnectorType>>();
	/**
	 * A null node gives NullPointerException; the validation failures below throw with a message
	 * from the cloud-service log resources.
	 */
	public ServiceMetadata(CloudstreamServiceNode serviceNode) throws Exception {
		if (serviceNode == null) {
			throw new NullPointerException("serviceNode can not be null");
		}
		// Captured once so each error message built below is rendered in the invoking caller's
		// locale.
		Locale locale = InvokeState.getCurrentLocale();
		this.serviceNodeName = serviceNode.getNSName().getFullName();
		this.serviceSubType = serviceNode.getServiceType().getSubtype();
		this.serviceNodeModel = serviceNode.getServiceNodeModel();
		this.connectorID = serviceNodeModel.getConnectorID();
		this.serviceName = serviceNodeModel.getServiceName();
		this.interactionName = serviceNodeModel.getInteractionName();
		this.virtualServiceName = serviceNodeModel.getVirtualServiceName();
		this.connectionAlias = serviceNodeModel.getDefaultConnectionName();
		this.connectionType = serviceNodeModel.getConnectionType();

		CloudstreamConnectionDataNode connectionNode;
		String resolvedProviderName = null;

		// A failed connection lookup is only logged as a warning, because the provider can still
		// be derived from the connector ID; any exception in this block leaves
		// resolvedProviderName null.
		try {
			connectionNode = getConnectionNode(connectionAlias);
			resolvedProviderName = connectionNode.getProviderName();
		} catch (Exception e) {
			ICloudStreamsLogger.cloudServiceLogger.warn("0503.0433",
					new String[] { connectionAlias, e.getLocalizedMessage() });
		}

		// Also taken when the connection node reports a null provider name; a failure here aborts
		// construction as a DetailedServiceException carrying the cause's message.
		if (resolvedProviderName == null) {
			try {
				ConnectorResourceType connectorResource = csProviderManager.getConnectorResourceType(connectorID);
				resolvedProviderName = connectorResource.getConnectorInfo().getProviderPackage();
			} catch (Exception e) {
				throw new DetailedServiceException(e.getMessage());
			}
		}
		this.providerName = resolvedProviderName;
		// The connector must be registered for this provider (else message 0503.0338) and enabled
		// (else 0503.0339) before interaction metadata is looked up.
		this.connectorInfo = csProviderManager.getConnectorInfo(providerName, connectorID);
		if (this.connectorInfo == null) {
			String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0338",
					new String[] { connectorID, providerName, serviceNodeName }).getMessage(locale);
			throw new Exception(message);
		} else if (!connectorInfo.isEnabledState()) {
			String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0339",
					new String[] { connectorID, providerName, serviceNodeName }).getMessage(locale);
			throw new Exception(message);
		}
		// The lookup is keyed by all seven identifiers read above; a null result fails with
		// message 0503.0280.
		this.interactionMetadata = UpdateUtil.getInteractionMetadata(providerName, connectorID, serviceName,
				interactionName, serviceSubType, connectionAlias, connectionType);
		if (interactionMetadata == null) {
			String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0280",
					new String[] { interactionName, serviceSubType, serviceName, connectorID, providerName })
					.getMessage(locale);
			throw new Exception(message);
		}
		this.interactionModelHandler = interactionMetadata.getInteractionModelHandler();
		// The connector model comes through the memo; getService then finds the service by name,
		// and a missing service fails with 0503.0340.
		this.connectorType = getConnectorModel(providerName, connectorID);
		this.serviceType = CloudstreamModelAccessor.getService(connectorType, serviceName);
		if (serviceType == null) {
			String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0340",
					new String[] { serviceName, connectorID }).getMessage(locale);
			throw new Exception(message);
		}
		Collection<CloudstreamsInteraction> serviceInteractions = serviceType.getServiceInteractions();
		// A null and an empty interaction collection are both rejected with 0503.0282.
		if (serviceInteractions == null || serviceInteractions.isEmpty()) {
			String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0282",
					new String[] { serviceName, connectorID, providerName }).getMessage(locale);
			throw new Exception(message);
		}
		CloudstreamsInteraction serviceInteraction = null;
		// Linear search taking the first non-null interaction whose name equals interactionName;
		// later duplicates are ignored, and interactionName must be non-null here or equals throws
		// NullPointerException.
		for (CloudstreamsInteraction si : serviceInteractions) {
			if (si != null && interactionName.equals(si.getName())) {
				serviceInteraction = si;
				break;
			}
		}
		if (serviceInteraction == null) {
			String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0283",
					new String[] { interactionName, serviceSubType, serviceName, connectorID, providerName })
					.getMessage(locale);
			throw new Exception(message);
		}
		this.serviceInteraction = serviceInteraction;
		this.serviceNode = serviceNode;

	}

	public InteractionModelHandler getInteractionModelHandler() {
		return interactionModelHandler;
	}

	public CloudstreamServiceNode getServiceNode() {
		return serviceNode;
	}

	public String getServiceNodeName() {
		return serviceNodeName;
	}

	public String getServiceSubType() {
		return serviceSubType;
	}

	public String getProviderName() {
		return providerName;
	}

	public String getConnectorID() {
		return connectorID;
	}

	public ServiceNodeModel getServiceNodeModel() {
		return serviceNodeModel;
	}

	public String getConnectionAlias() {
		return connectionAlias;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getInteractionName() {
		return interactionName;
	}

	public String getVirtualServiceName() {
		return virtualServiceName;
	}

	public ConnectorInfo getConnectorInfo() {
		return connectorInfo;
	}

	public InteractionMetadata getInteractionMetadata() {
		return interactionMetadata;
	}

	public CloudStreamsConnectorType getConnectorType() {
		return connectorType;
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public CloudstreamsInteraction getServiceInteraction() {
		return serviceInteraction;
	}

	/**
	 * Returns the cached node for the alias, otherwise asks CloudstreamConnectionDataNodeManager
	 * and caches what it returns; a DetailedException is rethrown as DetailedServiceException with
	 * the same message.
	 */
	private CloudstreamConnectionDataNode getConnectionNode(String connectionName) throws DetailedServiceException {
		CloudstreamConnectionDataNode connectionNode = 	connectionNodes.get(connectionName);;
		if(connectionNode == null){
			try {
				connectionNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionName);
			} catch (DetailedException e) {
				throw new DetailedServiceException(e.getMessage());
			}
		}
		// containsKey instead of a null check, so an alias already present in the map is never
		// overwritten.
		if(!connectionNodes.containsKey(connectionName)){			
			connectionNodes.put(connectionName,connectionNode);
		}
		return connectionNode;
	}

	/**
	 * Looks up by provider, then connector ID; on a miss fetches the model from the provider
	 * manager, wraps any exception in CloudStreamsConnectorException, and stores the model in the
	 * inner map.
	 */
	private  CloudStreamsConnectorType getConnectorModel(String providerName, String connectorID)
			throws CloudStreamsConnectorException {
		Map<String, CloudStreamsConnectorType> models = connectorModels.get(providerName);
		if (models == null) {
			models = new HashMap<String, CloudStreamsConnectorType>();
		}
		CloudStreamsConnectorType connectorType = models.get(connectorID);
		if (connectorType == null) {
			try {
				connectorType = csProviderManager.getConnectorModel(providerName, connectorID);
			} catch (Exception e) {
				throw new CloudStreamsConnectorException(e);
			}
			models.put(connectorID, connectorType);
		}
		// A newly created inner map is registered only here, after the model was added to it; an
		// existing inner map was already updated in place.
		if(!connectorModels.containsKey(providerName)){
			connectorModels.put(providerName, models);
		}
		return connectorType;
	}


}
