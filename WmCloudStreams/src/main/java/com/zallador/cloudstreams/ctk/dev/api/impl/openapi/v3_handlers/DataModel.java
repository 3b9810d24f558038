/*
 * Shared state for turning one OpenAPI document into document types: a single instance is passed
 * to every handler, which reads the provider name and service namespace from it and records each
 * document it creates. The getters return the stored maps and lists themselves, not copies, so an
 * entry one handler adds is seen by all the others. The provider name and service namespace have
 * to be set before any document is created, because DoctypesHandler uses them to name, place and
 * save each node. Only the three maps initialised below start empty; every other field stays null
 * until its setter is called.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.wm.data.IData;

import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.servers.Server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataModel {
    /**
     * Keys are the document names already taken. DoctypesHandler checks new names against this key
     * set to keep them unique and adds an entry once it creates a node, so swapping in another map
     * resets that uniqueness check for later documents.
     */
    private Map<String, String> docNameToDocRefMap = new HashMap<String, String>();
    /**
     * The global component maps, paths and servers are only stored and returned here; they stay
     * null until set.
     */
    private Map<String, Schema> globalSchemas;
    private Map<String, RequestBody> globalRequestBodies;
    private Map<String, ApiResponse> globalResponses;
    private Map<String, Parameter> globalParameters;
    private Map<String, Header> globalHeaders;
    private Paths paths;
    private List<Server> servers;
    /**
     * Starts empty, so its getter returns a non-null map unless the setter is later given null.
     */
    private Map<String, IData> resourceDataMap = new HashMap<String, IData>();
    /**
     * Starts empty, like resourceDataMap, so callers get a non-null map without calling the setter
     * first.
     */
    private Map<String, DoctypesHandler> doctypesMap = new HashMap<String, DoctypesHandler>() ;
    /**
     * Used by DoctypesHandler as the package name when resolving a document's namespace, creating
     * the node and saving node.ndf through PackageManager, so it must be set before parse runs.
     */
    private String providerName;
    private String connectorId;
    private String connectorName;
    private String serviceName;
    /**
     * Combined with the document name, both to resolve the namespace and to derive the document
     * reference.
     */
    private String serviceNamespace;
    private String project;

    /**
     * Returns the live map, so entries added through it change the names that later documents must
     * avoid.
     */
    public Map<String, String> getDocNameToDocRefMap() {
        return docNameToDocRefMap;
    }

    public void setDocNameToDocRefMap(Map<String, String> docNameToDocRefMap) {
        this.docNameToDocRefMap = docNameToDocRefMap;
    }

    public Map<String, Schema> getGlobalSchemas() {
        return globalSchemas;
    }

    public void setGlobalSchemas(Map<String, Schema> globalSchemas) {
        this.globalSchemas = globalSchemas;
    }

    public Map<String, RequestBody> getGlobalRequestBodies() {
        return globalRequestBodies;
    }

    public void setGlobalRequestBodies(Map<String, RequestBody> globalRequestBodies) {
        this.globalRequestBodies = globalRequestBodies;
    }

    public Map<String, ApiResponse> getGlobalResponses() {
        return globalResponses;
    }

    public void setGlobalResponses(Map<String, ApiResponse> globalResponses) {
        this.globalResponses = globalResponses;
    }

    public Map<String, Parameter> getGlobalParameters() {
        return globalParameters;
    }

    public void setGlobalParameters(Map<String, Parameter> globalParameters) {
        this.globalParameters = globalParameters;
    }

    public Map<String, Header> getGlobalHeaders() {
        return globalHeaders;
    }

    public void setGlobalHeaders(Map<String, Header> globalHeaders) {
        this.globalHeaders = globalHeaders;
    }

    public Paths getPaths() {
        return paths;
    }

    public void setPaths(Paths paths) {
        this.paths = paths;
    }

    public List<Server> getServers() {
        return servers;
    }

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }

    public Map<String, IData> getResourceDataMap() {
        return resourceDataMap;
    }

    public void setResourceDataMap(Map<String, IData> resourceDataMap) {
        this.resourceDataMap = resourceDataMap;
    }

    public Map<String, DoctypesHandler> getDoctypesMap() {
        return doctypesMap;
    }

    public void setDoctypesMap(Map<String, DoctypesHandler> doctypesMap) {
        this.doctypesMap = doctypesMap;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getConnectorId() {
        return connectorId;
    }

    public void setConnectorId(String connectorId) {
        this.connectorId = connectorId;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceNamespace() {
        return serviceNamespace;
    }

    public void setServiceNamespace(String serviceNamespace) {
        this.serviceNamespace = serviceNamespace;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getProject() {
        return project;
    }
}
