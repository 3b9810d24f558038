/*
 * Turns the interaction metadata of a REST cloud connector into the input and output signature of
 * a service node, and prepares the headers, parameters and metadata lookups that feed that
 * signature. The shared instance's update stores the node, metadata and content types in fields,
 * then calls populateInput and populateOutput, which both use addBody to fill a requestBody or
 * responseBody record; addBody may reuse a prebuilt document found through lookupRootRecord. These
 * helpers read the fields rather than parameters, so they only work after update has set them, and
 * update is synchronized so that one rebuild runs at a time. The static helpers fill the node
 * model's header and parameter arrays and fetch one interaction's metadata, while postSave passes
 * the saved node to an extension service when that service is installed.
 */
package com.zallador.cloudstreams.ns.service;

import com.zallador.cloudstreams.client.common.CustomDocType;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.MappingsModel.CONTEXT;
import com.zallador.cloudstreams.client.common.RESTInteractionMetaData;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.RESTSignatureStyleEnum;
import com.zallador.cloudstreams.client.common.ResourceSignatureInfo;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.ns.CloudstreamRESTServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.service.util.CloudStreamsProxy;
import com.zallador.cloudstreams.ns.service.util.ServiceNodeUtils;
import com.zallador.cloudstreams.ns.service.util.StringUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;
import com.wm.util.coder.IDataCodable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds the NSSignature of a REST cloud connector service node from its interaction metadata.
 */
public class RESTServiceNodeHandler
{
	/**
	 * Single shared handler returned by getInstance; its per-call state lives in the fields below,
	 * so callers share one set of values.
	 */
	static RESTServiceNodeHandler instance = new RESTServiceNodeHandler();
	/**
	 * Node whose signature is being rebuilt; set by update and read by addBody, lookupRootRecord
	 * and postSave.
	 */
	CloudstreamRESTServiceNode serviceNode;
	/**
	 * Static, so the metadata from the most recent update is seen by every user of the class, not
	 * only this instance.
	 */
	static InteractionMetadata metadata;
	/**
	 * Content type of the request body; addBody gives the body a single stream field when it is
	 * the binary type.
	 */
	String requestParsingType;
	/**
	 * Content type of the response body, used the same way as requestParsingType for the output
	 * side.
	 */
	String responseSerializationType;
	
	public static RESTServiceNodeHandler getInstance()
	{
		return instance;
	}

	/**
	 * Rebuilds the input and output signature of the given node from the interaction metadata.
	 * @param metaInfo
	 */

	public synchronized void update(InteractionMetadata metaInfo, CloudstreamServiceNode node, String reqParsingType, String resSerializationType)
	{
		// The cast requires a REST node; any other CloudstreamServiceNode fails here with a
		// ClassCastException before any state changes.
		serviceNode = (CloudstreamRESTServiceNode)node;
		metadata = metaInfo;
		requestParsingType = reqParsingType;
		responseSerializationType = resSerializationType;
		Namespace namespace = serviceNode.getNamespace();
		NSSignature signature = serviceNode.getSignature();
		// A node without a signature gets an empty one, so the later setInput and setOutput calls
		// always have a target.
		if(signature == null)
		{
			signature = new NSSignature(null,null);
			serviceNode.setSignature(signature);
		}
		
		if (metadata != null && metadata.getConfiguration() != null){
		    String restSignatureStyle = metadata.getConfiguration().getRestSignatureStyle();
		   
		    // The style is copied to the node model only when configured, because addBody later
		    // reads it back from the model to decide whether the document root is dropped.
		    if (StringUtils.isEmpty(restSignatureStyle) == false) {
                RESTServiceNodeModel serviceNodeModel = (RESTServiceNodeModel) serviceNode.getServiceNodeModel();
                serviceNodeModel.setRestSignatureStyle(RESTSignatureStyleEnum.parseStyle(restSignatureStyle));
            }
        }
		
		NSRecord serviceInputRec = new NSRecord(namespace);
		// Each side is a wrapper record holding one root record, named by the node's input or
		// output signature name; fields are filled into that root.
		NSRecord inputRoot = (NSRecord) serviceInputRec.addField(serviceNode.getInputSignatureName(), NSField.FIELD_RECORD, 0);

		// Without metadata the roots stay empty, but fixed fields and custom signature handling
		// below still run.
		if(metadata != null)
		{
		   populateInput(inputRoot, metadata);
		}

		NSRecord serviceOutputRec = new NSRecord(namespace);
		NSRecord outputRoot = (NSRecord) serviceOutputRec.addField(serviceNode.getOutputSignatureName(),NSField.FIELD_RECORD, 0);

		if(metadata != null)
		{
		    populateOutput(outputRoot);
		}

		// Fixed fields go on the outer input record, next to the root rather than inside it, and
		// only after populateInput has finished.
		ServiceNodeUtils.addFixedFields(serviceInputRec);

		// Native signatures are cleared so that handleCustomSignature works from the records just
		// built.
		serviceNode.getServiceNodeModel().setNativeInputSignature(null);
		serviceNode.getServiceNodeModel().setNativeOutputSignature(null);
		
		// Custom signature handling sees both records before they are installed, so whatever it
		// changes is part of the final signature.
		ServiceNodeUtils.handleCustomSignature( metadata, serviceInputRec, serviceOutputRec, node, requestParsingType, responseSerializationType);	
			
		signature.setInput(serviceInputRec);
		signature.setOutput(serviceOutputRec);
		serviceNode.setSignature(signature);
	}
	
