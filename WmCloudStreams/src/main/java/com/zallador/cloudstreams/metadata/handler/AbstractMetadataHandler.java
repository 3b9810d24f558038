/*
 * Base handler that holds the metadata config and an importer/exporter pair. By default both are
 * the same JaxbBinding, built around this handler. Saving a connector instance first checks that
 * the resource names this handler's concrete class, then passes the writing to the exporter. The
 * remaining handler operations are left to subclasses.
 */
package com.zallador.cloudstreams.metadata.handler;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.IMetadataConfig;
import com.zallador.cloudstreams.metadata.IMetadataConnectorExporter;
import com.zallador.cloudstreams.metadata.IMetadataConnectorImporter;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.bind.JaxbBinding;
import com.zallador.cloudstreams.metadata.handler.model.ConnectorType;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;

public abstract class AbstractMetadataHandler implements CloudstreamMetadataHandler {
	/**
	 * Stays null until setMetadataConfig is called; nothing in this class sets it.
	 */
	protected IMetadataConfig handlerConfig = null;
	protected IMetadataConnectorExporter connectorExporter = null;
	protected IMetadataConnectorImporter connectorImporter = null;
	protected MetadataHandlerInfo handlerResource = null;

	public AbstractMetadataHandler() {
		// One adapter fills both roles, so import and export share a single object until either
		// setter replaces one of them.
		JaxbBinding adapter = new JaxbBinding(this);
		connectorImporter = adapter;
		connectorExporter = adapter;
	}

	@Override
	public IMetadataConfig getMetadataConfig() {
		return handlerConfig;
	}

	@Override
	public void setMetadataConfig(IMetadataConfig handlerConfig) {
		this.handlerConfig = handlerConfig;
	}

	@Override
	public IMetadataConnectorExporter getConnectorExporter() {
		return connectorExporter;
	}

	@Override
	public void setConnectorExporter(IMetadataConnectorExporter providerExporter) {
		this.connectorExporter = providerExporter;

	}

	@Override
	public void setConnectorImporter(IMetadataConnectorImporter providerImporter) {
		this.connectorImporter = providerImporter;
	}

	@Override
	public IMetadataConnectorImporter getConnectorImporter() {
		return this.connectorImporter;
	}

	@Override
	public void saveConnectorInstance(ConnectorInfo resource, ConnectorType connectorInstance, boolean schemaValidate) throws MetadataHandlerException {
		// Compares the runtime subclass's fully qualified name with the handler recorded on the
		// resource. A mismatch throws IllegalArgumentException with a logged message built from
		// that handler name and the resource key.
		if (!this.getClass().getName().equals(resource.getMetadataHandler())) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0252", new Object[] { resource.getMetadataHandler(), resource.getKey() }).getMessage();
			throw new IllegalArgumentException(msg);
		}
		// The constructor always sets an exporter, so this branch fails only after
		// setConnectorExporter(null).
		if (connectorExporter != null) {
			connectorExporter.exportConnectorInstance(resource, connectorInstance, schemaValidate, true);
		} else {
			throw new MetadataHandlerException();
		}

	}

}
