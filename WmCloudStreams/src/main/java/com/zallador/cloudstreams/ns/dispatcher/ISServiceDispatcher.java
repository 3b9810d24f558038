/*
 * Dispatches a cloud service whose interaction is carried out by an Integration Server service,
 * calling it through an InteractionHandlerProxy rather than through the virtual-service runtime.
 * prepare replaces the base preparation and does not call it. It copies backend connection values
 * for each connection-group property key, looks up interaction metadata filtered by connection
 * type, and builds the context and proxy that invoke needs. invoke runs the proxy on the service's
 * input record and keeps only the fields declared in the handler service's output signature. It
 * then restores the request body and writes the result under the output signature name in the
 * shared pipeline.
 */
package com.zallador.cloudstreams.ns.dispatcher;

import com.zallador.cloudstreams.cdk.api.InteractionContext;
import com.zallador.cloudstreams.cdk.api.Message;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.InteractionTypeFilter;
import com.zallador.cloudstreams.metadata.handler.RelationTypeFilter;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.handlers.InteractionHandlerProxy;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime;
import com.zallador.cloudstreams.vs.api.MapValue;
import com.zallador.cloudstreams.vs.api.MessageMappings;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSService;

import java.io.IOException;

public class ISServiceDispatcher extends AbstractServiceDispatcher {
  /**
   * Both are set by prepare; invoke dereferences them, so prepare must run first.
   */
  InteractionContext iContext = null;
  InteractionHandlerProxy<Message, Message> ihProxy = null;

  public ISServiceDispatcher(IVirtualServiceRuntime vsRun,
      CloudstreamServiceNode serviceNode,
      CloudstreamConnectionDataNode cloudConnectionDataNode,
      CloudstreamManagedConnection managedConnection,
      IData pipeline) throws CloudStreamsConnectorException {
    super(vsRun, serviceNode, cloudConnectionDataNode, managedConnection, pipeline);
  }


