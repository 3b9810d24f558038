package com.zallador.cloudstreams.plm;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.InteractionTypeFilter;
import com.zallador.cloudstreams.metadata.handler.ServiceTypeFilter;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.plm.provider.CloudStreamsTenantProviderImpl;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Facade for registered providers.
 */
public class CloudStreamsProviderManager {

    /**
     * Holds the single instance; it stays null until the first getInstance() call that succeeds.
     */
    private static CloudStreamsProviderManager instance = null;

    private final ProviderRegistry registry;

    private CloudStreamsProviderManager() throws CloudStreamsConnectorException {
        super();
        // ProviderRegistry.create() may throw. That is why the constructor declares
        // CloudStreamsConnectorException and getInstance() can return null.
        registry = ProviderRegistry.create();
    }

    /**
     * @return The unique instance of this class
     */
    public static synchronized CloudStreamsProviderManager getInstance() {

        // The method is synchronized, so only one thread can build the instance. If construction
        // fails, instance stays null, the error is logged, and null is returned; the next call
        // tries again.
        if (instance == null) {
            try {
                instance = new CloudStreamsProviderManager();
            } catch (CloudStreamsConnectorException e) {
                ICloudStreamsLogger.connectorLogger.error("0501.0227", new Object[] { e.getMessage() }, e);
                return null;
            }
        }
        return instance;
    }

    /**
     * Register a provider.
     *
     * @param provider
     *            provider skeleton to register
     * @return true if NO error has occurred
     */
    public synchronized boolean register(CloudStreamsProvider provider) throws CloudStreamsConnectorException {
        try {
            // register
            registry.put(provider.getProviderName(), provider);

            ICloudStreamsLogger.connectorLogger.info("0501.0217", new Object[] { provider.getProviderName() });
            return true;

        } catch (Throwable e) {
            String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0231", new Object[] { "registering", provider.getProviderName(), e.getMessage() }).getMessage();
            throw new CloudStreamsConnectorException(msg, e);
        }

    }

    /**
     * Unregister a provider from its name.
     *
     * @param providerName
     * @return true if NO error has occurred
     */
    public synchronized boolean unregister(String providerName) {
        boolean retVal = false;

        try {
            // Unlike register(), failures here are only logged. The caller sees false and no
            // exception is raised.
            registry.remove(providerName);
            ICloudStreamsLogger.connectorLogger.info("0501.0216", new Object[] { providerName });
            retVal = true;
        } catch (Throwable e) {
            ICloudStreamsLogger.connectorLogger.error("0501.0231", new Object[] { "unregistering", providerName, e.getMessage() }, e);
        }
        return retVal;
    }

    /**
     * Returns the Connector Provider list
     * 
     * @return a collection of all registered providers
     */
    public Collection<CloudStreamsProvider> listProviders() {
        return registry.values();
    }

    /**
     * A provider can be retrieve from its name.
     *
     * @param providerName
     * @return providerSkeleton retrieve from its name
     */
    public CloudStreamsProvider getProvider(String providerName) {
        return registry.get(providerName);
    }

    /**
     * @return the number of registered providers.
     */
    public int size() {
        return registry.size();
    }

    /**
     * Returns the Connector group list
     *
     * @return Collection<String> the group list
     * @throws CloudStreamsConnectorException
     */
    public Collection<String> listGroups() throws CloudStreamsConnectorException {
        // A TreeSet keeps the group names sorted and removes duplicates when several connectors
        // share a group. The list comes from the synchronized listConnectors(), so it covers every
        // provider.
        Collection<String> groups = new TreeSet<String>();
        for (ConnectorInfo connectorInfo : listConnectors()) {
            groups.add(connectorInfo.getGroupName());
        }
        return groups;
    }

