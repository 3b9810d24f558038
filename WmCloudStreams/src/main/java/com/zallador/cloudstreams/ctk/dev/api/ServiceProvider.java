/*
 * Declares the pipeline-driven service entry points of the connector toolkit backend, where each
 * method reads its inputs from and writes its outputs to the same IData pipeline. The constants
 * name the pipeline keys and string values used to report outcomes, as Utils.copyConnector shows.
 * The metadata, import and refactor calls declare ServiceException. The
 * create/update/retrieve/remove/list calls for each resource kind declare no checked exception, so
 * they can only report failure through the pipeline or unchecked exceptions.
 */
package com.zallador.cloudstreams.ctk.dev.api;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

public interface ServiceProvider {
	/**
	 * Interface fields are implicitly public static final; these two are pipeline key names, not
	 * messages.
	 */
	static String API_SUCCESS = "success";
	static String API_ERROR = "error";
	/**
	 * Outcome values are the strings "true" and "false", not Boolean objects.
	 */
	static String SUCCESS_TRUE = "true";
	static String SUCCESS_FALSE = "false";
	
	/**
	 * Metadata queries: each one answers a lookup and needs only the pipeline.
	 */
	void connectionConfigurationGroups(IData pipeline) throws ServiceException;
	
	void authenticationGroups(IData pipeline) throws ServiceException;
	
	void mappingGroups(IData pipeline) throws ServiceException;
	
	void getSupportedApiLevels(IData pipeline) throws ServiceException;
	
	void getSystemParameters(IData pipeline) throws ServiceException;
	
	void abstractObjects(IData pipeline) throws ServiceException;
	
	void lookupsForSpec(IData pipeline) throws ServiceException;
	
	void extractAbstractObjectDefintion(IData pipeline) throws ServiceException;
	
	void createLookupServices(IData pipeline) throws ServiceException;
	
	void parameterStyles(IData pipeline) throws ServiceException;
	
	void contentTypes(IData pipeline) throws ServiceException;
	
	void systemProperties(IData pipeline) throws ServiceException;
	
	/**
	 * Resource lifecycle methods follow the same create/update/remove/retrieve/list shape for
	 * every resource kind below.
	 */
	void createProvider(IData pipeline);
	
	void updateProvider(IData pipeline);
	
	void removeProvider(IData pipeline);
	
	void retrieveProvider(IData pipeline);
	
	void listProviders(IData pipeline);
	
	void createConnector(IData pipeline);
	
	void updateConnector(IData pipeline);
	
	void retrieveConnector(IData pipeline);
	
	void removeConnector(IData pipeline);
	
	void describeConnector(IData pipeline);
	
	void listConnectors(IData pipeline);
	
	void createConnection(IData pipeline);
	
	void updateConnection(IData pipeline);
	
	void retrieveConnection(IData pipeline);
	
	void removeConnection(IData pipeline);
	
	void listConnections(IData pipeline);
	
	void createConnectionResource(IData pipeline);
	
	void listConnectionResources(IData pipeline);
	
	void removeConnectionResource(IData pipeline);
	
	void retrieveConnectionResource(IData pipeline);
	
	void updateConnectionResource(IData pipeline);
	
	void createConnectionOperation(IData pipeline);

	void listConnectionOperations(IData pipeline);

	void removeConnectionOperation(IData pipeline);

	void retrieveConnectionOperation(IData pipeline);

	void updateConnectionOperation(IData pipeline);

	void createService(IData pipeline);

	void updateService(IData pipeline);

	void retrieveService(IData pipeline);

	void removeService(IData pipeline);

	void listServices(IData pipeline);
	
	void createResource(IData pipeline);

	void updateResource(IData pipeline);

	void retrieveResource(IData pipeline);

	void removeResource(IData pipeline);

	void listResources(IData pipeline);

	void createOperation(IData pipeline);

	void updateOperation(IData pipeline);

	void retrieveOperation(IData pipeline);

	void removeOperation(IData pipeline);

	void listOperations(IData pipeline);

	/**
	 * Imports from an API description can fail with ServiceException, unlike the plain lifecycle
	 * calls.
	 */
	void createConnectorFromSwagger(IData pipeline)throws ServiceException;

	void diffConnectorFromSwagger(IData pipeline) throws ServiceException;

	void updateConnectorFromSwagger(IData pipeline) throws ServiceException;
	
	void createConnectorFromWSDL(IData pipeline)throws ServiceException;
	
	/**
	 * Utils has static methods with the same names taking the same pipeline for this and the three
	 * calls that follow.
	 */
	void importReferences(IData pipeline) throws ServiceException;

	 void refactor(IData pipeline) throws ServiceException ;

	 void updateReferences(IData pipeline);
	
	 void copyConnector(IData pipeline);
	
}
