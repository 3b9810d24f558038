/*
 * Static wrappers that call the CloudStreams development services on the Integration Server
 * through Service.doInvoke. Most methods put providerName, connectorId and, where needed, project
 * or serviceName into a "context" document and add any top-level keys such as "name". They then
 * invoke the service synchronously and either return its output or pull one field from it: an
 * IData array such as "connectorInfo" for list calls, or the "success" string for existence
 * checks. No state is kept between calls, and invocation failures surface as the checked Exception
 * each method declares.
 */
package com.zallador.cloudstreams.ctk.dev.api;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

public class CTKServicesProxy {

    public static IData[] listProviders() throws Exception {

        // Sends an empty input and returns the "providerInfo" array from the providers:list
        // output.
        IDataMap inputMap = new IDataMap();

        IData output = Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.providers:list"), inputMap.getIData());
        IDataMap outputMap = new IDataMap(output);
        IData[] providers = outputMap.getAsIDataArray("providerInfo");

        return providers;
    }

    public static boolean providerExists(String providerName) throws Exception {

        IDataMap inputMap = new IDataMap();
        // The provider name goes at the top level as "name", not inside a context document.
        inputMap.put("name", providerName);

        IData output = Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.providers:retrieve"), inputMap.getIData());
        IDataMap outputMap = new IDataMap(output);
        // Boolean.valueOf is true only for "true" ignoring case, so a missing "success" or any
        // other value yields false.
        String success = outputMap.getAsString("success");

        return Boolean.valueOf(success);
    }

    public static IData[] listConnectors(String providerName) throws Exception {

        // Only providerName goes into the context; the "connectorInfo" array read from the output
        // is returned.
        IDataMap inputMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        inputMap.put("context", contextMap.getIData());

        IData output = Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.providers.connectors:list"), inputMap.getIData());
        IDataMap outputMap = new IDataMap(output);
        IData[] connectors = outputMap.getAsIDataArray("connectorInfo");

        return connectors;
    }

    public static boolean connectorExists(String providerName, String connectorId) throws Exception {

        // Delegates to the two-argument retrieveConnector and reads its "success" flag, so the
        // lookup is made without a project.
        IData output = retrieveConnector(providerName, connectorId);
        IDataMap outputMap = new IDataMap(output);
        String success = outputMap.getAsString("success");

        return Boolean.valueOf(success);
    }

    public static boolean connectorExists(String providerName, String connectorId, String project) throws Exception {

        // The same check, with the project added to the retrieve context.
        IData output = retrieveConnector(providerName, connectorId, project);
        IDataMap outputMap = new IDataMap(output);
        String success = outputMap.getAsString("success");

        return Boolean.valueOf(success);
    }

    public static IData retrieveConnector(String providerName, String connectorId) throws Exception {

        // Returns the whole retrieve output unparsed; connectorExists reads its "success" field.
        IDataMap inputMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        contextMap.put("connectorId", connectorId);
        inputMap.put("context", contextMap.getIData());

        return Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.providers.connectors:retrieve"), inputMap.getIData());
    }

    public static IData deleteConnector(String providerName, String connectorId) throws Exception {

        // Removes the connector without a project or preferences in the context; the output of
        // connectors:remove is returned unparsed.
        IDataMap inputMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        contextMap.put("connectorId", connectorId);
        inputMap.put("context", contextMap.getIData());

        return Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.providers.connectors:remove"), inputMap.getIData());
    }

    public static IData deleteConnector(String providerName, String connectorId, String project) throws Exception {
        // Passes a null namespace, so no "preferences" document is added.
        return deleteConnector(providerName, connectorId, project, null);
    }

    /**
     * The project goes into the context; a namespace to retain goes in as the "retainNamespace"
     * preference, which keeps that folder and its parents when the connector's nodes are deleted.
     */
    public static IData deleteConnector(String providerName, String connectorId, String project, String nsNameToRetain) throws Exception {

        IDataMap inputMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        contextMap.put("connectorId", connectorId);
        contextMap.put("project", project);
        // Preferences are attached only when a namespace is given; otherwise the context holds
        // just the three identifiers.
        if (nsNameToRetain != null) {
            IDataMap preferencesMap = new IDataMap();
            preferencesMap.put("retainNamespace", nsNameToRetain);
            contextMap.put("preferences", preferencesMap.getIData());
        }
        inputMap.put("context", contextMap.getIData());

        return Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.providers.connectors:remove"), inputMap.getIData());
    }

