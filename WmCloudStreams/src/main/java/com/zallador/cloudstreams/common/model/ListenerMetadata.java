/*
 * Gathers, in one constructor pass, what a listener node needs about its connector. That covers
 * names from the node model, the provider, connector info, subscriber metadata, the connector,
 * listener and subscriber definitions, and the connection group properties. Each lookup builds on
 * earlier ones, chiefly on the resolved provider name. A missing listener, subscriber or
 * connector, or a disabled connector, aborts construction with an exception, so a built instance
 * has passed every check. After that it only exposes the collected values through getters.
 */
package com.zallador.cloudstreams.common.model;

import com.zallador.cloudstreams.client.common.ListenerNodeModel;
import com.zallador.cloudstreams.client.common.ListenerSubscriberMetaData;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsListenerConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ListenerType;
import com.zallador.cloudstreams.metadata.handler.model.SubscriberType;
import com.zallador.cloudstreams.metadata.handler.model.SubscribersType;
import com.zallador.cloudstreams.migration.CloudStreamsMigrationUtil;
import com.zallador.cloudstreams.ns.CloudStreamsListenerNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;

import java.util.Locale;

public final class ListenerMetadata
{
    /**
     * Shared provider manager used for connector resource, connector info and connector model
     * lookups.
     */
    private static final CloudStreamsProviderManager csProviderManager = CloudStreamsProviderManager.getInstance();

    private final CloudStreamsListenerNode listenerNode;

    private final String listenerNodeName;

    private final String listenerSubType;

    private final String providerName;

    private final String connectorID;

    private final ListenerNodeModel listenerNodeModel;

    private final String connectionAlias;

    private final String listenerName;

    private final String subscriberName;

    private final ConnectorInfo connectorInfo;

    private final ListenerSubscriberMetaData subscriberMetadata;

    private final CloudStreamsConnectorType connectorType;

    private final ListenerType listenerType;

    private final SubscriberType subscriber;

    /**
     * The only field not declared final; the constructor sets it once at the end, and no method
     * here changes it.
     */
    private IData[] connectionGroupProperties;

    private final String connectionType;