  @Override
  public void prepare() throws CloudStreamsConnectorException,
      ServiceException {
   try
    {
      IData managedConnectionProperties = IDataFactory.create();
      // The keys come from the connection node's group properties, but each value is read from the
      // backend connection. For a key "timeout", the backend's "timeout" value is stored.
      String[] connPropsKeys = ValuesEmulator.getKeys(connectionDataNode.getConnectionGroupProperties());

      for (String propertyKey : connPropsKeys)
      {
        ValuesEmulator.put(managedConnectionProperties, propertyKey,
            managedConnection.getBackendConnection().getProperty(propertyKey));
      }
    
    // The context carries the interaction metadata, the service's full name, its connector ID and
    // the copied connection values.
    iContext = new InteractionContext(getInteractionMetadata(), null, serviceNode
        .getNSName().getFullName(), serviceNode.getServiceNodeModel().getConnectorID(),
        managedConnectionProperties);
    ihProxy = new InteractionHandlerProxy<Message, Message>(iContext);
    }catch(Exception e){
      String errMsg = 
          ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
              "0503.0500", new String[] {serviceNode
                  .getNSName().getFullName(), e.getMessage()}).getMessage();             
      ICloudStreamsLogger.cloudServiceLogger
              .error("0503.0500",
                      new String[] {
                          serviceNode
                          .getNSName().getFullName(),
                          e.getMessage() }, e);

      throw new CloudStreamsConnectorException(errMsg,e);
  }
  }

  
  @Override
  public IData invoke() throws CloudStreamsConnectorException,
      ServiceException {
    
    IDataMap outputMap = new IDataMap();
    IData resultIData = null;
    
    try{
      // The input record is keyed by node name plus "Input": a node named "getAccount" reads
      // "getAccountInput".
      IData inPipeline = (IData) ValuesEmulator.get(inputPipeline,serviceNode.getNSName().getNodeName().toString() + "Input");
      IData customInputpipeline = null;
      // The clone is taken before execute, so the request body kept below is the pre-execution
      // value even if the handler changes the record.
      customInputpipeline = IDataUtil.deepClone(inPipeline);
      Object existingRequestBody= IDataFactory.create();
      existingRequestBody=ValuesEmulator.get(customInputpipeline, "requestBody");
      
      resultIData = ihProxy.execute(inPipeline);
      
      // Storing the execution results
      NSService anyISServiceNode = (NSService) Namespace.current().getNode(
          iContext.getMetadata().getInteractionModelHandler().getNSName());
      NSField fields[] = anyISServiceNode.getSignature().getOutput().getFields();
      
      // Only declared output fields are copied; other entries in the result are dropped.
      for (NSField nsField : fields) {      
        
          outputMap.put(nsField.getName(),
              ValuesEmulator.get(resultIData, nsField.getName()));
        
      }
      
      IDataCursor serviceInputCursor = inPipeline.getCursor();
      
      // Puts the pre-execution request body back under requestBody in the input record.
      serviceInputCursor.first("requestBody");
      serviceInputCursor.delete();
      IDataUtil.put(serviceInputCursor, "requestBody", existingRequestBody);
      
      // The result is nested as responseBody under the output signature name, so the pipeline ends
      // up holding "<output signature>/responseBody".
      IDataCursor inputPipelineCursor = inputPipeline.getCursor();
      IData responseBody = IDataFactory.create();
      IDataCursor responseBodyCursor = responseBody.getCursor();
      IDataUtil.put(responseBodyCursor, "responseBody", outputMap.getIData());
      IDataUtil.put(inputPipelineCursor, serviceNode.getOutputSignatureName(), responseBody);
      
      serviceInputCursor.destroy();
      responseBodyCursor.destroy();
      inputPipelineCursor.destroy();
    }catch(IOException e){
      String errMsg = 
          ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
              "0503.0501", new String[] {serviceNode
                  .getNSName().getFullName(), e.getMessage()}).getMessage();    
      ICloudStreamsLogger.cloudServiceLogger
      .error("0503.0501",
              new String[] {
                  serviceNode.getNSName().getFullName(), e.getMessage() }, e);
      throw new ServiceException(errMsg);
    }
    return outputMap.getIData();
  }
  
  /**
   * Mapping callback left empty, so no mapped values are changed here.
   */
  @Override
  public void overridenMapValues(MapValue sourceMapValue,
      MapValue targetMapValue) {

  }


  /**
   * Sets no resource details, so resourceDetails stays null for this dispatcher.
   */
  @Override
  protected void initResourceDetails(MessageMappings parameterMappings)
      throws CloudStreamsConnectorException {
   

  }
  
  /**
   * Limits the lookup to map relations for the connection's type and includes hidden interactions.
   * The lookup key is provider, connector ID, service name, interaction name and service subtype.
   */
  private InteractionMetadata getInteractionMetadata() throws CloudStreamsConnectorException{
    InteractionMetadata interactionMetadata = null;
    InteractionTypeFilter interactionFilter;
    try {
      interactionFilter = new InteractionTypeFilter();
      interactionFilter.addRelationFilter(RelationTypeFilter.createMapFilter(connectionDataNode.getConnectionType()));
      interactionFilter.setIncludeHidden(true);
      interactionMetadata = CloudstreamInteractionMetadataService.getInteractionMetadata(
          connectionDataNode.getProviderName(), serviceNode
                  .getServiceNodeModel().getConnectorID(), serviceNode
                          .getServiceNodeModel().getServiceName(), serviceNode
                                  .getServiceNodeModel().getInteractionName(), serviceNode
                                          .getServiceType().getSubtype(), interactionFilter);
    }catch(Exception e){
      String errMsg = 
          ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
              "0503.0502", new String[] {serviceNode
                  .getNSName().getFullName(), e.getMessage()}).getMessage();         
      ICloudStreamsLogger.cloudServiceLogger
      .error("0503.0502",
              new String[] {
                  serviceNode.getNSName().getFullName(), e.getMessage() }, e);
      throw new CloudStreamsConnectorException(errMsg,e);
    }
  return interactionMetadata;
  }
  
  /**
   * Returns null when no resource type is registered for the service's connector ID.
   */
  public static String getConnectorType(CloudstreamServiceNode serviceNode) {
    // get the connector resource type to find the connector type
    String connectorID = serviceNode.getServiceNodeModel().getConnectorID();
    ConnectorResourceType connectorResourceType = CloudStreamsProviderManager.getInstance()
        .getConnectorResourceType(connectorID);
    if (connectorResourceType == null) {
      return null;
    }
    return connectorResourceType.getConnectorInfo().getConnectorType();
  }
  

}
