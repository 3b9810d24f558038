/*
 * Holds one REST resource of a connection (method, path, field mappings, a request description and
 * response descriptions) and converts it between IData documents and the metadata model types.
 * Data comes in either through setIData, which rebuilds the fields from a document via the private
 * load helpers, or through load, which copies them from a RESTResourceType. getIData goes the
 * other way, adding these fields to the document built by the superclass. validate checks each
 * part with ValidationUtil and collects the messages in one ValidationInfo. It also rewrites the
 * path and the request and response dimensions as it goes, so calling it changes the object.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction;

import com.zallador.cloudstreams.ctk.dev.api.AbstractResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationInfo;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.MapServiceType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.metadata.handler.model.ObjectFactory;
import com.zallador.cloudstreams.metadata.handler.model.RESTRequestType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResponseType;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.metadata.handler.model.XPathType;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.List;

/**
 * ConnectionRESTResourceData contains methods to set and get the REST resource data.
 */
public class ConnectionRESTResourceData extends AbstractResourceData {

    /**
     * Passed to ValidationUtil.validateMethod during validate; otherwise it is only stored and
     * written back under "method".
     */
    private String method;
    private String path;

    /**
     * After setIData this list is never null, because loadMappings always creates one, though it
     * may be empty; after the model constructor it is whatever the model returned.
     */
    private List<MapType>            mappings;
    /**
     * Null when no request document was given; getIData then writes null under "request" and
     * validate skips the request checks.
     */
    private RESTRequestType          request;
    /**
     * setIData replaces this only when the input holds at least one response; validate reports an
     * error when it is null or empty.
     */
    private List<RESTResponseType>   responses;
    /**
     * Used by loadMapValue to wrap XPath and service values as elements before adding them to a
     * ValueType's content list.
     */
    private ObjectFactory factory = new ObjectFactory();

    /**
     * Default constructor for a new resource
     */
    public ConnectionRESTResourceData (){
        super();
    }

    /**
     * Constructor accepting an Idata object
     * @param resourceInfoIData
     * @throws ResourceException
     */
    public ConnectionRESTResourceData(IData resourceInfoIData) throws ResourceException {
        // The superclass receives the document first; the REST-specific keys are read afterwards
        // by setIData.
        super(resourceInfoIData);
        // A null resourceInfo is reported as missing required input instead of being read.
        if (resourceInfoIData == null) {
            throw ResourceException.createMissingRequiredInputException(getResourceType(), "resourceInfo");
        }
        setIData(resourceInfoIData);
    }

    /**
     * Constructor accepting a RESTResourceType object
     * @param restResourceType
     */
    public ConnectionRESTResourceData(RESTResourceType restResourceType) {
        super(restResourceType);
        // load takes each field straight from the model object's getters, with none of the
        // defaults or filtering that setIData applies.
        load(restResourceType);
    }

    /**
     * Get the method associated with the resource
     * @return
     */
    public String getMethod() {
        return method;
    }

    /**
     * Set the method associated with the resource
     * @param method
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Get the path associated with the resource
     * @return
     */
    public String getPath() {
        return path;
    }

    /**
     * Set the path associated with the resource
     * @param path
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Get the mappings of the resource
     * @return
     */
    public List<MapType> getMappings() {
        return mappings;
    }

    /**
     * Set the mappings for the resource
     */
    public void setMappings(List<MapType> mappings) {
        this.mappings = mappings;
    }

    /**
     * Get the request of the resource
     * @return
     */
    public RESTRequestType getRequest() {
        return request;
    }

    /**
     * Set the request for the resource
     * @param request
     */
    public void setRequest(RESTRequestType request) {
        this.request = request;
    }

    /**
     * Get the responses of the resource
     * @return
     */
    public List<RESTResponseType> getResponses() {
        return responses;
    }

    /**
     * Set the responses for the resource
     * @param responses
     */
    public void setResponses(List<RESTResponseType> responses) {
        this.responses = responses;
    }

