/*
 * Chooses which dispatcher class runs a CloudStreams service call. getInstance hands out one
 * lazily created factory, and getServiceDispatcher first looks up the interaction's model handler
 * and then tests the cases in order. A handler of type "service" gives ISServiceDispatcher, a SOAP
 * connector with a custom connector service gives CustomSOAPServiceDispatcher, any other SOAP
 * connector gives SOAPServiceDispatcher, and every remaining case, including a connector whose
 * type cannot be found, gives RESTServiceDispatcher. The connector type is read from the provider
 * manager's resource type for the node's connector ID.
 */
package com.zallador.cloudstreams.ns.dispatcher;

import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.InteractionModelHandler;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.InteractionTypeFilter;
import com.zallador.cloudstreams.metadata.handler.RelationTypeFilter;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamNodeUtil;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.dispatcher.custom.CustomSOAPServiceDispatcher;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.vs.api.IDataDetails;
import com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime;
import com.zallador.cloudstreams.vs.api.MessageMappings;
import com.zallador.cloudstreams.vs.api.ResourceDetails;
import com.zallador.pg.config.ClientDetails;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

/**
 * This is a factory class for CloudStreams ICloudStreamsServiceDispatcher objects.
 *
 */
public class ServiceDispatcherFactory
{
	/** Instance of this factory */
	static ServiceDispatcherFactory serviceDispatcherFactory = null;

	protected CloudstreamServiceNode serviceNode = null;

	protected CloudstreamConnectionDataNode connectionDataNode = null;

	protected CloudstreamManagedConnection managedConnection = null;

	protected IVirtualServiceRuntime vsRun = null;

	/**
	 * Input pipeline
	 */
	protected IData inputPipeline = null;

	protected ClientDetails client = null;

    protected CloudStreamsConnectorType connectorModel = null;

	protected MessageMappings messageMappings = null;

	protected ResourceDetails resourceDetails = null;

	protected IDataDetails idataDetails = null;

	/**
	 * Constructor.
	 */
	private ServiceDispatcherFactory()
	{
	}

	/**
	 * Returns Instance of this class.
	 */
	public static synchronized ServiceDispatcherFactory getInstance()
	{
		// The method is synchronized, so two threads making the first call at once still share one
		// factory.
		if ( serviceDispatcherFactory == null )
		{
			serviceDispatcherFactory = new ServiceDispatcherFactory();
		}
		return serviceDispatcherFactory;
	}

	/**
	 * @return an ICloudStreamsServiceDispatcher object for the given service
	 * @throws ServiceException if dispatcher can not be created.
	 * @throws CloudStreamsConnectorException
	 *
	 * @param vsRun Virtual service instance
	 * @param serviceNode Concrete virtual service
	 * @param cloudConnectionDataNode connection through which service is to be executed
	 * @param managedConnection A managed connection instance
	 * @param pipeline Service call pipeline
	 */
	public ICloudStreamsServiceDispatcher getServiceDispatcher (
			IVirtualServiceRuntime vsRun,
			CloudstreamServiceNode serviceNode,
			CloudstreamConnectionDataNode cloudConnectionDataNode,
			CloudstreamManagedConnection managedConnection,
			IData pipeline
			) throws CloudStreamsConnectorException,ServiceException
			{
		// A null handler, returned when no interaction metadata is found, is not an IS service and
		// falls through to the connector type checks.
		InteractionModelHandler interactionModelHandler = getInteractionModelHandler( serviceNode,cloudConnectionDataNode);

		// Order matters: the handler check wins even for SOAP connectors, and the custom SOAP
		// check must come before plain SOAP because both match "SOAP".
		if (isCustomISService(interactionModelHandler))
			return new ISServiceDispatcher(vsRun, serviceNode, cloudConnectionDataNode,
					managedConnection, pipeline);
		else if("SOAP".equalsIgnoreCase(getConnectorType(serviceNode))  &&
				isCustomTransformerExists(serviceNode))
			return new CustomSOAPServiceDispatcher(vsRun, serviceNode, cloudConnectionDataNode,
					managedConnection, pipeline);
		else if ("SOAP".equalsIgnoreCase(getConnectorType(serviceNode)))
				return new SOAPServiceDispatcher(vsRun, serviceNode, cloudConnectionDataNode,
					managedConnection, pipeline);
		else
			return new RESTServiceDispatcher(vsRun, serviceNode, cloudConnectionDataNode,
					managedConnection, pipeline);
			}

