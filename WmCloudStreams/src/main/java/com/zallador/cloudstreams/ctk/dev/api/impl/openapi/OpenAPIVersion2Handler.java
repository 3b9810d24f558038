/*
 * Turns a Swagger 2.0 description into connector artifacts on the server: a service, a document
 * type for each schema definition, and a resource description for each path and HTTP method. parse
 * drives the flow. It reads the file, creates the service through CTKServicesProxy, checks that
 * the service namespace exists, builds the documents, derives the endpoint URL and then walks
 * every path to build resource input data. The documents map, from definition name to full
 * document name, is built first and is then read and extended while requests and responses are
 * handled, so these steps must run in this order. Resource data collects in resourceDataMap; it is
 * persisted only if setPersistResources(true) was called before parse, and getResourceDataMap
 * returns it afterwards. Most failures are reported as pipeline values rather than thrown.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi;

import com.zallador.cloudstreams.ctk.dev.api.CTKServicesProxy;
import com.zallador.cloudstreams.ctk.dev.api.impl.metadata.PartType;
import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIUtils;
import com.zallador.cloudstreams.ctk.dev.api.impl.ui.UIUtils;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.HttpMethods;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.NSType;
import com.wm.util.Values;

import io.swagger.models.ArrayModel;
import io.swagger.models.HttpMethod;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.RefResponse;
import io.swagger.models.Response;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.FormParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.parameters.RefParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.BaseIntegerProperty;
import io.swagger.models.properties.BinaryProperty;
import io.swagger.models.properties.BooleanProperty;
import io.swagger.models.properties.ByteArrayProperty;
import io.swagger.models.properties.DateProperty;
import io.swagger.models.properties.DateTimeProperty;
import io.swagger.models.properties.DecimalProperty;
import io.swagger.models.properties.DoubleProperty;
import io.swagger.models.properties.FileProperty;
import io.swagger.models.properties.FloatProperty;
import io.swagger.models.properties.IntegerProperty;
import io.swagger.models.properties.LongProperty;
import io.swagger.models.properties.MapProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.PasswordProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;
import io.swagger.models.properties.UUIDProperty;
import io.swagger.parser.Swagger20Parser;
import io.swagger.parser.util.SwaggerDeserializationResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Fields used here without a declaration, such as pipeline, fileLocation, providerName,
 * connectorId, project, serviceNamespace and persistResources, are inherited from
 * AbstractOpenAPIHandler.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class OpenAPIVersion2Handler extends AbstractOpenAPIHandler {

	// Key of the empty document in the documents map. createEmptyDocument stores it under this
	// key, and responses without a schema look it up here.
	private String STR_EMPTY_DOC = "csEmptyDoc";
	// Resource input data keyed by unique resource name; each value is the input passed to
	// CTKServicesProxy.createResource. handleResources replaces it on every run, so it stays null
	// until a parse reaches that step.
	private Map<String,IData> resourceDataMap;

	// Does nothing beyond the superclass init.
	public void init(IData pipeline) {
		super.init(pipeline);
	}

	// Runs the whole import and reports the outcome in the pipeline. It sets success to "true" or
	// "false"; on failure it adds error with the exception message, and it adds status "partial"
	// plus warnings when some resources could not be persisted. Because every exception in the
	// main block is caught, callers learn of failures only from these pipeline keys. Only a
	// failure to delete the temporary file escapes as a ServiceException.
	@Override
	public void parse() throws ServiceException {

		try {

			super.parse();

			Swagger swagger = parseSwaggerFile();
			Map<String, Model> definitions = swagger.getDefinitions();
			Map<String,String> documentsMap = new HashMap<>();

			// The service is created before the namespace default is computed, because the default
			// is built from the service name returned here.
			serviceName = handleServiceInfo(swagger.getProduces(), swagger.getConsumes());

			// With no namespace supplied, the connector id and service name are joined with a dot.
			// For example, connector id "myconn" and service "petstoreservice" give
			// "myconn.petstoreservice".
			if(serviceNamespace == null || serviceNamespace.isEmpty()) {
				StringBuffer serviceNamespace = new StringBuffer(connectorId);
				serviceNamespace.append(".").append(serviceName);
				this.serviceNamespace = serviceNamespace.toString();
			}

			// The namespace must already exist for the provider before any document types are
			// created in it; otherwise the import stops with a localized error.
			if(!ISServiceProxy.interfaceExists(serviceNamespace, providerName)) {
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0268", new Object[] {serviceNamespace, providerName});
				throw new ServiceException(msg.getMessage());
			}

			// Without definitions the documents map stays empty, and even the empty document is
			// not created. Responses without a schema then look up the empty-document key and get
			// a null documentRef.
			if(definitions != null) {
				documentsMap = handleDocuments(definitions, providerName, connectorId, serviceNamespace);
			}

			List<Scheme> schemes = swagger.getSchemes();
			Scheme scheme = Scheme.HTTP;
			if(schemes != null && schemes.size() > 0) {
				scheme = schemes.get(0);
			}

			StringBuffer endPointUrlBuff = new StringBuffer();
			String host = swagger.getHost();
			if(host == null || host.isEmpty()) {
				host = "<host>";
			}
			endPointUrlBuff.append(scheme.toString().toLowerCase()).append("://").append(host);
			if(swagger.getBasePath() != null) {
				endPointUrlBuff.append(swagger.getBasePath());
			}

			handleConnectionInfo(endPointUrlBuff.toString());

			// Only the first global consumes and produces entries act as the fallback content
			// types for operations that declare none of their own.
			String globalReqContentType = swagger.getConsumes() != null ? swagger.getConsumes().get(0) : null;
			String globalResContentType = swagger.getProduces() != null ? swagger.getProduces().get(0) : null;

			// A description with no paths is rejected, since it would produce no resources.
			if(swagger.getPaths() == null || swagger.getPaths().isEmpty()) {
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0279");
				throw new ServiceException(msg.getMessage());
			}

			// Global parameters and responses are passed along so that $ref parameters and
			// responses in operations can be resolved against them.
			List<String> errors = handleResources(providerName, connectorId, serviceName, swagger.getPaths(), documentsMap, globalReqContentType, globalResContentType, serviceNamespace,
					swagger.getParameters(), swagger.getResponses());

			// Warnings come only from resources that failed to persist. The run still reports
			// success "true" alongside status "partial".
			if(errors != null && !errors.isEmpty()) {
				IDataUtil.put(pipeline.getCursor(), "status",  "partial");
				IDataUtil.put(pipeline.getCursor(), "warnings", errors.toArray(new String[errors.size()]));
			}

			IDataUtil.put(pipeline.getCursor(), "success", "true");

		}catch(Exception e) {

			// Every exception thrown above, including the localized ServiceExceptions, ends up
			// here as success "false" with the exception message.
			IDataUtil.put(pipeline.getCursor(), "success", "false");
			IDataMap errorMap = new IDataMap();
			errorMap.put("message", e.getMessage());
			IDataUtil.put(pipeline.getCursor(), "error", errorMap.getIData());
		}

		finally {

			// Cleanup runs whether parsing succeeded or not, and only when the caller marked the
			// file as temporary.
			if(fileLocation != null &&  deleteTempFile) {
				try {
					Files.deleteIfExists(Paths.get(fileLocation));
				} catch (IOException e) {
					throw new ServiceException(e);
				}
			}
		}
	}

	// Reads the file with Swagger20Parser and returns the model after two checks: the parse must
	// yield a Swagger object, and its version string must contain a 2. A null fileLocation fails
	// before any reading.
	private Swagger parseSwaggerFile() throws Exception {

		SwaggerDeserializationResult swaggerResult = null;

		Swagger20Parser parser  = new Swagger20Parser();

		if(fileLocation != null) {
			swaggerResult = parser.readWithInfo(fileLocation,null);
		}else {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0267");
			throw new ServiceException(msg.getMessage());
		}


		Swagger swagger = null;
		if(swaggerResult != null) {
			swaggerResult.getMessages();
			swagger = swaggerResult.getSwagger();

			if(swagger == null) {
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0262");
				throw new Exception(msg.getMessage());
			}

			String swaggerVersion = swagger.getSwagger();

			// The check only requires the character 2 somewhere in the version string, so "2.0"
			// passes and a missing version fails.
			if(swaggerVersion == null || swaggerVersion.indexOf("2") == -1){
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0263",new Object[] {"2.0"});
				throw new Exception(msg.getMessage());
			}
		}

		return swagger;

	}

	// Creates the service through CTKServicesProxy.createService and returns its name, or throws a
	// localized exception carrying the error message from the result. The input has a context
	// block (provider, connector, project) and a serviceInfo block (name, display name, endpoint,
	// optional document model, global content-type mappings).
	private String handleServiceInfo(List<String> produces, List<String> consumes) throws Exception {

		IDataMap inputMap = new IDataMap();

		IDataMap contextMap = new IDataMap();
		contextMap.put("providerName", providerName);
		contextMap.put("connectorId", connectorId);
		contextMap.put("project", project);

		inputMap.put("context", contextMap.getIData());

		IDataMap serviceInfoMap = new IDataMap();
		// This overwrites the connectorName field itself, so later readers of connectorName see
		// the cleaned value.
		connectorName = OpenAPIUtils.removeSpecialChars(connectorName);
		connectorName = UIUtils.removeWhiteSpaces(connectorName);
		// The name is the cleaned connector name plus "Service", lowercased; for example,
		// connector name "PetStore" gives "petstoreservice".
		String serviceName = new StringBuffer(connectorName).append("Service").toString();
		serviceName = serviceName.toLowerCase();
		serviceInfoMap.put("name", serviceName);
		serviceInfoMap.put("displayName", serviceName);
		// The endpoint is stored as this literal placeholder text, not as the URL derived in
		// parse.
		serviceInfoMap.put("endpoint", "${cn.providerUrl}");

		// At this point serviceNamespace holds only a caller-supplied value, because parse fills
		// in the default after this method returns.
		if(serviceNamespace != null && !serviceNamespace.isEmpty()) {
			IData documentModel = OpenAPIUtils.createDocumentModel(serviceNamespace);
			serviceInfoMap.put("documentModel", documentModel);
		}

		// Global mappings use the prefix "globalMapping", giving names such as "globalMappingIN0"
		// and "globalMappingOUT0".
		List<IData> mappings = handleContentMappings("globalMapping", produces, consumes);
		serviceInfoMap.put("mappings", mappings.toArray(new IData[0]));

		inputMap.put("serviceInfo", serviceInfoMap.getIData());

		IData result = CTKServicesProxy.createService(inputMap.getIData());

		IDataMap resultMap = new IDataMap(result);

		if("true".equalsIgnoreCase((String)resultMap.get("success"))) {
			return serviceName;
		}else {
			IData errorData = (IData)resultMap.getAsIData("error");
			IDataMap errorDataMap = new IDataMap(errorData);

			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0265",new Object [] {serviceName, errorDataMap.getAsString("message")});
			throw new Exception(msg.getMessage());
		}
	}

	// Rebuilds resourceDataMap from all paths, then, when persistResources is set, calls
	// createResource for each entry. A failed creation is logged at debug level and turned into a
	// warning instead of stopping the loop. The returned list is empty when nothing failed or
	// persistence is off.
	private List<String> handleResources(String providerName, String connectorId, String serviceName, Map<String, Path> paths,Map<String,String> documentsMap,String globalReqContentType, String globalResContentType, String svcNs, Map<String, Parameter> globalParameters, Map<String, Response> globalResponses) throws Exception {

		resourceDataMap = new HashMap<>();

		if(paths != null && paths.size() > 0) {


			for(String key : paths.keySet()) {
				handleResource(key, providerName, connectorId, serviceName, paths.get(key), documentsMap, globalReqContentType, globalResContentType, svcNs, resourceDataMap, globalParameters, globalResponses);
			}

		}

		List<String> warningList = new ArrayList<>();

		if(persistResources) {

			Set<String> keySet = resourceDataMap.keySet();

			if(keySet != null){
				for(String res : keySet) {
					IData data = resourceDataMap.get(res);
					IData result = CTKServicesProxy.createResource(resourceDataMap.get(res));

					IDataMap resultMap = new IDataMap(result);

					if("true".equalsIgnoreCase((String)resultMap.get("success"))) {
						continue;
					}else {
						IData errorData = (IData)resultMap.getAsIData("error");
						LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0272",new Object[] {res});
						ICloudStreamsLogger.ctkLogger.debugString(errorData.toString());
						warningList.add(msg.getMessage());
					}

				}
			}

		}

		return warningList;
	}

	// Builds resource data for each operation of one path, skipping methods that
	// HttpMethods.isValid rejects.
	private void handleResource(String pathStr, String providerName, String connectorId, String serviceName, Path path, Map<String, String> documentsMap, String globalReqContentType, String globalResContentType, String svcNs, Map<String,IData> resDataMap, Map<String,Parameter> globalParameters, Map<String, Response> globalResponses) throws Exception {


		Map<HttpMethod, Operation> operations = path.getOperationMap();

		if(operations != null && operations.size() > 0) {

			for(HttpMethod method : operations.keySet()) {
				if(HttpMethods.isValid(method.toString())) {
					handleResourcePerMethod(pathStr, method, providerName, connectorId, serviceName, operations.get(method), documentsMap, globalReqContentType, globalResContentType, svcNs,
							resDataMap, globalParameters, globalResponses);
				}
			}

		}

	}

	// Builds the createResource input for one operation and stores it in resDataMap under a unique
	// name. Without an operationId the name comes from the last path segment. For GET
	// "/pets/{petId}" the segment "{petId}" loses its non-word characters to become "petId", and
	// the full name is "get" plus "PETID", so "getPETID". A path ending in "/" yields an empty
	// segment, giving just "get".
	private void handleResourcePerMethod(String pathStr, HttpMethod method, String providerName, String connectorId, String serviceName, Operation operation, Map<String,String> documentsMap,
			String globalReqContentType, String globalResContentType, String svcNs, Map<String,IData> resDataMap, Map<String,Parameter> globalParameters, Map<String, Response> globalResponses) throws Exception {

		IDataMap inputMap = new IDataMap();

		IDataMap contextMap = new IDataMap();
		contextMap.put("providerName", providerName);
		contextMap.put("connectorId", connectorId);
		contextMap.put("serviceName", serviceName);
		contextMap.put("project", project);
		inputMap.put("context", contextMap.getIData());

		IDataMap resourceInfoMap = new IDataMap();
		String operationId = operation.getOperationId();

		String operationName = null;
		String oprFullName ;
		if(operationId != null) {
			oprFullName = operationId;
			operationName = operationId;
		}else {
			operationName = pathStr.substring(pathStr.lastIndexOf("/")+1, pathStr.length());
			operationName = OpenAPIUtils.removeSpecialChars(operationName);
			operationName = operationName.replaceAll("\\W", ""); // Removing special characters from endpoint to be used as operation name.
			oprFullName = method.toString().toLowerCase() + operationName.toUpperCase() ;
		}

		List<String> tags = operation.getTags();
		// The default tag is the operation name with dots turned into underscores, so "pets.list"
		// becomes "pets_list"; the operation's first tag replaces it when tags exist.
		String tag = operationName.replaceAll("\\.", "_");

		if(tags != null && !tags.isEmpty()) {
			tag = tags.get(0);
		}

		resourceInfoMap.put("name", oprFullName);
		resourceInfoMap.put("type", "SIMPLE");

		if(operation.getSummary() != null) {
			resourceInfoMap.put("displayName", operation.getSummary());
		}else {
			resourceInfoMap.put("displayName",oprFullName);
		}

		resourceInfoMap.put("description", operation.getDescription());
		resourceInfoMap.put("method", method.toString());
		resourceInfoMap.put("path",pathStr);
		resourceInfoMap.put("tag",tag);
		// Deprecated operations are kept but marked hidden.
		if(operation.isDeprecated() != null && operation.isDeprecated().booleanValue() == true){
			resourceInfoMap.put("isHidden","true");

		}

		// Mapping names use the operation name as prefix, giving names such as
		// "listPetsMappingIN0". Response handling appends header mappings to this same list later.
		List<IData> mappings = handleContentMappings(operationName+"Mapping", operation.getProduces(), operation.getConsumes());

		// Path and query parameters collect in paramDataList. multiPartList is shared by all form
		// parameters of this operation, so each multipart call sees the parts added before it.
		List<IData> paramDataList = new ArrayList<>();

		List<Parameter> parameters = operation.getParameters();

		List<IData> multiPartList = new ArrayList<>();
		if(parameters != null && parameters.size() > 0) {
			for(Parameter param : parameters) {
				handleParameter(param, resourceInfoMap, operation, operationName, documentsMap, globalReqContentType, providerName, connectorId, svcNs, mappings, paramDataList,
						globalParameters, multiPartList);
			}
		}

		// Only the first operation-level produces entry is used; the global one is the fallback
		// inside handleResponse.
		String localResContentType = operation.getProduces() != null ? operation.getProduces().get(0) : null;
		// Responses are handled before the mappings array is taken below, so header mappings added
		// for responses are part of the stored mappings.
		IData[] responseIData = handleResponses(operationName, localResContentType, globalResContentType, operation.getResponses(), method, documentsMap, providerName, svcNs, mappings, globalResponses);
		resourceInfoMap.put("responses", responseIData);
		resourceInfoMap.put("parameters", paramDataList.toArray(new IData[0]));
		resourceInfoMap.put("mappings", mappings.toArray(new IData[0]));

		inputMap.put("resourceInfo", resourceInfoMap.getIData());

		// Names can collide across paths. For example, GET "/pets" and GET "/v2/pets" without
		// operationIds both yield "getPETS", so the second one takes a unique variant from
		// OpenAPIUtils.getUniqueName under which it is stored.
		if(resDataMap.containsKey(oprFullName)) {
			oprFullName = OpenAPIUtils.getUniqueName(oprFullName, resDataMap.keySet());
			resourceInfoMap.put("name", oprFullName);
		}

		resDataMap.put(oprFullName, inputMap.getIData());


	}

	// Builds one literal Content-Type header mapping per consumes entry (context IN), then one per
	// produces entry (context OUT), numbered by list position. For prefix "globalMapping",
	// consumes [application/json] and produces [application/json, application/xml], the result is
	// globalMappingIN0, globalMappingOUT0 and globalMappingOUT1. Null or empty lists add nothing.
	private List<IData> handleContentMappings(String prefix, List<String> produces, List<String> consumes) {

		int totalContentMappings = 0;
		if(produces != null && produces.size() > 0) {
			totalContentMappings +=  produces.size();
		}

		if(consumes != null && consumes.size() > 0) {
			totalContentMappings += consumes.size();
		}

		List<IData> mappings = new ArrayList<>();

		if(consumes != null && consumes.size() > 0) {

			for(int i=0; i<consumes.size();i++) {
				IDataMap mappingDataMap = new IDataMap();
				mappingDataMap.put("name", prefix+"IN"+i);
				mappingDataMap.put("displayName", "Content-Type");
				mappingDataMap.put("context", "IN");

				IDataMap sourceMap = new IDataMap();
				sourceMap.put("type", "LITERAL");
				sourceMap.put("content",consumes.get(i));
				mappingDataMap.put("source",sourceMap.getIData());

				IDataMap targetMap = new IDataMap();
				targetMap.put("type","HEADER");
				targetMap.put("content","Content-Type");
				mappingDataMap.put("target",targetMap.getIData());

				mappings.add(mappingDataMap.getIData());

			}

		}

		if(produces != null && produces.size() > 0) {

			for(int i=0; i<produces.size();i++) {
				IDataMap mappingDataMap = new IDataMap();
				mappingDataMap.put("name", prefix+"OUT"+i);
				mappingDataMap.put("displayName", "Content-Type");
				mappingDataMap.put("context", "OUT");

				IDataMap sourceMap = new IDataMap();
				sourceMap.put("type", "LITERAL");
				sourceMap.put("content",produces.get(i));
				mappingDataMap.put("source",sourceMap.getIData());

				IDataMap targetMap = new IDataMap();
				targetMap.put("type","HEADER");
				targetMap.put("content","Content-Type");
				mappingDataMap.put("target",targetMap.getIData());

				mappings.add(mappingDataMap.getIData());

			}

		}

		return mappings;

	}

	// Creates the empty document first, then one saved document per definition, and returns a map
	// from each unique definition name to its full document name. Each definition name is made
	// unique against the keys already present, including the empty document's key.
	private Map<String,String> handleDocuments(Map<String, Model> definitions, String providerName, String connectorId , String svcNs) throws Exception {

		Map<String,String> documentMap = new HashMap<>();

		createEmptyDocument(documentMap,providerName, svcNs);

		for(String key : definitions.keySet()) {
			Model model = definitions.get(key);
			// De-duplicate model names.
			String uniqueDocName = OpenAPIUtils.getUniqueName(key, documentMap.keySet());
			String documentName = createDocumentPerModel(uniqueDocName, model, providerName, connectorId, svcNs);
			documentMap.put(uniqueDocName,documentName);
		}

		return documentMap;
	}

	// Registers a document type with no fields under the empty-document key; response handling
	// refers to it when a response has no schema.
	private void createEmptyDocument(Map<String,String> documentMap,String providerName, String svcNs) throws Exception {

		String documentName = OpenAPIUtils.deriveDocumentName(svcNs, STR_EMPTY_DOC);
		ISServiceProxy.createDocumentType(documentName, providerName);

		documentMap.put(STR_EMPTY_DOC,documentName);

	}

	// Creates and saves one document type for a model and returns its full name. For a ModelImpl
	// without properties whose type is not object, only string, integer and number get a single
	// field named after the model; other types leave the document empty. Object models get one
	// field per property, and a property is optional unless it is listed in required. Array models
	// get one field named after the model with dimension 1. Ref models get one field that refers
	// to the referenced document.
	private String createDocumentPerModel(String modelName, Model model, String providerName, String connectorId, String svcNs) throws Exception {

		OpenAPIUtils.handleNamespaceOfDocument(providerName, svcNs, modelName);

		String documentName = OpenAPIUtils.deriveDocumentName(svcNs, modelName);
		NSRecord docNode = (NSRecord)ISServiceProxy.createDocumentType(documentName,providerName);
		docNode.setComment(model.getDescription());

		if(model instanceof ModelImpl) {

			ModelImpl modelImp = (ModelImpl)model;
			Map<String, Property> properties = modelImp.getProperties();

			// A model with null type and null properties also enters this branch, matches neither
			// inner case and is saved with no fields.
			if(!"object".equalsIgnoreCase(modelImp.getType()) && properties == null) { //nodes of type string and integer.

				if("string".equalsIgnoreCase(modelImp.getType())) {

					NSField field = new NSField(Namespace.current(), NSType.create("record"), modelName, 1, 0);

					List<String> allowedValues = modelImp.getEnum();
					if(allowedValues !=null && allowedValues.size() > 0) {
						field.setStringOptions(allowedValues.toArray(new String[0]));
					}

					if(field != null) {
						docNode.addField(field);
					}

				}else if("integer".equalsIgnoreCase(modelImp.getType()) || "number".equalsIgnoreCase(modelImp.getType())) {

					NSField field = new NSField(Namespace.current(), NSType.create("record"), modelName, 3, 0);
					field.setJavaWrapperType(6);

					List<String> allowedValues = modelImp.getEnum();
					if(allowedValues !=null && allowedValues.size() > 0) {
						field.setStringOptions(allowedValues.toArray(new String[0]));
					}

					if(field != null) {
						docNode.addField(field);
					}

				}

			}else { // models of type object (properties are nodes)
				List<String> requiredProps = modelImp.getRequired();

				if(properties != null && properties.size() > 0) {
					for(String key : properties.keySet()) {
						Property property = properties.get(key);
						NSField nsField =  getNSFieldForProperty(svcNs, key, property);
						if(nsField != null) {
							// With required [id] and properties id and name, only name is marked
							// optional; with no required list every field is optional.
							if(requiredProps == null || !requiredProps.contains(key)) {
								nsField.setOptional(true);
							}
							docNode.addField(nsField);
						}
					}
				}
			}

		} else if( model instanceof ArrayModel) {

			ArrayModel arrModel = (ArrayModel)model;
			Property items = arrModel.getItems();
			// If the array model has no items, getNSFieldForProperty returns null and the document
			// is saved without fields.
			NSField nsField = getNSFieldForProperty(svcNs, modelName, items);
			if(nsField != null) {
				nsField.setDimensions(1);
				docNode.addField(nsField);
			}

		}else if(model instanceof RefModel){

			RefModel refModel = (RefModel)model;
			// subscribing to the underlying document if the model refers to another model.
			String refNsName =  OpenAPIUtils.deriveDocumentName(svcNs, refModel.getSimpleRef());
			// The field takes the referenced definition's simple name, such as "Pet" for
			// "#/definitions/Pet", and points at that definition's derived document name.
			docNode.addField(refModel.getSimpleRef(), 4 ,0, refNsName);

		}

		saveDocument(docNode, providerName);

		return documentName;

	}

	// Routes a parameter by its class. A body parameter becomes the request description. A header
	// becomes an IN header mapping with its default as literal value. Query and path parameters
	// join the parameter list. A $ref is resolved in the global parameters and handled again. A
	// form parameter counts only for operations that consume multipart/form-data. Any other kind
	// is ignored.
	private void handleParameter(Parameter param, IDataMap resourceInfoMap, Operation operation, String operationName, Map<String,String> documentsMap, String globalReqContentType,
			String providerName, String connectorId, String svcNs, List<IData> mappings, List<IData> paramDataList, Map<String, Parameter> globalParameters, List<IData> multiPartList) throws Exception {

		if(param instanceof BodyParameter) {
			BodyParameter bodyParam =(BodyParameter)param;
			String localReqContentType = operation.getConsumes() != null ? operation.getConsumes().get(0) : null;
			IData requestData = handleRequest(operationName, bodyParam, documentsMap, localReqContentType, globalReqContentType, providerName, connectorId, svcNs);
			resourceInfoMap.put("request", requestData);
		}else if(param instanceof HeaderParameter) {
			HeaderParameter headerParam = (HeaderParameter)param;
			Object source = null;

			// Any exception from reading the default leaves source null, and the header mapping
			// then gets an empty literal.
			try {
				source = headerParam.getDefault();
			}catch(Exception e) {
				// ignore
			}
			handleHeaderMapping(headerParam.getName(), headerParam.getName(), headerParam.getDescription(), headerParam.getRequired(), source, headerParam.getName(), "IN", mappings);
		}else if(param instanceof QueryParameter || param instanceof PathParameter) {
			handleQueryOrPathParameter(param,paramDataList);
		} else if (param instanceof RefParameter) {

			// A reference with no global parameters or no matching entry is dropped without a
			// warning.
			if(globalParameters != null) {
				RefParameter refParam = (RefParameter)param;
				String simpleRef = refParam.getSimpleRef();

				Parameter parameter = globalParameters.get(simpleRef);
				if(parameter != null) {
					handleParameter(parameter, resourceInfoMap, operation, operationName, documentsMap, globalReqContentType, providerName, connectorId, svcNs, mappings, paramDataList,
							globalParameters, multiPartList);
				}
			}

		} else if(param instanceof FormParameter){

			// The content type handed on is the first consumes entry, which need not be
			// multipart/form-data even though that value must appear somewhere in the list.
			if(Objects.nonNull(operation.getConsumes()) && operation.getConsumes().contains("multipart/form-data")){
				String localReqContentType = operation.getConsumes() != null ? operation.getConsumes().get(0) : null;
				handleMultipart(param, resourceInfoMap, operationName,multiPartList,localReqContentType,globalReqContentType);
			}
		}

	}

	// Adds one form parameter as a part and rebuilds the operation's request from all parts
	// collected so far. Each call overwrites the request, so after the last form parameter the
	// request lists every part. Primitive types become text/plain TEXT parts, file becomes an
	// application/octet-stream FILE part, and arrays take their item type with dimension 1. Any
	// other type returns before anything is added.
	private void handleMultipart(Parameter parameter, IDataMap resourceInfoMap, String operationName, List<IData> multiPartList, String localReqContentType, String globalReqContentType) throws Exception {

		IDataMap formDataMap = new IDataMap();
		FormParameter param = (FormParameter)parameter;
		formDataMap.put("name",param.getName());
		formDataMap.put("description",param.getDescription());
		formDataMap.put("isRequired",param.getRequired());

		formDataMap.put("IN",param.getIn());

		String partType = null;
		String partContentType = null;

		if(OpenAPIUtils.isPrimitiveType(param.getType())){
			partType = PartType.TEXT.toString();
			partContentType = "text/plain";

			formDataMap.put("type", partType);
			formDataMap.put("contentType", partContentType);

		}else if("file".equalsIgnoreCase(param.getType())){
			partType = PartType.FILE.toString();
			partContentType = "application/octet-stream";

			formDataMap.put("type", partType);
			formDataMap.put("contentType", partContentType);
		}else if ("array".equalsIgnoreCase(param.getType())){
			// An array whose items are neither primitive nor file still becomes a part, with null
			// type and content type.
			String itemType = param.getItems().getType();
			String format = param.getItems().getFormat();

			if(OpenAPIUtils.isPrimitiveType(itemType)) {
				partType = PartType.TEXT.toString();
				partContentType = "text/plain";
			} else if ("file".equalsIgnoreCase(itemType)){
				partType = PartType.FILE.toString();
				partContentType = "application/octet-stream";
			}

			formDataMap.put("contentType", partContentType);
			formDataMap.put("type",partType);
			formDataMap.put("dimension", 1);
		}else {
			return;
		}

		// The index is taken before the part is added, so the first part gets "fileRoot0", the
		// second "fileRoot1" and so on.
		int index = multiPartList.size();
		formDataMap.put("partRoot", "fileRoot"+index);

		multiPartList.add(formDataMap.getIData());
		ICloudStreamsLogger.ctkLogger.debug("0550.0282", formDataMap.getIData().toString());

		//create request data map
		IDataMap requestDataMap = new IDataMap();
		// The request is named after the operation, for example "uploadFileRequest".
		if(Objects.nonNull(operationName)) {
			requestDataMap.put("name", operationName+"Request");
			requestDataMap.put("excludeRoot","false");
		}else {
			requestDataMap.put("name", param.getName()+"Request");
			requestDataMap.put("excludeRoot","true");
		}

		String contentType;

		// The operation's first consumes entry wins, then the global one, and JSON is used when
		// neither exists.
		if(Objects.nonNull(localReqContentType)) {
			contentType =  localReqContentType;
		} else if(Objects.nonNull(globalReqContentType)) {
			contentType =  globalReqContentType;
		}else if(Objects.isNull(localReqContentType) && Objects.isNull(globalReqContentType)) {
			contentType = "application/json";  //Using JSON as the preferred request type, when none of global and local consumes are specified.
		}else {
			contentType = "Binary";
		}

		// The formatter and builder come from the content-type registry. When nothing matches,
		// both fall back to the binary types below.
		HashMap<String, String> formattersPerContentType = getFormattersPerContentType(contentType,"IN");

		String formatterType = formattersPerContentType.get("messageFormatterType");
		String builderType = formattersPerContentType.get("builderType");

		if(Objects.isNull(formatterType) && Objects.isNull(builderType)) {
			formatterType="vnd.sag.cloudstreams+binary";
			builderType="vnd.sag.cloudstreams+binary";
		}
		requestDataMap.put("messageFormatterType", formatterType);
		requestDataMap.put("builderType", builderType);
		requestDataMap.put("parts", multiPartList.toArray(new IData[multiPartList.size()]));

		resourceInfoMap.put("request", requestDataMap.getIData());
	}

	// Maps one property to a field, or returns null for a null property or an unhandled kind.
	// Subtypes are kept out of their base branches: IntegerProperty and LongProperty out of
	// BaseIntegerProperty, DoubleProperty and FloatProperty out of DecimalProperty. Otherwise they
	// would go to the base branch and lose their enum options and wrapper types. Enum
	// values are turned into string options.
	private NSField getNSFieldForProperty(String svcNs, String propertyName, Property property) {

		NSField field = null;

		if(property != null) {

			// A $ref property becomes a field that refers to the derived document of the
			// referenced definition.
			if(property instanceof RefProperty) {
				RefProperty refProperty = (RefProperty)property;

				field = NSRecordUtil.createField(propertyName, 4, 0, Namespace.current(), OpenAPIUtils.deriveDocumentName(svcNs,refProperty.getSimpleRef()));

			} else if(property instanceof IntegerProperty) {

				field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 3, 0);
				field.setJavaWrapperType(6);

				IntegerProperty intProp = (IntegerProperty)property;
				List<Integer> allowedValues = intProp.getEnum();
				if(allowedValues !=null && allowedValues.size() > 0) {
					String[] allowedValStrArr = new String[allowedValues.size()];
					for(int i=0;i<allowedValues.size();i++) {
						allowedValStrArr[i] = allowedValues.get(i).toString();
					}
					field.setStringOptions(allowedValStrArr);
				}

			}else if(property instanceof BaseIntegerProperty && !(property instanceof LongProperty)) {

				field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 3, 0);

				field.setJavaWrapperType(6);

			}else if(property instanceof LongProperty) {

				field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 3, 0);

				field.setJavaWrapperType(7);

				LongProperty longProp = (LongProperty)property;
				List<Long> allowedValues = longProp.getEnum();
				if(allowedValues !=null && allowedValues.size() > 0) {
					String[] allowedValStrArr = new String[allowedValues.size()];
					for(int i=0;i<allowedValues.size();i++) {
						allowedValStrArr[i] = allowedValues.get(i).toString();
					}
					field.setStringOptions(allowedValStrArr);
				}

			}else if(property instanceof DoubleProperty) {

				field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 3, 0);

				field.setJavaWrapperType(4);

				DoubleProperty doubleProp = (DoubleProperty)property;
				List<Double> allowedValues = doubleProp.getEnum();
				if(allowedValues !=null && allowedValues.size() > 0) {
					String[] allowedValStrArr = new String[allowedValues.size()];
					for(int i=0;i<allowedValues.size();i++) {
						allowedValStrArr[i] = allowedValues.get(i).toString();
					}
					field.setStringOptions(allowedValStrArr);
				}

			}else if(property instanceof DecimalProperty && !(property instanceof FloatProperty)) {

				field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 3, 0);

				field.setJavaWrapperType(4);

			}else if(property instanceof FloatProperty) {

				field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 3, 0);

				field.setJavaWrapperType(5);

				FloatProperty floatProp = (FloatProperty)property;
				List<Float> allowedValues = floatProp.getEnum();
				if(allowedValues !=null && allowedValues.size() > 0) {
					String[] allowedValStrArr = new String[allowedValues.size()];
					for(int i=0;i<allowedValues.size();i++) {
						allowedValStrArr[i] = allowedValues.get(i).toString();
					}
					field.setStringOptions(allowedValStrArr);
				}


			}else if(property instanceof ArrayProperty) {

				// The item's field is built under the array property's name and then given
				// dimension 1. An array without items yields null.
				ArrayProperty arrProperty = (ArrayProperty)property;
				Property arrItem = arrProperty.getItems();
				if(arrItem != null) {
					field = getNSFieldForProperty(svcNs, propertyName, arrItem);
					if(field != null) {
						field.setDimensions(1);
					}
				}

			}else if(property instanceof BinaryProperty) {

				field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 3, 0);
				field.setJavaWrapperType(14);

			}else if(property instanceof BooleanProperty) {

				field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 3, 0);
				field.setJavaWrapperType(1);

			}else if(property instanceof ByteArrayProperty) {

				field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 3, 0);
				field.setJavaWrapperType(10);

			}else if(property instanceof DateProperty) {

				field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 3, 0);
				field.setJavaWrapperType(9);

			}else if(property instanceof DateTimeProperty) {

				field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 1, 0);

			}else if(property instanceof FileProperty) {
				field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 1, 0);
			}else if(property instanceof MapProperty) {
				field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 1, 0);
			}else if(property instanceof ObjectProperty) {

				// An object with inline properties becomes a nested record whose fields are built
				// by recursion. An object without properties becomes a single field, like the
				// other scalar kinds.
				ObjectProperty objProp = (ObjectProperty)property;
				Map<String, Property> properties = objProp.getProperties();
				if(properties != null && properties.size() > 0) {
					field = NSRecordUtil.createField(propertyName, 4, 0, Namespace.current(), null);

					// Nested fields are added only when createField actually returns an NSRecord.
					if(field instanceof NSRecord fRec) {
						for(String propKey : properties.keySet()) {
							Property prop = properties.get(propKey);
							NSField docField = getNSFieldForProperty(svcNs, propKey, prop);
							if(docField != null) {
								fRec.addField(docField);
							}
						}
					}
				}else {
					field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 2, 0);
					field.setJavaWrapperType(14);
				}

			}else if(property instanceof PasswordProperty) {
				// Password properties carry a field_password hint set to "true" in the field
				// hints.
				field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 1, 0);
				IData fieldHints = IDataFactory.create();
				ValuesEmulator.put(fieldHints, "field_password", "true");
				field.setHints(fieldHints);
			}else if(property instanceof StringProperty) {
				field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 1, 0);

				StringProperty strProp = (StringProperty)property;
				List<String> allowedValues = strProp.getEnum();
				if(allowedValues !=null && allowedValues.size() > 0) {
					field.setStringOptions(allowedValues.toArray(new String[0]));
				}

			}else if(property instanceof UUIDProperty) {
				field = new NSField(Namespace.current() , NSType.create("record"), propertyName, 1, 0);

				UUIDProperty uuidProp = (UUIDProperty)property;
				List<String> allowedValues = uuidProp.getEnum();
				if(allowedValues !=null && allowedValues.size() > 0) {
					field.setStringOptions(allowedValues.toArray(new String[0]));
				}
			}
		}

		return field;

	}

	// Builds one response description per response code, in map iteration order. The full set of
	// codes is passed along so that a "default" entry can be turned into a concrete code.
	private IData[] handleResponses(String resourceName, String localResContentType , String globalResContentType, Map<String, Response> responses, HttpMethod method, Map<String,String> documentsMap, String providerName, String svcNs,
			List<IData> mappings, Map<String, Response> globalResponses) throws Exception {
		List<IData> retList = new ArrayList<>();
		for(String resCode : responses.keySet())
		{
			IDataMap resDataMap = handleResponse(responses.get(resCode), method, resCode, resourceName, localResContentType, globalResContentType, mappings, documentsMap, providerName, svcNs, globalResponses, responses.keySet());
			retList.add(resDataMap.getIData());
		}

		return retList.toArray(new IData[0]);
	}

	// Describes the request body: its name, the document it maps to, and the formatter and builder
	// for its content type. A $ref schema, or an array of $ref items, resolves through
	// documentsMap; for example "#/definitions/Pet" looks up "Pet". Inline schemas get a new
	// document named after the body parameter, and it is added to documentsMap so later operations
	// see it. Arrays also set dimension "1".
	private IData handleRequest(String resName, BodyParameter bodyParam, Map<String,String> documentsMap, String localReqContentType,  String globalReqContentType, String providerName, String connectorId, String svcNs) throws Exception {

		IDataMap requestMap = new IDataMap();

		String requestName = bodyParam.getName();

		String documentRef = null;

		// A named body keeps its root element; an unnamed one is named after the resource and has
		// its root excluded.
		if(requestName != null) {
			requestMap.put("name",requestName);
			requestMap.put("excludeRoot","false");
		}else {
			requestMap.put("name", resName+"Request");
			requestMap.put("excludeRoot","true");
		}

		Model model = bodyParam.getSchema();

		if ( model instanceof RefModel) {

			documentRef = documentsMap.get( ((RefModel)model).getSimpleRef() );

		} else if(model instanceof ArrayModel) {
			ArrayModel arrModel = (ArrayModel)model;
			Property items = arrModel.getItems();

			if(items instanceof RefProperty) {
				RefProperty refProp = (RefProperty)items;
				documentRef = documentsMap.get(refProp.getSimpleRef());
			}else {
				//If the array model is not a collection of other node, we create a document of ArrayModel type.
				String uniqueDocName = OpenAPIUtils.getUniqueName(bodyParam.getName(), documentsMap.keySet());
				String documentName = createDocumentPerModel(uniqueDocName, model, providerName, connectorId, svcNs);
				documentsMap.put(uniqueDocName, documentName);
				documentRef = documentsMap.get(uniqueDocName);

			}

			requestMap.put("dimension", "1");
		} else if(model instanceof ModelImpl) {
			String uniqueDocName = OpenAPIUtils.getUniqueName(bodyParam.getName(), documentsMap.keySet());
			String documentName = createDocumentPerModel(uniqueDocName, model, providerName, connectorId, svcNs);
			documentsMap.put(uniqueDocName, documentName);
			documentRef = documentsMap.get(uniqueDocName);
		}

		String contentType;

		// JSON is assumed only when no consumes entry exists and a document was found; a body with
		// no document becomes "Binary".
		if( localReqContentType != null) {
			contentType =  localReqContentType;
		} else if(globalReqContentType != null) {
			contentType =  globalReqContentType;
		}else if(localReqContentType == null && globalReqContentType == null && documentRef != null){
			contentType = "application/json"; //Using JSON as the preferred request type, when none of global and local consumes are specified.
		}else {
			contentType = "Binary";
		}

		HashMap<String, String> formattersPerContentType = getFormattersPerContentType(contentType,"IN");

		String formatterType = formattersPerContentType.get("messageFormatterType");
		String builderType = formattersPerContentType.get("builderType");

		// When no registered content type matches, the body is sent as a raw binary stream, so the
		// document reference is dropped.
		if(formatterType == null && builderType == null) {
			formatterType="vnd.sag.cloudstreams+binary";
			builderType="vnd.sag.cloudstreams+binary";
			documentRef = null;
		}
		requestMap.put("messageFormatterType", formatterType);
		requestMap.put("builderType", builderType);

		requestMap.put("documentRef", documentRef);

		return requestMap.getIData();
	}

	// Appends one header mapping whose name is the header name without special characters plus
	// "Header"; for example "X-Rate" becomes "XRateHeader" if removeSpecialChars removes the
	// hyphen. A null source becomes an empty literal.
	private void handleHeaderMapping(String name, String displayName, String description, boolean isRequired, Object source, String target, String context, List<IData> masterMapList) {

		IDataMap headerMap = new IDataMap();
		headerMap.put("name",OpenAPIUtils.removeSpecialChars(name)+"Header");
		headerMap.put("displayName", displayName);
		headerMap.put("description", description);
		headerMap.put("isRequired", isRequired);
		headerMap.put("context", context);

		IDataMap sourceMap = new IDataMap();
		sourceMap.put("type", "LITERAL");
		sourceMap.put("content",(source!=null ? String.valueOf(source) : ""));
		headerMap.put("source", sourceMap.getIData());

		IDataMap targetMap = new IDataMap();
		targetMap.put("type", "HEADER");
		targetMap.put("content", target);
		headerMap.put("target", targetMap.getIData());

		masterMapList.add(headerMap.getIData());

	}

	// Only query and path parameters reach here: query maps to QUERYSTRING_PARAM and path maps to
	// URI_CONTEXT.
	private void handleQueryOrPathParameter(Parameter param, List<IData> paramDataList) {

		IDataMap paramDataMap = new IDataMap();
		paramDataMap.put("name",param.getName());
		paramDataMap.put("isRequired",param.getRequired());

		if(param instanceof QueryParameter) {
			paramDataMap.put("style", "QUERYSTRING_PARAM");
		}else if(param instanceof PathParameter) {
			paramDataMap.put("style", "URI_CONTEXT");
		}

		paramDataList.add(paramDataMap.getIData());
	}

	// Describes one response code: its name, code, formatter, builder and document. The name is
	// method, code, resource name and "Response", so GET 200 on "listPets" gives
	// "get200listPetsResponse". Response headers become OUT mappings with empty literal values.
	// The schema decides the document: none gives the empty document, a $ref gives its definition,
	// and inline arrays, objects and scalars get a new saved document.
	private IDataMap handleResponse(Response response, HttpMethod method, String resCode, String resourceName, String localResContentType, String globalResContentType, List<IData> mappings,
			Map<String,String> documentsMap, String providerName, String svcNs, Map<String, Response> globalResponses, Set<String> responseCodes) throws Exception {

		IDataMap resDataMap = new IDataMap();

		String responseName = method.toString().toLowerCase() + resCode + resourceName + "Response";

		String documentRef = null;

		// A $ref response is resolved from the global responses and handled again under the same
		// code and resource name.
		if(response instanceof RefResponse) {
			RefResponse refRes = (RefResponse)response;
			String refResponseName = refRes.getSimpleRef();
			Response refResponse = globalResponses.get(refResponseName);
			return  handleResponse(refResponse, method, resCode, resourceName, localResContentType, globalResContentType, mappings,
					documentsMap, providerName, svcNs, globalResponses, responseCodes);
		}

		Map<String, Property> headers = response.getHeaders();

		if(headers != null && headers.size() > 0) {

			for(String headerKey : headers.keySet()) {

				handleHeaderMapping(headerKey, headerKey, null, false, null, headerKey, "OUT", mappings);
			}
		}

		Property resSchema = response.getSchema();

		if(resSchema == null) {
			documentRef = documentsMap.get(STR_EMPTY_DOC);
		}else if(resSchema instanceof ArrayProperty) {
			resDataMap.put("dimension", "1");

			ArrayProperty arrProp = (ArrayProperty)resSchema;
			String title = arrProp.getTitle();
			Property items = arrProp.getItems();

			if(items!= null) {
				if(items instanceof RefProperty) {
					documentRef = documentsMap.get(((RefProperty)items).getSimpleRef());
				}else {
					// Create a new document
					NSRecord docType = createDocumentPerProperty(responseName+"Doc",providerName, svcNs, documentsMap);

					NSField nsField = getNSFieldForProperty(svcNs, title, items);
					if(nsField != null) {
						docType.addField(nsField);
					}
					saveDocument(docType, providerName);
					documentRef = docType.getNSName().getFullName();
				}
			}else {
				documentRef = documentsMap.get(STR_EMPTY_DOC);
			}

		}else if(resSchema instanceof RefProperty) {
			RefProperty refProp = (RefProperty)resSchema;
			documentRef = documentsMap.get(refProp.getSimpleRef());
		}else if(resSchema instanceof ObjectProperty) {

			ObjectProperty objProp = (ObjectProperty)resSchema;
			Map<String,Property> objProps = objProp.getProperties();
			if(objProps != null && objProps.size() > 0) {
				// Create a new document
				NSRecord docType = createDocumentPerProperty(responseName+"Doc",providerName, svcNs, documentsMap);

				for(String propKey : objProps.keySet()) {
					Property property = objProps.get(propKey);
					NSField nsFieldPerProp = getNSFieldForProperty(svcNs, propKey, property);
					if( nsFieldPerProp != null) {
						docType.addField(nsFieldPerProp);
					}
				}
				saveDocument(docType, providerName);
				documentRef = docType.getNSName().getFullName();
			}else {//stream
				localResContentType =  "Binary";
			}
		}else {// String, Integer, etc
			// Create a new document
			NSRecord docType = createDocumentPerProperty(responseName+"Doc",providerName, svcNs, documentsMap);

			String title = resSchema.getTitle();

			if(title != null) {
				NSField nsFieldForProperty = getNSFieldForProperty(svcNs, title, resSchema);
				if(nsFieldForProperty != null) {
					docType.addField(nsFieldForProperty);
				}
			}
			saveDocument(docType, providerName);

			documentRef = docType.getNSName().getFullName();

			// Binary-format schemas are sent as streams, so the document just saved is not
			// referenced.
			if("binary".equalsIgnoreCase(resSchema.getFormat())) {
				localResContentType = "Binary";
				documentRef = null;
			}

		}

		String contentType;
		// The operation's produces entry wins, then the global one. JSON is assumed only when a
		// document was found, and anything else becomes "Binary".
		if( localResContentType != null) {
			contentType =  localResContentType;
		}else if( globalResContentType != null) {
			contentType =  globalResContentType;
		}else if(localResContentType == null && globalResContentType == null && documentRef != null){
			contentType = "application/json"; //Using JSON as the preferred response type, when none of global and local produces are specified.
		}else {
			contentType = "Binary";
		}

		if("Binary".equals(contentType)) {
			responseName = "stream";
		}

		HashMap<String, String> formattersPerContentType = getFormattersPerContentType(contentType,"OUT");

		String formatterType = formattersPerContentType.get("messageFormatterType");
		String builderType = formattersPerContentType.get("builderType");

		// No registered content type matched, so the response is a binary stream named "stream"
		// and has no document.
		if(formatterType == null && builderType == null) {
			formatterType="vnd.sag.cloudstreams+binary";
			builderType="vnd.sag.cloudstreams+binary";
			responseName = "stream";
			documentRef = null;
		}

		resDataMap.put("name",responseName);
		// A "default" response is given a concrete code chosen by
		// OpenAPIUtils.getDefaultResponseCode from the operation's codes; other codes pass through
		// as they are.
		resDataMap.put("code","default".equals(resCode)? OpenAPIUtils.getDefaultResponseCode(responseCodes) : resCode);
		resDataMap.put("messageFormatterType",formatterType);
		resDataMap.put("builderType", builderType);
		resDataMap.put("excludeRoot",true);
		resDataMap.put("documentRef", documentRef);

		return resDataMap;

	}

	// Looks up the formatter and builder for a content type among the types registered for the IN
	// or OUT context. Matching is by substring, so "application/json; charset=utf-8" matches an
	// entry whose display name is "application/json". If several entries match, the last one wins.
	// An empty map means no match, and callers fall back to binary.
	private HashMap<String, String> getFormattersPerContentType(String contentType, String context) throws Exception {

		IDataMap inputMap = new IDataMap();
		HashMap<String,String> retMap = new HashMap<>();

		inputMap.put("context", context);

		IData[] contentArr = CTKServicesProxy.getContentTypes(inputMap.getIData());

		for(IData input : contentArr){
			IDataMap contentMap = new IDataMap(input);

			if(contentType.contains(((String)contentMap.get("displayName")))) {
				retMap.put("builderType", (String)contentMap.get("builderType"));
				retMap.put("messageFormatterType", (String)contentMap.get("messageFormatterType"));
			}
		}

		return retMap;
	}

	// Creates an unsaved document type under a unique name and records it in documentsMap, so a
	// later response with the same base name gets a different name. Callers must add fields and
	// call saveDocument themselves.
	private NSRecord createDocumentPerProperty(String name, String providerName, String svcNs,Map<String,String> documentsMap )throws Exception {

		String uniqueName = OpenAPIUtils.getUniqueName(name, documentsMap.keySet());
		String docName = OpenAPIUtils.deriveDocumentName(svcNs,uniqueName);
		NSRecord docNode = (NSRecord)ISServiceProxy.createDocumentType(docName,providerName);
		documentsMap.put(uniqueName, docName);

		return docNode;
	}

	// Writes a filled document into its node.ndf in the provider package store.
	private void saveDocument(NSRecord docNode, String providerName) throws Exception {
		Values recVal = new Values();
		Values compiledVal = docNode.getValues();
		// The document's values are stored under the "record" key of the node data.
		recVal.put("record", compiledVal);
		PackageManager.getPackage(providerName).getStore().addToNode(docNode.getNSName(), "node.ndf", recVal);
	}

	// Returns the resources from the last parse under the service name. Called before parse, it
	// returns a map with a null key and null value.
	public Map<String, Map<String, IData>> getResourceDataMap() {

		HashMap<String, Map<String, IData>> resourceMapForAllServices = new HashMap<>();
		resourceMapForAllServices.put(serviceName, resourceDataMap);

		return resourceMapForAllServices;
	}

	// Must be set before parse, because handleResources reads the flag to decide whether to call
	// createResource.
	public void setPersistResources(boolean persistResources) {
		this.persistResources = persistResources;
	}

}