    /**
     * @param groupName
     * @return the connectors in a group
     * @throws CloudStreamsConnectorException
     */
    public synchronized Collection<ConnectorInfo> listConnectorsByGroup(String groupName) throws CloudStreamsConnectorException {
        // A TreeSet here needs ConnectorInfo to be Comparable. It also drops connectors that
        // compare as equal, so a connector reported by two providers appears once.
        Collection<ConnectorInfo> registeredConnectors = new TreeSet<ConnectorInfo>();

        Iterator<CloudStreamsProvider> ite = registry.values().iterator();
        CloudStreamsProvider provider = null;
        while (ite.hasNext() == true) {
            provider = ite.next();
            Collection<ConnectorInfo> providerConnectors = provider.getInstalledConnectors(groupName);
            registeredConnectors.addAll(providerConnectors);
        }

        // The wrapper is read-only, so callers cannot change the collected set.
        return Collections.unmodifiableCollection(registeredConnectors);
    }

    /**
     * @param providerName
     * @return the Connector list for a provider.
     * @throws CloudStreamsConnectorException
     */
    public Collection<ConnectorInfo> listConnectors(String providerName) throws CloudStreamsConnectorException {

        Collection<ConnectorInfo> registeredConnectors;

        // A null provider name means "all providers", not an error.
        if (providerName == null) {
            ICloudStreamsLogger.connectorLogger.debug("0501.0223", providerName);
            return listConnectors();
        } else {
            CloudStreamsProvider provider = registry.get(providerName);
            if (provider != null) {
                ICloudStreamsLogger.connectorLogger.debug("0501.0222", providerName);
                registeredConnectors = provider.getInstalledConnectors();
            } else {
                // providerSkeleton not found
                return Collections.emptyList();
            }
        }

        return registeredConnectors;
    }

    /**
     * @param providerName
     * @param project
     * @return the Connector list for a provider
     * @throws CloudStreamsConnectorException
     */
    public Collection<ConnectorInfo> listConnectors(String providerName, String project) throws CloudStreamsConnectorException {
        Collection<ConnectorInfo> registeredConnectors;

        if (providerName == null) {
            ICloudStreamsLogger.connectorLogger.debug("0501.0223", providerName);
            return listConnectors();
        } else {
            CloudStreamsProvider provider = registry.get(providerName);
            if (provider != null) {
                ICloudStreamsLogger.connectorLogger.debug("0501.0222", providerName);
                // The following if-else makes a difference between single tenant and multi tenant
                if (provider instanceof CloudStreamsTenantProviderImpl) {
                    registeredConnectors = ((CloudStreamsTenantProviderImpl) provider).getInstalledConnectorsInProject(project);
                } else {
                    registeredConnectors = provider.getInstalledConnectors();
                }
            } else {
                // providerSkeleton not found
                return Collections.emptyList();
            }
        }

        return registeredConnectors;
    }

    /**
     * @return the Connector list
     * @throws CloudStreamsConnectorException
     */
    public synchronized Collection<ConnectorInfo> listConnectors() throws CloudStreamsConnectorException {
        // An ArrayList keeps registry iteration order and keeps duplicates. Compare
        // listConnectorsByGroup, which sorts and removes duplicates.
        Collection<ConnectorInfo> registeredConnectors = new ArrayList<ConnectorInfo>();
        ICloudStreamsLogger.connectorLogger.debug("0501.0233");

        Iterator<CloudStreamsProvider> ite = registry.values().iterator();
        CloudStreamsProvider provider = null;
        while (ite.hasNext() == true) {
            provider = ite.next();
            Collection<ConnectorInfo> providerConnectors = provider.getInstalledConnectors();
            registeredConnectors.addAll(providerConnectors);
        }

        ICloudStreamsLogger.connectorLogger.debug("0501.0234", registeredConnectors.size());

        return Collections.unmodifiableCollection(registeredConnectors);
    }

    /**
     * Retrieve a connector metadata
     *
     * @param providerName
     *            name of the corresponding provider
     * @param connectorID
     *            connector ID
     * @return Connector info, or null if not found
     * @throws CloudStreamsConnectorException
     */
    public ConnectorInfo getConnectorInfo(String providerName, String connectorID) throws CloudStreamsConnectorException {

        ConnectorInfo connectorInfo = null;
        // Both IDs are required. A missing provider or connector is not an error here: it is
        // logged as a warning and null is returned.
        if ((connectorID == null) || (providerName == null)) {
            String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0200").getMessage(InvokeState.getCurrentLocale());
            throw new CloudStreamsConnectorException(msg);
        } else {
            CloudStreamsProvider provider = registry.get(providerName);
            if (provider != null) {
                connectorInfo = provider.getConnectorInfo(connectorID);
                if (connectorInfo == null) {
                    ICloudStreamsLogger.connectorLogger.warn("0501.0219", new Object[] { connectorID });
                }
            } else {
                ICloudStreamsLogger.connectorLogger.warn("0501.0218", new Object[] { providerName });
            }

        }
        return connectorInfo;
    }