    public static IData[] listConnections(String providerName, String connectorId, String project) throws Exception {

        // Lists connections scoped by provider, connector and project, and returns the
        // "connectionInfo" array.
        IDataMap inputMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        contextMap.put("connectorId", connectorId);
        contextMap.put("project", project);
        inputMap.put("context", contextMap.getIData());

        IData output = Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.providers.connectors.connections:list"), inputMap.getIData());
        IDataMap outputMap = new IDataMap(output);
        IData[] connectionInfos = outputMap.getAsIDataArray("connectionInfo");

        return connectionInfos;
    }

    public static IData[] listConnections(String providerName, String connectorId) throws Exception {

        // Variant without a project in the context; otherwise identical to the three-argument
        // listConnections.
        IDataMap inputMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        contextMap.put("connectorId", connectorId);
        inputMap.put("context", contextMap.getIData());

        IData output = Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.providers.connectors.connections:list"), inputMap.getIData());
        IDataMap outputMap = new IDataMap(output);
        IData[] connectionInfos = outputMap.getAsIDataArray("connectionInfo");

        return connectionInfos;
    }

    public static IData retrieveConnector(String providerName, String connectorId, String project) throws Exception {

        // Project-scoped form of retrieveConnector, used by the three-argument connectorExists.
        IDataMap inputMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        contextMap.put("connectorId", connectorId);
        contextMap.put("project", project);
        inputMap.put("context", contextMap.getIData());

        return Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.providers.connectors:retrieve"), inputMap.getIData());
    }

    public static IData createConnector(IData serviceData) throws Exception {

        // The caller's IData is passed through as the whole input, so the caller builds the
        // complete request, including any context, and receives the raw output.
        return Service.doInvoke("cloudstreams.ctk.api.dev.providers.connectors", "create", serviceData);
    }

    /**
     * cloudstreams.ctk.api.dev.providers.connectors:update
     */
    public static IData updateConnector(IData serviceData) throws Exception {

        // Pass-through like createConnector: the caller's IData is the complete input.
        return Service.doInvoke("cloudstreams.ctk.api.dev.providers.connectors", "update", serviceData);
    }

    /**
     * cloudstreams.ctk.api.utils:refactor
     */
    public static IData refactor(IData serviceData) throws Exception {

        // Pass-through to utils:refactor with the caller's IData as the whole input.
        return Service.doInvoke("cloudstreams.ctk.api.utils", "refactor", serviceData);
    }

    /**
     * cloudstreams.ctk.api.dev.providers.connectors.connections:create
     */
    public static IData createConnection(IData connectionData) throws Exception {

        // The caller's IData is the complete input for connections:create, and the output is
        // returned as is.
        return Service.doInvoke("cloudstreams.ctk.api.dev.providers.connectors.connections", "create", connectionData);
    }

    /**
     * cloudstreams.ctk.api.dev.providers.connectors.services:create
     */
    public static IData createService(IData serviceData) throws Exception {

        // Pass-through; the caller supplies the full input, context included.
        return Service.doInvoke("cloudstreams.ctk.api.dev.providers.connectors.services", "create", serviceData);
    }

    /**
     * cloudstreams.ctk.api.dev.providers.connectors.services:remove
     */
    public static IData deleteService(String providerName, String connectorId, String serviceName) throws Exception {

        // Builds a context without a project and puts the service name at the top level as "name";
        // the remove output is returned unparsed.
        IDataMap serviceDataMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        contextMap.put("connectorId", connectorId);
        serviceDataMap.put("context", contextMap.getIData());
        serviceDataMap.put("name", serviceName);

        return Service.doInvoke("cloudstreams.ctk.api.dev.providers.connectors.services", "remove", serviceDataMap.getIData());
    }

    /**
     * cloudstreams.ctk.api.dev.providers.connectors.services.resources:create
     */
    public static IData createResource(IData resourceData) throws Exception {

        return Service.doInvoke("cloudstreams.ctk.api.dev.providers.connectors.services.resources", "create", resourceData);
    }

    public static IData[] listServices(String providerName, String connectorId) throws Exception {

        // Returns the "serviceInfo" array from services:list for the provider and connector,
        // without a project.
        IDataMap inputMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        contextMap.put("connectorId", connectorId);
        inputMap.put("context", contextMap.getIData());

        IData output = Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.providers.connectors.services:list"), inputMap.getIData());
        IDataMap outputMap = new IDataMap(output);
        IData[] services = outputMap.getAsIDataArray("serviceInfo");

        return services;
    }

