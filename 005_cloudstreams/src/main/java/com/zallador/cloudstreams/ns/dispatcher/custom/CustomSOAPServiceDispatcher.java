/*
 * Customizes a SOAP service dispatcher so that an interaction can route its request body and its
 * response body through named namespace services. prepare first runs customPrepare, which reads
 * both transformer names from the connector's interaction configuration, checks that each named
 * service exists, and stores them in customDetails. The overridden signature, pipeline and
 * response hooks then read customDetails. When a name is blank they defer to the base dispatcher;
 * otherwise they use the native signatures and invoke the transformer with a document holding
 * "Input" and, if present, "businessObjectMetadata", and read back its "Output" value. prepare
 * must run before any of these hooks.
 */
package com.zallador.cloudstreams.ns.dispatcher.custom;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.config.InteractionConfiguration;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.dispatcher.SOAPServiceDispatcher;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime;
import com.zallador.cloudstreams.vs.impl.VirtualServiceDispatcher;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

public class CustomSOAPServiceDispatcher extends SOAPServiceDispatcher
{
  /**
   * Key under which the business object's IData is handed to either transformer, next to "Input".
   */
  private static String BUSINESS_OBJECT_METADATA = "businessObjectMetadata"; 

  /**
   * Stays null until customPrepare runs, so every hook below relies on prepare having been called
   * first.
   */
  private CustomDetails customDetails = null;

  public CustomSOAPServiceDispatcher(IVirtualServiceRuntime vsRun, CloudstreamServiceNode serviceNode,
                                     CloudstreamConnectionDataNode cloudConnectionDataNode, CloudstreamManagedConnection mgdConn,
                                     IData inputPipeline) throws CloudStreamsConnectorException
  {
    super(vsRun, serviceNode, cloudConnectionDataNode, mgdConn, inputPipeline);
  }
 
 
  @Override
  public void prepare() throws CloudStreamsConnectorException, ServiceException
  {
    // customDetails is filled before the base preparation runs, so any overridden hook reached
    // from super.prepare already sees the transformer names.
    customPrepare();
    super.prepare();
  }
  
  @Override
  protected NSRecord getInputNSRecord()
  {
    // With no input transformer, the base record is used; otherwise the record comes from the
    // native input signature, because the body the service receives is in native form before
    // transformation.
    if (StringUtil.isNullEmptyOrBlankString(customDetails.getInputBodyTransformer()))
    {
      return super.getInputNSRecord();
    }
    IData nativeInputSignature = this.serviceNode.getServiceNodeModel().getNativeInputSignature();
    // The signature is turned into a record in the current namespace, and its first field is taken
    // as the input record.
    return (NSRecord) NSRecord.createRecord(Namespace.current(), nativeInputSignature).getField(0);
  }

  @Override
  protected NSRecord getOutputNSRecord()
  {
    // Mirrors getInputNSRecord, with the output transformer choosing between the base record and
    // the native output signature.
    if (StringUtil.isNullEmptyOrBlankString(customDetails.getOutputBodyTransformer()))
    {
      return super.getOutputNSRecord();
    }
    IData nativeOutputSignature = this.serviceNode.getServiceNodeModel().getNativeOutputSignature();
    return (NSRecord) NSRecord.createRecord(Namespace.current(), nativeOutputSignature).getField(0);
  }

  @Override
  protected IData getResponseBody(VirtualServiceDispatcher vsDispatch) throws ServiceException
  {
    // Only a configured output transformer changes the response; a blank name gives the base
    // behaviour unchanged.
    if (StringUtil.isNullEmptyOrBlankString(customDetails.getOutputBodyTransformer()))
    {
      return super.getResponseBody(vsDispatch);
    }
    try
    {
      // The raw response from the virtual service dispatcher goes to the transformer, and whatever
      // it puts under "Output" becomes the body.
      return transformOutputResponseBody(vsDispatch.getResponse());
    }
    catch (Exception e)
    {
      // Any failure, including one thrown by the transformer service, is logged with the
      // transformer name and the full service name, then rethrown as a ServiceException that
      // carries the same message.
      ICloudStreamsLogger.cloudServiceLogger.error("0503.0298", new String[]{customDetails.getOutputBodyTransformer(), serviceNode.getNSName().getFullName()}, e);
      String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0298", new String[]{customDetails.getOutputBodyTransformer(), serviceNode.getNSName().getFullName()}).getMessage();
      throw new ServiceException(errMsg);
    }
  }
  