    /**
     * Returns the Java object associated with the resource data in the form of an Idata document
     */
    @Override
    public IData getIData() {
        // Starts from the superclass document and adds the REST keys to it; a null request or an
        // empty response list is written as a null value rather than left out.
        IData resourceInfoIData = super.getIData();
        ValuesEmulator.put(resourceInfoIData, "method", method);
        ValuesEmulator.put(resourceInfoIData, "path", path);
        // Mappings are converted by the inherited getMappingAsIData helper.
        ValuesEmulator.put(resourceInfoIData, "mappings", getMappingAsIData(mappings));
        ValuesEmulator.put(resourceInfoIData, "request", getRequestAsIData());
        ValuesEmulator.put(resourceInfoIData, "responses", getResponsesAsIData());
        return resourceInfoIData;
    }

    /**
     * Populates the object from the Idata object input
     */
    public void setIData(IData resourceInfoIData) throws ResourceException {
        method = ValuesEmulator.getString(resourceInfoIData, "method");
        path = ValuesEmulator.getString(resourceInfoIData, "path");
        IData[] mappingsData = (IData[])ValuesEmulator.get(resourceInfoIData, "mappings");
        // loadMappings always replaces the list, so a missing "mappings" key clears earlier
        // mappings to an empty list.
        loadMappings(mappingsData);

        IData requestData = (IData)ValuesEmulator.get(resourceInfoIData, "request");
        // A missing "request" key leaves the current request untouched, because loadRequest
        // assigns only when it is given a document.
        loadRequest(requestData);


        IData[] responsesIData = (IData[])ValuesEmulator.get(resourceInfoIData,"responses");
        // An absent or zero-length responses array leaves the responses field as it was.
        if(responsesIData != null && responsesIData.length > 0)
            loadResponses(responsesIData);
    }


    /**
     * Populates the fields from the respective RESTResourceType object
     * @param restResourceType
     */
    private void load(RESTResourceType restResourceType){
        // Unlike setIData, nothing here checks for null or empty values; each field takes exactly
        // what the model returns.
        method = restResourceType.getMethod();
        path = restResourceType.getPath();
        mappings = restResourceType.getMappings();
        request = restResourceType.getRequest();
        responses = restResourceType.getResponse();
    }

    /**
     * Populates the MapType objects from the respective MapType IData object.
     * @param mappingsIData
     * @throws ResourceException
     */
    private void loadMappings(IData[] mappingsIData) throws ResourceException{
        // A fresh list on every call, so repeated setIData calls replace the mappings rather than
        // append to them.
        mappings = new ArrayList <MapType> ();
        if (mappingsIData != null && mappingsIData.length > 0){
            for (IData mappingIData : mappingsIData){
                MapType mapType = new MapType ();
                // Name and context are always set, even when null, so validate can report them;
                // the optional parts below are set only when present.
                String mapName = ValuesEmulator.getString(mappingIData, "name");
                mapType.setName(mapName);
                String mapDisplayName = ValuesEmulator.getString(mappingIData, "displayName");
                // Empty display names and descriptions count as absent and are left unset on the
                // model.
                if(mapDisplayName != null && !mapDisplayName.isEmpty())
                    mapType.setDisplayName(mapDisplayName);
                String mapDescription = ValuesEmulator.getString(mappingIData, "description");
                if(mapDescription != null && !mapDescription.isEmpty())
                    mapType.setDescription(mapDescription);
                boolean requiredMap = ValuesEmulator.getBoolean(mappingIData, "isRequired");
                // Only a true flag is copied, so a false or missing flag keeps the model's own
                // default; the same holds for isFixed.
                if(requiredMap)
                    mapType.setRequired(requiredMap);
                boolean fixedMap = ValuesEmulator.getBoolean(mappingIData, "isFixed");
                if(fixedMap)
                    mapType.setFixed(fixedMap);
                String mapContext = ValuesEmulator.getString(mappingIData, "context");
                mapType.setContext(mapContext);
                IData sourceIData = (IData)ValuesEmulator.get(mappingIData, "source");
                // Source and target are built by loadMapValue only when their sub-documents exist;
                // a missing one stays null and reaches validateMapping as null.
                if (sourceIData != null){

                    mapType.setSource(loadMapValue(sourceIData));
                }
                IData targetIData = (IData)ValuesEmulator.get(mappingIData, "target");
                if (targetIData != null){

                    mapType.setTarget(loadMapValue(targetIData));
                }
                mappings.add(mapType);
            }
        }


    }

