/*
 * Describes and loads SOAP connectors built from WSDL 1.1 metadata. getHandlerInfo reports this
 * handler's version, model class, metadata type, schema file and connector type. loadConnector
 * checks that the resource names this handler, imports its model through the inherited
 * connectorImporter and wraps it in a SOAPConnectorImpl. getModelExporter turns such a
 * SOAPConnectorImpl into a WsdlModelExporter. The inherited connectorImporter must be set before
 * loadConnector is called.
 */
package com.zallador.cloudstreams.metadata.handler.wsdl11;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.AbstractMetadataHandler;
import com.zallador.cloudstreams.metadata.handler.CloudstreamMetadataType;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.MetadataHandlerInfo;
import com.zallador.cloudstreams.metadata.handler.MetadataModelExporter;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.WSDL11ConnectorType;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;

/**
 * 
 * Metadata handler for SOAP (WSDL 1.1) connectors.
 * 
 */
public class WsdlConnectorMetadataHandler extends AbstractMetadataHandler {
	/**
	 * Reported as the cloud connector class in the handler info, so callers learn which model type
	 * the imported connectors use.
	 */
	protected final static Class<?> CONNECTOR_MODEL_TYPE_CLASS = WSDL11ConnectorType.class;
	public final static String HANDLER_SOAP_STREAM_VERSION = "1.1";
	public final static String HANDLER_CONNECTOR_TYPE = "SOAP";
	
	// Schema file of the connector model
	private static final String HANDLER_SCHEMA_FILE = "/resources/connector/schema/WSDL11Model.xsd";

	/**
	 * Builds a fresh MetadataHandlerInfo on every call, naming it by the runtime class, so a
	 * subclass reports its own name.
	 */
	@Override
	public MetadataHandlerInfo getHandlerInfo() {
		MetadataHandlerInfo info = new MetadataHandlerInfo();
		info.setName(getClass().getName());
		info.setVersion(HANDLER_SOAP_STREAM_VERSION);
		info.setCloudConnectorClass(CONNECTOR_MODEL_TYPE_CLASS);
		info.setType(CloudstreamMetadataType.Wsdl_11);
		info.setSchemaFile(HANDLER_SCHEMA_FILE);
		info.setConnectorType(HANDLER_CONNECTOR_TYPE);
		return info;
	}

	/**
	 * This is not supported. It throws UnsupportedOperationException.
	 */
	@Override
	public CloudStreamsConnectorType createConnectorInstance(ConnectorInfo resource,String location) throws MetadataHandlerException {
		throw new UnsupportedOperationException();
	}
	/**
	 * For a SOAP connector, this method always throws UnsupportedOperationException. 
	 */
	@Override
	public void removeConnectorInstance(ConnectorInfo resource) throws MetadataHandlerException {
		throw new UnsupportedOperationException();
	}

	@Override
	public ConnectorResourceType loadConnector(ConnectorInfo resource, boolean schemaValidate)
			throws MetadataHandlerException {
		
		// The resource must name exactly this runtime class; otherwise an IllegalArgumentException
		// carries message 0501.0252 with the resource's handler name and key.
		if (this.getClass().getName().equals(resource.getMetadataHandler()) == false) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0252", 
				new Object[] { resource.getMetadataHandler(), resource.getKey() }).getMessage();
			throw new IllegalArgumentException(msg);
		}

		ConnectorResourceType connectorType = null;

		// With no importer there is no way to read the model, so a MetadataHandlerException
		// without a message is thrown.
		if (connectorImporter != null) {
			CloudStreamsConnectorType model = connectorImporter.importConnectorInstance(resource, schemaValidate);
			
			connectorType = new SOAPConnectorImpl(resource, model);
		} else {
			throw new MetadataHandlerException();
		}
		return connectorType;
	}

	
	@Override
	public MetadataModelExporter getModelExporter(ConnectorResourceType resourceType)
			throws MetadataHandlerException {
		// Only a SOAPConnectorImpl or a subclass is accepted; any other type gets message
		// 0501.0254 naming both classes.
		if (resourceType instanceof SOAPConnectorImpl == false) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0254", new Object[] {
				resourceType.getClass().getName(), SOAPConnectorImpl.class.getName() }).getMessage();
			throw new IllegalArgumentException(msg);
		}

		return new WsdlModelExporter((SOAPConnectorImpl) resourceType);
	}
}