  @Override
  protected IData getInputPipeline() throws ServiceException
  {
    if (StringUtil.isNullEmptyOrBlankString(customDetails.getInputBodyTransformer()))
    {
      return super.getInputPipeline();
    }
    try
    {
      // The original pipeline is not changed; a newly built pipeline replaces it for the call.
      return transformInputPipeline(this.inputPipeline);
    }
    catch (Exception e)
    {
      // Unlike the output case, this message names the transformer and the cause's message rather
      // than the service.
      ICloudStreamsLogger.cloudServiceLogger.error("0503.0299", new String[]{customDetails.getInputBodyTransformer(), e.getMessage()}, e);
      String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0299", new String[]{customDetails.getInputBodyTransformer(), e.getMessage()}).getMessage();
      throw new ServiceException(errMsg);
    }
  }
  
  
  private void customPrepare() throws CloudStreamsConnectorException
  {
    // The connector resource type is looked up by connector ID outside the try, so a failure here
    // propagates without the 0503.0382 wrapping.
    ConnectorResourceType connectorResourceType = CloudStreamsProviderManager.getInstance().getConnectorResourceType(this.connectionDataNode.getConnectorID());
    
    String inputBodyTransformer = null;
    String outputBodyTransformer = null;
    
    try 
    {
      // Any exception while reading the interaction configuration for this service and
      // interaction, including a null result, is wrapped as a CloudStreamsConnectorException with
      // message 0503.0382.
      InteractionConfiguration config = 
          connectorResourceType.getConfigurationManager().getInteractionConfiguration(serviceNode.getServiceName(), 
                                                                                      serviceNode.getInteractionName());
      inputBodyTransformer = config.getInputBodyTransformer();
      outputBodyTransformer = config.getOutputBodyTransformer();
      
    }
    catch (Exception e)
    {
      String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0382",  
                                                                          new String[]{e.getMessage()}).getMessage();
      ICloudStreamsLogger.cloudServiceLogger.error(errMsg);
      throw new CloudStreamsConnectorException(errMsg, e);
    }
      
