/*
 * Pairs a connector's extension metadata with a Logger created once from that metadata's logging
 * code, so the metadata must be non-null and have its code set before construction.
 */
package com.zallador.cloudstreams.ext;

import com.zallador.cloudstreams.ext.logger.Logger;

public class ConnectorExtension {
	
	private ConnectorExtensionMetadata connectorExtensionMetadata = null;
	private Logger logger = null;
	
	public ConnectorExtension(ConnectorExtensionMetadata connectorExtensionMetadata){
		this.connectorExtensionMetadata = connectorExtensionMetadata ;
		logger = new Logger(connectorExtensionMetadata.getLoggingCode());
	}

	public ConnectorExtensionMetadata getConnectorExtensionMetadata(){
		return connectorExtensionMetadata;
	}
	
	public Logger getLogger(){
		return logger;
	}
}
