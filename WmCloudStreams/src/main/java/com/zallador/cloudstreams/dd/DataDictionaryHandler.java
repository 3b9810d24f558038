package com.zallador.cloudstreams.dd;

import com.zallador.cloudstreams.dd.impl.ConnectorDictionaryImpl;
import com.zallador.cloudstreams.dd.model.DataDictionary;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.bind.JaxbStorageHandler;
import com.zallador.cloudstreams.plm.CloudStreamsPLMConstants;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;

import com.wm.app.b2b.server.Server;
import java.io.File;
import java.io.FilenameFilter;

/**
 * This class is used for the retrieving of dd file based on the passed business
 * object </br> load() method is used to process the dd file as per provided
 * business object
 */
public class DataDictionaryHandler {

	/**
	 * Method loads the dictionary file associated with the given Connector
	 * Info.
	 *@return CloudStreamsConnectorDictionary
	 */
	public CloudStreamsConnectorDictionary populateConnectorDictionary(ConnectorInfo connector,String abstractObject)
			throws Exception {
		// Returns null when abstractObject is null or the connector has no dictionary files, so
		// callers must check before use.
		CloudStreamsConnectorDictionary dictionary = load(connector,abstractObject);
		return dictionary;
	}

	/**
	 * Builds the relative path of the data dictionary schema file.
	 * 
	 * @return the schema file path
	 */
	private String constructSchemaPath() {
		// Under the host's packages folder (packages/ of the server home).
		String schemaPath = Server.getResources().getPackagesDir() + File.separator + CloudStreamsPLMConstants.DEFAULT_PACKAGE
				+ File.separator + CloudStreamsPLMConstants.DICTIONARY_SCHEMA_PATH
				+ File.separator + CloudStreamsPLMConstants.DICTIONARY_SCHEMA;
		return schemaPath;
	}

	/**
	 * load the CloudStreamsConnectorDictionary information based on the
	 * connector Info
	 * 
	 * @return the dictionary, or null if no dictionary files exist
	 * @throws Exception
	 */
	private CloudStreamsConnectorDictionary load(
			ConnectorInfo connector,String abstractObject) throws Exception {
	    if(abstractObject==null){
	    	return null;
	    }
		/*
		 * validating the datadictionary schema file
		 */
		String schemaFilePath = constructSchemaPath();
		File schemaFile = new File(schemaFilePath);
		// Fail with a localized message before any dictionary file is read if the schema is
		// missing.
		if (schemaFile != null && !schemaFile.exists()) {
			String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0296")
					.getMessage();
			throw new CloudStreamsConnectorException(msg);
		}

		JaxbStorageHandler jhandler = new JaxbStorageHandler(
				DataDictionary.class, schemaFile);
		// Dictionary files live in a "dataDictionary" folder directly under the connector path.
		String dictionaryDir = connector.getConnectorPath() + File.separator
				+ CloudStreamsPLMConstants.DICTIONARY_CONNECTOR_FOLDER;

		File resourceFile = new File(dictionaryDir);
		/*
		 * Accept the files only with datadictionary extension
		 */
		class ConnectorDictionaryFilter implements FilenameFilter {
			@Override
			public boolean accept(File dir, String name) {
				// The extension match ignores case, so "Account.DATADICTIONARY" is also listed.
				String lowercaseName = name.toLowerCase();
				if (lowercaseName.endsWith(CloudStreamsPLMConstants.DICTIONARY_FILE_EXTENSION)) {
					return true;
				} else {
					return false;
				}
			}
		}
		ConnectorDictionaryFilter filter = new ConnectorDictionaryFilter();
		// listFiles returns null when the folder is missing or unreadable; both that case and an
		// empty folder return null from this method.
		File files[] = resourceFile.listFiles(filter);
		Object object = null;
		if(files!=null && files.length!=0){
		// Load the dictionary file matching the business object
		for (File file : files) {
			// This name match is case-sensitive, unlike the filter: business object "Account"
			// needs exactly "Account.datadictionary". If no name matches, object stays null and
			// the returned dictionary wraps null.
			if(file.getName().equals(abstractObject+CloudStreamsPLMConstants.DICTIONARY_FILE_EXTENSION)){
			object = jhandler.load(file);
			}
		}
		DataDictionary loadedDictionary = null;
		loadedDictionary = (DataDictionary) object;

		// A wrapped null dictionary makes both ConnectorDictionaryImpl methods leave their inputs
		// unchanged.
		return new ConnectorDictionaryImpl(loadedDictionary);
		}else{
			return null;
		}
	}
}
