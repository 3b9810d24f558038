package com.zallador.cloudstreams.ctk.dev;

import com.zallador.cloudstreams.ctk.dev.api.ServiceProvider;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Static entry points that each look up a ServiceProvider and pass it the caller's pipeline. Every
 * method returns void, so results reach the caller only through idata or a ServiceException.
 */
public class DeveloperService {
	
	/**
	 * Created during class initialization so that the constructor runs and sets devServiceLoader
	 * before any static method needs it. Without this field the lookup would call iterator() on a
	 * null loader, and that NullPointerException would not be turned into a ServiceException.
	 */
	static final DeveloperService _instance = new DeveloperService();
	
	/**
	 * Keep this without an initializer: one declared here would run after _instance's constructor
	 * and reset the loader to whatever it names.
	 */
	private static ServiceLoader<ServiceProvider> devServiceLoader;
	
	/**
	 * This constructor is private and runs only through _instance, so the loader is created once
	 * each time this class is loaded. ServiceLoader.load(Class) binds to the thread context class
	 * loader that is current at that moment.
	 */
	private DeveloperService(){
		devServiceLoader = ServiceLoader.load(ServiceProvider.class);
	}
	
	/**
	 * Returns the single instance, so every caller shares one loader and its cached providers.
	 */
	static DeveloperService getInstance(){
		return _instance;
		
	}
	
	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void connectionConfigurationGroups(IData idata) throws ServiceException {
		// Like every method below, this repeats the provider lookup on each call. After the first
		// full scan, the loader's cache hands back the same provider instance each time.
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		// With no registered provider, the call returns without touching idata. The caller gets
		// its pipeline back unchanged and no error is raised; every method below behaves the same
		// way.
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.connectionConfigurationGroups(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void authenticationGroups(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.authenticationGroups(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void getSupportedApiLevels(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.getSupportedApiLevels(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void getSystemParameters(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.getSystemParameters(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void systemProperties(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.systemProperties(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void parameterStyles(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.parameterStyles(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void contentTypes(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.contentTypes(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void abstractObjects(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.abstractObjects(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void mappingGroups(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.mappingGroups(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void lookupsForSpec(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.lookupsForSpec(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void abstractObjectDefintion(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			// The service is named abstractObjectDefintion but calls
			// extractAbstractObjectDefintion on the provider; keep this pairing if either side is
			// renamed.
			devServiceProviderImpl.extractAbstractObjectDefintion(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void createLookupServices(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.createLookupServices(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void createConnectorFromSwagger(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.createConnectorFromSwagger(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void diffConnectorFromSwagger(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.diffConnectorFromSwagger(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void updateConnectorFromSwagger(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.updateConnectorFromSwagger(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void createConnectorFromWSDL(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.createConnectorFromWSDL(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void importReferences(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.importReferences(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void refactor(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.refactor(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void updateReferences(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.updateReferences(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void copyConnector(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.copyConnector(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void createProvider(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.createProvider(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void listProviders(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.listProviders(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void removeProvider(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.removeProvider(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void retrieveProvider(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.retrieveProvider(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void updateProvider(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.updateProvider(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void createConnector(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.createConnector(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void listConnectors(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.listConnectors(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void updateConnector(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.updateConnector(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void removeConnector(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.removeConnector(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void retrieveConnector(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.retrieveConnector(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void describeConnector(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.describeConnector(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void createConnection(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.createConnection(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void updateConnection(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.updateConnection(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void removeConnection(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.removeConnection(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void retrieveConnection(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.retrieveConnection(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void listConnections(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.listConnections(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void createConnectionResource(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.createConnectionResource(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void listConnectionResources(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.listConnectionResources(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void removeConnectionResource(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.removeConnectionResource(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void retrieveConnectionResource(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.retrieveConnectionResource(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void updateConnectionResource(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.updateConnectionResource(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void createConnectionOperation(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.createConnectionOperation(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void listConnectionOperations(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.listConnectionOperations(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void removeConnectionOperation(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.removeConnectionOperation(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void retrieveConnectionOperation(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.retrieveConnectionOperation(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void updateConnectionOperation(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.updateConnectionOperation(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void createService(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.createService(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void listServices(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.listServices(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void removeService(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.removeService(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void retrieveService(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.retrieveService(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void updateService(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.updateService(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void createResource(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.createResource(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void listResources(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.listResources(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void removeResource(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.removeResource(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void retrieveResource(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.retrieveResource(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void updateResource(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.updateResource(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void createOperation(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.createOperation(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void listOperations(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.listOperations(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void removeOperation(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.removeOperation(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void retrieveOperation(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.retrieveOperation(idata);
		}
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void updateOperation(IData idata) throws ServiceException {
		ServiceProvider devServiceProviderImpl = getDevServiceProviderImpl(idata);
		if(devServiceProviderImpl!=null){
			devServiceProviderImpl.updateOperation(idata);
		}
	}

	/**
	 * Returns null when no provider is registered, and every caller above checks for that. Walking
	 * to the end instantiates every registered provider, not just the one returned.
	 */
	private static synchronized ServiceProvider getDevServiceProviderImpl(IData idata) throws ServiceException{
		ServiceProvider devServiceProviderImpl = null;
		try{
			// ServiceLoader caches the providers it has instantiated. After the first full walk,
			// this yields those same instances and does not see providers added later unless the
			// loader is reloaded or replaced.
			Iterator<ServiceProvider> devServiceProviders = devServiceLoader.iterator();
			// the last provider found is used
			while (devServiceProviders != null && devServiceProviders.hasNext()) {
				// Discovery follows the order of the configuration files on the class path, so
				// that order decides which provider ends up last.
				devServiceProviderImpl = devServiceProviders.next();
			}
		}catch(ServiceConfigurationError serviceError){
			// Turns the unchecked error from hasNext or next into the checked ServiceException the
			// callers declare. A malformed configuration file, or a listed class that cannot be
			// loaded or instantiated, then surfaces as a service failure.
			throw new ServiceException(serviceError);
		}
		return devServiceProviderImpl;
	}
}
