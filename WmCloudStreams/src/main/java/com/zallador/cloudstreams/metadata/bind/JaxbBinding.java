/*
 * Reads and writes connector descriptors as XML through JaxbStorageHandler, taking the bound model
 * class and optional schema from the handler info of the CloudstreamMetadataHandler given at
 * construction. Export checks the connector directory against the overwrite flag, creates it,
 * writes the descriptor inside it and then calls resource.save(). Import finds the same descriptor
 * file, unmarshals it and accepts only a CloudStreamsConnectorType result. Both paths resolve the
 * schema through getResourceFile, which returns null instead of failing when the schema cannot be
 * found. Failures reach callers as MetadataHandlerException with a localized message.
 */
package com.zallador.cloudstreams.metadata.bind;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.IMetadataConfig;
import com.zallador.cloudstreams.metadata.IMetadataConnectorExporter;
import com.zallador.cloudstreams.metadata.IMetadataConnectorImporter;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.CloudstreamMetadataHandler;
import com.zallador.cloudstreams.metadata.handler.MetadataHandlerInfo;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ConnectorType;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.pg.util.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

/**
 * JaxbBinding provides an implementation for
 * IMetadataConnectorImporter and IMetadataConnectorExporter using JAXB.
 */
public class JaxbBinding implements IMetadataConnectorImporter, IMetadataConnectorExporter {

	/**
	 * Stored by setMetdataConfig; nothing in this class reads it.
	 */
	IMetadataConfig metadataConfig = null;
	File connectorDir = null;

	/**
	 * getHandlerInfo is called again on every import and export, so the schema path and model
	 * class follow what this handler reports at call time.
	 */
	private CloudstreamMetadataHandler metadataHandler;

	public JaxbBinding(CloudstreamMetadataHandler metadataHandler) {
		this.metadataHandler = metadataHandler;
	}

