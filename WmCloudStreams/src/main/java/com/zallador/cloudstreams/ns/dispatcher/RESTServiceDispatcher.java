/*
 * Turns a REST service node and the caller's pipeline into an outbound call through the
 * virtual-service runtime, then writes the reply back into that pipeline. prepare must run first:
 * it loads the connector model and finds the interaction whose name matches the node's, ignoring
 * case. When that interaction has a handler or is multipart, prepare builds a dispatcher bridge,
 * and its metadata then supplies parameters, adjusts resource and IData details and receives the
 * response through postExecute. Resource details (method, resolved path, request and response
 * metadata, form-encoded body) and IData details (transport headers, body document or stream) are
 * built from the node model, the interaction and the pipeline's "<node>Input/..." entries, some of
 * which are rewritten in place. invoke runs the dispatch and puts a "<node>Output" document with
 * status, statusMessage, optional responseHeaders and responseBody into the same pipeline it
 * returns.
 */
package com.zallador.cloudstreams.ns.dispatcher;

import com.zallador.cloudstreams.cdk.api.InteractionException;
import com.zallador.cloudstreams.cdk.api.rest.RESTDispatcherMetadata;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.RESTSignatureStyleEnum;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.mapper.CloudStreamsMapType;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.metadata.handler.model.RESTRequestType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResponseType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsRelation;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.dispatcher.uri.CloudStreamsBodyParamBuilder;
import com.zallador.cloudstreams.ns.dispatcher.uri.CloudStreamsURIBuilder;
import com.zallador.cloudstreams.ns.dispatcher.uri.ParameterStyleCFGParam;
import com.zallador.cloudstreams.ns.dispatcher.uri.ParameterStyleType;
import com.zallador.cloudstreams.vs.api.HttpMethods;
import com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime;
import com.zallador.cloudstreams.vs.api.MapValue;
import com.zallador.cloudstreams.vs.api.MessageMap;
import com.zallador.cloudstreams.vs.api.MessageMappings;
import com.zallador.cloudstreams.vs.api.ResponseCodeRange;
import com.zallador.cloudstreams.vs.api.RestResourceDetails;
import com.zallador.cloudstreams.vs.impl.VirtualServiceDispatcher;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RESTServiceDispatcher extends AbstractServiceDispatcher
{

  /**
   * Key looked up inside an IData "Exception" entry of a fault response; its value is preferred as
   * the thrown message.
   */
  private static final String PROVIDER_RESPONSE="providerResponse";
  /**
   * Parsing or serialization type that makes request and response bodies travel as a raw stream
   * under a "stream" key instead of as a document; the form-encoded body is also sent with this
   * type.
   */
  public static final String VSRUNTIME_STREAM_TYPE_BINARY = "vnd.sag.cloudstreams+binary";
  public static final String VSRUNTIME_STREAM_TYPE_TEXT = "vnd.sag.cloudstreams";
  /**
   * Response builder type of the handler metadata that makes the handler's response IData, not its
   * stream, become responseBody.
   */
  public static final String VSRUNTIME_IDATA_TYPE       = "application/octet+idataoref";
  /**
   * Appended to the node's simple name to form pipeline paths; for a node named getUser the
   * parameters live at "getUserInput/parameters".
   */
  public static final String NODE_INPUT_NAME_APPENDER = "Input/";
  /**
   * Appended to the node name to form the key of the output document, e.g. "getUserOutput".
   */
  public static final String NODE_OUTPUT_NAME_APPENDER = "Output";
  public static final String RESPONSE_POX_EXCEPTION = "Exception";
  
  /**
   * Metadata returned by the bridge's prepare; most handler steps below run only when both this
   * and dispatcherBridge are non-null.
   */
  RESTDispatcherMetadata dispatcherMetadata=null;
  /**
   * Set only in prepare, and only for interactions with a handler or a multipart request; null
   * means plain pipeline-driven dispatch.
   */
  RESTServiceDispatcherBridge dispatcherBridge = null;

  public RESTServiceDispatcher(IVirtualServiceRuntime vsRun, CloudstreamServiceNode serviceNode, CloudstreamConnectionDataNode cloudConnectionDataNode, CloudstreamManagedConnection managedConnection, IData pipeline) throws com.zallador.cloudstreams.exception.CloudStreamsConnectorException, ServiceException
  {
    super(vsRun, serviceNode, cloudConnectionDataNode, managedConnection, pipeline);
  }

  /**
   * Casts the node's model, so a node whose model is not a REST model fails here with
   * ClassCastException.
   */
  private RESTServiceNodeModel getServiceNodeModel()
  {
    return (RESTServiceNodeModel) this.serviceNode.getServiceNodeModel();
  }

  /**
   * Resolves the interaction, sets up the optional handler bridge, runs the base preparation and
   * finally strips handler inputs from the service input; it must precede invoke.
   */
  public void prepare() throws CloudStreamsConnectorException, ServiceException
  {
    try
    {
      // Any failure while loading the connector model is wrapped so callers see only connector or
      // service exceptions.
      try {
        this.connectorModel = getConnectorModel();
      } catch (Exception e) {
        throw new CloudStreamsConnectorException(e);
      }
      // Interaction names are matched ignoring case and the loop stops at the first match, so
      // later duplicates are never considered.
      List<InteractionType> serviceOperations = CloudstreamModelAccessor.getServiceOperations(this.connectorModel, this.serviceNode.getServiceName());
      boolean interactionFound = false;
      for (InteractionType interactionType : serviceOperations) {
        if (this.serviceNode.getInteractionName().equalsIgnoreCase(interactionType.getName()))
        {
          interactionFound = true;
          // A bridge is needed either for a declared handler or for a multipart/form-data request;
          // other interactions leave both bridge fields null.
          if ((interactionType.getHandler() != null) || (isMultipartResource(interactionType)))
          {
            // Runs before the bridge is constructed because the bridge is handed
            // this.parametersMappings at construction.
            handleMapping();
            this.dispatcherBridge = new RESTServiceDispatcherBridge(this.serviceNode, this.connectionDataNode, this.managedConnection.getBackendConnection(), this.parametersMappings, this.inputPipeline, (RESTResourceType)interactionType);
            this.dispatcherMetadata = this.dispatcherBridge.prepare();
            // Request body metadata comes from the input signature's requestBody fields, so the
            // handler sees the same body shape as the plain path.
            this.dispatcherMetadata.setRequestBodyMetadata(createRequestMetadata());
          }
          break;
        }
      }
      if (!interactionFound) {
        // The error message names the provider, which is found by looking up the node's runtime
        // connection in the current namespace.
        ServiceNodeModel serviceNodeModel = this.serviceNode.getServiceNodeModel();
        String runtimeConnectionName = serviceNodeModel.getRuntimeConnectionName();
        CloudstreamConnectionDataNode connectionDataNode = (CloudstreamConnectionDataNode)Namespace.current().getNode(runtimeConnectionName);
        String providerName = connectionDataNode.getProviderName();
        String errorMessage = String.format("This %s provider's %s connector's %s service's %s interaction can not be found ", new Object[] { providerName, serviceNodeModel.getConnectorID(), this.serviceNode.getServiceName(), this.serviceNode.getInteractionName() });

        throw new InteractionException(errorMessage);
      }
      // Called after the bridge fields are set, because initResourceDetails and initIDataDetails
      // in this class branch on them.
      super.prepare();
      // Runs last so the handler-specific cleanup works on the service input left after base
      // preparation.
      prepareInteractionHandlerRequestBody();
    } catch (InteractionException e) {
      String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0503", new String[] { e.getMessage() }).getMessage();
      ICloudStreamsLogger.cloudServiceLogger.error("0503.0503", new String[] { e.getMessage() }, e);

      throw new CloudStreamsConnectorException(errMsg, e);
    }
  }

  /**
   * Builds the REST resource details: method, signature style and response metadata, then handler
   * overrides, then parameters, path and any form-encoded body, and stores them for the base
   * dispatcher.
   */
  protected void initResourceDetails(MessageMappings parameterMappings) throws CloudStreamsConnectorException
  {
    RESTServiceNodeModel restNodeDetails = getServiceNodeModel();
    if (restNodeDetails == null) {
      String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.210", new Object[] { this.serviceNode.getNSName().getFullName() }).getMessage();
      throw new CloudStreamsConnectorException(msg);
    }
    RestResourceDetails restResourceDetails = new RestResourceDetails();
    // The node's method string must name an HttpMethods constant exactly, otherwise valueOf throws
    // IllegalArgumentException.
    restResourceDetails.setMethod(HttpMethods.valueOf(restNodeDetails.getMethod()));
    initResourceDetailsMetadata(restNodeDetails, restResourceDetails);
    // Applied after the metadata so a handler can replace what the node model set.
    applyInteractionHandlerResourceDetails(restResourceDetails);

    String finalPath = null;
    IData inputParamData = null;

    CustomParameter[] params = restNodeDetails.getCustomParameters();
    IData parameters = null;


    // With an active handler, parameters come from the handler metadata and the pipeline's
    // parameters document is not read here.
    if ((this.dispatcherBridge != null) && (this.dispatcherMetadata != null)) {
      parameters = new IDataMap(this.dispatcherMetadata.getParameters()).getIData();
    } else
    {
      parameters = getParameters(params, parameterMappings, inputParamData);
    }
    // With no parameters document the path is resolved against inputParamData, which is still null
    // at this point.
    if (parameters == null) {
      finalPath = resolvePath(restResourceDetails, restNodeDetails.getPath(), inputParamData);
    }
    else {
      finalPath = resolvePath(restResourceDetails, restNodeDetails.getPath(), parameters);
    }
    // Runs after path resolution so the same parameter document feeds both URI building and body
    // encoding.
    handleBodyParamPayload(params,parameters,restResourceDetails);
    if (restNodeDetails.getMethod().equals(HttpMethods.POST.name()))
    {
      restResourceDetails.setPath(finalPath);
    }
    else
    {
      restResourceDetails.setPath(finalPath);
    }
    // Stored in the inherited field that setBodyParamToIDataAsStream and
    // addFormUrlContentTypeHeaderToPipeline later read back.
    this.resourceDetails = restResourceDetails;
  }

  /**
   * Encodes form-encoded parameters into a request body stream, but only when there are node
   * parameters, a non-empty parameter document and noBodyParameterInPipeline reports a body
   * parameter.
   */
  private static void handleBodyParamPayload(CustomParameter[] customParameters,IData pipelineParameters,RestResourceDetails restResourceDetails) throws CloudStreamsConnectorException {
    if(customParameters==null || customParameters.length==0 || pipelineParameters==null || ValuesEmulator.getKeys(pipelineParameters).length==0 ) return;

    // If no active body parameter in pipeline
    if(noBodyParameterInPipeline(customParameters,pipelineParameters)) return;

    // If it has a body parameter or more in pipeline
    ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Body parameter is in the pipeline"});
    String bodyParamAsString = generateBodyParamAsString(customParameters,pipelineParameters);
    setBodyParamAsStreamInResourceDetail(restResourceDetails,bodyParamAsString);
  }

  /**
   * Returns true (no body) for empty inputs; returns false as soon as any FORM_ENCODED_PARAM
   * parameter is required, even if it is absent from the pipeline; otherwise returns false only
   * when a pipeline key names an active form-encoded parameter. Example: a is form-encoded and
   * active, b is a query parameter; pipeline keys {b} give true, keys {a, b} give false.
   */
  public static boolean noBodyParameterInPipeline(CustomParameter[] customParameters,IData pipelineParameters) {
    if(customParameters==null || customParameters.length==0 || pipelineParameters==null || ValuesEmulator.getKeys(pipelineParameters).length==0 ) return true;

    // If it has required body parameter, it need to go ahead and check it
    boolean exist=false;
    // A required form-encoded parameter forces body handling so the builder runs even when the
    // caller supplied no body values.
    List<CustomParameter> requiredBodyParams= Arrays.asList(customParameters).stream().
          filter(n->n.getType().equals(ParameterStyleType.FORM_ENCODED_PARAM.name())).
            filter(n->n.isRequired()).collect(Collectors.toList());
    exist=requiredBodyParams.size()>0;
    if(exist) return false;

    // Is there any active body parameter in pipeline
    List<String> activeBodyParamNameList= Arrays.asList(customParameters).stream().
          filter(n->n.getType().equals(ParameterStyleType.FORM_ENCODED_PARAM.name())).
          filter(n->n.isActive()).map(CustomParameter::getName).  collect(Collectors.toList());
    String[] pipelineParamKeys = ValuesEmulator.getKeys(pipelineParameters);

    ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Active body parameter(s) are "+activeBodyParamNameList});
    exist= Arrays.stream(pipelineParamKeys).anyMatch(activeBodyParamNameList::contains);
    if(! exist) return true;  // No body parameter is in the pipeline
    return false;
  }

  /**
   * Returns an empty string for empty inputs; otherwise the body text is whatever
   * CloudStreamsBodyParamBuilder generates from the parameter definitions and pipeline values.
   */
  public static String generateBodyParamAsString(CustomParameter[] customParameters,IData pipelineParameters) throws CloudStreamsConnectorException {

    String bodyParamAsString = new String("");
    if(customParameters==null || customParameters.length==0 || pipelineParameters==null || ValuesEmulator.getKeys(pipelineParameters).length==0 ) return bodyParamAsString;
    CloudStreamsBodyParamBuilder bodyParamBuilder = new CloudStreamsBodyParamBuilder(customParameters,pipelineParameters);
    bodyParamAsString = bodyParamBuilder.generate();

    return bodyParamAsString;
  }

  /**
   * Stores the body as UTF-8 bytes and marks the request as binary with an empty name and no root
   * exclusion; any failure, including encoding, becomes a connector exception carrying only the
   * original message.
   */
  private  static void setBodyParamAsStreamInResourceDetail(RestResourceDetails restResourceDetails, String bodyParamAsString) throws CloudStreamsConnectorException {
    try {
      InputStream in = new ByteArrayInputStream(bodyParamAsString.getBytes("UTF-8"));
      restResourceDetails.setInputStreamForParamBody(in);
      restResourceDetails.setRequestMetadata("",VSRUNTIME_STREAM_TYPE_BINARY,VSRUNTIME_STREAM_TYPE_BINARY,false);
    } catch (Exception e) {
      throw new CloudStreamsConnectorException(e.getMessage());
    }

  }

  /**
   * Used only when the pipeline has no requestBody document: sends the encoded form body as the
   * raw request stream, with null body metadata as for other stream requests.
   */
  private void setBodyParamToIDataAsStream(RESTServiceNodeModel restNodeDetails, IData pipeline) {
    // Use the body parameter stream as request body only when body parameters are in the pipeline
    IData pipelineParameters = (IData) IDataWmPathProcessor.getNode(pipeline,this.serviceNode.getNSName().getNodeName()+ NODE_INPUT_NAME_APPENDER + "parameters");
    if(noBodyParameterInPipeline(restNodeDetails.getCustomParameters(),pipelineParameters)) return;

    RestResourceDetails restResourceDetails = (RestResourceDetails) this.resourceDetails;
    // The stream exists only if initResourceDetails encoded a body; otherwise the request body is
    // left unset.
    if (restResourceDetails.getInputStreamForParamBody() == null) return ;
    this.idataDetails.setRequestInputStream(restResourceDetails.getInputStreamForParamBody());
    this.idataDetails.setRequestBodyMetadata((NSField[])null);
  }

  /**
   * Ensures the request carries Content-Type application/x-www-form-urlencoded whenever a form
   * body stream was produced, overriding any Content-Type already supplied.
   */
  private void addFormUrlContentTypeHeaderToPipeline(RESTServiceNodeModel restNodeDetails, IData pipeline){
    // Add the form-urlencoded Content-Type header only when body parameters are in the pipeline
    IData pipelineParameters = (IData) IDataWmPathProcessor.getNode(pipeline,this.serviceNode.getNSName().getNodeName()+ NODE_INPUT_NAME_APPENDER + "parameters");
    if(noBodyParameterInPipeline(restNodeDetails.getCustomParameters(),pipelineParameters)) return;

    RestResourceDetails restResourceDetails = (RestResourceDetails) this.resourceDetails;
    if (restResourceDetails.getInputStreamForParamBody() == null) return ;

    // Either add a new Content-Type header to IData or modify existing IData Content-Type header
    IData pipelineRequestHeader = (IData) IDataWmPathProcessor.getNode(pipeline,this.serviceNode.getNSName().getNodeName()+ NODE_INPUT_NAME_APPENDER + "requestHeaders");
    // A non-empty header document gets the value put through an IDataMap built over it; an absent
    // or empty one is replaced by a new document placed under "<node>Input".
    if (pipelineRequestHeader != null && ValuesEmulator.getKeys(pipelineRequestHeader).length > 0) {
      IDataMap existingHeaderMap = new IDataMap(pipelineRequestHeader);
      existingHeaderMap.put("Content-Type", "application/x-www-form-urlencoded");
    } else {
      IDataMap headerMap = new IDataMap();
      headerMap.put("Content-Type", "application/x-www-form-urlencoded");
      this.putHeadersInPipeline(pipeline,headerMap.getIData());
    }
  }

  /**
   * Reads "<node>Input/parameters", lets updateParamsInPipeline rebuild it from mappings and
   * runtime values, then fills each parameter that has a non-empty default but no value. Example:
   * param limit with default 10 and no pipeline value ends up as limit=10, while a caller's
   * limit=5 is kept.
   */
  private IData getParameters(CustomParameter[] params, MessageMappings parameterMappings, IData inputParamData) throws CloudStreamsConnectorException {
    IData parameters = (IData)IDataWmPathProcessor.getNode(this.inputPipeline, this.serviceNode.getNSName().getNodeName() + NODE_INPUT_NAME_APPENDER + "parameters");

    parameters = updateParamsInPipeline(parameters, params, parameterMappings);

    if ((params != null) && (parameters != null)) {
      for (int i = 0; i < params.length; i++) {
        String defaultValue = params[i].getDefaultValue();
        if ((defaultValue != null) && (defaultValue.length() > 0)) {
          String keyToFind = params[i].getName();
          // Defaults only fill gaps, so a value from mappings or the caller always wins.
          if (ValuesEmulator.get(parameters, keyToFind) == null) {
            ValuesEmulator.put(parameters, keyToFind, defaultValue);
          }
        }
      }
    }
    if ((params != null) && (params.length > 0)) {
      inputParamData = IDataFactory.create();
      for (int j = 0; j < params.length; j++) {
        ValuesEmulator.put(inputParamData, params[j].getName(), params[j].getDefaultValue());
      }
    }
    return parameters;
  }

  /**
   * Lets the handler bridge adjust the resource details for the current interaction; does nothing
   * without an active handler.
   */
  private void applyInteractionHandlerResourceDetails(RestResourceDetails restResourceDetails)
    throws CloudStreamsConnectorException
  {
    if ((this.dispatcherMetadata != null) && (this.dispatcherBridge != null))
      this.dispatcherBridge.populateRESTResourceDetails(restResourceDetails, getCurrentInteraction());
  }

  /**
   * Builds the parameter document in three layers, each overwriting the previous key:
   * service-level messageMappings, then parameterMappings, then non-empty runtime pipeline values
   * unless the parameter's mapping is fixed; the result replaces "<node>Input/parameters" and is
   * read back.
   */
  private IData updateParamsInPipeline(IData runtimeParam, CustomParameter[] restServiceNodeParams, MessageMappings parameterMappings)
    throws CloudStreamsConnectorException
  {
    IDataMap paramMap = new IDataMap();

    List<MessageMap> msgList = this.messageMappings.getMaps();
    Map<String,MessageMap> mappedParams = new HashMap<>();
    for (MessageMap messageMap : msgList) {
      for (CustomParameter nodeParam : restServiceNodeParams) {
        // Only active node parameters whose name equals the mapping target are taken; other
        // targets are ignored.
        if (!nodeParam.getName().equals(messageMap.getTarget().getName())) continue; if (!nodeParam.isActive()) continue;
        // A Record-typed parameter cannot take a mapped value, so a mapping that targets one
        // aborts with message 0503.0297.
        if (nodeParam.getDataType().equals("Record")) {
          String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0297", new Object[] { nodeParam.getName() }).getMessage();
          throw new CloudStreamsConnectorException(msg);
        }
        // Mapped values are stored as their toString form, so non-string mapping values become
        // text.
        paramMap.put(messageMap.getTarget().getName(), messageMap.getTarget().getValue().toString());
      }
    }
    
    if ((parameterMappings != null) && (parameterMappings.getMaps() != null) && (parameterMappings.getMaps().size() > 0)) {
      List<MessageMap> maps = parameterMappings.getMaps();

      for (MessageMap messageMap : maps) {
        for (CustomParameter nodeParam : restServiceNodeParams) {
          if (nodeParam.getName().equals(messageMap.getTarget().getName()))
          {
            if (!nodeParam.isActive()) continue; paramMap.put(messageMap.getTarget().getName(), messageMap.getTarget().getValue().toString());
          }
        }
        // Every parameterMappings target is recorded, matched or not, so its fixed flag can block
        // runtime overrides below; messageMappings targets are not recorded.
        mappedParams.put(messageMap.getTarget().getName(),messageMap);
      }

    }

    if (runtimeParam != null)
    {
      for (CustomParameter nodeParam : restServiceNodeParams) {
        // A fixed mapping keeps its mapped value even if the caller passes the same parameter at
        // runtime.
        if ((mappedParams.keySet().contains(nodeParam.getName())) && (mappedParams.get(nodeParam.getName()).isFixed()))
        {
          continue;
        }
        // Record parameters keep the runtime object as is; all other types must hold String
        // values, and empty strings are skipped so they never clear a mapped value.
        if (nodeParam.getDataType().equals("Record"))
        {
          if (ValuesEmulator.get(runtimeParam, nodeParam.getName()) != null)
            paramMap.put(nodeParam.getName(), ValuesEmulator.get(runtimeParam, nodeParam.getName()));
        }
        else {
          String pipelineParamValue = (String)ValuesEmulator.get(runtimeParam, nodeParam.getName());
          if ((pipelineParamValue != null) && (!"".equals(pipelineParamValue)))
            paramMap.put(nodeParam.getName(), pipelineParamValue);
        }
      }

    }

    // Writes the merged document over the existing parameters node, dropping any caller key that
    // is not a node parameter.
    IDataWmPathProcessor.putNode(this.inputPipeline, paramMap.getIData(), this.serviceNode.getNSName().getNodeName() + NODE_INPUT_NAME_APPENDER + "parameters");
    return (IData)IDataWmPathProcessor.getNode(this.inputPipeline, this.serviceNode.getNSName().getNodeName() + NODE_INPUT_NAME_APPENDER + "parameters");
  }

  /**
   * Finds the interaction named by the node, ignoring case, and returns the first match cast to a
   * REST resource, or null when none matches.
   */
  protected RESTResourceType getCurrentInteraction()
  {
    List<InteractionType> serviceOperations = CloudstreamModelAccessor.getServiceOperations(this.connectorModel, this.serviceNode.getServiceName());
    for (InteractionType interactionType : serviceOperations) {
      if (this.serviceNode.getInteractionName().equalsIgnoreCase(interactionType.getName())) {
        return (RESTResourceType)interactionType;
      }
    }
    return null;
  }

  /**
   * Copies signature style, request metadata and one response metadata entry per declared response
   * from the node model and current interaction into the resource details.
   */
  private void initResourceDetailsMetadata(RESTServiceNodeModel restNodeDetails, RestResourceDetails restResourceDetails)
  {

    String requestBuilderType = restNodeDetails.getRequestProcessing().getParsingType();
    String requestFormatterType = restNodeDetails.getRequestProcessing().getSerializationType();
    String responseBuilderType = restNodeDetails.getResponseProcessing().getParsingType();
    String responseFormatterType = restNodeDetails.getResponseProcessing().getSerializationType();
    String restSignatureStyleAsString = restNodeDetails.getRESTSignatureStyle();
    RESTSignatureStyleEnum restSignatureStyle = RESTSignatureStyleEnum.parseStyle(restSignatureStyleAsString);
    restResourceDetails.setRestSignatureStyle(restSignatureStyle);

    // Request metadata is set only when the input signature has a requestBody record, the
    // interaction exists and it declares a request.
    NSRecord inputBodyMetadata = (NSRecord)getInputNSRecord().getFieldByName("requestBody");
    RESTResourceType interactionType = getCurrentInteraction();
    if ((inputBodyMetadata != null) && (interactionType != null)) {
      RESTRequestType request = interactionType.getRequest();
      if (request != null)
      {
        restResourceDetails.setRequestMetadata(request.getName(), requestBuilderType, requestFormatterType, request.getExcludeRoot());
      }

    }

    if (interactionType != null) {
      for (RESTResponseType responseType : interactionType.getResponse()) {
        if (responseType != null) {
          // Each response's code string becomes a ResponseCodeRange keyed with the interaction's
          // method, so response metadata is looked up per method and status code.
          HttpMethods httpMethod = HttpMethods.valueOf(interactionType.getMethod());
          ResponseCodeRange range = new ResponseCodeRange(httpMethod, responseType.getCode());
          restResourceDetails.addResponseMetadata(range, responseType.getName(), responseFormatterType, responseBuilderType, responseType.getExcludeRoot());
        }
      }
    }
  }

  /**
   * Expands the path template from the parameter definitions and values; with no definitions the
   * template is returned unchanged, and a null result from the URI builder fails with message
   * 0503.0212 naming the template.
   */
  private String resolvePath(RestResourceDetails restResourceDetails, String path, IData pipelineParameters) throws CloudStreamsConnectorException {
    String finalPath = null;
    RESTServiceNodeModel restNodeDetails = getServiceNodeModel();

    CustomParameter[] paramArray = null;
    // With a bridge present, parameter definitions come from the handler context options instead
    // of the node model.
    if(dispatcherBridge!=null) {
      paramArray = dispatcherBridge.iContext.getOptions().getParameters();
    }else {
      paramArray = restNodeDetails.getCustomParameters();
    }

    if ((paramArray != null) && (paramArray.length > 0)) {
      // Runs before the URI builder, which is then given the same definitions, values and resource
      // details.
      ParameterStyleCFGParam cfgParams = new ParameterStyleCFGParam(paramArray, restResourceDetails, pipelineParameters);
      cfgParams.generate();

      CloudStreamsURIBuilder uriBuilder =  new CloudStreamsURIBuilder(paramArray, pipelineParameters);
      finalPath = uriBuilder.generate(path,restResourceDetails);
      if (finalPath == null) {
        String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0212", new Object[] { path }).getMessage();
        throw new CloudStreamsConnectorException(msg);
      }
    } else {
      finalPath = path;
    }
    ICloudStreamsLogger.cloudServiceLogger.trace("0503.0200", finalPath);
    return finalPath;
  }

  /**
   * Matches the service by exact, case-sensitive name against the node's service, returning null
   * when none matches.
   */
  private ServiceType getService() {
    for (ServiceType serviceType : this.connectorModel.getServices()) {
      if (serviceType.getName().equals(getServiceNodeModel().getServiceName())) {
        return serviceType;
      }
    }
    return null;
  }

  /**
   * Collects header names from the service's global header mappings whose connection context
   * differs from the current connection type; mappings without a context are kept. Example: a
   * mapping with context "oauth" is removed on a "basic" connection.
   */
  private List<String> getHeaderNamesToRemove() {
    List<String> headerList = new ArrayList();

    ServiceType service = getService();
    if (service != null) {
      for (CloudstreamsRelation gm : service.getGlobalMappings()) {
        if ((gm instanceof MapType)) {
          MapType map = (MapType)gm;
          String connectionContext = map.getConnectionContext();
          if (("HEADER".equals(map.getTargetType())) && (connectionContext != null))
          {
            if (!connectionContext.equals(this.connectionDataNode.getConnectionType()))
            {
              headerList.add(map.getTargetValue());
            }
          }
        }
      }
    }
    return headerList;
  }

  /**
   * Extends the base IData details: adds the form Content-Type when needed, resolves and filters
   * transport headers, sets the request body unless a handler is active, then records response
   * body metadata and finally applies handler overrides.
   */
  protected void initIDataDetails(IData pipeline)
    throws CloudStreamsConnectorException
  {
    super.initIDataDetails(pipeline);
    RESTServiceNodeModel restNodeDetails = getServiceNodeModel();
    // Runs before headers are read so a Content-Type written here is part of the transport headers
    // collected next.
    addFormUrlContentTypeHeaderToPipeline(restNodeDetails,pipeline);
    IData requestTransportHeaders = getRequestTransportHeaders(pipeline);

    List<String> headerNamesToRemove = getHeaderNamesToRemove();
    // Header names belonging to other connection types are removed from the request headers so
    // only headers for this connection are sent.
    if ((headerNamesToRemove != null) && (requestTransportHeaders != null) && (ValuesEmulator.size(requestTransportHeaders) > 0)) {
      for (String headerName : headerNamesToRemove) {
        if (new IDataMap(requestTransportHeaders).containsKey(headerName)) {
          ValuesEmulator.remove(requestTransportHeaders, headerName);
        }
      }
    }
    this.idataDetails.setRequestTransportHeaders(requestTransportHeaders);

    // Body handling here is skipped whenever either handler field is set; the handler supplies the
    // body instead.
    if ((this.dispatcherBridge == null) && (this.dispatcherMetadata == null)) {
      IData inputBodyIData = (IData)IDataWmPathProcessor.getNode(pipeline, this.serviceNode.getNSName().getNodeName() + NODE_INPUT_NAME_APPENDER + "requestBody");

      if (inputBodyIData != null) {
        // Stream types read the "stream" child, and a null stream leaves the request body unset.
        if ((VSRUNTIME_STREAM_TYPE_TEXT.equals(restNodeDetails.getRequestProcessing().getParsingType())) || (VSRUNTIME_STREAM_TYPE_BINARY.equals(restNodeDetails.getRequestProcessing().getParsingType())))
        {
          // The stream is read from the "stream" child of requestBody; body metadata is cleared
          // because a raw stream has no document shape.
          InputStream stream = (InputStream)IDataWmPathProcessor.getNode(inputBodyIData, "stream");
          ICloudStreamsLogger.cloudServiceLogger.trace("0503.0204");
          if (stream != null) {
            this.idataDetails.setRequestInputStream(stream);
            this.idataDetails.setRequestBodyMetadata((NSField[])null);
          }
        }
        else {
          ICloudStreamsLogger.cloudServiceLogger.trace("0503.0205");
          // A document body is sent with metadata taken from the input signature's requestBody
          // fields.
          this.idataDetails.setRequestBody(inputBodyIData);
          this.idataDetails.setRequestBodyMetadata(createRequestMetadata());
        }

        // Set for every requestBody document or stream, but not for the form body branch below.
        this.idataDetails.setIncludeXsiNillAttr(true);
      } else {
        ICloudStreamsLogger.cloudServiceLogger.trace("0503.0206");
        // Without a requestBody document, the encoded form parameters, if any, become the request
        // stream.
        setBodyParamToIDataAsStream(restNodeDetails,pipeline);
      }
    }
    ICloudStreamsLogger.cloudServiceLogger.trace("0503.0208");
    // For the matching interaction, registers metadata for each declared response code using the
    // node's method; binary serialization gets null metadata because the response is returned as a
    // stream.
    List<InteractionType> serviceOperations = CloudstreamModelAccessor.getServiceOperations(this.connectorModel, this.serviceNode.getServiceName());
    for (InteractionType interactionType : serviceOperations)
    {
      if (!this.serviceNode.getInteractionName().equalsIgnoreCase(interactionType.getName())) continue;
      List<RESTResponseType> responses = ((RESTResourceType)interactionType).getResponse();
      for (RESTResponseType responseEntry : responses)
      {
        if (restNodeDetails.getResponseProcessing().getSerializationType().equals(VSRUNTIME_STREAM_TYPE_BINARY))
        {
          ICloudStreamsLogger.cloudServiceLogger.trace("0503.0207");
          this.idataDetails.setResponseBodyMetadata(new ResponseCodeRange(HttpMethods.valueOf(restNodeDetails.getMethod()), responseEntry.getCode()), (NSField[])null);
        }
        else {
          this.idataDetails.setResponseBodyMetadata(new ResponseCodeRange(HttpMethods.valueOf(restNodeDetails.getMethod()), responseEntry.getCode()), createResponseBodyMetadata(responseEntry.getName()));
        }
      }
      break;
    }
    // Applied last so a handler can replace any detail set above.
    applyInteractionHandlerIDataDetails();
  }

  private void applyInteractionHandlerIDataDetails()
    throws CloudStreamsConnectorException
  {
    if ((this.dispatcherMetadata != null) && (this.dispatcherBridge != null))
      this.dispatcherBridge.populateIDataDetails(this.idataDetails);
  }

  /**
   * Returns the request headers to send and writes them back to "<node>Input". With no header
   * document, a new one holds only active custom headers with non-blank defaults; otherwise active
   * defaults fill only missing keys.
   */
  private IData getRequestTransportHeaders(IData pipeline)
  {
    IData inputHeadersIData = (IData)IDataWmPathProcessor.getNode(pipeline, this.serviceNode.getNSName().getNodeName() + NODE_INPUT_NAME_APPENDER + "requestHeaders");

    RESTServiceNodeModel restNodeDetails = getServiceNodeModel();
    if (inputHeadersIData == null)
    {
      IData customData = restNodeDetails.getCloudStreamsCustomData();
      // Custom header definitions are Values entries with active, defaultValue and nsName keys;
      // active must be the string "true".
      Values[] inputHeaders = (Values[])ValuesEmulator.get(customData, "customInputHeaders");
      IData inputHeadersData = IDataFactory.create();
      if ((inputHeaders != null) && (inputHeaders.length > 0)) {
        for (int j = 0; j < inputHeaders.length; j++) {
          if (("true".equals((String)inputHeaders[j].getValue("active"))) && 
            (!StringUtil.isNullEmptyOrBlankString((String)inputHeaders[j].getValue("defaultValue"))))
          {
            ValuesEmulator.put(inputHeadersData, (String)inputHeaders[j].getValue("nsName"), inputHeaders[j].getValue("defaultValue"));
          }

        }

        // Written back only when custom header definitions exist; otherwise the new empty document
        // is returned without touching the pipeline.
        putHeadersInPipeline(pipeline, inputHeadersData);
      }
      ICloudStreamsLogger.cloudServiceLogger.trace("0503.0202");
      return inputHeadersData;
    }

    ICloudStreamsLogger.cloudServiceLogger.trace("0503.0203");

    IData customData = restNodeDetails.getCloudStreamsCustomData();
    Values[] inputHeaders = (Values[])ValuesEmulator.get(customData, "customInputHeaders");
    if (inputHeaders != null) {
      for (int j = 0; j < inputHeaders.length; j++) {
        if ("true".equals((String)inputHeaders[j].getValue("active")))
        {
          String defaultValue = (String)inputHeaders[j].getValue("defaultValue");
          // Here only null or empty defaults are skipped, so a whitespace-only default is applied,
          // unlike in the branch above.
          if ((defaultValue != null) && (defaultValue.length() > 0)) {
            String keyToFind = (String)inputHeaders[j].getValue("nsName");
            if (ValuesEmulator.get(inputHeadersIData, keyToFind) == null) {
              ValuesEmulator.put(inputHeadersIData, keyToFind, defaultValue);
            }
          }
        }
      }

    }

    putHeadersInPipeline(pipeline, inputHeadersIData);
    return inputHeadersIData;
  }

  /**
   * Puts the headers under "<node>Input"; an empty pipeline or a missing input document makes this
   * a no-op.
   */
  private void putHeadersInPipeline(IData pipeline, IData inputHeadersIData) {
    if (ValuesEmulator.size(pipeline) > 0) {
      IData inputPipeline = (IData)ValuesEmulator.get(pipeline, this.serviceNode.getNSName().getNodeName() + "Input");

      if (inputPipeline != null) {
        IDataCursor inCursor = inputPipeline.getCursor();
        IDataUtil.put(inCursor, "requestHeaders", inputHeadersIData);
        inCursor.destroy();
      }
    }
  }

  /**
   * Runs the virtual service, maps the reply into the pipeline and returns that same pipeline
   * object rather than a copy.
   */
  public IData invoke() throws CloudStreamsConnectorException
  {
    VirtualServiceDispatcher vsDispatch = (VirtualServiceDispatcher)getServiceDispatch(this.vsRun);
    vsDispatch.invokeVS();
    prepareResponse(vsDispatch);
    ICloudStreamsLogger.cloudServiceLogger.trace("0503.0209", this.inputPipeline);
    return this.inputPipeline;
  }

  /**
   * Builds the "<node>Output" document from the dispatch result; it is put in the pipeline only if
   * no exception occurs, and all four cursors are destroyed in every case.
   */
  private void prepareResponse(VirtualServiceDispatcher vsDispatch) throws CloudStreamsConnectorException
  {
    IDataCursor pipelineCursor = null;
    IDataCursor serviceOutputCursor = null;
    IDataCursor responseCursor = null;
    IDataCursor responseHeaderCursor = null;
    try {
      // A connection failure is raised before any output is built, so the pipeline gets no output
      // document.
      checkIfAnyConnError(vsDispatch);

      pipelineCursor = this.inputPipeline.getCursor();

      IData serviceOutput = IDataFactory.create();
      serviceOutputCursor = serviceOutput.getCursor();

      IData responseBody = IDataFactory.create();
      IData responseHeader = IDataFactory.create();
      responseCursor = responseBody.getCursor();
      responseHeaderCursor = responseHeader.getCursor();

      // The status code is stored as a string, e.g. 404 becomes "404".
      IDataUtil.put(serviceOutputCursor, "status", vsDispatch.getResponseStatusCode() + "");
      IDataUtil.put(serviceOutputCursor, "statusMessage", vsDispatch.getResponseStatusMessage());

      RESTServiceNodeModel restNodeDetails = getServiceNodeModel();
      CustomHeader[] outputHeaders = restNodeDetails.getCustomOutputHeaders();
      IData vsResponseHeaders = vsDispatch.getTransportResponseHeaders();

      // Each active output header takes the response header value, else a String default;
      // non-String defaults are dropped. responseHeaders is added only when output headers are
      // defined, even if none end up set.
      if ((outputHeaders != null) && (outputHeaders.length > 0)) {
        for (int j = 0; j < outputHeaders.length; j++) {
          if (!outputHeaders[j].isActive()) {
            continue;
          }
          String headerName = outputHeaders[j].getNsName();
          String vsValue = (String)ValuesEmulator.get(vsResponseHeaders, headerName);
          if (vsValue != null) {
            IDataUtil.put(responseHeaderCursor, headerName, vsValue);
          } else {
            Object defaultOutVal = outputHeaders[j].getDefaultValue();
            if ((defaultOutVal != null) && ((defaultOutVal instanceof String))) {
              String defaultVal = (String)defaultOutVal;
              IDataUtil.put(responseHeaderCursor, headerName, defaultVal);
            }
          }
        }
        IDataUtil.put(serviceOutputCursor, "responseHeaders", responseHeader);
      }

      String rsType = "responseBody";
      // Text or binary stream serialization puts the response stream under responseBody/stream
      // unless the handler already supplied the body.
      if ((restNodeDetails.getResponseProcessing().getSerializationType().equals(VSRUNTIME_STREAM_TYPE_TEXT)) || (restNodeDetails.getResponseProcessing().getSerializationType().equals(VSRUNTIME_STREAM_TYPE_BINARY)))
      {
        boolean responseSet = prepareIHandlerStreamResponse(vsDispatch, serviceOutputCursor, responseBody, responseCursor);

        if (!responseSet) {
          InputStream outStream = vsDispatch.getResponseStream();
          IDataUtil.put(responseCursor, "stream", outStream);
          IDataUtil.put(serviceOutputCursor, rsType, responseBody);
        }

      }
      else
      {
        // Document responses go through the handler when a bridge exists; otherwise a fault
        // carrying an Exception entry is thrown as a connector exception.
        IData invoked_response = vsDispatch.getResponse();
        if (this.dispatcherBridge != null)
        {
          setIHMetadata(vsDispatch, invoked_response, "idata");
          setDocumentResponseBody(serviceOutputCursor);
        }
        else {
          if ((vsDispatch.isServiceFault()) && (invoked_response != null)) {
            Object exceptionEntry = ValuesEmulator.get(invoked_response, RESPONSE_POX_EXCEPTION);
            if(exceptionEntry!=null) {
              String poxExceptionMsg = "";
              // For an IData entry the providerResponse value is preferred as the message, falling
              // back to the whole entry's text.
              if(exceptionEntry instanceof IData) {
                Object providerResponse = ValuesEmulator.get((IData) exceptionEntry, PROVIDER_RESPONSE);
                if(providerResponse!=null) {
                  poxExceptionMsg = providerResponse.toString();
                }else {
                  poxExceptionMsg = exceptionEntry.toString();
                }
              }else if(exceptionEntry instanceof String) {
                poxExceptionMsg = (String) exceptionEntry;
              }else {
                poxExceptionMsg = exceptionEntry.toString();
              }
              throw new CloudStreamsConnectorException(poxExceptionMsg);
            }
          }

          getBodyExcludeRoot(vsDispatch.getResponseStatusCode());
          IDataUtil.put(serviceOutputCursor, rsType, invoked_response);
        }
      }

      IDataUtil.put(pipelineCursor, this.serviceNode.getNSName().getNodeName() + NODE_OUTPUT_NAME_APPENDER, serviceOutput);
    } catch (InteractionException e) {
      String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0501", new String[] { this.serviceNode.getNSName().getFullName(), e.getMessage() }).getMessage();
      ICloudStreamsLogger.cloudServiceLogger.error("0503.0501", new String[] { this.serviceNode.getNSName().getFullName(), e.getMessage() }, e);

      throw new CloudStreamsConnectorException(errMsg, e);
    } finally {
      if (responseHeaderCursor != null) {
        responseHeaderCursor.destroy();
      }
      if (responseCursor != null) {
        responseCursor.destroy();
      }
      if (serviceOutputCursor != null) {
        serviceOutputCursor.destroy();
      }
      if (pipelineCursor != null) {
        pipelineCursor.destroy();
      }
    }
  }

  /**
   * Throws only when the call is a service fault and the connection factory reported an exception;
   * other faults are handled in prepareResponse.
   */
  private void checkIfAnyConnError(VirtualServiceDispatcher vsDispatch) throws CloudStreamsConnectorException
  {
    if ((vsDispatch.isServiceFault()) && (vsDispatch.getConnFactoryException() != null)) {
      throw new CloudStreamsConnectorException(vsDispatch.getConnFactoryException().getLocalizedMessage());
    }
  }

  /**
   * Copies status code, status message and response headers into the handler metadata, adds the
   * body as stream or document depending on bodyType, then runs the handler's postExecute so it
   * sees the full response.
   */
  private void setIHMetadata(VirtualServiceDispatcher vsDispatch, IData invoked_response, String bodyType)
    throws InteractionException
  {
    if (vsDispatch == null) {
      return;
    }
    this.dispatcherMetadata.setResponseCode(vsDispatch.getResponseStatusCode());
    this.dispatcherMetadata.setResponseStatusMessage(vsDispatch.getResponseStatusMessage());
    this.dispatcherMetadata.setResponseTransportHeaders(vsDispatch.getTransportResponseHeaders());

    if (bodyType.equals("stream")) {
      try {
        // When the stream is missing or reports nothing available and the fault came from the
        // connection factory, the handler gets that exception's message as a stream in the
        // platform default charset.
        if (((vsDispatch.getResponseStream() == null) || (vsDispatch.getResponseStream().available() <= 0)) && (vsDispatch.isServiceFault()) && (vsDispatch.getConnFactoryException() != null))
        {
          ICloudStreamsLogger.cloudServiceLogger.debug("0503.0515");
          this.dispatcherMetadata.setResponseInputStream(new ByteArrayInputStream(vsDispatch.getConnFactoryException().getLocalizedMessage().getBytes()));
        }
        else
        {
          this.dispatcherMetadata.setResponseInputStream(vsDispatch.getResponseStream());
        }
      }
      catch (Exception e) {
        throw new InteractionException(e);
      }
    } else {
      this.dispatcherMetadata.setResponseBody(invoked_response);
    }
    this.dispatcherBridge.postExecute(this.dispatcherMetadata);
  }

  /**
   * Returns false without a bridge so the caller writes the raw stream itself; with a bridge the
   * handler result is always used, as a document when its builder type is the IData type and
   * otherwise as a stream under responseBody.
   */
  private boolean prepareIHandlerStreamResponse(VirtualServiceDispatcher vsDispatch, IDataCursor serviceOutputCursor, IData responseBody, IDataCursor responseCursor) throws InteractionException
  {
    boolean responseSet = false;
    if (this.dispatcherBridge != null) {
      setIHMetadata(vsDispatch, null, "stream");
      if (this.dispatcherMetadata.getResponseBuilderType().equals(VSRUNTIME_IDATA_TYPE))
      {
        setDocumentResponseBody(serviceOutputCursor);
        responseSet = true;
      } else {
        IDataUtil.put(responseCursor, "stream", this.dispatcherMetadata.getResponseInputStream());
        IDataUtil.put(serviceOutputCursor, "responseBody", responseBody);
        responseSet = true;
      }
    }
    return responseSet;
  }

  /**
   * Replaces responseBody with the handler's response document, and drops responseHeaders when the
   * handler's signature handling covers the output ("OutputOnly" or "Both").
   */
  private void setDocumentResponseBody(IDataCursor serviceOutputCursor) {
    IData invoked_response = this.dispatcherMetadata.getResponseBody();
    String signatureHandlingType = this.dispatcherBridge.ihProxy.getSignatureHandlingType();
    if (("OutputOnly".equals(signatureHandlingType)) || ("Both".equals(signatureHandlingType)))
      IDataUtil.remove(serviceOutputCursor, "responseHeaders");
    IDataUtil.put(serviceOutputCursor, "responseBody", invoked_response);
  }

  /**
   * Returns the name of the response whose code range contains the status code; the last matching
   * response wins, and "NONE" is returned when none matches.
   */
  private String getResourceName(int responseCode)
  {
    String responsePipelineName = "NONE";
    List<InteractionType> serviceOperations = CloudstreamModelAccessor.getServiceOperations(this.connectorModel, this.serviceNode.getServiceName());
    for (InteractionType interactionType : serviceOperations) {
      if (this.serviceNode.getInteractionName().equalsIgnoreCase(interactionType.getName())) {
        List<RESTResponseType> responses = ((RESTResourceType)interactionType).getResponse();
        if (responses != null) {
          for (RESTResponseType response : responses) {
            ResponseCodeRange rcr = new ResponseCodeRange(response.getCode());
            if (rcr.getCodes().contains(new Integer(responseCode)))
            {
              responsePipelineName = response.getName();
            }
          }
        }
      }
    }
    return responsePipelineName;
  }

  /**
   * Returns the excludeRoot flag of the last response whose code range contains the status code,
   * or false when none matches.
   */
  private boolean getBodyExcludeRoot(int responseCode) {
    boolean responseExcludeRoot = false;
    List<InteractionType> serviceOperations = CloudstreamModelAccessor.getServiceOperations(this.connectorModel, this.serviceNode.getServiceName());
    for (InteractionType interactionType : serviceOperations) {
      if (this.serviceNode.getInteractionName().equalsIgnoreCase(interactionType.getName())) {
        List<RESTResponseType> responses = ((RESTResourceType)interactionType).getResponse();
        if (responses != null) {
          for (RESTResponseType response : responses) {
            ResponseCodeRange rcr = new ResponseCodeRange(response.getCode());
            if (rcr.getCodes().contains(new Integer(responseCode)))
            {
              responseExcludeRoot = response.getExcludeRoot();
            }
          }
        }
      }
    }
    return responseExcludeRoot;
  }

  /**
   * Returns true when any response of the current interaction has this name, ignoring case, and
   * excludeRoot set; the break only ends the inner loop.
   */
  private boolean isExcludeRoot(String name) {
    boolean responseExcludeRoot = false;
    List<InteractionType> serviceOperations = CloudstreamModelAccessor.getServiceOperations(this.connectorModel, this.serviceNode.getServiceName());
    for (InteractionType interactionType : serviceOperations) {
      if (this.serviceNode.getInteractionName().equalsIgnoreCase(interactionType.getName())) {
        List<RESTResponseType> responses = ((RESTResourceType)interactionType).getResponse();
        if (responses != null) {
          for (RESTResponseType response : responses) {
            if ((response.getName().equalsIgnoreCase(name)) && (response.getExcludeRoot())) {
              responseExcludeRoot = true;
              break;
            }
          }
        }
      }
    }
    return responseExcludeRoot;
  }

  /**
   * For a HEADER target, replaces the source value with the caller's request header of the same
   * name when present. Reading the headers also writes them, with defaults, back into the
   * pipeline.
   */
  public void overridenMapValues(MapValue sourceMapValue, MapValue targetMapValue)
  {
    IData requestTransportHeaders = getRequestTransportHeaders(this.inputPipeline);

    String targetType = targetMapValue.getType().toString();
    // valueOf throws IllegalArgumentException when the target type names no CloudStreamsMapType
    // constant.
    if ((CloudStreamsMapType.valueOf(targetType) == CloudStreamsMapType.HEADER) && 
      (new IDataMap(requestTransportHeaders).keySet().contains((String)targetMapValue.getValue())))
      sourceMapValue.setValue(ValuesEmulator.getString(requestTransportHeaders, (String)targetMapValue.getValue()));
  }

  /**
   * Returns the output signature's responseBody fields whose name equals the given name, ignoring
   * case. Example: fields [user, error] and name "User" give [user]. Returns null when there is no
   * responseBody record or it has no fields, and an empty array when nothing matches.
   */
  protected NSField[] createResponseBodyMetadata(String name)
  {
    NSRecord outputBodyMetadata = (NSRecord)getOutputNSRecord().getFieldByName("responseBody");
    if ((outputBodyMetadata != null) && (outputBodyMetadata.getFieldCount() != 0)) {
      NSField[] fields = outputBodyMetadata.getFields();
      ArrayList<NSField> responseBodyFields = new ArrayList();
      for (int i = 0; i < fields.length; i++)
        if ((name != null) && (name.equalsIgnoreCase(fields[i].getName())))
          responseBodyFields.add(fields[i]);
      return responseBodyFields.toArray(new NSField[responseBodyFields.size()]);
    }
    return null;
  }

  /**
   * With an active handler, removes requestHeaders, parameters and requestBody from the service
   * input, then puts back a clone of the original request body, since the handler supplies the
   * rest.
   */
  private void prepareInteractionHandlerRequestBody()
    throws ServiceException
  {
    if ((this.dispatcherBridge == null) || (this.dispatcherMetadata == null)) {
      return;
    }

    // The clone is taken before any deletion so the original body survives the removal below.
    IData existingRequestBody = cloneOriginalRequestBody();
    IDataCursor cursor = this.inputPipeline.getCursor();
    // The service input is found under the node's input signature name; if absent, nothing changes
    // and the cursor is released.
    IData serviceInput = (IData)IDataUtil.get(cursor, this.serviceNode.getInputSignatureName());
    if (serviceInput == null) {
      cursor.destroy();
      return;
    }
    IDataCursor serviceInputCursor = serviceInput.getCursor();
    serviceInputCursor.first("requestHeaders");
    serviceInputCursor.delete();
    serviceInputCursor.first("parameters");
    serviceInputCursor.delete();
    serviceInputCursor.first("requestBody");
    serviceInputCursor.delete();
    if (existingRequestBody != null)
      ValuesEmulator.put(serviceInput, "requestBody", existingRequestBody);
    serviceInputCursor.destroy();
    cursor.destroy();
  }

  /**
   * True only when the interaction declares a request whose formatter type is multipart/form-data,
   * ignoring case; a missing request gives false.
   */
  private boolean isMultipartResource(InteractionType interactionType) {
    RESTRequestType request = ((RESTResourceType)interactionType).getRequest();
    if (request == null) return false;
    String messageFormatterType = request.getMessageFormatterType();
    return "multipart/form-data".equalsIgnoreCase(messageFormatterType);
  }
}