    /**
     * Populates the ValueType objects from the respective SourceTargetType IData object.
     * @param valueIData
     * @return
     * @throws ResourceException
     */
    private ValueType loadMapValue(IData valueIData) throws ResourceException{
        // The "type" key picks the content form: "XPATH" stores documentRef plus an XPath element,
        // "SERVICE" stores a service element with its args, and any other type, null included,
        // stores the raw "content" string.
        ValueType value = new ValueType();
        String valueType = ValuesEmulator.getString(valueIData, "type");
        value.setType(valueType);
        // Putting the literal first means a null type falls through to the plain-content branch
        // instead of throwing.
        if ("XPATH".equals(valueType)){
            String documentRef = ValuesEmulator.getString(valueIData, "documentRef");
            value.setDocumentRef(documentRef);
            String content = ValuesEmulator.getString(valueIData, "content");
            XPathType xPathType = new XPathType();
            xPathType.setContent(content);
            // The XPath object is wrapped into an element by the ObjectFactory before it joins the
            // content list.
            value.getContent().add(factory.createValueTypeXpath(xPathType));

        }else if ("SERVICE".equals(valueType)){
            IData serviceIData = (IData)ValuesEmulator.get(valueIData, "service");
            String serviceNSName = ValuesEmulator.getString(serviceIData, "nsName");
            String serviceType = ValuesEmulator.getString(serviceIData, "type");
            String serviceHint = ValuesEmulator.getString(serviceIData, "hint");
            MapServiceType mapServiceType = new MapServiceType();
            mapServiceType.setNsName(serviceNSName);
            mapServiceType.setType(serviceType);
            mapServiceType.setHint(serviceHint);
            // Each arg document becomes an Arg with its name and content, kept in input order; a
            // missing "args" array leaves the service with no args.
            IData[] argsIData = (IData[])ValuesEmulator.get(serviceIData, "args");
            if (argsIData != null){
                List<MapServiceType.Arg> argsList = new ArrayList<MapServiceType.Arg>();
                for (IData argIData :argsIData){
                    MapServiceType.Arg arg = new MapServiceType.Arg();
                    arg.setName(ValuesEmulator.getString(argIData, "name"));
                    arg.setContent(ValuesEmulator.getString(argIData, "content"));
                    argsList.add(arg);
                }
                mapServiceType.getArg().addAll(argsList);
            }
            value.getContent().add(factory.createValueTypeService(mapServiceType));
        }else {
            String content = ValuesEmulator.getString(valueIData, "content");
            // Example: type "CONSTANT" with content "abc" gives a ValueType whose content list
            // holds only the string "abc".
            value.getContent().add(content);
        }

        return value;


    }



    /**
     * Populates the request type object from the request IData object
     * @param requestIData
     */
    private void loadRequest(IData requestIData) throws ResourceException {
        // A null document leaves the request field unchanged.
        if(requestIData != null){
            request = new RESTRequestType();
            String requestName = ValuesEmulator.getString(requestIData, "name");
            request.setName(requestName);
            String builderType = ValuesEmulator.getString(requestIData, "builderType");
            String documentRef = ValuesEmulator.getString(requestIData, "documentRef");
            request.setBuilderType(builderType);
            String messageFormatterType = ValuesEmulator.getString(requestIData, "messageFormatterType");
            request.setMessageFormatterType(messageFormatterType);
            request.setDocumentRef(documentRef);
            // As with mappings, excludeRoot is copied only when true.
            boolean excludeRoot = ValuesEmulator.getBoolean(requestIData, "excludeRoot");
            if (excludeRoot) {
                request.setExcludeRoot(excludeRoot);
            }
            int dimension = ValuesEmulator.getInt(requestIData, "dimension");
            // Dimension is copied as read; validate later forces it to 0 unless it is 0 or 1 and a
            // documentRef is set.
            request.setDimension(dimension);
        }

    }


    /**
     * Populates the array of response type object from the array of response IData object
     * @param responsesIData
     */

