/*
 * Handles REST connector metadata. getHandlerInfo describes the handler. loadConnector first
 * checks that the resource names this handler class, then imports the descriptor through the
 * inherited connectorImporter and wraps the result in a RESTConnectorImpl. getModelExporter
 * accepts only such wrapped connectors and returns a RestModelExporter for them. Creating and
 * removing connector instances are not supported.
 */
package com.zallador.cloudstreams.metadata.handler.rest;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.AbstractMetadataHandler;
import com.zallador.cloudstreams.metadata.handler.CloudstreamMetadataType;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.MetadataHandlerInfo;
import com.zallador.cloudstreams.metadata.handler.MetadataModelExporter;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.RestConnectorType;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;

/**
 * Reads and imports "Connector Model" descriptor to {@link CloudStreamsConnectorType}.
 */
public class RestConnectorMetadataHandler extends AbstractMetadataHandler {
	/**
	 * Reported as the cloud connector class in the handler info, so imported descriptors are
	 * expected to be RestConnectorType models.
	 */
	protected final static Class<?> CONNECTOR_MODEL_TYPE_CLASS = RestConnectorType.class;

	/**
	 * Same text as this class's fully qualified name, which loadConnector expects in a resource's
	 * metadata handler field.
	 */
	public final static String HANDLER_REST_STREAM_NAME = "com.zallador.cloudstreams.metadata.handler.rest.RestConnectorMetadataHandler";
	public final static String HANDLER_REST_STREAM_VERSION = "1.1";
	
	private final static String HANDLER_CONNECTOR_TYPE = "REST";
	private static final String HANDLER_SCHEMA_FILE = "/resources/connector/schema/RESTModel.xsd";

	/**
	 * Builds a fresh MetadataHandlerInfo on every call from the constants above, tagged with the
	 * Rest metadata type.
	 */
	@Override
	public MetadataHandlerInfo getHandlerInfo() {
		final MetadataHandlerInfo info = new MetadataHandlerInfo();
		info.setName(RestConnectorMetadataHandler.HANDLER_REST_STREAM_NAME);
		info.setVersion(RestConnectorMetadataHandler.HANDLER_REST_STREAM_VERSION);
		info.setCloudConnectorClass(RestConnectorMetadataHandler.CONNECTOR_MODEL_TYPE_CLASS);
		info.setType(CloudstreamMetadataType.Rest);
		info.setSchemaFile(HANDLER_SCHEMA_FILE);
		info.setConnectorType(HANDLER_CONNECTOR_TYPE);
		return info;
	}

	@Override
	public CloudStreamsConnectorType createConnectorInstance(ConnectorInfo resource, String uri)
			throws MetadataHandlerException {
		// Every call throws UnsupportedOperationException, so REST connectors reach this handler
		// only through loadConnector.
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeConnectorInstance(ConnectorInfo resource) throws MetadataHandlerException {
		throw new UnsupportedOperationException();

	}

	@Override
	public ConnectorResourceType loadConnector(ConnectorInfo resource, boolean schemaValidate) throws MetadataHandlerException {

		// Compares against the runtime class name, not the constant. An instance of a subclass
		// would therefore reject resources that name this class.
		if (!getClass().getName().equals(resource.getMetadataHandler())) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES
					.newMessage("0501.0252", new Object[] { resource.getMetadataHandler(), resource.getKey() })
					.getMessage();
			throw new IllegalArgumentException(msg);
		}

		// create the connector instance.
		ConnectorResourceType connectorType = null;
		// connectorImporter is inherited. If it is unset, the load fails with a
		// MetadataHandlerException that carries no message.
		if (connectorImporter != null) {
			// schemaValidate is passed to the importer unchanged, so this handler does no
			// validation of its own.
			CloudStreamsConnectorType providerType = connectorImporter.importConnectorInstance(resource,schemaValidate);
			connectorType = new RESTConnectorImpl(resource, providerType);
		} else {
			throw new MetadataHandlerException();
		}
		return connectorType;

	}
	
	@Override
	public MetadataModelExporter getModelExporter(ConnectorResourceType resourceType) throws MetadataHandlerException {
		
		// Only RESTConnectorImpl instances, as returned by loadConnector, can be exported. Any
		// other implementation is rejected with a message naming both classes.
		if (!(resourceType instanceof RESTConnectorImpl)) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0254",
					new Object[] { resourceType.getClass().getName(), RESTConnectorImpl.class.getName() })
					.getMessage();
			throw new IllegalArgumentException(msg);
		}
		
		return new RestModelExporter((RESTConnectorImpl)resourceType);
	}

}
