/*
 * Imports an OpenAPI 3 file into toolkit resources: init gives each import a fresh DataModel, and
 * parse runs a fixed pipeline over it. The pipeline reads the file, loads global components into
 * the model, builds document types from the global schemas, takes the endpoint from the first
 * server, then turns each path's operations into resource data. Collected warnings, the success
 * flag and any error go into the pipeline, and the source file is handed to handleFileDeletion
 * whether or not the import succeeded.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.AbstractOpenAPIHandler;
import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIUtils;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.servers.ServerVariable;
import io.swagger.v3.oas.models.servers.ServerVariables;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class handles all the steps involved in importing an Open API 3 file.
 */

public class OpenAPIVersion3Handler extends AbstractOpenAPIHandler {

    /**
     * Parser result from the last parseOpenAPIFile call; a null result or model makes that method
     * throw before components, paths and servers are read.
     */
    private SwaggerParseResult openapiResult;
    /**
     * Warnings gathered from paths, operations and resource persistence; parse reports them as a
     * partial status.
     */
    private List<String> warningMessages;
    /**
     * The components, paths and servers sections of the parsed model, set only by parseOpenAPIFile
     * and read by the later pipeline steps.
     */
    private Components components;
    private Paths paths;
    private List<Server> servers;
    /**
     * Shared state for the import, filled by initializeDataModel and passed to every doctype, path
     * and parameter handler; it is replaced on each init call, so init must run before parse.
     */
    DataModel dataModel;

    /**
     * Method to initialise openApi data model class
     */
    @Override
    public void init(IData pipeline) {

        super.init(pipeline);
        this.dataModel= new DataModel();

    }

    /**
     * Parse the Open API file and create all the resources, document types
     * required for the service
     */
    @Override
    public void parse() throws ServiceException {

        try {
            // Steps run in order: the data model must hold the global schemas before doctypes are
            // built, and doctypes exist before operations so that $ref lookups during resource
            // creation can find them.
            super.parse();
            // Parse the file
            parseOpenAPIFile();

            handleWarnings();
            handleServiceInfo();

            // create namespace
            handleServiceNamespace();

            // initialize data model
            initializeDataModel();

            // create Document types
            createDoctypesFromSchemas();

            // handle server section
            handleServers();

            // Create all the resources
            createResourcesFromOperations();

            // createResourcesFromOperations creates warningMessages if it is null, so it is
            // non-null by the time this check runs.
            if (!warningMessages.isEmpty()) {
                IDataUtil.put(pipeline.getCursor(), "status", "partial");
                IDataUtil.put(pipeline.getCursor(), "warnings", 
                        warningMessages.toArray(new String[warningMessages.size()]));
            }
            IDataUtil.put(pipeline.getCursor(), "success", "true");

        } catch (Exception e) {
            // Any failure in the pipeline, including a missing server section or empty paths, is
            // reported as success "false" with the exception message rather than rethrown.
            IDataUtil.put(pipeline.getCursor(), "success", "false");
            IDataMap errorMap = new IDataMap();

            errorMap.put("message", e.getMessage());

            IDataUtil.put(pipeline.getCursor(), "error", errorMap.getIData());
        }
        finally {
            // Runs after both success and failure.
            handleFileDeletion();
        }
    }


    /**
     * Create all the document types required for the service
     *
     * @throws Exception
     */
    private void createDoctypesFromSchemas() throws Exception {

        // Both maps come from the model filled by initializeDataModel; globalSchemas stays unset
        // when the file has no components section.
        Map<String, Schema> globalSchemas = dataModel.getGlobalSchemas();
        Map<String, DoctypesHandler> doctypesMap = dataModel.getDoctypesMap();

        // create an empty document type
        OpenAPIUtils.createEmptyDocument(dataModel.getDocNameToDocRefMap(), providerName, serviceNamespace);

        if (globalSchemas != null && globalSchemas.size() > 0) {

            for (String modelName : globalSchemas.keySet()) {

                // A schema name already in doctypesMap is not parsed again, so each global schema
                // yields at most one document type.
                if (!doctypesMap.containsKey(modelName)) {

                    Schema model = globalSchemas.get(modelName);

                    DoctypesHandler csDoctype = new DoctypesHandler(modelName,model,dataModel);
                    csDoctype.parse();
                    doctypesMap.put(modelName, csDoctype);
                }
            }
        }
    }

    /**
     * Builds resource data for every path into the shared DataModel, then optionally persists it;
     * it can be called without parse, so it creates the warning list itself.
     */
    public void createResourcesFromOperations() throws Exception {

        if (warningMessages == null) {
            warningMessages = new ArrayList<String>();
        }

        if (paths != null && paths.size() > 0) {

            for (String key : paths.keySet()) {
                // Parameters must be processed before operations, because the operations use the
                // path-level parameter data gathered first.
                PathsHandler csPath = new PathsHandler(key, paths.get(key), dataModel);

                // get all the parameters like path,query etc and create it as IData
                csPath.processParameters();

                // get all the operations under a path
                csPath.processOperations();

                List<String> warnings = csPath.getWarnings();
                if (warnings != null && !warnings.isEmpty()) {
                    warningMessages.addAll(warnings);
                }
            }
        }
        // Persistence is controlled by the inherited persistResources flag, which
        // setPersistResources can turn off to keep resource data in memory only; persistence
        // warnings are appended after the path warnings.
        if (persistResources) {
            List<String> warnings = OpenAPIUtils.createResourcesFromIDataMap(dataModel.getResourceDataMap());
            if (warnings != null && !warnings.isEmpty()) {
                warningMessages.addAll(warningMessages.size(), warnings);
            }
        }
    }


