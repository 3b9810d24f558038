/*
 * Declares writing a connector model for a connector resource, with flags for schema validation
 * and overwriting; failures raise MetadataHandlerException.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.metadata.handler.model.ConnectorType;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;

public interface IMetadataConnectorExporter {
	public void exportConnectorInstance(ConnectorInfo resource, ConnectorType connectorInstance, boolean schemaValidate, boolean overwrite) throws MetadataHandlerException;
	public void setMetdataConfig(IMetadataConfig handlerConfig) ;
}