    customDetails = new CustomDetails();
    // A non-blank name must resolve to an existing namespace node, or preparation fails with
    // 0503.0300. A null or blank name is stored as it stands and later means "no transformer".
    if (!StringUtil.isNullEmptyOrBlankString(inputBodyTransformer) && (Namespace.current().nodeExists(NSName.create(inputBodyTransformer)) == false))
    {
        String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0300",  
                                          new String[]{this.serviceNode.getNSName().getFullName(), inputBodyTransformer}).getMessage();
        throw new CloudStreamsConnectorException(errMsg);
    }
    customDetails.setInputBodyTransformer(inputBodyTransformer);
   
    // Same existence check for the output transformer. If the input check fails first, this one is
    // never reached.
    if (!StringUtil.isNullEmptyOrBlankString(outputBodyTransformer) && (Namespace.current().nodeExists(NSName.create(outputBodyTransformer)) == false))
    {
        String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0300",  
                                         new String[]{this.serviceNode.getNSName().getFullName(), outputBodyTransformer}).getMessage();
        throw new CloudStreamsConnectorException(errMsg);
    }
    customDetails.setOutputBodyTransformer(outputBodyTransformer);
  }
  
  private IData transformOutputResponseBody(IData serviceOutputNameIData) throws Exception
  {
    // The transformer sees the response under "Input" and, when the service node has a business
    // object, its metadata under businessObjectMetadata.
    IDataMap responseRawInput = new IDataMap();
    responseRawInput.put("Input", serviceOutputNameIData);
    if (this.serviceNode.getServiceNodeModel().getBusinessObject() != null)
    {
      responseRawInput.put(BUSINESS_OBJECT_METADATA, this.serviceNode.getServiceNodeModel().getBusinessObject().getIData());
    }
    
    // The parameter variable is reused to hold the transformer's result pipeline.
    serviceOutputNameIData = Service.doInvoke(NSName.create(customDetails.getOutputBodyTransformer()), responseRawInput.getIData());
    if (serviceOutputNameIData != null)
    {
      // If the service returns a pipeline without "Output", the node lookup yields no body.
      return (IData) IDataWmPathProcessor.getNode(serviceOutputNameIData, "Output");
    }
    
    return null;
  }
  
  private IData transformInputPipeline(IData pipeline) throws Exception
  {
    // Paths are built from the service node name. For a node named getAccount, this reads
    // "getAccountInput/requestHeaders", and the next two lines read ".../requestBody" and
    // ".../parameters".
    IData requestHeader = (IData) IDataWmPathProcessor.getNode(pipeline, serviceNode.getNSName().getNodeName().toString() + "Input" + "/" + "requestHeaders");
    IData requestBody = (IData) IDataWmPathProcessor.getNode(pipeline, serviceNode.getNSName().getNodeName().toString() + "Input" + "/" + "requestBody");
    IData parameters = (IData) IDataWmPathProcessor.getNode(pipeline, serviceNode.getNSName().getNodeName().toString() + "Input" + "/" + "parameters");
    
    
    // Only the request body goes through the transformer. It is called even when requestBody is
    // absent, in which case "Input" is null.
    IData transformInputRequestBodyPipeline = transformInputRequestBodyPipeline(requestBody);

    // A fresh pipeline is built, so any other entries in the original input pipeline are not
    // passed on. Headers and parameters are copied unchanged, and missing pieces are left out.
    IData rawInputPipeline = IDataFactory.create();
    if (requestHeader != null)
    {  
      IDataWmPathProcessor.putNode(rawInputPipeline, requestHeader, serviceNode.getNSName().getNodeName().toString() + "Input" + "/" + "requestHeaders");
    }
    if (transformInputRequestBodyPipeline != null)
    {
      IDataWmPathProcessor.putNode(rawInputPipeline, transformInputRequestBodyPipeline, serviceNode.getNSName().getNodeName().toString() + "Input" + "/" + "requestBody");
    }
    if (parameters != null)
    {
      IDataWmPathProcessor.putNode(rawInputPipeline, parameters, serviceNode.getNSName().getNodeName().toString() + "Input" + "/" + "parameters");
    }
    
    return rawInputPipeline;
    
  }
  
  private IData transformInputRequestBodyPipeline(IData inputRequestBodyPipeline) throws Exception
  {
    IData tranformedRequestBodyPipeline = null;
 
    // Same calling convention as the output transformer: "Input" holds the body, plus optional
    // business object metadata.
    IDataMap input = new IDataMap();
    input.put("Input", inputRequestBodyPipeline);
    if (this.serviceNode.getServiceNodeModel().getBusinessObject() != null)
    {
      input.put(BUSINESS_OBJECT_METADATA, this.serviceNode.getServiceNodeModel().getBusinessObject().getIData());
    }
    
    // The service is invoked by its configured full name, and the body is taken from the "Output"
    // entry of the pipeline it returns.
    tranformedRequestBodyPipeline = Service.doInvoke(NSName.create(customDetails.getInputBodyTransformer()), input.getIData());
    if (tranformedRequestBodyPipeline != null)
    {
      return (IData) IDataWmPathProcessor.getNode(tranformedRequestBodyPipeline, "Output");
    }
    else
    {
      return null;
    }
  }
 
}