	/*
	 * Create the path to the connector and export the connector
	 * to the directory.
	 */
	@Override
	public void exportConnectorInstance(ConnectorInfo resource,
			ConnectorType connectorInstance, boolean schemaValidate, boolean overwrite) throws MetadataHandlerException {
		File connectorDir = resource.getConnectorPath();
		// An existing directory is an error only when overwrite is false; with overwrite true the
		// descriptor inside it is written again.
		if(connectorDir.exists() && !overwrite) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0273", new Object[]{resource.getKey()}).getMessage();
			throw new MetadataHandlerException(msg);
		}		
		try {		
			// createDirectories also creates missing parent directories and succeeds when the
			// directory already exists, so the overwrite case passes through here.
			Files.createDirectories(connectorDir.toPath());
		} catch (IOException ioEx) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage(
					"0501.0274", new Object[]{resource.getKey(), ioEx.getMessage()}).getMessage();
			throw new MetadataHandlerException(msg);
		}		
		try {
			MetadataHandlerInfo handlerInfo = metadataHandler.getHandlerInfo();
			File schemaURL = null;
			// The schema is looked up only when validation is requested; if the lookup fails,
			// getResourceFile has already logged a warning and the handler is still built, with a
			// null schema.
			if(schemaValidate) {
				schemaURL = getResourceFile(handlerInfo.getSchemaFile());
			}
			JaxbStorageHandler jhandler = new JaxbStorageHandler(
					handlerInfo.getCloudConnectorClass(), schemaURL);

			String filename = resource.getDescriptorFile();
			File connectorDescriptorFile = new File(connectorDir, filename);
			// The descriptor is written before resource.save(), so a marshalling failure leaves
			// the resource metadata file unwritten.
			jhandler.save(connectorInstance, connectorDescriptorFile);

			// create the resource meta data file
			resource.save();
		} catch (Exception e) {
			// Every exception from the save steps, checked or unchecked, is wrapped here with the
			// connector key and the original kept as cause.
			throw new MetadataHandlerException("Unable to save connector: " + resource.getKey() + ": " + e.getMessage(), e);
		}
	}

	/*
	 * Uses JAXB to create a model from the data supplied in the resource file.
	 * @throws MetadataHandlerException 
	 */
	@Override
	public CloudStreamsConnectorType importConnectorInstance(ConnectorInfo resource, boolean schemaValidate) throws MetadataHandlerException {	
		Object object;
		CloudStreamsConnectorType connectorInstance = null;
		try {
			MetadataHandlerInfo handlerInfo = metadataHandler.getHandlerInfo();
			File schemaURL = null;
			if(schemaValidate) {
				schemaURL = getResourceFile(handlerInfo.getSchemaFile());
			}
			JaxbStorageHandler jhandler = new JaxbStorageHandler(handlerInfo.getCloudConnectorClass(), schemaURL);
			File resourceFile = new File(resource.getConnectorPath(), resource.getDescriptorFile());
			// A missing path or a directory is rejected before any unmarshalling, and the message
			// carries the absolute path that was tried.
			if(!resourceFile.exists() || !resourceFile.isFile()) {
				String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0011", new Object[]{resourceFile.getAbsolutePath()}).getMessage();
				throw new MetadataHandlerException(msg);
			}
			object = jhandler.load(resourceFile);
			// Unmarshalling can hand back the root wrapped in a JAXBElement, so it is unwrapped
			// before the type check sees it.
			if (object instanceof JAXBElement<?>) {
				object = ((JAXBElement<?>) object).getValue();
			}
			// Any other root type is rejected with message 0501.0032 naming the class that was
			// found.
			if (!(object instanceof CloudStreamsConnectorType)) {
				String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0032", new Object[]{object.getClass().getName()}).getMessage();
				throw new MetadataHandlerException(msg);
			}
			connectorInstance = (CloudStreamsConnectorType) object;
		} catch (JAXBException jaxbe) {
			ICloudStreamsLogger.connectorLogger.error("0501.0080", resource.getKey(), jaxbe.getCause());
			// The message text prefers the linked exception, then the cause, then the
			// JAXBException's own message, so the user sees the underlying parse error instead of
			// the wrapper.
			Throwable th = jaxbe.getLinkedException() != null ? jaxbe.getLinkedException() : jaxbe.getCause();
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0081", 
					new Object[]{resource.getKey(), (th != null) ? th.getMessage() : jaxbe.getMessage()}).getMessage();
			throw new MetadataHandlerException(msg, jaxbe);
		} catch (SAXException se) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0081", new Object[]{resource.getKey(), se.getMessage()}).getMessage();
			throw new MetadataHandlerException(msg, se);
		} catch (IOException ioe) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0081", new Object[]{resource.getKey(), ioe.getMessage()}).getMessage();
			throw new MetadataHandlerException(msg, ioe);
		} catch (RuntimeException re) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0081", new Object[]{resource.getKey(), re.getMessage()}).getMessage();
			throw new MetadataHandlerException(msg, re);
		}
		return connectorInstance;
	}

	/**
	 * Get the schema for the xml file
	 *
	 * @return the schema file, or null if it is not found
	 */
	private File getResourceFile(String pathToResource) {
		// The result is non-null only when the resolved path exists on disk.
		File schemaFile = null;
		try {

			// ConfigUtil resolves the configured resource path to a file system path. A missing
			// file is turned into an exception so it follows the same warning path as a resolution
			// failure.
			String schemaFilePath = ConfigUtil.getInstance().getResourceByPath(pathToResource);
			schemaFile = new File(schemaFilePath);
			if (!schemaFile.exists()) {
				String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0083").getMessage();
				throw new Exception(msg);
			}
			return schemaFile;
		} catch (Exception e) {
			
			// Any failure is logged as warning 0501.0082 with the requested path, and null is
			// returned so callers continue without a schema.
			ICloudStreamsLogger.connectorLogger.warn(
					"0501.0082", new Object[]{pathToResource, e.getMessage()});
		}
		return null;
	}

	@Override
	public void setMetdataConfig(IMetadataConfig handlerConfig) {
		this.metadataConfig = handlerConfig;
	}

}
