/*
 * Builds the IData pipeline outputs behind a services UI. It produces per-package lists of
 * connector virtual services with their collection keys, per-package lists of virtual services
 * with WSDL URL and operations, and the VSD or WSDL text of one named service. The configuration,
 * the collection-key registry and the custom-package registry are fetched by bean name from
 * ConfigUtil on every call, through protected methods that a subclass can replace. Service lists
 * come from applying composite AND filters to the CloudStreams configuration. Each public method
 * reads and writes only the pipeline it is given and keeps no state between calls.
 */
package com.zallador.cloudstreams.ui;

import com.zallador.cloudstreams.Constants;
import com.zallador.cloudstreams.config.CloudStreamsConfiguration;
import com.zallador.cloudstreams.config.filters.CompositeFilter;
import com.zallador.cloudstreams.config.filters.ConnectorVirtualServiceFilter;
import com.zallador.cloudstreams.config.filters.IServiceFilter;
import com.zallador.cloudstreams.config.filters.PackageNameServiceFilter;
import com.zallador.cloudstreams.config.filters.VirtualServiceFilter;
import com.zallador.cloudstreams.deployment.collectionkeys.CollectionKeyDetails;
import com.zallador.cloudstreams.deployment.collectionkeys.CollectionKeys;
import com.zallador.cloudstreams.deployment.collectionkeys.CollectionKeysRegistry;
import com.zallador.cloudstreams.lifecycle.CustomPackagesRegistry;
import com.zallador.pg.config.PGService;
import com.zallador.pg.ui.ServicesRetriever;
import com.zallador.pg.ui.ServicesUtil;
import com.zallador.pg.util.ConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class ServicesConfig
{

    /**
     * The constants are the pipeline field names read and written below, so changing a value
     * changes what callers must send or read.
     */
    public static final String PACKAGE_NAME = "packageName";

    public static final String CONNECTOR_SERVICES = "connectorServices";

    public static final String PACKAGES_WITH_CONNECTOR_SERVICES = "packagesWithConnectorServices";

    public static final String PACKAGES_WITH_VIRTUAL_SERVICES = "packagesWithVirtualServices";

    public static final String VIRTUAL_SERVICE_NAME = "virtualServiceName";

    public static final String KEY = "key";

    public static final String CONNECTOR_SERVICE_NAME = "connectorServiceName";

    public static final String KEYS = "keys";

    public static final String SERVICE_NAME = "serviceName";

    public static final String VSD = "vsd";

    public static final String WSDL = "wsdl";

    public static final String NAME = "name";

    public static final String WSDL_URL = "wsdlUrl";

    public static final String OPERATIONS = "operations";

    public static final String SERVICES = "services";

    /**
     * Add packages and their corresponding Connector Services to the pipeline
     * 
     */
    public void getConnectorServices(IData pipeline) throws Exception
    {
        // A LinkedHashSet keeps the custom packages in registry order and drops duplicates, so the
        // default package is listed once even if it is also a custom one; e.g. custom [A, B] gives
        // [A, B, default].
        Collection<String> pkgs = new LinkedHashSet<String>();
        // fetch all custom packages + the default cloudstreams package
        pkgs.addAll(getCustomPackages());
        pkgs.add(Constants.IS_PACKAGE_NAME);

        // The array is sized from the set, so the loop fills every slot and each package gets an
        // entry even when it has no connector services.
        IData[] pkgsData = new IData[pkgs.size()];
        int x = 0;
        for (String pkgName : pkgs)
        {
            IData pkgData = IDataFactory.create();
            pkgsData[x++] = pkgData;
            IDataUtil.put(pkgData.getCursor(), PACKAGE_NAME, pkgName);

            Collection<String> connVirtualSvcs = getConnectorVirtualServices(pkgName);

            // Null means the configuration's apply returned no list, and the package entry then
            // carries only its name with no connectorServices field. With no configuration bean at
            // all an empty list comes back and an empty array is stored.
            if (connVirtualSvcs != null)
            {
                IData[] servicesData = new IData[connVirtualSvcs.size()];
                IDataUtil.put(pkgData.getCursor(), CONNECTOR_SERVICES, servicesData);
                int i = 0;
                for (String connVS : connVirtualSvcs)
                {
                    // Services without registered collection keys get an empty list, so their
                    // entry still has a keys field holding an empty array.
                    CollectionKeys keys = getCollectionKeysForService(connVS);
                    IData svcData = getServiceData(connVS, keys != null ? keys.getCollectionKeys()
                            : Collections.<CollectionKeyDetails> emptyList());
                    servicesData[i++] = svcData;
                }

            }

        }

        // The result is written to the pipeline only after every package has been processed.
        IDataUtil.put(pipeline.getCursor(), PACKAGES_WITH_CONNECTOR_SERVICES, pkgsData);

    }

    /**
     * Looks the service up in the registry bean; a null result means the service has no collection
     * keys.
     */
    protected CollectionKeys getCollectionKeysForService(String connVS)
    {
        CollectionKeysRegistry collKeysReg = getCollectionKeysRegistry();
        return collKeysReg.getCollectionKeysForService(connVS);

    }

    protected CollectionKeysRegistry getCollectionKeysRegistry()
    {
        return (CollectionKeysRegistry) ConfigUtil.getInstance().getBean("collectionKeysRegistry");
    }

    /**
     * Returns the names of services in the package that pass the connector virtual service filter.
     * It returns an empty list when no configuration bean exists, but null when the
     * configuration's apply returns null, and getConnectorServices treats these two cases
     * differently.
     */
    protected Collection<String> getConnectorVirtualServices(String pkgName)
    {
        Collection<String> services = null;
        CloudStreamsConfiguration cfg = getCloudStreamsConfig();
        if (cfg != null)
        {
            // AND means a service must pass both the connector filter and the package filter to be
            // listed.
            IServiceFilter csFilters = new CompositeFilter(CompositeFilter.Op.AND, new IServiceFilter[] {
                    new ConnectorVirtualServiceFilter(), new PackageNameServiceFilter(pkgName) });
            List<PGService> pgServices = cfg.apply(csFilters);

            if (pgServices != null)
            {
                services = new ArrayList<String>();
                for (PGService pgs : pgServices)
                {
                    services.add(pgs.getName());
                }

            }
        }
        else
        {
            services = Collections.<String> emptyList();
        }

        return services;
    }

    protected Collection<String> getCustomPackages()
    {
        CustomPackagesRegistry customPkgReg = (CustomPackagesRegistry) ConfigUtil.getInstance().getBean("customPackagesRegistry");
        // A missing registry bean yields an empty list; getConnectorServices then lists only the
        // default package, and getVirtualServices writes an empty array.
        return customPkgReg != null ? customPkgReg.getPackages() : Collections.<String> emptyList();
    }

    /**
     * Builds one entry holding the virtual service name. When details is not null it adds a keys
     * array that pairs each collection key with its connector service name, in the collection's
     * iteration order.
     */
    private IData getServiceData(String name, Collection<CollectionKeyDetails> details)
    {
        IData id = IDataFactory.create();
        IDataUtil.put(id.getCursor(), VIRTUAL_SERVICE_NAME, name);

        if (details != null)
        {
            IData[] keys = new IData[details.size()];
            int i = 0;
            for (CollectionKeyDetails detail : details)
            {
                String collKey = detail.getCollectionKey(), connSvc = detail
                        .getConnectorServiceName();
                IData keyData = IDataFactory.create();
                IDataUtil.put(keyData.getCursor(), KEY, collKey);
                IDataUtil.put(keyData.getCursor(), CONNECTOR_SERVICE_NAME, connSvc);
                keys[i++] = keyData;
            }
            IDataUtil.put(id.getCursor(), KEYS, keys);
        }
        return id;
    }

    /** gets the virtual services of the custom packages */
    public void getVirtualServices(IData pipeline)
    {
        CloudStreamsConfiguration cfg = getCloudStreamsConfig();
        if (cfg != null)
        {
            Collection<String> allPkgs = getCustomPackages();
            if (allPkgs != null)
            {
                IData[] pkgsData = new IData[allPkgs.size()];
                int x = 0;
                for (String pkgName : allPkgs)
                {
                    IData pkgData = IDataFactory.create();
                    pkgsData[x++] = pkgData;
                    IDataUtil.put(pkgData.getCursor(), PACKAGE_NAME, pkgName);

                    IServiceFilter vsFilterByPackage = new CompositeFilter(CompositeFilter.Op.AND, new IServiceFilter[] {
                            new PackageNameServiceFilter(pkgName), new VirtualServiceFilter() });
                    List<PGService> pkgVS = cfg.apply(vsFilterByPackage);
                    // When apply returns null the package entry carries only its name, without a
                    // services field.
                    if (pkgVS != null)
                    {
                        IData[] sInfos = new IData[pkgVS.size()];
                        int i = 0;
                        for (PGService service : pkgVS)
                        {
                            IData svcData = IDataFactory.create();
                            IDataCursor cursor = svcData.getCursor();

                            IDataUtil.put(cursor, NAME, service.getName());
                            // The WSDL URL is derived from the service's Axis service, while the
                            // operations are read from the service itself.
                            String wsdlUrl = ServicesUtil.getServiceWsdlUrl(service
                                    .getAxisService());
                            IDataUtil.put(cursor, WSDL_URL, wsdlUrl);
                            IDataUtil.put(cursor, OPERATIONS, ServicesUtil.getOperations(service));
                            sInfos[i++] = svcData;
                        }
                        IDataUtil.put(pkgData.getCursor(), SERVICES, sInfos);
                    }
                }

                IDataUtil.put(pipeline.getCursor(), PACKAGES_WITH_VIRTUAL_SERVICES, pkgsData);
            }
        }

    }

    /**
     * The bean is fetched on every call, so a configuration registered later is picked up; callers
     * must handle a null result.
     */
    private CloudStreamsConfiguration getCloudStreamsConfig()
    {
        return (CloudStreamsConfiguration) ConfigUtil.getInstance().getBean("pgconfiguration");
    }

    /** returns the VSD of a given service */
    public void getVSD(IData pipeline)
    {
        IDataCursor cur = pipeline.getCursor();
        // first moves the cursor onto serviceName, so the VSD is inserted directly after it;
        // without serviceName the pipeline is left unchanged.
        boolean isNamePresent = cur.first(SERVICE_NAME);
        if (isNamePresent)
        {
            String svcName = (String) cur.getValue();
            String vsd = ServicesRetriever.get().getVSD(svcName);
            cur.insertAfter(VSD, vsd);
        }
    }

    /** returns the WSDL of a given service */
    public void getWSDL(IData pipeline)
    {
        IDataCursor cur = pipeline.getCursor();
        // Same lookup as getVSD, but the WSDL text is inserted after serviceName.
        boolean isNamePresent = cur.first(SERVICE_NAME);
        if (isNamePresent)
        {
            String svcName = (String) cur.getValue();
            String wsdl = ServicesRetriever.get().getWSDL(svcName);
            cur.insertAfter(WSDL, wsdl);
        }

    }
}
