/*
 * Shared base for a connector resource: it holds the ConnectorInfo descriptor and the
 * CloudStreamsConnectorType model and answers lookups of connections, services and interactions
 * directly from that model. Subclasses supply documentTypeInfoMap, which maps service names to
 * DocumentTypeInfo and drives containsService, getDocumentTypeInfo and the package cleanup. They
 * also implement the protected generateDocumentTypes hook, which the final public
 * generateDocumentTypes wraps with deletion before regeneration and cleanup after failure. The
 * class also keeps a set of metadata callback service names and creates namespace folders for
 * document types through ISServiceProxy.
 */
package com.zallador.cloudstreams.metadata.handler;

import com.zallador.cloudstreams.lifecycle.LifecycleComponentType;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.config.ConfigurationManager;
import com.zallador.cloudstreams.metadata.handler.config.ConnectorConfiguration;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ConnectionType;
import com.zallador.cloudstreams.metadata.handler.model.HandlerType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsConnection;
import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;
import com.zallador.cloudstreams.metadata.model.CloudstreamsService;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractConnectorResourceType implements ConnectorResourceType {
    protected ConnectorInfo connectorInfo;
    protected CloudStreamsConnectorType connectorModel;
    protected ConfigurationManager configurationManager;

    /**
     * Reported by isInitialized; this class only sets it to false.
     */
    protected boolean initialized = false;
    /**
     * A HashSet, so callback names are unique and have no defined order.
     */
    private Set<String> metadataCallbackServices;

    /**
     * Keyed by service name. This class never assigns it, so it must be filled before
     * containsService, getDocumentTypeInfo or either deleteDocumentTypes is used.
     */
    protected Map<String, DocumentTypeInfo> documentTypeInfoMap;

    public AbstractConnectorResourceType(ConnectorInfo connectorInfo, CloudStreamsConnectorType model) {
        this.connectorInfo = connectorInfo;
        this.connectorModel = model;


        this.metadataCallbackServices = new HashSet<>();
    }

    /**
     * A null configuration returns early and leaves configurationManager null, so
     * getConfigurationManager then returns null. The model is bound to the configuration before
     * the manager is built from it, and any failure is wrapped as MetadataHandlerException.
     */
    protected void initConfiguration(ConnectorConfiguration connectorConfiguration) throws MetadataHandlerException {
        try {
            if (connectorConfiguration == null) {
                return;
            }
            connectorConfiguration.bind(connectorModel);
            this.configurationManager = new ConfigurationManager(connectorConfiguration);
        } catch (Exception e) {
            throw new MetadataHandlerException(e);
        }
    }

    @Override
    public String getKey() {
        return connectorInfo.getKey();
    }

    @Override
    public CloudstreamMetadataHandler getMetadataHandler() throws MetadataHandlerException {
        return MetadataFactory.getInstance().getMetadataHandler(connectorInfo.getMetadataHandler());
    }

    @Override
    public ConnectorInfo getConnectorInfo() {
        return connectorInfo;
    }

    @Override
    public CloudStreamsConnectorType getModel() throws MetadataHandlerException {
        return connectorModel;
    }

    @Override
    public Collection<CloudstreamsConnection> getConnections() throws MetadataHandlerException {
        // Copies into a new list, so callers can change the result without touching the model's
        // own list.
        List<CloudstreamsConnection> connections = new ArrayList<CloudstreamsConnection>();
        for (CloudstreamsConnection conn : this.connectorModel.getConnections()) {
            connections.add(conn);
        }
        return connections;
    }

    @Override
    public CloudstreamsConnection getConnection(String connectionType) throws MetadataHandlerException {
        // Returns the first connection whose type equals the argument; when none matches,
        // Optional.get throws NoSuchElementException instead of returning null.
        return getConnections().stream().filter(conn -> conn.getType().equals(connectionType)).findFirst().get();
    }

    @Override
    public Collection<CloudstreamsService> getServices() throws MetadataHandlerException {
        List<CloudstreamsService> list = new ArrayList<>();
        for (CloudstreamsService service : connectorModel.getServices()) {
            list.add(service);
        }
        return list;
    }

    @Override
    public CloudstreamsService getService(String serviceName) throws MetadataHandlerException {
        // Linear scan by exact name: the first match wins if names repeat, and null is returned
        // when there is no match.
        for (CloudstreamsService service : connectorModel.getServices()) {
            if (service.getName().equals(serviceName)) {
                return service;
            }
        }
        return null;
    }

    @Override
    public boolean containsService(String serviceName) {
        return documentTypeInfoMap.containsKey(serviceName);
    }

    @Override
    public DocumentTypeInfo getDocumentTypeInfo(String serviceName) {
        return documentTypeInfoMap.get(serviceName);
    }

    /**
     * Creates one namespace node for each dotted prefix of ifcName in packageName. For example,
     * "a.b.c" creates "a", then "a.b", then "a.b.c". It returns false at the first failed creation
     * and leaves the levels already made in place. An invalid name throws IllegalArgumentException
     * with the validator's message.
     */
    protected boolean initDocTypeFolders(String ifcName, String packageName) {
        String err = NSName.validateName(ifcName);

        if (err != null) {
            throw new IllegalArgumentException(err);
        }
        String[] splits = ifcName.split("\\.");
        if (splits != null) {

            String prefix = "";

            for (int i = 0; i < splits.length; i++) {
                String newNamespace = prefix + splits[i];
                NSName nsName = NSName.create(newNamespace);
                boolean success = ISServiceProxy.createNSElement(nsName, packageName);
                if (!success) {
                    return false;
                }
                prefix = newNamespace + ".";
            }
        }
        return true;
    }

    @Override
    public Collection<CloudstreamsInteraction> getInteractions(String serviceName) throws MetadataHandlerException {
        CloudstreamsService cloudstreamService = getService(serviceName);

        if (cloudstreamService != null) {
            return cloudstreamService.getServiceInteractions();
        }
        return Collections.emptyList();
    }

    /**
     * For example, key "conn1" and service "Accounts" give "conn1#Accounts".
     */
    protected String schemaDomainName(String serviceName) {
        return connectorInfo.getKey() + "#" + serviceName;
    }

    @Override
    public Collection<String> listMetadataCallback() {
        // Read-only view backed by the live set, so later additions and removals show through it.
        return Collections.unmodifiableCollection(this.metadataCallbackServices);
    }

    @Override
    public void addMetadataCallback(String nsName) throws MetadataHandlerException {
        // Null, empty and already registered names are ignored without error.
        if (nsName == null || nsName.isEmpty() || metadataCallbackServices.contains(nsName)) {
            return;
        }
        metadataCallbackServices.add(nsName);
    }

    @Override
    public void removeMetadataCallback(String nsName) {
        this.metadataCallbackServices.remove(nsName);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public final void generateDocumentTypes(DocumentTypeInfo documentTypeInfo, boolean regenerate) throws MetadataHandlerException {
        // With regenerate, existing document type packages are deleted first, and the result of
        // that deletion is not checked.
        if (regenerate) {
            deleteDocumentTypes();
        }
        try {
            // Generation is skipped when the connector is already configured and regenerate is
            // false.
            if (regenerate || !isConfigured()) {
                generateDocumentTypes(documentTypeInfo);
            }
        } catch (Exception e) {
            // On failure, partly generated packages are removed. A failed cleanup adds warning
            // 0501.0118, and error 0501.0116 wrapping the original exception is thrown either way.
            boolean success = deleteDocumentTypes();
            if (!success) {
                ICloudStreamsLogger.connectorLogger.warn("0501.0118", connectorInfo.getKey(), e);
            }
            String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0116").getMessage();
            throw new MetadataHandlerException(msg, e);
        }
    }

    /**
     * Deletes all document types belonging to this connector instance, 
     * except if they're all in the same package as the connector instance
     * (which indicates the user doesn't want to create service-level packages)
     */
    protected boolean deleteDocumentTypes() {
        // Packages equal to the connector's provider package are kept, and packages that no longer
        // exist are skipped. A failed delete sets success to false but does not stop the loop over
        // the remaining services.
        boolean success = true;
        Iterator<DocumentTypeInfo> ite = documentTypeInfoMap.values().iterator();
        while (ite.hasNext()) {
        	DocumentTypeInfo documentTypeInfo = ite.next();
        	String docTypePackage = documentTypeInfo.getDoctypesPackage();
        	if (!docTypePackage.equals(connectorInfo.getProviderPackage())) {
        		if(documentTypeInfo.packageExists()){
        			try {
						ISServiceProxy.packageDelete(docTypePackage);
						ICloudStreamsLogger.connectorLogger.debug("0501.0240", docTypePackage);
					} catch (Exception e) {
						success = false;
						ICloudStreamsLogger.connectorLogger.error("0501.0052",
								new Object[]{"delete", docTypePackage, connectorInfo.getKey(), e.getMessage()}, e);
					}
        		}
        	}
        }
        return success;
    }
    
    /**
     * Deletes document types for a given service, 
     * except if they're in the same package as the connector instance
     * (which indicates the user doesn't want to create service-level packages)
     */
    protected boolean deleteDocumentTypes(DocumentTypeInfo documentTypeInfo) {
    	// Unlike the variant for all services, this returns false whenever nothing was deleted,
    	// whether the package is shared with the connector or missing. It returns true only after
    	// a successful delete.
    	boolean success = true;
    	String docTypePackage = documentTypeInfo.getDoctypesPackage();
    	if (!docTypePackage.equals(connectorInfo.getProviderPackage())) {
    		if(documentTypeInfo.packageExists()){
    			try {
    				ISServiceProxy.packageDelete(docTypePackage);
    				ICloudStreamsLogger.connectorLogger.debug("0501.0240", docTypePackage);
    			} catch (Exception e) {
    				success = false;
    				ICloudStreamsLogger.connectorLogger.error("0501.0052",
    						new Object[]{"delete", docTypePackage, connectorInfo.getKey(), e.getMessage()}, e);
    			}
    		}
    		else {
    			return false;
    		}
    	}
    	else {
    		return false;
    	}
    	return success;
    }

    /**
     * Subclass step that creates the document types for the given info; any exception it throws
     * triggers the cleanup in the public wrapper.
     */
    protected abstract void generateDocumentTypes(DocumentTypeInfo documentTypeInfo) throws Exception;

    @Override
    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    /**
     * Each connection's type and groups are checked, and the first invalid one throws 0501.0284
     * naming its type.
     */
    protected void validateConnectionType() throws MetadataHandlerException {
        List<ConnectionType> connections = connectorModel.getConnections();
        for (ConnectionType connection : connections) {
            boolean isValid = ValidationUtil.validateConnectionType(connection.getType(), connection.getGroups());
            if (!isValid) {
                String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0284", new String[] { connection.getType() }).getMessage();
                throw new MetadataHandlerException(msg);
            }
        }
    }

    @Override
    public LifecycleComponentType getLifecycleComponentType() {
        return LifecycleComponentType.CONNECTOR;
    }

    @Override
    public HandlerType getHandler() {
        return connectorModel.getHandler();
    }

    @Override
    public String getLifecycleComponentId() {
        // The lifecycle id is the connector key, the same value getKey returns.
        return getKey();
    }
}