	/**
	 * Returns interaction custom handler of the service if it's exists  or null.
	 */
	private InteractionModelHandler getInteractionModelHandler(
			CloudstreamServiceNode serviceNode,
			CloudstreamConnectionDataNode cloudConnectionDataNode)
					throws CloudStreamsConnectorException
					{
		// The service and interaction names are read from the node itself, while the connector ID
		// comes from its model.
		String connectorID = serviceNode.getServiceNodeModel().getConnectorID();
		String serviceName = serviceNode.getServiceName();
		String interactionName = serviceNode.getInteractionName();
		InteractionModelHandler retModelHandler = null;
		try
		{
			// Filters to retrieve the compatible interaction
			InteractionTypeFilter interactionFilter = new InteractionTypeFilter();
			// Uses the same connection-type filter, with hidden interactions included, that the
			// dispatcher bridge uses for its own lookup.
			interactionFilter.addRelationFilter(RelationTypeFilter.createMapFilter(cloudConnectionDataNode.getConnectionType()));
			interactionFilter.setIncludeHidden(true);

			// look up the interaction metadata to get its handler.
			InteractionMetadata interactionMetadata =
					CloudstreamInteractionMetadataService.getInteractionMetadata(
							cloudConnectionDataNode.getProviderName(),
							connectorID,
							serviceName,
							interactionName,
							getConnectorType(serviceNode),
							interactionFilter
							);
			// Missing metadata yields a null handler instead of an error, so such services get a
			// protocol dispatcher.
			retModelHandler = (interactionMetadata != null)
					? interactionMetadata.getInteractionModelHandler() : null;

					return retModelHandler;
		}
		catch (Exception e)
		{
			// Any lookup failure is logged and rethrown as 0503.0502, naming the service node's
			// full name and the cause's message.
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
					"0503.0502", new String[]{serviceNode.getNSName().getFullName(), e.getMessage()}).getMessage();
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0502", new String[]{serviceNode.getNSName().getFullName(), e.getMessage()}, e); //$NON-NLS-1$
			throw new CloudStreamsConnectorException(errMsg, e);
		}
					}

	private boolean isCustomISService(InteractionModelHandler interactionCustomHandler)
			{
		// The type comparison ignores case, so "Service" or "SERVICE" also selects
		// ISServiceDispatcher.
		if (interactionCustomHandler != null &&
				"service".equalsIgnoreCase( interactionCustomHandler.getType() ))
		{
			return true;
		}
		return false;
			}

	private String getConnectorType(CloudstreamServiceNode serviceNode)
	{


		String connectorID = serviceNode.getServiceNodeModel().getConnectorID();
		// Returns null when the provider manager has no resource type for this connector ID;
		// "SOAP".equalsIgnoreCase(null) is false, so such services end up with
		// RESTServiceDispatcher.
		ConnectorResourceType connectorResourceType = CloudStreamsProviderManager.getInstance().getConnectorResourceType(connectorID);
		if (connectorResourceType == null)
			return null;

		return connectorResourceType.getConnectorInfo().getConnectorType();

	}

	private boolean isCustomTransformerExists(CloudstreamServiceNode serviceNode){

		// Decided from the connector ID, service name and interaction name alone; the pipeline and
		// connection play no part.
		return CloudstreamNodeUtil.isCustomConnectorService(serviceNode.getServiceNodeModel().getConnectorID(),
				serviceNode.getServiceName(),
				serviceNode.getInteractionName());
	}
}