	/**
	 * Builds the output root in this order: status fields, response headers, response body,
	 * business object updates, then the fault record.
	 */
	private void populateOutput(NSRecord outputRoot)
	{
		List<IData> abstractDefinitions = metadata.getAbstractDefinitions();
		
		NSField statusField = outputRoot.getFieldByName("status");
		// The name checks keep status and statusMessage from being added twice if the root already
		// holds them.
		if (statusField == null) {
			outputRoot.addField("status", NSField.FIELD_STRING, 0);
		}
		
		NSField statusMsgField = outputRoot.getFieldByName("statusMessage");
		if (statusMsgField == null) {
			outputRoot.addField("statusMessage", NSField.FIELD_STRING, 0);
		}
		
		
		ServiceNodeUtils.addHeader(outputRoot, serviceNode.getServiceNodeModel()
				.getCustomOutputHeaders(),"responseHeaders",metadata.getHeaderMappingModels(CONTEXT.OUT));
		ResourceSignatureInfo[] outputBodyDocType = (
				(RESTInteractionMetaData)metadata).getOutputBodySignatureInfo();

		// Output doc types come from the node model; the result is the responseBody record, or
		// null when no signature info exists.
		NSRecord responseBody = addBody(outputRoot, outputBodyDocType, responseSerializationType,CONTEXT.OUT,serviceNode.getServiceNodeModel().getCustomOutputDocTypes());
		
		
		//Update the signature as per the BO selected
		try{
			ServiceNodeUtils.updateSignature(outputBodyDocType[0].getDocumentRef(),
					responseBody,
					serviceNode.getServiceNodeModel().getBusinessObject(),
					abstractDefinitions,
					"OUT",
					metadata.getXPathMappingModels(CONTEXT.OUT),
					metadata);
		}
		catch(Exception e)
		{
		}
		
		ServiceNodeUtils.addFault(outputRoot, null, "fault", metadata);
	}

	
	