    /**
     * Retrieve a Connector meta model
     *
     * @param providerName
     *            name of the corresponding provider
     * @param connectorID
     *            connector ID
     * @return Connector Meta model
     * @throws CloudStreamsConnectorException
     */
    public CloudStreamsConnectorType getConnectorModel(String providerName, String connectorID) throws CloudStreamsConnectorException {

        if ((providerName == null) || (connectorID == null)) {
            String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0200").getMessage(InvokeState.getCurrentLocale());
            throw new CloudStreamsConnectorException(msg);
        }

        CloudStreamsProvider provider = registry.get(providerName);
        // An unknown provider throws here, whereas getConnectorInfo returns null for the same
        // case.
        if (provider != null) {
            return provider.getConnectorModel(connectorID);
        } else {
            String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0218", new Object[] { providerName }).getMessage(InvokeState.getCurrentLocale());
            throw new CloudStreamsConnectorException(msg);
        }

    }

    /**
     * Retrieve a Connector meta model
     *
     * @param connectorInfo
     * @return Connector Meta model
     * @throws CloudStreamsConnectorException
     */

    public CloudStreamsConnectorType getConnectorModel(ConnectorInfo connectorInfo) throws CloudStreamsConnectorException {

        if (connectorInfo == null) {
            // Unchecked, unlike the checked exception the other lookups throw for missing
            // arguments.
            throw new IllegalArgumentException();
        }

        // The connector's provider package is used as the registry key, so it must match the name
        // the provider was registered under.
        return getConnectorModel(connectorInfo.getProviderPackage(), connectorInfo.getKey());
    }

    /**
     * Returns the list of services (operations) for a connector
     * 
     * @param providerName
     * @param connectorID
     * @throws CloudStreamsConnectorException
     */
    public IData[] getServicesInfo(String providerName, String connectorID) throws CloudStreamsConnectorException {

        CloudStreamsProvider provider;
        // With no provider name, the first registered provider that contains connectorID is used.
        // If none contains it, the method returns null.
        if (providerName == null) {
            // It allows to use this method without specifying the provider name
            provider = getProviderFromConnectorID(connectorID);
        } else {
            provider = registry.get(providerName);
        }

        if (provider != null) {
            ServiceTypeFilter serviceFilter = new ServiceTypeFilter();
            // The extension service set is null when no extension handler is deployed, the handler
            // fails, or it returns no services node. It is an empty set when the node exists but
            // holds no named services.
            serviceFilter.setServicesExposedByConnectorExt(getConnectorExtServices(connectorID));
            return provider.getServicesInfo(connectorID, serviceFilter);
        }
        return null;
    }