    private void loadResponses(IData[] responsesIData) throws ResourceException {
        // Replaces the whole list; setIData calls this only with a non-empty array.
        responses = new ArrayList<RESTResponseType>();
        for (IData responseData: responsesIData){
            RESTResponseType responseType = new RESTResponseType();
            String name = ValuesEmulator.getString(responseData, "name");
            responseType.setName(name);
            String code = ValuesEmulator.getString(responseData, "code");
            responseType.setCode(code);
            String builderType = ValuesEmulator.getString(responseData,"builderType");
            responseType.setBuilderType(builderType);
            String messageFormatterType  = ValuesEmulator.getString(responseData, "messageFormatterType");
            String documentRef = ValuesEmulator.getString(responseData, "documentRef");
            responseType.setMessageFormatterType(messageFormatterType);
            responseType.setDocumentRef(documentRef);
            boolean excludeRoot = ValuesEmulator.getBoolean(responseData, "excludeRoot");
            if (excludeRoot) {
                responseType.setExcludeRoot(excludeRoot);
            }
            int dimension = ValuesEmulator.getInt(responseData, "dimension");
            responseType.setDimension(dimension);
            // Responses keep the order of the input array.
            responses.add(responseType);
        }
    }



    /**
     * Builds the request IData object from the request object
     * @return
     */
    private IData getRequestAsIData() {
        // Null when no request is set, and getIData stores that null as the "request" value.
        IData requestIData = null;
        if (request != null) {
            requestIData = IDataFactory.create();
            ValuesEmulator.put(requestIData, "name", request.getName());
            ValuesEmulator.put(requestIData, "messageFormatterType", request.getMessageFormatterType());
            ValuesEmulator.put(requestIData, "builderType",request.getBuilderType());
            ValuesEmulator.put(requestIData, "documentRef",request.getDocumentRef());
            ValuesEmulator.put(requestIData, "excludeRoot", request.getExcludeRoot());
            ValuesEmulator.put(requestIData, "dimension", request.getDimension());
        }
        return requestIData;
    }




    /**
     * Populates the response IData object array from the response object
     * @return
     */
    private IData[] getResponsesAsIData() {
        IData[] responsesIData = null;
        // Null for both a null and an empty list, so an empty response list is written out as
        // null.
        if (responses != null && responses.size() > 0) {
            responsesIData = new IData[responses.size()];
            int responsesIndex = 0;
            for (RESTResponseType response : responses) {
                IData responseIData = IDataFactory.create();
                ValuesEmulator.put(responseIData, "name", response.getName());
                ValuesEmulator.put(responseIData, "code", response.getCode());
                ValuesEmulator.put(responseIData, "messageFormatterType", response.getMessageFormatterType());
                ValuesEmulator.put(responseIData, "builderType",response.getBuilderType());
                ValuesEmulator.put(responseIData, "documentRef",response.getDocumentRef());

                ValuesEmulator.put(responseIData, "excludeRoot", response.getExcludeRoot());
                ValuesEmulator.put(responseIData, "dimension", response.getDimension());
                // The index follows list order, so array position i holds the i-th response.
                responsesIData[responsesIndex++] = responseIData;
            }
        }
        return responsesIData;
    }

    /**
     * Returns the resource type of ConnectionRESTResource
     */
    public ResourceType getResourceType() {
        // Reports REST_RESOURCE, while the filter and resolver in this package report
        // CONNECTION_RESOURCE.
        return ResourceType.REST_RESOURCE;
    }