	/**
	 * Builds the input root: parameters, request headers, then the request body, and finally
	 * updates it for the selected business object.
	 */
	protected void populateInput(NSRecord inputRoot, InteractionMetadata metadata)
	{
	    List<IData> abstractDefinitions = metadata.getAbstractDefinitions();
		ServiceNodeModel nodeModel = serviceNode.getServiceNodeModel();
		ServiceNodeUtils.addParameters(inputRoot, "parameters", nodeModel.getCustomParameters(), metadata);
		ServiceNodeUtils.addHeader(inputRoot, nodeModel.getCustomInputHeaders(), "requestHeaders",metadata.getHeaderMappingModels(CONTEXT.IN));
		RESTInteractionMetaData interactionMetadata = (RESTInteractionMetaData)metadata;
		ResourceSignatureInfo[] inputBodyDocType = interactionMetadata.getInputBodySignatureInfo();
		NSRecord requestBody = null;
		
		// The request body is only built when at least one input signature entry exists; otherwise
		// requestBody stays null for the update call.
		if (inputBodyDocType != null && inputBodyDocType.length > 0) {
	        requestBody = addBody(inputRoot, inputBodyDocType, requestParsingType, CONTEXT.IN,nodeModel.getCustomInputDocTypes());
        }
		
		// Exceptions from the business object update are caught and dropped, leaving the
		// parameters and headers already added in place.
		try{
			ServiceNodeUtils.updateSignature(inputBodyDocType[0].getDocumentRef(),
					requestBody,
					nodeModel.getBusinessObject(),
					abstractDefinitions,
					"IN",
					metadata.getXPathMappingModels(CONTEXT.IN),
					metadata);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Returns the body record under the parent, or null when the parent is null or no signature
	 * info is given.
	 */
	private NSRecord addBody(NSRecord parentNode,
	        ResourceSignatureInfo[] signatures, String sigType, CONTEXT context, CustomDocType[] docTypes) {

	    
	    if (parentNode == null) {
            return null;
        }
	    
		// The context decides the record name: CONTEXT.IN gives requestBody, any other context
		// gives responseBody.
		String clientRefName = context == CONTEXT.IN ? "requestBody":"responseBody";
		
		NSRecord bodyField = (NSRecord) parentNode.getFieldByName(clientRefName);
	
		if(bodyField == null)
		{	
			bodyField = (NSRecord) parentNode.addField(clientRefName,
					NSField.FIELD_RECORD, 0);
		}
		else
		{
			// An existing body record is emptied rather than replaced, so the rebuild starts from
			// no fields while keeping the record's place in the parent.
			bodyField.removeAllFields();
		}
		
		// The body record is created or cleared before this check, so with no signatures it still
		// exists in the parent, empty, even though null is returned.
		if(signatures == null || signatures.length == 0)
		    return null;
		
		ResourceSignatureInfo[] info = signatures;	
		// For the binary content type the signature entries are ignored and the body holds just
		// one object field named stream.
		if ("vnd.sag.cloudstreams+binary".equals(sigType)){
			bodyField.addField("stream", NSField.FIELD_OBJECT, 0);
		}
		else
		{
			
			for (ResourceSignatureInfo resourceSignatureInfo : info) {
				
				String documentRef = resourceSignatureInfo.getDocumentRef();
				// An entry with no document reference, or with an empty name, becomes a plain
				// optional field with the entry's dimension instead of a document.
				if (documentRef == null || documentRef.isEmpty() || resourceSignatureInfo.getName().isEmpty()){
				    NSField newField = new NSField(null, resourceSignatureInfo.getName(), 3, resourceSignatureInfo.getDimension());
				    newField.setOptional(true);
				    bodyField.addField(newField);
                    continue;
				}
				
				// A prebuilt field is tried first; when none matches, the field is built from the
				// document reference itself.
				NSField newField = lookupRootRecord(resourceSignatureInfo);
				if (newField == null){
                    NSField nsField = NSRecordUtil.createField(resourceSignatureInfo.getName(), 4, 
                            resourceSignatureInfo.getDimension(), bodyField.getNamespace(), documentRef);
                    NSRecord record = null;
                    if (nsField instanceof NSRecord) {
                        record = (NSRecord)nsField;
                        if (docTypes != null) {
                            // Custom doc types are merged into the record before it is made
                            // concrete, so they appear in the expanded fields.
                            ServiceNodeUtils.fillSchemaObjectFields(record, docTypes,metadata);
                        }
                        int nestedDocumentLevel = ServiceNodeUtils.getNestedDocumentLevel(metadata);
                        boolean allowRef = ServiceNodeUtils.isNSReferenceAllowedInSignature(metadata);
                        // When references are allowed, the overload taking the XPath mapping
                        // models is used; otherwise the metadata-based overload is used, both
                        // limited to the nested document level.
                        newField = allowRef ?  ServiceNodeUtils.constructConcreteRecord(record, nestedDocumentLevel, metadata.getXPathMappingModels(null, null), allowRef) : ServiceNodeUtils.constructConcreteRecord(record, nestedDocumentLevel, metadata);
                    }
                    else {
                        // A non-record field is cloned so the body holds its own copy.
                        newField = (NSField) nsField.clone();
                    }
                }
				RESTServiceNodeModel serviceNodeModel = (RESTServiceNodeModel) serviceNode.getServiceNodeModel();
                String restSignatureStyleAsString = serviceNodeModel.getRESTSignatureStyle();
				RESTSignatureStyleEnum restSignatureStyle = RESTSignatureStyleEnum.parseStyle(restSignatureStyleAsString);
                
				// Only input bodies are flattened: with excludeRoot set to true and the
				// NO_DOCUMENT_ROOT style, the document's child fields go straight into the body,
				// and a field that is not a record adds nothing.
				if (context == CONTEXT.IN && Boolean.parseBoolean(resourceSignatureInfo.getExcludeRoot())
				        && RESTSignatureStyleEnum.NO_DOCUMENT_ROOT == restSignatureStyle) {
				    if (newField instanceof NSRecord) {
				        NSField[] refDcocumentChildFields = ((NSRecord)newField).getFields();
                        for (NSField nsField : refDcocumentChildFields) {
                            // Hints are applied per child using the mappings of this document
                            // reference and context; these children are not marked optional.
                            ServiceNodeUtils.applyFieldHints(nsField, metadata.getXPathMappingModels(documentRef, context), metadata);
                            bodyField.addField(nsField);        
                        }
                        
                    }
                }
				else {
				    // In every other case the whole field is kept, gets its hints and is marked
				    // optional.
				    ServiceNodeUtils.applyFieldHints(newField, metadata.getXPathMappingModels(documentRef, context), metadata);
				    newField.setOptional(true);
				    bodyField.addField(newField);
				}
			}
		}
		
		return bodyField;
	} 
	
	/**
	 * Looks for a prebuilt field in the service's aggregate record; returns it only when the
	 * namespace confirms it refers to the same document, else null.
	 */
	private NSField lookupRootRecord(ResourceSignatureInfo resourceSignatureInfo) {
	    String docURI = resourceSignatureInfo.getDocumentRef();
        String docReference = docURI;
        // The aggregate record name keeps the part before the first colon and replaces the rest
        // with _all_ plus the service name; for example a reference pkg.docs:Account with service
        // svc gives pkg.docs:_all_svc.
        docURI = docURI.substring(0, docURI.indexOf(":"));
        String restServiceName = serviceNode.getServiceNodeModel().getServiceName();
        restServiceName = "_all_" + restServiceName;
        docURI = docURI + ":" + restServiceName;
        NSRecord allRecord = null;
        NSName nsName = NSName.create(docURI);
        try {
            // Any failure while reading the aggregate record is caught and treated as no record,
            // which leads to a null result.
            allRecord = ServiceNodeUtils.getRecord(nsName, metadata);
        }
        catch (Throwable e) {
        }
        
        NSField desiredISDocType = null;
        if (allRecord != null) {
            String refName = getDesiredRecordReference(nsName, resourceSignatureInfo);
            desiredISDocType = allRecord.getFieldByName(resourceSignatureInfo.getName());
            // The field is used only if the record reference found in the server namespace targets
            // exactly the original document reference; a null or different target returns null.
            if (null != refName && refName.equals(docReference)) {
                return desiredISDocType;
            }
            else {
                return null;
            }
            
        }
        return null;
    }
	
	/**
	 * Returns the full target name of the record reference with the entry's name in the namespace
	 * node, or null when the node, the field or the reference is absent.
	 */
	private String getDesiredRecordReference(NSName nsName, ResourceSignatureInfo resourceSignatureInfo) {
        NSRecord dummyConcreteRecord = getDummyConcreteRecord(nsName);
        String name = null;
        if (dummyConcreteRecord != null) {
            NSField desiredDocument = dummyConcreteRecord.getFieldByName(resourceSignatureInfo.getName());
            if (null != desiredDocument && desiredDocument instanceof NSRecordRef) {
                NSName nsRecord = ((NSRecordRef)desiredDocument).getTargetName();
                name = nsRecord.getFullName();
            }
        }
        return name;
    }

    /**
     * Reads the node from the server's current namespace and returns it only when it is a record;
     * any other node type or no node gives null.
     */
    private NSRecord getDummyConcreteRecord(NSName name) {

        NSNode nsNode = null;
        com.wm.app.b2b.server.ns.Namespace serverNS = com.wm.app.b2b.server.ns.Namespace.current();
        nsNode = serverNS.getNode(name);
        if (nsNode instanceof NSRecord) {
            return (NSRecord)nsNode;
        }
        else {
            return null;
        }
    }
	
	/**
     * Get the information for the specified interaction name
     *
     * @param connectionName
     * @param connectorID
     * @param interactionName
     * @return interaction metadata
     * @throws Exception
     */
    public static Map<String,InteractionMetadata> getRESTInteractionMetadataInfo(String connectionName, String domainId,
            String providerName, String connectorID, String interactionName) throws Exception {
        // The map keeps insertion order and holds at most one entry, keyed by the matching
        // metadata's name.
        Map<String, InteractionMetadata> restInteractionMap = new LinkedHashMap<String, InteractionMetadata>();
        IData interactionData = CloudStreamsProxy.listResources(connectionName, domainId, connectorID);
        if (interactionData != null) {
            IDataCursor cursor = interactionData.getCursor();
            IData serviceData = IDataUtil.getIData(cursor, "service");
            // Each cursor is destroyed right after its single read, before the next one is opened
            // on the same data.
            cursor.destroy();
            if (serviceData != null) {
                MappingsModel mappingsModel = null;
                List<MappingsModel> mapListModels = new ArrayList<MappingsModel>();

                IDataCursor mappingsCursor = serviceData.getCursor();
                IData[] mappings = IDataUtil.getIDataArray(mappingsCursor, "mappings");
                mappingsCursor.destroy();

                if (mappings != null) {
                    // Every non-null mapping entry becomes a REST mapping model, and the full list
                    // is passed to the matching interaction's metadata.
                    for (IData mapData : mappings) {

                        if (mapData != null) {
                            mappingsModel = new MappingsModel(mapData, MappingsModel.SOURCE.REST);
                            mapListModels.add(mappingsModel);
                        }
                    }
                }

                IDataCursor resourcesCursor = serviceData.getCursor();
                IData[] resources = IDataUtil.getIDataArray(resourcesCursor, "resources");
                resourcesCursor.destroy();

                if (resources != null) {
                    for (IData resourceData : resources) {
                        String inName = ValuesEmulator.getString(resourceData, "name");
                        // The first resource whose name equals the interaction name is used and
                        // returned at once; later resources are not looked at.
                        if (inName.equals(interactionName)) {
                            RESTInteractionMetaData restInteractionMetaData = new RESTInteractionMetaData(
                                    resourceData, mapListModels, null);
                            restInteractionMap.put(restInteractionMetaData.getName(), restInteractionMetaData);
                            return restInteractionMap;
                        }
                    }
                    // When no resource matches, the map is returned empty.
                    return restInteractionMap;
                }
            }
        }
        return restInteractionMap;
    }

    public static CustomHeader[] updateHeadersForRESTConnectors(IData[] inputHeaders, IData[] outHeaders,
            CloudstreamServiceNode node, InteractionMetadata metadata) throws Exception {
        
        
        // Each given header record is wrapped in a CustomHeader, keeping the input order.
        List<CustomHeader> customInputHeaders = new ArrayList<CustomHeader>();
        List<CustomHeader> customOutHeaders = new ArrayList<CustomHeader>();
        if (inputHeaders != null) {

            for (IData inputHeader : inputHeaders) {
                CustomHeader customInputHeader = new CustomHeader();
                customInputHeader.setIData(inputHeader);
                customInputHeaders.add(customInputHeader);
            }
        }
        
        if (outHeaders != null) {

            for (IData outHeader : outHeaders) {
                CustomHeader customOuttHeader = new CustomHeader();
                customOuttHeader.setIData(outHeader);
                customOutHeaders.add(customOuttHeader);
            }
        }
        
        
        
        
        
        // With no input headers given, only the mandatory input headers from the metadata are
        // kept; optional ones are left out.
        if (customInputHeaders.size() == 0) {

            CustomHeader[] contextHeadersFromMetaData = ServiceNodeUtils.getContextHeadersFromMetaData(
                    CONTEXT.IN, metadata);
            customInputHeaders = Arrays.asList(contextHeadersFromMetaData).stream().filter(head -> head.isMandatory())
                    .collect(Collectors.toList());
        }
        // Input headers are stored on the node model and also returned; output headers are stored
        // but not returned.
        CustomHeader[] headersArray = customInputHeaders.toArray(new CustomHeader[customInputHeaders.size()]);
        node.getServiceNodeModel().setCustomInputHeaders(headersArray);
        
        if (customOutHeaders.size() == 0) {
            ServiceNodeUtils.getContextHeadersFromMetaData(CONTEXT.OUT, metadata);
        }
        
        // If no output headers were given, an empty array is stored on the model.
        CustomHeader[] customOutputHeaders = customOutHeaders.toArray(new CustomHeader[customOutHeaders.size()]);
        
        node.getServiceNodeModel().setCustomOutputHeaders(customOutputHeaders);
        
        return headersArray;

    }

    public static CustomParameter[] updateParametersForRESTConnectors(IData[] parameters, CloudstreamServiceNode node,
            InteractionMetadata metadata) throws Exception {
        // Each given parameter record is wrapped in a CustomParameter, keeping the input order.
        List<CustomParameter> customParameters = new ArrayList<CustomParameter>();
        if (parameters != null) {
            for (IData parameter : parameters) {
                CustomParameter customparameter = new CustomParameter();
                customparameter.setIData(parameter);
                customParameters.add(customparameter);
            }
        }
        
        // without given parameters, the ones from the metadata are used
        if (customParameters.size() > 0) {
            
            //check on addition or deletion or name change
            checkForAdditionOrDeletionOrNameChangeOfParameters(metadata, customParameters);
        }
        else {
            // With no parameters given, all parameters from the metadata are used and stored on
            // the node model.
            CustomParameter[] parametersFromMetaData = ServiceNodeUtils.getParametersFromMetaData(metadata);
            customParameters = Arrays.asList(parametersFromMetaData);
            
            List<IData> parametersIData = convertToIDataList(parametersFromMetaData);
            
            parameters = parametersIData.toArray(new IData[parametersIData.size()]);
        }
        
        
        // The stored array is the same one returned to the caller.
        CustomParameter[] params = customParameters.toArray(new CustomParameter[customParameters.size()]);
        node.getServiceNodeModel().setCustomParameters(params);
        return params;
    }
    
    private static void checkForAdditionOrDeletionOrNameChangeOfParameters(InteractionMetadata metadata, List<CustomParameter> customParameters) {
        
        // Compares the given parameters with those from the metadata, by count and then by name.
        CustomParameter[] params = ServiceNodeUtils.getParametersFromMetaData(metadata);
        if (params.length != customParameters.size()) {
            //there is a deletion or addition
            
        }
        
        checkForRenamingOfParameters(customParameters, params);
        
    }
    
    private static void checkForRenamingOfParameters(List<CustomParameter> customParameters, CustomParameter[] params) {
        
        // For each metadata parameter, checks whether any given parameter has the same name.
        for (CustomParameter paramFromMetaData : params) {
            Boolean isParamWithSameNamePresent = false;
            String nameOfParamterFromMetaData = paramFromMetaData.getName();
            for (CustomParameter param : customParameters) {
                String paramName = param.getName();
                if (nameOfParamterFromMetaData.equals(paramName)) {
                    isParamWithSameNamePresent = true;
                }
            }
            if (!isParamWithSameNamePresent) {
                //one of the parameters has been renamed
            }
            
        }
        
        
    }
    
    /**
     * Collects the IData of each codable in order; a null or empty array gives an empty list.
     */
    private static List<IData> convertToIDataList(IDataCodable[] headersOrParametersOrConnectionGroups){
        
        List<IData> customHeadersOrParametersIDataList = new ArrayList<IData>();
        
        if (headersOrParametersOrConnectionGroups != null && headersOrParametersOrConnectionGroups.length > 0) {
            for (IDataCodable headerOrParameter : headersOrParametersOrConnectionGroups) {
                customHeadersOrParametersIDataList.add(headerOrParameter.getIData());
            }
        }
        return customHeadersOrParametersIDataList;
    }
    
	public void postSave(InteractionMetadata metadata, CloudstreamServiceNode node)
    {    
    	
    	// A null node or metadata skips the handler call entirely.
    	if(node == null || metadata == null)
    	{
    		return;
    	}
    	
    	IData inputIData = IDataFactory.create();
    	IDataMap input = new IDataMap(inputIData);
    	
    	RESTServiceNodeModel serviceNodeModel = (RESTServiceNodeModel) node.getServiceNodeModel();
    	
    	// The service name comes from the serviceNode field set by the last update, not from the
    	// node parameter, so update must have run first.
    	input.put("cloudConnectorServiceName", serviceNode.getNSName().getFullName());
    	
    	//fill the handler input from the node model
        input.put("serviceName", serviceNodeModel.getServiceName());
        input.put("interactionName", serviceNodeModel.getInteractionName());
        input.put("virtualServiceName", serviceNodeModel.getVirtualServiceName());
        input.put("connectorID", serviceNodeModel.getConnectorID());
        input.put("defaultConnectionName",serviceNodeModel.getDefaultConnectionName());
        
        // The inline connection is added only when the input signature has a $connection field,
        // and it is passed as that field's data.
        if(serviceNode.getSignature().getInput().getFieldByName("$connection") != null)
        {
        	input.put("inlineConnection",serviceNode.getSignature().getInput().getFieldByName("$connection").getAsData());
        }
        // Each optional model value below is put into the input only when present, so the handler
        // never receives those keys with null values.
        if(serviceNodeModel.getInteractionStyle() != null){
        	input.put("interactionStyle", serviceNodeModel.getInteractionStyle().toString());
        }
        if(serviceNodeModel.getBusinessObjectNavigation() != null){
        	input.put("businessObjectNavigation", serviceNodeModel.getBusinessObjectNavigation().getIData());
        }
        
        if(serviceNodeModel.getBusinessObject() != null)
        {
        	input.put("businessObject", serviceNodeModel.getBusinessObject().getIData());
        }
        
        if(serviceNodeModel.getMultiBusinessObject() != null)
        {
        	input.put("multiBusinessObject", serviceNodeModel.getMultiBusinessObject().getIData());
        }
        
        if(serviceNodeModel.getMultiInteraction() != null)
        {
        	input.put("multiInteraction", serviceNodeModel.getMultiInteraction().getIData());
        }
        
        if(serviceNodeModel.getCustomInputDocTypes() != null)
        {
        	input.put("inputTypes", serviceNodeModel.getCustomInputDocTypes());
        }
        
        if(serviceNodeModel.getCustomOutputDocTypes() != null)
        {
        	input.put("outputTypes", serviceNodeModel.getCustomOutputDocTypes());
        }
        
        if(serviceNodeModel.getPartContainer() != null)
        {
        	input.put("partsContainer", serviceNodeModel.getPartContainer().getIData());
        }
        
        // The full metadata is always sent as IData under the key metadata.
        input.put("metadata",metadata.toIData());
        
        
        // invoke the handler service only if it is installed
        try{
        	
        	// The server's nodeExists service is asked first, and the handler runs only when it
        	// reports status true in any letter case.
        	IData nodeExistsInput = IDataFactory.create();
        	ValuesEmulator.put(nodeExistsInput, "service", "pub.cloudstreams.ext.service.restful.handler:handleConnectorInteraction");
        	IData nodeExistsOutput = Service.doInvoke(NSName.create("wm.server.ns:nodeExists"),nodeExistsInput);
        	String status = ValuesEmulator.getString(nodeExistsOutput, "status");
        	if("true".equalsIgnoreCase(status)){
        		Service.doInvoke(NSName.create("pub.cloudstreams.ext.service.restful.handler:handleConnectorInteraction"),input.getIData());
        	}
        }
        catch(Throwable e)
        {
        }
    }
}
