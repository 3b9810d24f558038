/*
 * Contract for one connector resource as a lifecycle component: it is initialized, exposes its
 * JAXB connector model and its connections, services and interactions as metadata objects, keeps
 * named metadata callbacks, and generates document types for a service. Most accessors declare
 * MetadataHandlerException for failures while reading metadata.
 */
package com.zallador.cloudstreams.metadata.handler;

import com.zallador.cloudstreams.lifecycle.LifecycleComponent;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.config.ConfigurationManager;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsConnection;
import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;
import com.zallador.cloudstreams.metadata.model.CloudstreamsService;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;

import java.util.Collection;

public interface ConnectorResourceType extends LifecycleComponent {
       
        
	/**
	 * Identifies this resource; implementations decide its format.
	 */
	String getKey();

	void initialize() throws MetadataHandlerException;
	
	boolean isInitialized();
	
	boolean isConfigured() throws MetadataHandlerException;

	CloudStreamsConnectorType getModel() throws MetadataHandlerException;

	Collection<CloudstreamsConnection> getConnections() throws MetadataHandlerException;

	Collection<CloudstreamsService> getServices() throws MetadataHandlerException;

	/**
	 * Looks up one service by name from the same metadata that getServices exposes.
	 */
	CloudstreamsService getService(String serviceName) throws MetadataHandlerException;

	Collection<CloudstreamsInteraction> getInteractions(String serviceName) throws MetadataHandlerException;

	ConnectorInfo getConnectorInfo();

	CloudstreamMetadataHandler getMetadataHandler() throws MetadataHandlerException;

	/**
	 * Callbacks are registered by name and listed back through listMetadataCallback.
	 */
	void addMetadataCallback(String callbackName) throws MetadataHandlerException;

	void removeMetadataCallback(String callbackName) throws MetadataHandlerException;

	Collection<String> listMetadataCallback();

/**
 * The flag chooses whether document types that already exist are generated again.
 */
void generateDocumentTypes(DocumentTypeInfo documentTypeInfo, boolean regenerate) throws MetadataHandlerException;
	
	boolean containsService(String serviceName);

	DocumentTypeInfo getDocumentTypeInfo(String serviceName);

	ConfigurationManager getConfigurationManager();
		
	/**
	 * Looks up the connection metadata for one connection type.
	 */
	CloudstreamsConnection getConnection(String connectionType) throws MetadataHandlerException;

}