    public void handleServers() throws Exception {

        // Only the first server's URL is used as the default endpoint; with no servers the import
        // fails with message 0550.0269.
        if (servers != null && servers.size() > 0) {
            String endPointUrl = getServerUrl(servers.get(0));

            // set it as the default in the connection info
            handleConnectionInfo(endPointUrl);
        }
        else {
            LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0269");
            throw new Exception(msg.getMessage());
        }
    }

    private String getServerUrl(Server server) {

        // Replaces each {variable} in the server URL with that variable's default value.
        StringBuffer urlBuffer = new StringBuffer(server.getUrl());

        // substitute variables in url
        ServerVariables serverVariables = server.getVariables();
        if (serverVariables != null && serverVariables.size() > 0) {
            for (String variable : serverVariables.keySet()) {
                // indexOf returns -1 when the placeholder is absent, so index is 0 in that case;
                // absent placeholders and variables without a default are left untouched.
                int index = urlBuffer.indexOf("{" + variable + "}") + 1;
                String defaultValue = serverVariables.get(variable).getDefault();
                if (index == 0 || defaultValue == null) {
                    continue;
                }

                // extra 1 char for curly braces '{' & '}'
                int startIndex = index - 1;
                int endIndex = index + variable.length() + 1;

                // replace with the default value
                urlBuffer.replace(startIndex, endIndex, defaultValue);
            }
        }

        return urlBuffer.toString();
    }

    /**
     * Parses the Open API 3 file and extracts the components, paths and
     * servers information.
     * @throws Exception
     */
    public void parseOpenAPIFile() throws Exception {

        // fileLocation is inherited and must have been set beforehand, otherwise the import stops
        // with a combined error message.
        if (fileLocation == null) {
            LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0267");
            LocalizedMessage msg1 = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0260");
            throw new Exception(msg.getMessage()+msg1.getMessage());  
        }
        // now parse the file
        OpenAPIV3Parser parser = new OpenAPIV3Parser();
        // The empty list means the parser is given no authorization values when reading the file.
        openapiResult = parser.readWithInfo(this.fileLocation, new ArrayList<>());

        if(openapiResult == null){
            LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0270");
            throw new Exception(msg.getMessage());  
        }
        List<String> messages = openapiResult.getMessages();

        OpenAPI openapi = openapiResult.getOpenAPI();


        // When the parser returns no model, its messages go to the debug log, and only the generic
        // message is thrown.
        if(openapi == null){
            LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0270");
            ICloudStreamsLogger.ctkLogger.debugString(msg.getMessage()+messages.toString());  
            throw new Exception(msg.getMessage()); 
        }

        String openapiVersion= openapi.getOpenapi();
        // Any version string containing the character "3", such as "3.0.1", is accepted.
        if(openapiVersion==null || openapiVersion.indexOf("3") == -1 ){
            LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0263", new Object [] {"3.0"});
            throw new Exception(msg.getMessage());  
        }
        else{
            components = openapi.getComponents();
            paths = openapi.getPaths();
            servers = openapi.getServers();

            // A file without any paths is rejected, since no resources could be created from it.
            if(paths==null || paths.isEmpty()){
                LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0279");
                throw new com.wm.app.b2b.server.ServiceException(msg.getMessage()); 
            }	
        }
    }

    /**
     * Copies the inherited connector and service settings into the model; the global maps are set
     * only when a components section exists.
     */
    private void initializeDataModel(){

        dataModel.setProviderName(providerName);
        dataModel.setConnectorId(connectorId);
        dataModel.setConnectorName(connectorName);
        dataModel.setServiceName(serviceName);
        dataModel.setServiceNamespace(serviceNamespace);
        dataModel.setProject(project);

        if(components != null){
            dataModel.setGlobalSchemas(components.getSchemas());
            dataModel.setGlobalParameters(components.getParameters());
            dataModel.setGlobalRequestBodies(components.getRequestBodies());
            dataModel.setGlobalHeaders(components.getHeaders());
            dataModel.setGlobalResponses(components.getResponses());
        }
    }

    public Map<String,Parameter> getGlobalParameters(){
        return dataModel.getGlobalParameters();
    }
    public Map<String,RequestBody> getGlobalRequestBodies(){
        return dataModel.getGlobalRequestBodies();
    }
    public Map<String,ApiResponse> getGlobalResponses(){
        return dataModel.getGlobalResponses();
    }
    public Map<String,Schema> getGlobalSchemas(){
        return dataModel.getGlobalSchemas();
    }
    public Map<String,DoctypesHandler> geDoctypesMap(){
        return dataModel.getDoctypesMap();
    }

    /**
     * Wraps the model's resource data in a new map keyed by serviceName, giving callers one entry
     * per service.
     */
    public Map<String, Map<String, IData>> getResourceDataMap() {

        HashMap<String, Map<String, IData>> resourceMapForAllServices = new HashMap<String, Map<String, IData>>();
        resourceMapForAllServices.put(serviceName, dataModel.getResourceDataMap());
        return resourceMapForAllServices;
    }

    public void setPersistResources(boolean persistResources) {
        this.persistResources = persistResources;
    }
}
