/*
 * Chooses the dispatcher implementation for a service call. getServiceDispatcher first resolves
 * the interaction model handler from migrated interaction metadata, then checks in fixed order: a
 * handler of type "service" yields an IS service dispatcher, a SOAP connector with a custom
 * transformer yields the custom SOAP dispatcher, any other SOAP connector the SOAP dispatcher, and
 * everything else the REST dispatcher. The factory is a lazily created singleton reached through
 * getInstance.
 */
package com.zallador.cloudstreams.ns.dispatcher;

import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.InteractionModelHandler;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.migration.CloudStreamsMigrationUtil;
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

public class ServiceDispatcherFactory 
{
   /**
    * Created on the first getInstance call; synchronized access keeps concurrent first calls from
    * building two instances.
    */
   static ServiceDispatcherFactory serviceDispatcherFactory = null;
   protected CloudstreamServiceNode serviceNode = null;
   protected CloudstreamConnectionDataNode connectionDataNode = null;
   protected CloudstreamManagedConnection managedConnection = null;
   protected IVirtualServiceRuntime vsRun = null;
   protected IData inputPipeline = null;
   protected ClientDetails client = null;
   protected CloudStreamsConnectorType connectorModel = null;
   protected MessageMappings messageMappings = null;
   protected ResourceDetails resourceDetails = null;
   protected IDataDetails idataDetails = null;

   /**
    * Private so instances come only from getInstance.
    */
   private ServiceDispatcherFactory()
   {
   }

   public synchronized static ServiceDispatcherFactory getInstance()
   {
      if (serviceDispatcherFactory == null)
      {
         serviceDispatcherFactory = new ServiceDispatcherFactory();
      }
      return serviceDispatcherFactory;
   }

   public ICloudStreamsServiceDispatcher getServiceDispatcher(IVirtualServiceRuntime vsRun,
						   CloudstreamServiceNode serviceNode,
						   CloudstreamConnectionDataNode cloudConnectionDataNode,
						   CloudstreamManagedConnection managedConnection,
	  					   IData pipeline)
      																				throws CloudStreamsConnectorException, ServiceException
   {
	   InteractionModelHandler interactionModelHandler = getInteractionModelHandler(serviceNode, cloudConnectionDataNode);
      // Checked first, so a "service" handler wins whatever the connector type is.
      if (isCustomISService(interactionModelHandler))
      {
         return new ISServiceDispatcher(vsRun, serviceNode, cloudConnectionDataNode, managedConnection, pipeline);
      }
      else if("SOAP".equalsIgnoreCase(getConnectorType(serviceNode)) && isCustomTransformerExists(serviceNode))
      {
         return new CustomSOAPServiceDispatcher(vsRun, serviceNode, cloudConnectionDataNode, managedConnection, pipeline);
      }
      else if("SOAP".equalsIgnoreCase(getConnectorType(serviceNode)))
      {
         return new SOAPServiceDispatcher(vsRun, serviceNode, cloudConnectionDataNode, managedConnection, pipeline);
      }else
      {
         // Reached for any non-SOAP type, including a null type from an unregistered connector ID.
         return new RESTServiceDispatcher(vsRun, serviceNode, cloudConnectionDataNode, managedConnection, pipeline);
      }
   }

   private InteractionModelHandler getInteractionModelHandler(CloudstreamServiceNode serviceNode, CloudstreamConnectionDataNode cloudConnectionDataNode) throws CloudStreamsConnectorException{
		String connectorID = serviceNode.getServiceNodeModel().getConnectorID();
		String serviceName = serviceNode.getServiceName();
		String interactionName = serviceNode.getInteractionName();
		InteractionModelHandler retModelHandler = null;

		try {
			InteractionMetadata interactionMetadata = CloudStreamsMigrationUtil.getInteractionMetadata(cloudConnectionDataNode.getProviderName(), connectorID,
			    						serviceName, interactionName, getConnectorType(serviceNode));
			// Missing metadata gives a null handler, which isCustomISService treats as not custom.
			retModelHandler = (interactionMetadata != null) ? interactionMetadata.getInteractionModelHandler() : null;
    	}catch(Exception e){
    		// Lookup failures are logged and wrapped under code 0503.0502 with the service's full
    		// name and the cause message.
    		String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0502", new String[]{serviceNode.getNSName().getFullName(), e.getMessage()}).getMessage();
    		ICloudStreamsLogger.cloudServiceLogger.error("0503.0502", new String[]{serviceNode.getNSName().getFullName(), e.getMessage()}, e);
    		throw new CloudStreamsConnectorException(errMsg, e);    		
    	}

		return retModelHandler; 
	}

   private boolean isCustomISService(InteractionModelHandler interactionCustomHandler)
   {
      // Case-insensitive, so "Service" matches; a null handler or a type such as "java" returns
      // false.
      if (interactionCustomHandler != null && "service".equalsIgnoreCase(interactionCustomHandler.getType()))
      {
         return true;
      }
      return false;
   }

   private String getConnectorType(CloudstreamServiceNode serviceNode)
   {
      String connectorID = serviceNode.getServiceNodeModel().getConnectorID();
      ConnectorResourceType connectorResourceType = CloudStreamsProviderManager.getInstance().getConnectorResourceType(connectorID);
      // An unknown connector ID yields null, which the callers' equalsIgnoreCase treats as
      // non-SOAP.
      if (connectorResourceType == null)
         return null;
      return connectorResourceType.getConnectorInfo().getConnectorType();
   }
   
   private boolean isCustomTransformerExists(CloudstreamServiceNode serviceNode)
   {
      // Decided by connector ID, service name and interaction name together.
      return CloudstreamNodeUtil.isCustomConnectorService(serviceNode.getServiceNodeModel().getConnectorID(), 
														  serviceNode.getServiceName(), 
														  serviceNode.getInteractionName());
   }
}
