package com.zallador.cloudstreams.config;

import com.zallador.cloudstreams.config.filters.IServiceFilter;
import com.zallador.cloudstreams.deployment.ServicePersistenceManager;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.PGService;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.axis2.context.ConfigurationContext;

/**
 * Class that represents the configuration of Cloud Streams.
 *
 * It provides access to the configuration information for services that have
 * been loaded into Cloud Streams.
 *
 */
public class CloudStreamsConfiguration extends PGConfiguration implements ICloudStreamsLogger {


	IConfigurationContextSupplier configContextSupplier;
	ServicePersistenceManager persistenceMgr;

	/**
     * Returns a list of PGService objects that are matched using the input filter.
     * The filter evaluates the name or data of each service in the current configuration to determine if it
     * should be included in the list. The implementation class of the filter contains the logic required to decide
     * if a service is included in the result set.
     * @param filter The filter to use for matching services.
     * @return A list of services matching the criteria.
     */
    public List<PGService> apply(IServiceFilter filter) {

        // The result is never null: a missing service map or no accepted service both give an
        // empty list.
        List<PGService> matchingServices = new LinkedList<PGService>();

        Map<String, PGService> services = getServices();

        if (services != null) {
            for (String name : services.keySet()) {
                PGService service = services.get(name);
                // The filter must not be null; it sees each service exactly once, in the map's key
                // order.
                if ( filter.accept(service)) {
                    matchingServices.add(service);
                }
            }
        }

        return matchingServices;
    }

    protected File getServiceDir(PGService service)
    {
    	// The persistence manager must be set through setPersistenceManager before any disk
    	// operation, or this call throws a NullPointerException.
    	return persistenceMgr.getServiceDir(service);
    }

    protected ConfigurationContext getConfigurationContext()
    {
    	return configContextSupplier.getConfigurationContext();
    }


    protected void deleteFromDisk(PGService proxyService)
    {
        try {
        	persistenceMgr.deleteFromDisk(proxyService);
        } catch (IOException e) {
            // An I/O failure here is only logged with the service name and not rethrown, unlike
            // persistToDisk, so callers cannot tell whether the files were removed.
            deployLogger.error("0102.0018", proxyService.getName(), e);
        }
    }

    public void persistToDisk(PGService proxyService) throws IOException
    {
    	persistenceMgr.persistToDisk(proxyService);
    }

    /**
     * Backs up a failed service.
     * @param failedService descriptor for failed service
     * @throws IOException
     */
    public void backupFailedService(PGService failedService) throws IOException{
        persistenceMgr.backupFailedService(failedService);
    }

    /**
     * This overload declares no IOException, so the manager handles any write failure for raw VSD
     * XML.
     */
    public void backupFailedService(String targetPackage, String serviceName, String vsdXml) {
    	persistenceMgr.backupFailedService(targetPackage, serviceName, vsdXml);
    }



	public void setPersistenceManager(
			ServicePersistenceManager persistenceMgr) {
		this.persistenceMgr = persistenceMgr;
	}

	public void setConfigContextSupplier(
			IConfigurationContextSupplier configContextSupplier) {
		this.configContextSupplier = configContextSupplier;
	}
}