    public static IData[] listServices(String providerName, String connectorId, String project) throws Exception {

        // Project-scoped variant of listServices.
        IDataMap inputMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        contextMap.put("connectorId", connectorId);
        contextMap.put("project", project);
        inputMap.put("context", contextMap.getIData());

        IData output = Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.providers.connectors.services:list"), inputMap.getIData());
        IDataMap outputMap = new IDataMap(output);
        IData[] services = outputMap.getAsIDataArray("serviceInfo");

        return services;
    }

    public static boolean serviceExists(String providerName, String connectorId, String serviceName) throws Exception {

        // The service name is a top-level "name" key beside the context; a "success" that is not
        // "true", including a missing one, gives false.
        IDataMap inputMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        contextMap.put("connectorId", connectorId);
        inputMap.put("context", contextMap.getIData());
        inputMap.put("name", serviceName);

        IData output = Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.providers.connectors.services:retrieve"), inputMap.getIData());
        IDataMap outputMap = new IDataMap(output);
        String success = outputMap.getAsString("success");

        return Boolean.valueOf(success);
    }

    public static boolean serviceExists(String providerName, String connectorId, String serviceName, String project) throws Exception {

        // The same check, with the project in the context.
        IDataMap inputMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        contextMap.put("connectorId", connectorId);
        contextMap.put("project", project);
        inputMap.put("context", contextMap.getIData());
        inputMap.put("name", serviceName);

        IData output = Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.providers.connectors.services:retrieve"), inputMap.getIData());
        IDataMap outputMap = new IDataMap(output);
        String success = outputMap.getAsString("success");

        return Boolean.valueOf(success);
    }

    /**
     * This service creates service level operation for SOAP service.
     */
    public static IData createSOAPOperation(IDataMap oprnMap, String providerName, String connectorId, String serviceName) throws Exception {

        // Unlike the service-level calls, serviceName goes inside the context here, identifying
        // the parent service of the operation.
        IDataMap inputMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        contextMap.put("connectorId", connectorId);
        contextMap.put("serviceName", serviceName);
        inputMap.put("context", contextMap.getIData());

        //Put extra data in input
        String name = (String) oprnMap.get("name");
        // These puts modify the caller's oprnMap. The display name is copied from the name. A name
        // matching login or logout ignoring case, such as "Login", becomes a LOGIN or LOGOUT
        // operation with isHidden set to the string "true". Every other name, including a null
        // one, becomes SIMPLE with no isHidden key.
        oprnMap.put("displayName", name);
        if ("login".equalsIgnoreCase(name)) {
            oprnMap.put("type", "LOGIN");
            oprnMap.put("isHidden", "true");
        } else if ("logout".equalsIgnoreCase(name)) {
            oprnMap.put("type", "LOGOUT");
            oprnMap.put("isHidden", "true");

        } else {
            oprnMap.put("type", "SIMPLE");
        }
        inputMap.put("operationInfo", oprnMap);

        return Service.doInvoke("cloudstreams.ctk.api.dev.providers.connectors.services.operations", "create", inputMap.getIData());

    }

    public static boolean soapOperationExists(String providerName, String connectorId, String serviceName, String oprnName) throws Exception {

        // Reuses retrieveSoapOperation and maps its "success" string to a boolean, false when
        // absent.
        IData output = retrieveSoapOperation(providerName, connectorId, serviceName, oprnName);
        IDataMap outputMap = new IDataMap(output);
        String success = outputMap.getAsString("success");

        return Boolean.valueOf(success);
    }

    public static IData retrieveSoapOperation(String providerName, String connectorId, String serviceName, String oprnName) throws Exception {

        // The context identifies provider, connector and service, and the operation name is the
        // top-level "name"; the raw output is returned.
        IDataMap inputMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        contextMap.put("connectorId", connectorId);
        contextMap.put("serviceName", serviceName);
        inputMap.put("context", contextMap.getIData());
        inputMap.put("name", oprnName);

        return Service.doInvoke("cloudstreams.ctk.api.dev.providers.connectors.services.operations", "retrieve", inputMap.getIData());
    }

    public static IData[] getContentTypes(IData input) throws Exception {

        // The caller's input goes unchanged to metadata.resource:contentTypes. The "contentType"
        // value is cast to IData[], so any other type stored there fails with ClassCastException.
        IData result = Service.doInvoke("cloudstreams.ctk.api.dev.metadata.resource", "contentTypes", input);
        IDataMap outputDataMap = new IDataMap(result);
        IData[] contentArr = (IData[]) outputDataMap.get("contentType");

        return contentArr;
    }


