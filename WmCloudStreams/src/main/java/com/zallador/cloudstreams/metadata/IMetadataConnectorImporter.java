/*
 * Declares reading a connector resource into a CloudStreamsConnectorType, optionally
 * schema-validated; configuration arrives through setMetdataConfig and failures raise
 * MetadataHandlerException.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;

public interface IMetadataConnectorImporter {
	public CloudStreamsConnectorType importConnectorInstance(ConnectorInfo resource, boolean schemaValidate) throws MetadataHandlerException;
	
	public void setMetdataConfig(IMetadataConfig handlerConfig) ;
}