    /**
     * Validates the REST resource data and returns the collected validation errors.
     */
    @Override
    public ValidationInfo validate() {
           // Each check returns a message or null, and every result is passed to addError;
           // validation keeps collecting instead of stopping at the first error.
           String result = null;
           ValidationInfo validationInfo = ValidationInfo.getInstance(getResourceType());

           //Validate Connection Resource
           result = ValidationUtil.validateName(getName(), "resourceInfo/name");

           validationInfo.addError(result);
           result = ValidationUtil.validateDisplayName(getDisplayName(), "resourceInfo/displayName");
           validationInfo.addError(result);
           result = ValidationUtil.validateMethod(method,"resourceInfo/method");
           validationInfo.addError(result);
           // A null path is replaced by "" in the field itself, so after validate getPath and
           // getIData give an empty string instead of null.
           if (path == null)
               path = "";
           result = ValidationUtil.validatePath(path,"resourceInfo/path");
           validationInfo.addError(result);

           //Validate Request
           RESTRequestType requestType = getRequest();
           if(requestType != null){
               result = ValidationUtil.validateName(requestType.getName(),"resourceInfo/request/name");
               validationInfo.addError(result);
               // Request checks use direction "IN"; response checks use "OUT".
               result = ValidationUtil.validateBuilderType(requestType.getBuilderType(),"IN","resourceInfo/request/builderType");
               validationInfo.addError(result);
               result = ValidationUtil.validateMessageFormatterType(requestType.getMessageFormatterType(),"IN","resourceInfo/request/messageFormatterType");
               validationInfo.addError(result);
               // For the request, the octet+idataoref rule keys on the builder type, while for
               // responses it keys on the message formatter type; either way a null or empty
               // documentRef then adds error 0550.0037.
               if ("application/octet+idataoref".equals(requestType.getBuilderType())
                       && (requestType.getDocumentRef()==null || requestType.getDocumentRef().isEmpty()) ){
                   LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0037", new Object[]{"resourceInfo/request/documentRef", "application/octet+idataoref"});
                   validationInfo.addError(msg.getMessage());
               }
               // Only null skips this check, so an empty documentRef still reaches validateDocRef.
               if (requestType.getDocumentRef()!=null){
                   result = ValidationUtil.validateDocRef(requestType.getDocumentRef(),"resourceInfo/request/documentRef");
                   validationInfo.addError(result);
               }
               // Dimension is corrected in place rather than reported: any value other than 0 or 1
               // becomes 0, and without a documentRef it becomes 0 too. Example: 2 becomes 0; 1
               // with a null documentRef becomes 0; 1 with a documentRef stays 1.
               if ((requestType.getDimension()!=0)&&(requestType.getDimension()!=1)){
                       requestType.setDimension(0);
               }
               if ((requestType.getDocumentRef()==null)&&(requestType.getDimension()!=0))
                   requestType.setDimension(0);
           }


           //Validate Responses
           if (responses != null && !responses.isEmpty()) {
               for (RESTResponseType response: responses) {
                   result = ValidationUtil.validateName(response.getName(), "resourceInfo/response/name");
                   validationInfo.addError(result);
                   result = ValidationUtil.validateBuilderType(response.getBuilderType(),"OUT","resourceInfo/response/builderType");
                   validationInfo.addError(result);
                   result = ValidationUtil.validateMessageFormatterType(response.getMessageFormatterType(),"OUT","resourceInfo/response/messageFormatterType");
                   validationInfo.addError(result);
                   if ("application/octet+idataoref".equals(response.getMessageFormatterType())
                           && (response.getDocumentRef()==null || response.getDocumentRef().isEmpty()) ){
                       LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0037", new Object[]{"resourceInfo/response/documentRef", "application/octet+idataoref"});
                       validationInfo.addError(msg.getMessage());
                   }
                   if (response.getDocumentRef()!=null){
                       result = ValidationUtil.validateDocRef(response.getDocumentRef(),"resourceInfo/response/documentRef");
                       validationInfo.addError(result);
                   }
                   // Only responses have their code checked.
                   result = ValidationUtil.validateResponseCode(response.getCode(), "resourceInfo/response/code");
                   validationInfo.addError(result);

                   // Same dimension rule as for the request.
                   if ((response.getDimension()!=1)&&(response.getDimension()!=0)){
                       response.setDimension(0);
                   }

                   if ((response.getDocumentRef()==null)&&(response.getDimension()!=0))
                       response.setDimension(0);
               }
           } else {
               LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", new Object[]{"resourceInfo/response"});
               validationInfo.addError(msg.getMessage());
           }

           // A null mappings list is skipped, and an empty one adds nothing.
           if (mappings != null) {
             for (MapType map : mappings) {
                  result = ValidationUtil.validateName (map.getName (), "resourceInfo/mappings/name");
                  validationInfo.addError (result);
                  result = ValidationUtil.validateContext (map.getContext(), "resourceInfo/mappings/context");
                  validationInfo.addError (result);
                  // A context error skips this mapping's target and source checks. Later mappings
                  // are still checked.
                  if (result != null)
                      continue;
                  // Target is validated before source, so its messages come first.
                  List<String> errors = ValidationUtil.validateMapping (map.getTarget (), "resourceInfo/mappings/target");
                  validationInfo.addErrors (errors);
                  errors = ValidationUtil.validateMapping (map.getSource (), "resourceInfo/mappings/source");
                  validationInfo.addErrors (errors);
             }
           }
           return  validationInfo;
    }

}
