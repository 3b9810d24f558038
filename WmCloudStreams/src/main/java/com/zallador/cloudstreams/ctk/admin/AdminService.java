package com.zallador.cloudstreams.ctk.admin;

import com.zallador.cloudstreams.ctk.admin.api.ServiceProvider;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

public class AdminService{

	/**
	 * Creating this instance during class initialization is what sets adminServiceLoader, since
	 * the constructor assigns it. The static methods never read _instance, but without it the
	 * lookup would call iterator() on a null loader, and that NullPointerException is not caught
	 * there.
	 */
	static final AdminService _instance = new AdminService();
	/**
	 * Keep this without an initializer: static initializers run in textual order, so one here
	 * would run after the constructor above and overwrite the loader it set.
	 */
	private static ServiceLoader<ServiceProvider> adminServiceLoader;

	/**
	 * ServiceLoader.load(Class) uses the thread context class loader, so the providers visible
	 * here depend on the thread that runs this constructor.
	 */
	private AdminService(){
		adminServiceLoader = ServiceLoader.load(ServiceProvider.class);
	}
	
	/**
	 * Each call builds a new instance, which replaces the shared loader with a fresh one. Later
	 * lookups then rescan and instantiate providers again instead of reusing the cached ones.
	 */
	static AdminService getInstance(){ 
		return new AdminService();
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void install(IData idata) throws ServiceException{
		ServiceProvider adminServiceProviderImpl = getAdminServiceProviderImpl(idata);
		adminServiceProviderImpl.install(idata);
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void publish(IData idata) throws ServiceException{
		ServiceProvider adminServiceProviderImpl = getAdminServiceProviderImpl(idata);
		adminServiceProviderImpl.publish(idata);
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void upload(IData idata) throws ServiceException{
		ServiceProvider adminServiceProviderImpl = getAdminServiceProviderImpl(idata);
		adminServiceProviderImpl.upload(idata);
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void download(IData idata) throws ServiceException{
		ServiceProvider adminServiceProviderImpl = getAdminServiceProviderImpl(idata);
		adminServiceProviderImpl.download(idata);
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void deploy(IData idata) throws ServiceException{
		ServiceProvider adminServiceProviderImpl = getAdminServiceProviderImpl(idata);
		adminServiceProviderImpl.deploy(idata);
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void unDeploy(IData idata) throws ServiceException{
		ServiceProvider adminServiceProviderImpl = getAdminServiceProviderImpl(idata);
		adminServiceProviderImpl.unDeploy(idata);
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void exportProvider(IData idata) throws ServiceException{
		ServiceProvider adminServiceProviderImpl = getAdminServiceProviderImpl(idata);
		adminServiceProviderImpl.exportProvider(idata);
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void importProvider(IData idata) throws ServiceException{
		// The service is named importProvider but calls the provider method importArchive; keep
		// this pairing if either side is renamed.
		ServiceProvider adminServiceProviderImpl = getAdminServiceProviderImpl(idata);
		adminServiceProviderImpl.importArchive(idata);
	}

	/** 
	 * Delegate the TC webmethods to the corresponding ServiceProvider implementation.
	 * @param idata input pipeline signals the service choice and its input.
	 * @throws ServiceException when the delegated service throws an exception.
	 */
	public static final void inspectArchive(IData idata) throws ServiceException{
		ServiceProvider adminServiceProviderImpl = getAdminServiceProviderImpl(idata);
		adminServiceProviderImpl.inspectArchive(idata);
	}

	/**
	 * Walks through every registered provider, so all of them are instantiated, not just the one
	 * returned. Throws a ServiceException when none is registered.
	 */
	private static synchronized ServiceProvider getAdminServiceProviderImpl(IData idata) throws ServiceException{
		ServiceProvider adminServiceProviderImpl = null;
		try{
			// hasNext and next throw ServiceConfigurationError when a configuration file is
			// malformed or a listed class cannot be loaded or instantiated.
			Iterator<ServiceProvider> adminServiceProviders = adminServiceLoader.iterator();
			// the last provider found is used
			while (adminServiceProviders != null && adminServiceProviders.hasNext()) {
				// Discovery follows the order of the configuration files on the class path, so
				// that order decides which provider ends up last.
				adminServiceProviderImpl = adminServiceProviders.next();
			}
		}catch(ServiceConfigurationError serviceError){
			// Turns the unchecked error into the checked ServiceException the callers declare, so
			// a broken registration reaches the caller as a service failure.
			throw new ServiceException(serviceError);
		}
		if (adminServiceProviderImpl == null) {
			throw new ServiceException("No ServiceProvider implementation is registered");
		}
		return adminServiceProviderImpl;
	}
}
