/*
 * Resolves, up front, what an update needs to know about one cloud service node. That covers the
 * names held in its model, the provider and connector behind it, the interaction metadata and the
 * matching interaction in the connector model. All resolution happens in the constructor, which
 * throws a localized message as soon as a required piece is missing or the connector is disabled,
 * so a constructed instance has passed each of these checks. The provider manager is a single
 * static instance shared by every object of this class.
 */
package com.zallador.cloudstreams.update.model;

import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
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
import java.util.Locale;

public final class ServiceMetadata {
   
   /**
    * Obtained once in the static initializer and used for the connector resource, connector info
    * and connector model lookups.
    */
   private static final CloudStreamsProviderManager csProviderManager;
   
   //Static initialization
   static {
      csProviderManager = CloudStreamsProviderManager.getInstance();
   }

   private final CloudstreamServiceNode serviceNode;
   private final String serviceNodeName;
   private final String serviceSubType;
   private final String providerName;
   private final String connectorID;
   private final ServiceNodeModel serviceNodeModel;
   private final String connectionAlias;
   private final String serviceName;
   private final String interactionName;
   private final String virtualServiceName;
   private final ConnectorInfo connectorInfo;
   private final InteractionMetadata interactionMetadata;
   private final CloudStreamsConnectorType connectorType;
   private final ServiceType serviceType;
   private final CloudstreamsInteraction serviceInteraction;

   public ServiceMetadata(CloudstreamServiceNode serviceNode) throws Exception {
      if (serviceNode == null) {
         throw new NullPointerException("serviceNode can not be null");
      }
      // Locale of the current invocation, used to render each error message thrown below.
      Locale locale = InvokeState.getCurrentLocale();
      // The full namespace name appears in the error messages for a missing or disabled connector.
      this.serviceNodeName = serviceNode.getNSName().getFullName();
      this.serviceSubType = serviceNode.getServiceType().getSubtype();
      this.serviceNodeModel = serviceNode.getServiceNodeModel();
      this.connectorID = serviceNodeModel.getConnectorID();
      this.serviceName = serviceNodeModel.getServiceName();
      this.interactionName = serviceNodeModel.getInteractionName();
      this.virtualServiceName = serviceNodeModel.getVirtualServiceName();
      this.connectionAlias = serviceNodeModel.getDefaultConnectionName();
      // Provider resolution first tries the connection named by the model's default connection.
      // Any failure there, including a lookup that yields no node, is only logged as a warning so
      // that the connector-based fallback below can run.
      String resolvedProviderName = null;
      try {
         CloudstreamConnectionDataNode connectionNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
         resolvedProviderName = connectionNode.getProviderName();
      } catch (Exception e) {
         ICloudStreamsLogger.cloudServiceLogger.warn("0503.0433", new String[] { connectionAlias, e.getLocalizedMessage() });
      }
      // The fallback reads the provider package from the connector's resource type. Unlike the
      // first attempt, a failure here is rethrown as a DetailedServiceException carrying the
      // original message.
      if (resolvedProviderName == null) {
         try {
            ConnectorResourceType connectorResource = csProviderManager.getConnectorResourceType(connectorID);
            resolvedProviderName = connectorResource.getConnectorInfo().getProviderPackage();
         } catch (Exception e) {
            //Convert the exception to DetailedServiceException
            throw new DetailedServiceException(e.getMessage());
         }
      }
      this.providerName = resolvedProviderName;
      // Connector info is looked up under the resolved provider. A missing connector and a
      // connector that is not in the enabled state both stop construction.
      this.connectorInfo = csProviderManager.getConnectorInfo(providerName, connectorID);
      if (this.connectorInfo == null) {
         String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0338", new String[] { connectorID, providerName, serviceNodeName }).getMessage(locale);
         throw new Exception(s);
      }
      if (!this.connectorInfo.isEnabledState()) {
         String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0339", new String[] { connectorID, providerName, serviceNodeName }).getMessage(locale);
         throw new Exception(s);
      }
      // Interaction metadata is found by provider, connector, service, interaction and subtype,
      // and having no match is an error.
      this.interactionMetadata = UpdateUtil.getInteractionMetadata(providerName, connectorID, serviceName, interactionName, serviceSubType);
      if (this.interactionMetadata == null) {
         String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0280", new String[] { interactionName, serviceSubType, serviceName, connectorID, providerName }).getMessage(locale);
         throw new Exception(s);
      }
      // The service named in the model must exist in the connector model and must declare at least
      // one interaction.
      this.connectorType = csProviderManager.getConnectorModel(providerName, connectorID);
      this.serviceType = CloudstreamModelAccessor.getService(connectorType, serviceName);
      if (this.serviceType == null) {
         String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0340", new String[] { serviceName, connectorID }).getMessage(locale);
         throw new Exception(s);
      }
      Collection<CloudstreamsInteraction> serviceInteractions = serviceType.getServiceInteractions();
      if ((serviceInteractions == null) || (serviceInteractions.isEmpty())) {
         String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0282", new String[] { serviceName, connectorID, providerName }).getMessage(locale);
         throw new Exception(s);
      }
      CloudstreamsInteraction serviceInteraction = null;
      // Takes the first non-null interaction whose name exactly equals the model's interaction
      // name and stops the search there; finding no match is an error.
      for (CloudstreamsInteraction si : serviceInteractions) {
         if ((si != null) && (interactionName.equals(si.getName()))) {
            serviceInteraction = si;
            break;
         }
      }
      if (serviceInteraction == null) {
         String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0283", new String[] { interactionName, serviceSubType, serviceName, connectorID, providerName }).getMessage(locale);
         throw new Exception(s);
      }
      this.serviceInteraction = serviceInteraction;
      // The node itself is stored last, after every check has passed.
      this.serviceNode = serviceNode;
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
}