    public ListenerMetadata(CloudStreamsListenerNode listenerNode) throws Exception
    {
        if (listenerNode == null)
        {
            throw new NullPointerException("listenerNode can not be null");
        }
        // The invoking thread's locale is used only to localize the listener error messages below.
        Locale locale = InvokeState.getCurrentLocale();

        this.listenerNodeName = listenerNode.getNSName().getFullName();
        this.listenerNodeModel = listenerNode.getListenerNodeModel();
        this.listenerSubType = listenerNode.getIRTNodeType().getSubType().toString();
        this.connectorID = listenerNodeModel.getConnectorID();
        this.listenerName = listenerNodeModel.getListenerName();
        this.subscriberName = listenerNodeModel.getSubscriberName();
        this.connectionType = listenerNodeModel.getConnectionType();
        this.connectionAlias = listenerNodeModel.getDefaultConnectionName();

        // The provider comes from the connection node of the default connection alias. If that
        // lookup throws or yields null, it falls back to the provider package recorded for the
        // connector ID.
        String resolvedProviderName = null;
        try
        {
            CloudstreamConnectionDataNode connectionNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
            resolvedProviderName = connectionNode.getProviderName();
        }
        catch (Exception e)
        {
            // A failed connection lookup is only logged as a warning, because the fallback below
            // may still find the provider.
            ICloudStreamsLogger.listenerLogger.warn("0503.0433", new String[] { connectionAlias, e.getLocalizedMessage() });
        }

        if (resolvedProviderName == null)
        {
            try
            {
                ConnectorResourceType connectorResource = csProviderManager.getConnectorResourceType(connectorID);
                resolvedProviderName = connectorResource.getConnectorInfo().getProviderPackage();
            }
            catch (Exception e)
            {
                // If the fallback also fails, its message is rethrown as a
                // DetailedServiceException and construction stops.
                throw new DetailedServiceException(e.getMessage());
            }
        }
        this.providerName = resolvedProviderName;

        this.connectorInfo = csProviderManager.getConnectorInfo(providerName, connectorID);

        if (connectorInfo == null)
        {
            throw new Exception(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0068", new String[] { connectorID, providerName, listenerNodeName }).getMessage(locale));
        }
        // A connector that is registered but not enabled is rejected as well, with its own
        // message.
        if (!connectorInfo.isEnabledState())
        {
            throw new Exception(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0067", new String[] { connectorID, providerName, listenerNodeName }).getMessage(locale));
        }

        // Subscriber metadata is keyed by provider, connector, listener, subscriber and listener
        // subtype; a null result means that combination is unknown.
        this.subscriberMetadata = CloudStreamsMigrationUtil.getSubscriberMetadata(providerName, connectorID, listenerName, subscriberName, listenerSubType);
        if (subscriberMetadata == null)
        {
            throw new Exception(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0069", new String[] { subscriberName, listenerSubType, listenerName, connectorID, providerName }).getMessage(locale));
        }

        this.connectorType = csProviderManager.getConnectorModel(providerName, connectorID);
        this.listenerType = CloudstreamModelAccessor.getListener(connectorType, listenerName);
        if (listenerType == null)
        {
            throw new Exception(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0070", new String[] { listenerName, connectorID }).getMessage(locale));
        }

        SubscribersType subscribers = listenerType.getSubscribers();
        if (subscribers == null)
        {
            throw new Exception(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0071", new String[] { listenerName, connectorID, providerName }).getMessage(locale));
        }
        SubscriberType subscriber = null;
        // Picks the first subscriber whose name equals subscriberName exactly, case-sensitively.
        // Null entries are skipped, and a list with no match ends in the not-found exception
        // below.
        for (SubscriberType si : subscribers.getSubscriber())
        {
            if (si != null && subscriberName.equals(si.getName()))
            {
                subscriber = si;
                break;
            }
        }
        if (subscriber == null)
        {
            throw new Exception(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0072", new String[] { subscriberName, listenerSubType, listenerName, connectorID, providerName }).getMessage(locale));
        }
        this.subscriber = subscriber;
        this.listenerNode = listenerNode;
        // Connection group properties are fetched last, once every check has passed, from a
        // service built with the resolved provider, connector, listener name and connection type.
        CloudStreamsListenerConnectionMetadataService listenerConnectionMetadataService = new CloudStreamsListenerConnectionMetadataService(providerName, connectorID, listenerName, connectionType);
        this.connectionGroupProperties = listenerConnectionMetadataService.getConnectionGroupProperties();
    }

    public String getConnectionType()
    {
        return connectionType;
    }

    public CloudStreamsListenerNode getListenerNode()
    {
        return listenerNode;
    }

    public String getListenerNodeName()
    {
        return listenerNodeName;
    }

    public String getProviderName()
    {
        return providerName;
    }

    public String getConnectorID()
    {
        return connectorID;
    }

    public ListenerNodeModel getListenerNodeModel()
    {
        return listenerNodeModel;
    }

    public String getConnectionAlias()
    {
        return connectionAlias;
    }

    public String getListenerName()
    {
        return listenerName;
    }

    public String getSubscriberName()
    {
        return subscriberName;
    }

    public ConnectorInfo getConnectorInfo()
    {
        return connectorInfo;
    }

    public ListenerSubscriberMetaData getSubscriberMetadata()
    {
        return subscriberMetadata;
    }

    public CloudStreamsConnectorType getConnectorType()
    {
        return connectorType;
    }

    public ListenerType getListenerType()
    {
        return listenerType;
    }

    public SubscriberType getSubscriber()
    {
        return subscriber;
    }

    public String getListenerSubType()
    {
        return listenerSubType;
    }

    public IData[] getConnectionGroupProperties()
    {
        return connectionGroupProperties;
    }
}