    /**
     * This service imports the required document type from WSDL.
     */
    public static IData generateDocumentTypesFromWSDL(String wsdlURL, String targetPackageName, String targetFolderName, String schemaDomain, String validateSchema) throws Exception {

        // Builds the pipeline for the server's wm.server.ws:generateDocumentTypesFromWSDL service.
        // contentModelCompliance is always "lax", while schemaDomain and validateSchemaUsingXerces
        // are set only when non-null, so null arguments leave those keys out entirely.
        IData inputPipeline = IDataFactory.create();
        IDataCursor inCursor = inputPipeline.getCursor();

        IDataUtil.put(inCursor, "wsdlURL", wsdlURL);
        IDataUtil.put(inCursor, "targetPackageName", targetPackageName);
        IDataUtil.put(inCursor, "targetFolderName", targetFolderName);
        IDataUtil.put(inCursor, "contentModelCompliance", "lax");
        if (schemaDomain != null) {
            IDataUtil.put(inCursor, "schemaDomain", schemaDomain);
        }
        if (validateSchema != null) {
            IDataUtil.put(inCursor, "validateSchemaUsingXerces", validateSchema);
        }
        // The cursor is released before the invoke; the values it wrote remain in inputPipeline.
        inCursor.destroy();
        return Service.doInvoke("wm.server.ws", "generateDocumentTypesFromWSDL", inputPipeline);
    }

    public static IData[] listRESTResoources(String providerName, String connectorId, String serviceName) throws Exception {

        // Lists the REST resources of one service: serviceName joins provider and connector in the
        // context, and the "resourceInfo" array is returned.
        IDataMap inputMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        contextMap.put("connectorId", connectorId);
        contextMap.put("serviceName", serviceName);
        inputMap.put("context", contextMap.getIData());

        IData output = Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.providers.connectors.services.resources:list"), inputMap.getIData());
        IDataMap outputMap = new IDataMap(output);
        IData[] resources = outputMap.getAsIDataArray("resourceInfo");

        return resources;
    }

    public static IData[] listRESTResoources(String providerName, String connectorId, String serviceName, String project) throws Exception {

        // The same list, with the project added to the context.
        IDataMap inputMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        contextMap.put("connectorId", connectorId);
        contextMap.put("serviceName", serviceName);
        contextMap.put("project", project);
        inputMap.put("context", contextMap.getIData());

        IData output = Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.providers.connectors.services.resources:list"), inputMap.getIData());
        IDataMap outputMap = new IDataMap(output);
        IData[] resources = outputMap.getAsIDataArray("resourceInfo");

        return resources;
    }

    public static Boolean updateService(IData idata, String providerName, String connectorId, String serviceName) throws Exception {
        // The new service definition goes in as "serviceInfo", with the name at the top level and
        // no project in the context. success is read directly with ValuesEmulator.getString and
        // boxed; Boolean.valueOf never returns null, so the result is always TRUE or FALSE.
        IDataMap inputMap = new IDataMap();
        IDataMap contextMap = new IDataMap();
        contextMap.put("providerName", providerName);
        contextMap.put("connectorId", connectorId);
        inputMap.put("context", contextMap.getIData());
        inputMap.put("name", serviceName);
        inputMap.put("serviceInfo", idata);
        IData output = Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.providers.connectors.services:update"), inputMap.getIData());
        String success = ValuesEmulator.getString(output, "success");

        return Boolean.valueOf(success);
    }

    public static boolean packageExists(String providerName) {
        // Checks the local package registry directly instead of invoking a service, treating the
        // provider name as a package name; the result is true exactly when PackageManager returns
        // a package.
        com.wm.app.b2b.server.Package cloudStreamsPkg = PackageManager.getPackage(providerName);

        return  (cloudStreamsPkg != null);
    }

    public static IData[] listAuthGroups(String type) throws Exception {
        // connectorType is a top-level input with no context; the "groups" array from
        // connection:authenticationGroups is returned.
        IDataMap inputMap = new IDataMap();
        inputMap.put("connectorType", type);

        IData output = Service.doInvoke(NSName.create("cloudstreams.ctk.api.dev.metadata.connection:authenticationGroups"), inputMap.getIData());
        IDataMap outputMap = new IDataMap(output);
        IData[] authGroups = outputMap.getAsIDataArray("groups");

        return authGroups;
    }
}
