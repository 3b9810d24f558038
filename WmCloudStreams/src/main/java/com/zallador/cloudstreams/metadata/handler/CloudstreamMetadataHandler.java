/*
 * Contract for handlers that create, load, save and remove connector metadata for a ConnectorInfo
 * resource. It also exposes accessors for the metadata config, the connector importer and
 * exporter, and a model exporter chosen by resource type. Each metadata operation reports failure
 * through MetadataHandlerException.
 */
package com.zallador.cloudstreams.metadata.handler;

import com.zallador.cloudstreams.metadata.IMetadataConfig;
import com.zallador.cloudstreams.metadata.IMetadataConnectorExporter;
import com.zallador.cloudstreams.metadata.IMetadataConnectorImporter;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ConnectorType;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;

public interface CloudstreamMetadataHandler {

	public MetadataHandlerInfo getHandlerInfo();

	/**
	 * In AbstractMetadataHandler the resource must name the implementing class, or an
	 * IllegalArgumentException is thrown; schemaValidate is passed on to the exporter.
	 */
	public void saveConnectorInstance(ConnectorInfo resource, ConnectorType connectorInstance, boolean schemaValidate) throws MetadataHandlerException ;
	public CloudStreamsConnectorType createConnectorInstance(ConnectorInfo resource, String resourceType) throws MetadataHandlerException;
	public void removeConnectorInstance(ConnectorInfo resource) throws MetadataHandlerException;
	/**
	 * Returns a ConnectorResourceType for the resource; the alias flag is passed through to the
	 * implementation.
	 */
	public ConnectorResourceType loadConnector(ConnectorInfo resource, boolean alias) throws MetadataHandlerException;
	
	
	public IMetadataConfig getMetadataConfig();
	public void setMetadataConfig(IMetadataConfig handlerConfig);
	public void setConnectorImporter(IMetadataConnectorImporter connectorImporter);
	public IMetadataConnectorImporter getConnectorImporter();
	public IMetadataConnectorExporter getConnectorExporter();
	public void setConnectorExporter(IMetadataConnectorExporter connectorExporter);
	/**
	 * Picks a model exporter for the given resource type and may throw MetadataHandlerException.
	 */
	public MetadataModelExporter getModelExporter(ConnectorResourceType resourceType) throws MetadataHandlerException;
	
}