    /**
     * Returns the service names exposed by the connector extension handler
     * 
     * @param connectorID
     * @return service names from the extension handler, or null if none
     */
    private Collection<String> getConnectorExtServices(String connectorID) {

        Collection<String> supportedServices = null;

        // The handler service is optional. If it is not in the namespace, no extension filtering
        // takes place.
        final BaseService getConnectorHandlerService = (BaseService) Namespace.getService(NSName.create("wm.cloudstreams.service.ext.handler:getConnectorHandler"));
        if (getConnectorHandlerService != null) {
            IData input = IDataFactory.create();
            ValuesEmulator.put(input, "connectorID", connectorID);
            try {
                IData output = Service.doInvoke(getConnectorHandlerService.getNSName(), input);
                // Expects the handler output to hold an IData array at connectorHandler/services.
                // Entries without a name are skipped.
                final IData[] services = (IData[]) IDataWmPathProcessor.getNode(output, "connectorHandler/services");
                if (services != null) {
                    supportedServices = new HashSet<String>();
                    for (final IData service : services) {
                        String name = ValuesEmulator.getString(service, "name");
                        if (name != null) {
                            supportedServices.add(name);
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure of the handler, including a wrong node type, is only logged. The
                // connector's services are then returned without extension filtering.
                ICloudStreamsLogger.connectorLogger.warn("0501.0277", new Object[] { connectorID, e.getLocalizedMessage() }, e);
            }
        }
        return supportedServices;
    }

    /**
     * Retrieve the interactions of a service, filtered by the connector extension if one is present
     * 
     * @param providerName
     * @param connectorID
     * @param serviceName
     * @param interactionTypeFilter
     * @return Metadata as a IData node
     * @throws CloudStreamsConnectorException
     */
    public IData getServiceInteractions(String providerName, String connectorID, String serviceName, InteractionTypeFilter interactionTypeFilter) throws CloudStreamsConnectorException {
        CloudStreamsProvider provider;
        if (providerName == null) {
            // It allows to use this method without specifying the provider name
            provider = getProviderFromConnectorID(connectorID);
        } else {
            provider = registry.get(providerName);
        }

        if (provider != null) {
            // Hidden interactions are always excluded, whatever the caller set on the filter. This
            // is set before the extension settings are applied.
            interactionTypeFilter.setIncludeHidden(false);
            try {
                IData connectorExtensionMetadata = getConnectorExtMetadata(connectorID);
                if (connectorExtensionMetadata != null) {
                    configureInteractionFilterForExt(connectorID, serviceName, interactionTypeFilter, connectorExtensionMetadata);
                }
            } catch (Exception e) {
                ICloudStreamsLogger.connectorLogger.warn("0501.0264", new Object[] { connectorID, serviceName, e.getLocalizedMessage() }, e);
            }

            return provider.getServiceInteractions(connectorID, serviceName, interactionTypeFilter);
        }
        return null;
    }

    private void configureInteractionFilterForExt(String connectorID, String serviceName, InteractionTypeFilter interactionTypeFilter, IData connectorExtensionMetadata) {
        // Sets the extension's interaction list first. Supporting interactions are only added when
        // the extension asks for the connector's own interactions to be included.
        interactionTypeFilter.setInteractionsExposedByConnectorExt(getConnectorExtInteractions(serviceName, connectorExtensionMetadata));
        boolean includeConnectorInteractionsForExt = getIncludeConnectorInteractionsForExt(connectorExtensionMetadata);
        interactionTypeFilter.setIncludeConnectorInteractionsForExt(includeConnectorInteractionsForExt);
        if (includeConnectorInteractionsForExt) {
            ICloudStreamsLogger.connectorLogger.debug("0501.0299", new Object[] { connectorID });
            interactionTypeFilter.setSupportingInteractionsForExt(getConnectorExtSupportingInteractions(serviceName, connectorExtensionMetadata));
        }
    }

    /**
     * Returns null when no extension service has the given name. When the first matching service
     * is found, it returns a set, possibly empty, and later services with the same name are
     * ignored.
     */
    private Collection<String> getConnectorExtSupportingInteractions(String serviceName, IData connectorExtMetadata) {
        Collection<String> supportingInteractions = null;
        final IData[] services = (IData[]) IDataWmPathProcessor.getNode(connectorExtMetadata, "connectorHandler/services");
        if (services != null) {
            for (final IData service : services) {
                String name = ValuesEmulator.getString(service, "name");
                if (name != null && name.equals(serviceName)) {
                    supportingInteractions = new HashSet<String>();
                    IData[] interactions = (IData[]) IDataWmPathProcessor.getNode(service, "interactions");
                    if (interactions != null && interactions.length > 0) {
                        for (final IData interactionData : interactions) {
                            String[] supportingServicesArray = ValuesEmulator.getStringArray(interactionData, "supportingServices");
                            if (supportingServicesArray != null && supportingServicesArray.length > 0) {
                                for (String supportingService : supportingServicesArray) {
                                    // Only entries containing ':' count, and the part after the
                                    // first colon is kept. For example, "folder.sub:getItems" adds
                                    // "getItems". Blank entries and entries without a colon are
                                    // skipped.
                                    if (supportingService != null && supportingService.trim().isEmpty() == false && supportingService.indexOf(":") != -1) {
                                        supportingInteractions.add(supportingService.substring(supportingService.indexOf(":") + 1));
                                    }

                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
        return supportingInteractions;
    }

    private boolean getIncludeConnectorInteractionsForExt(IData connectorExtMetadata) {
        // it will default to false if nothing is returned
        Object includeConnectorInteractionsNode = IDataWmPathProcessor.getNode(connectorExtMetadata, "connectorHandler/includeConnectorInteractions");
        // A missing node means false. A present node must be a Boolean: any other type raises a
        // ClassCastException, which getServiceInteractions logs as a warning.
        return includeConnectorInteractionsNode != null && (Boolean) includeConnectorInteractionsNode;
    }

    /**
     * Returns null when the handler service is not deployed. Errors from the invocation reach the
     * caller.
     */
    private IData getConnectorExtMetadata(String connectorID) throws Exception {
        IData connectorExtMetadata = null;
        // This uses the same handler service as getConnectorExtServices. Here the full output is
        // returned so that several nodes can be read from it.
        final BaseService getConnectorHandlerService = (BaseService) Namespace.getService(NSName.create("wm.cloudstreams.service.ext.handler:getConnectorHandler"));
        if (getConnectorHandlerService != null) {
            IData input = IDataFactory.create();
            ValuesEmulator.put(input, "connectorID", connectorID);
            connectorExtMetadata = Service.doInvoke(getConnectorHandlerService.getNSName(), input);
        }
        return connectorExtMetadata;
    }

    /**
     * Returns the operations (interactions) of a service exposed by the connector extension handler
     * 
     * @param serviceName
     * @param connectorExtMetadata
     * @return interaction endpoint names
     */
    private Collection<String> getConnectorExtInteractions(String serviceName, IData connectorExtMetadata) {
        // Null means the extension does not define this service. An empty set means it defines the
        // service with no interactions.
        HashSet<String> supportedInteractions = null;
        final IData[] services = (IData[]) IDataWmPathProcessor.getNode(connectorExtMetadata, "connectorHandler/services");
        if (services != null) {
            for (final IData service : services) {
                String name = ValuesEmulator.getString(service, "name");
                if (name != null && name.equals(serviceName)) {
                    supportedInteractions = new HashSet<String>();
                    IData[] interactions = (IData[]) IDataWmPathProcessor.getNode(service, "interactions");
                    if (interactions != null) {
                        for (final IData iData : interactions) {
                            // The operationName value of each interaction is added as is, without
                            // a null check.
                            supportedInteractions.add((ValuesEmulator.getString(iData, "operationName")));
                        }
                    }
                    break;
                }
            }
        }
        return supportedInteractions;
    }

    /**
     * Enable a connector from a given name.
     *
     * @param providerName
     *            name of the corresponding provider
     * @param connectorID
     *            Connector ID
     * @return true if NO error has occurred.
     * @throws CloudStreamsConnectorException
     */
    public synchronized boolean enableConnector(String providerName, String connectorID) throws CloudStreamsConnectorException {
        boolean retVal = false;

        ICloudStreamsLogger.connectorLogger.debug("0501.0243", connectorID);

        CloudStreamsProvider provider = null;
        try {
            // There is no null check on the arguments. An unknown provider returns false without
            // an exception, and exceptions from the provider are wrapped with the connector and
            // provider names.
            provider = registry.get(providerName);
            if (provider != null) {
                return provider.enableConnector(connectorID);
            }
        } catch (Exception e) {
            String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0204", new Object[] { connectorID, e.getMessage(), providerName }).getMessage(InvokeState.getCurrentLocale());
            throw new CloudStreamsConnectorException(msg, e);
        }

        // Reached only when the provider was not found. The provider's own result is returned
        // directly above.
        ICloudStreamsLogger.connectorLogger.debug("0501.0205", connectorID);

        return retVal;
    }

    /**
     * Disable a connector from a given name.
     *
     * @param providerName
     *            name of the corresponding provider
     * @param connectorID
     *            Connector ID
     * @return true if NO error has occurred.
     * @throws CloudStreamsConnectorException
     */
    public synchronized boolean disableConnector(String providerName, String connectorID) throws CloudStreamsConnectorException {
        boolean retVal = false;

        // Unlike enableConnector, both names are required here.
        if ((connectorID == null) || (providerName == null)) {
            String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0200").getMessage(InvokeState.getCurrentLocale());
            throw new CloudStreamsConnectorException(msg);
        }

        ICloudStreamsLogger.connectorLogger.debug("0501.0244", connectorID);

        try {
            CloudStreamsProvider provider = registry.get(providerName);
            if (provider != null) {
                // An unknown provider falls through and returns false rather than throwing.
                return provider.disableConnector(connectorID);
            }
        } catch (Exception e) {
            String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0201", new Object[] { connectorID, e.getMessage() }).getMessage(InvokeState.getCurrentLocale());
            throw new CloudStreamsConnectorException(msg, e);
        }

        ICloudStreamsLogger.connectorLogger.debug("0501.0203", connectorID);

        return retVal;
    }

    /**
     * Delete a connector from a given name.
     *
     * @param providerName
     *            name of the corresponding provider
     * @param connectorID
     *            Connector ID
     * @param cleanAll
     * @return true if NO error has occurred.
     * @throws CloudStreamsConnectorException
     */
    public synchronized boolean deleteConnector(String providerName, String connectorID, boolean cleanAll) throws CloudStreamsConnectorException {
        boolean retVal = false;

        if ((connectorID == null) || (providerName == null)) {
            String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0200").getMessage(InvokeState.getCurrentLocale());
            throw new CloudStreamsConnectorException(msg);
        }

        // An unknown provider throws. An unknown connector on a known provider returns false.
        CloudStreamsProvider provider = registry.get(providerName);
        if (provider == null) {
            String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0218", new Object[] { providerName }).getMessage(InvokeState.getCurrentLocale());
            throw new CloudStreamsConnectorException(msg);
        } else {
            try {

                ConnectorInfo connectorInfo = provider.getConnectorInfo(connectorID);
                if (connectorInfo != null) {
                    ICloudStreamsLogger.connectorLogger.debug("0501.0225", connectorID);
                    // The provider deletes the connector before its directory is removed. If the
                    // directory removal fails, the exception is wrapped, but the provider's
                    // deletion has already happened and is not undone.
                    provider.deleteConnector(connectorInfo, cleanAll);
                    ICloudStreamsLogger.connectorLogger.debug("0501.0226");
                    // The directory is removed strictly, with ignoreError false. The first file
                    // that cannot be deleted aborts the removal and leaves the remaining entries
                    // in place.
                    deleteConnectorDirectory(connectorInfo.getConnectorPath(), false);
                    retVal = true;
                    ICloudStreamsLogger.connectorLogger.debug("0501.0208", connectorID);
                }
            } catch (Exception e) {
                String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0207", new Object[] { connectorID, e.getMessage() }).getMessage(InvokeState.getCurrentLocale());
                throw new CloudStreamsConnectorException(msg, e);
            }
        }

        return retVal;

    }

    /**
     * Delete the redundant connector directory recursively
     * 
     * @param path
     * @param ignoreError
     * @throws Exception
     */
    private void deleteConnectorDirectory(File path, boolean ignoreError) throws Exception {

        // Children are deleted first because File.delete() fails on a non-empty directory.
        if (path.isDirectory()) {
            File[] childElements = path.listFiles();
            // listFiles() returns null if the directory cannot be read. The loop is then skipped,
            // and the delete below fails on the non-empty directory.
            if (childElements != null) {
                for (int i = 0; i < childElements.length; i++) {
                    File file = childElements[i];
                    deleteConnectorDirectory(file, ignoreError);
                }
            }
        }

        boolean done = path.delete();
        // With ignoreError true, failures are silent and the walk goes on through all entries.
        if (ignoreError == false && done == false) {
            String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0239", new Object[] { path.getAbsolutePath() }).getMessage();
            throw new Exception(msg);
        }

    }

    /**
     * @param providerName
     * @param connectorID
     * @return the state value
     * @throws CloudStreamsConnectorException
     */
    public String getConnectorState(String providerName, String connectorID) throws CloudStreamsConnectorException {
        CloudStreamsProvider provider = registry.get(providerName);
        if (provider == null) {
            String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0218", new Object[] { providerName }).getMessage();
            throw new CloudStreamsConnectorException(msg);
        }
        // connectorID must be known to the provider. An unknown connector throws before
        // getState().
        ConnectorInfo connectorInfo = provider.getConnectorInfo(connectorID);
        if (connectorInfo == null) {
            String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0219", new Object[] { connectorID }).getMessage();
            throw new CloudStreamsConnectorException(msg);
        }
        return connectorInfo.getState();
    }

    /**
     * Checks to see if connector has an 'enabled' state
     * 
     * @param providerName
     * @param connectorID
     * @return true if the connector is enabled
     */
    public boolean isConnectorAvailable(String providerName, String connectorID) {
        boolean available = false;
        CloudStreamsProvider provider = registry.get(providerName);
        if (provider != null) {
            ConnectorInfo connectorInfo = provider.getConnectorInfo(connectorID);
            if (connectorInfo != null) {
                // The state must equal "Enabled" exactly, with case significant. An unknown
                // provider or connector gives false.
                available = connectorInfo.isEnabledState();
            }
        }
        return available;
    }

    /**
     * Checks to see if connector has an 'enabled' state
     * 
     * @param providerName
     * @param connectorID
     * @param project
     * @return true if the connector is enabled
     */
    public boolean isConnectorAvailable(String providerName, String connectorID, String project) {
        boolean available = false;
        CloudStreamsProvider provider = registry.get(providerName);
        if (provider == null)
            return available;
        ConnectorInfo connectorInfo = null;
        // Multi-tenant providers resolve the connector within the given project. Other providers
        // ignore the project.
        if (provider instanceof CloudStreamsTenantProviderImpl) {
            connectorInfo = ((CloudStreamsTenantProviderImpl) provider).getConnectorInfo(connectorID, project);
        } else {
            connectorInfo = provider.getConnectorInfo(connectorID);
        }
        if (connectorInfo != null) {
            available = connectorInfo.isEnabledState();
        }
        return available;
    }

    /**
     * Register metadata callback service
     * 
     * @param connectorID
     * @param serviceName
     * @throws CloudStreamsConnectorException
     */
    public void registerMetadataCallback(String connectorID, String serviceName) throws CloudStreamsConnectorException {
        // Does nothing if no registered provider contains the connector.
        ConnectorResourceType connectorResourceType = getConnectorResourceType(connectorID);
        if (connectorResourceType != null) {
            connectorResourceType.addMetadataCallback(serviceName);
        }
    }

    /**
     * Unregister metadata callback service
     * 
     * @param connectorID
     * @param serviceName
     * @throws CloudStreamsConnectorException
     */

    public void unregisterMetadataCallback(String connectorID, String serviceName) throws CloudStreamsConnectorException {
        ConnectorResourceType connectorResourceType = getConnectorResourceType(connectorID);
        if (connectorResourceType != null) {
            connectorResourceType.removeMetadataCallback(serviceName);
        }
    }

    /**
     * List metadata callback services
     * 
     * @param connectorID
     * @return the registered metadata callback services
     */
    public Collection<String> listMetadataCallback(String connectorID) {
        // Returns a copy of the callback list. A connector with no provider gives an empty list,
        // not null.
        Collection<String> list = new ArrayList<String>();
        ConnectorResourceType connectorResourceType = getConnectorResourceType(connectorID);
        if (connectorResourceType != null) {
            list.addAll(connectorResourceType.listMetadataCallback());
        }
        return list;
    }

    /**
     * @param connectorID
     * @return the connector resource type, or null if no provider contains the connector
     */
    public ConnectorResourceType getConnectorResourceType(String connectorID) {
        // The first provider in registry iteration order that contains the connector wins. Unlike
        // isValidConnector, this method is not synchronized.
        Iterator<CloudStreamsProvider> ite = registry.values().iterator();
        while (ite.hasNext() == true) {
            CloudStreamsProvider provider = ite.next();
            if (provider.containsConnector(connectorID)) {
                return provider.getConnectorResourceType(connectorID);
            }
        }
        return null;
    }

    /**
     * Gets the connector resource type handler associated to the connector ID given as parameter, taking the project into account for multi-tenant providers
     * 
     * @param connectorID
     * @param providerName
     * @param project
     * @return the connector resource type, or null if the provider is not found
     */
    public ConnectorResourceType getConnectorResourceType(String connectorID, String providerName, String project) {
        // Returns null for an unknown provider. For a multi-tenant provider, the result depends on
        // the connector existing in the project.
        CloudStreamsProvider provider = registry.get(providerName);
        if (provider != null) {
            if (provider instanceof CloudStreamsTenantProviderImpl) {
                return ((CloudStreamsTenantProviderImpl) provider).getConnectorResourceType(connectorID, project);
            } else {
                return provider.getConnectorResourceType(connectorID);
            }
        }
        return null;
    }

    /**
     * Check if the connectorID is correct
     *
     * @param connectorID
     * @return true if a registered provider contains the connector
     */
    public synchronized boolean isValidConnector(String connectorID) {
        boolean retVal = false;
        // Stops at the first provider that contains the connector. An empty registry gives false.
        Iterator<CloudStreamsProvider> ite = registry.values().iterator();
        while (ite.hasNext() == true) {
            CloudStreamsProvider provider = ite.next();
            if (provider.containsConnector(connectorID)) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    /**
     * @param connectorID
     * @return the provider instance for a given connectorID
     */
    public synchronized CloudStreamsProvider getProviderFromConnectorID(String connectorID) {
        CloudStreamsProvider provider = null;
        Iterator<CloudStreamsProvider> ite = registry.values().iterator();
        // Registry iteration order decides which provider is returned if several contain the same
        // connector ID.
        while (ite.hasNext() == true) {
            provider = ite.next();
            if (provider.containsConnector(connectorID)) {
                return provider;
            }
        }
        // not found
        return null;
    }

    /**
     * Retrieve a Connector meta model
     *
     * @param connectorID
     *            Connector ID
     * @return Connector Meta model
     * @throws CloudStreamsConnectorException
     */
    public synchronized CloudStreamsConnectorType getConnectorModel(String connectorID) throws CloudStreamsConnectorException {

        CloudStreamsProvider provider = null;
        Iterator<CloudStreamsProvider> ite = registry.values().iterator();
        while (ite.hasNext() == true) {
            provider = ite.next();
            // Returns the model from the first provider that contains the connector. If none
            // contains it, the method returns null without throwing.
            if (provider.containsConnector(connectorID)) {
                return provider.getConnectorModel(connectorID);
            }
        }
        return null;
    }

    /**
     * Gets the connector model from the provider given as parameter
     * 
     * @param providerName
     * @param connectorID
     * @param project
     * @return Connector Meta model
     * @throws CloudStreamsConnectorException
     */
    public CloudStreamsConnectorType getConnectorModel(String providerName, String connectorID, String project) throws CloudStreamsConnectorException {
        // Same rules as the two-argument overload: missing IDs and unknown providers throw. For
        // multi-tenant providers, the model is looked up within the project.
        if ((providerName == null) || (connectorID == null)) {
            String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0200").getMessage(InvokeState.getCurrentLocale());
            throw new CloudStreamsConnectorException(msg);
        }

        CloudStreamsProvider provider = registry.get(providerName);
        if (provider != null) {
            if (provider instanceof CloudStreamsTenantProviderImpl) {
                return ((CloudStreamsTenantProviderImpl) provider).getConnectorModel(connectorID, project);
            }
            return provider.getConnectorModel(connectorID);
        } else {

            String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0218", new Object[] { providerName }).getMessage(InvokeState.getCurrentLocale());
            throw new CloudStreamsConnectorException(msg);
        }
    }
}
