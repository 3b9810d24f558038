/*
 * Converts one OpenAPI path entry into resource data: processParameters first gathers the
 * path-level parameters, then processOperations builds one resource per supported HTTP operation.
 * Resources go into the map object taken from the DataModel at construction, so they are visible
 * to whoever reads that map afterwards. Problems that do not stop the import, such as callback
 * operations, unsupported methods and request bodies that cannot be handled, are kept as warning
 * messages for the caller.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIException;
import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIUtils;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.HttpMethods;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.parameters.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PathsHandler {

    private String pathString;
    private PathItem pathItem;
    /**
     * Path-level parameters by name; header parameters are kept apart in mappingDataMap.
     */
    private Map<String, IData> parameterDataMap;
    private Map<String, IData> mappingDataMap;
    private Map<String, IData> resourceDataMap;
    private List<String> warnings;
    private DataModel dataModel;

    public PathsHandler(String pathString, PathItem pathItem,DataModel dataModel) {

        this.pathString = pathString;
        this.pathItem = pathItem;
        this.parameterDataMap = new HashMap<String, IData>();
        this.mappingDataMap = new HashMap<String, IData>();
        // Taken from the DataModel once, so every resource this handler creates is written into
        // that map object.
        this.resourceDataMap = dataModel.getResourceDataMap();
        this.warnings = new ArrayList<String>();
        this.dataModel = dataModel;

    }

    /**
     * 
     * Process the parameters which is at path level i.e. not at any operation
     * level
     * 
     * @throws Exception
     */
    public void processParameters() throws Exception {

        List<Parameter> parameters = pathItem.getParameters();

        if (parameters != null && parameters.size() > 0) {

            ParameterHandlerFactory factory = new ParameterHandlerFactory(this);

            for (Parameter parameter : parameters) {

                // The path string with special characters removed prefixes the names of documents
                // created for these parameters.
                String parentNameIdentifier = OpenAPIUtils.removeSpecialChars(pathString);

                IParameterHandler paramHandler = factory.getParameterHandler(parameter, "IN", parentNameIdentifier);
                // Parameters the factory returns no handler for are skipped without a warning.
                if(paramHandler != null){

                    paramHandler.processParameter();

                    IData paramData = paramHandler.getParameterData();
                    if(paramHandler instanceof HeaderParameterHandler){
                        // Header parameters go to the mapping map and all others to the parameter
                        // map, each keyed by name, so a later parameter with the same name
                        // replaces an earlier one.
                        mappingDataMap.put(ValuesEmulator.getString(paramData, "name"), paramHandler.getParameterData());
                    }							
                    else{
                        parameterDataMap.put(ValuesEmulator.getString(paramData, "name"), paramHandler.getParameterData());	
                    }
                }
            }
        }
    }

    // process all the operations under a path like GET, POST etc
    public void processOperations() throws Exception {

        Map<PathItem.HttpMethod, Operation> operations = pathItem.readOperationsMap();

        if (operations != null && operations.size() > 0) {

            // Each operation yields either one resource or one warning; resources and warnings
            // from earlier operations are kept when a later one is skipped.
            for (PathItem.HttpMethod method : operations.keySet()) {

                if (HttpMethods.isValid(method.toString())) {
                    Operation operation = operations.get(method);

                    // Discard operations that define callbacks
                    if (operation.getCallbacks() != null && !operation.getCallbacks().isEmpty()) {
                        // The warning names the operation by its summary, else its operationId,
                        // else the path itself.
                        String name = operation.getSummary();
                        name = (name != null) ? name : operation.getOperationId();
                        name = (name != null) ? name : pathString;

                        LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0276", new Object[] { name });
                        warnings.add(msg.getMessage());
                        continue;
                    }

                    // ResourceHandler receives this handler, giving it access to the path-level
                    // parameter maps, warnings and data model; its steps run in this order.
                    ResourceHandler resourceHandler = new ResourceHandler(operation, method, pathString, this);
                    resourceHandler.processOperation();
                    resourceHandler.processParameters();
                    try {
                        resourceHandler.processRequestBody();
                    } catch (OpenAPIException e) {
                        // A request body that raises OpenAPIException drops the whole operation
                        // with a warning, and its responses are never processed.
                        warnings.add(e.getMessage());
                        continue;
                    }
                    resourceHandler.processResponses();
                    String oprFullName = resourceHandler.getOperationFullName();
                    IData resourceData = resourceHandler.getResourceData();
                    // Resources are keyed by full operation name, so two operations with the same
                    // name leave only the later one.
                    resourceDataMap.put(oprFullName, resourceData);

                    warnings.addAll(resourceHandler.getWarnings());
                    continue;
                }
                // Methods rejected by HttpMethods.isValid are reported with their operationId and
                // method name and produce no resource.
                LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0277", new Object[] {
                        operations.get(method).getOperationId(), method.toString() });
                warnings.add(msg.getMessage());
            }
        }
    }

    public Map<String, IData> getParameterDataMap() {

        return parameterDataMap;
    }

    public void setParameterDataMap(Map<String, IData> parameterDataMap) {

        this.parameterDataMap = parameterDataMap;
    }

    public Map<String, IData> getMappingDataMap() {

        return mappingDataMap;
    }

    public void setMappingDataMap(Map<String, IData> mappingDataMap) {

        this.mappingDataMap = mappingDataMap;
    }

    public Map<String, IData> getResourceDataMap() {

        return resourceDataMap;
    }

    public List<String> getWarnings() {


        return warnings;
    }

    public DataModel getDataModel() {

        return dataModel;
    }



}
