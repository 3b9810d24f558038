/*
 * Backs the lifecycle services with static methods that read inputs from an IData pipeline and
 * write results back into that same pipeline. Each method checks its keys through required,
 * reaches the registry through manager, and wraps CloudStreamsConnectorException in
 * ServiceException. Methods that accept tenantId and stageId switch the current invoke state to
 * that tenant through TenantScope and restore it in a finally block, so the override never
 * outlives the call. The view, remove and disable services first run connector, which throws for
 * an unknown connector, before they act.
 */
package com.zallador.cloudstreams.plm;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.plm.provider.DiscoveryInfo;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The provider and connector lifecycle services that the package offers by name:
 * wm.cloudstreams.provider.lifecycle.bootstrap:registerProvider/reloadProvider/unregisterProvider/unregisterConnector,
 * wm.cloudstreams.provider.lifecycle.ui:list and wm.cloudstreams.connector.lifecycle.ui:list/view/remove/disable.
 * Inputs and outputs are the keys their callers (CloudstreamsServicesProxy, ISServiceProxy, ISCloudServicesProxy)
 * put and read; each works on the providers that CloudStreamsProviderManager holds.
 */
public final class ProviderLifecycleServices {

    /**
     * Every entry point is static, so no instance is ever needed.
     */
    private ProviderLifecycleServices() {
    }

    /** In: providerName, providerDisplayName, connectorIDs (none: all), tenantId + stageId (optional). Out: status, discoveryInfo. */
    public static void registerProvider(IData pipeline) throws ServiceException {
        IDataMap map = new IDataMap(pipeline);
        String providerName = required(map, CloudStreamsPLMConstants.SVC_PARAM_NEW_ProviderName);
        String displayName = map.getAsString(CloudStreamsPLMConstants.SVC_PARAM_ProviderDisplayName);
        String tenantId = map.getAsString("tenantId"), stageId = map.getAsString("stageId");
        // The scope opens before the provider is created, so creation, discovery and registration
        // all see the requested tenant. The finally block restores the caller's tenant even when
        // one of those steps throws.
        TenantScope scope = new TenantScope(tenantId, stageId);
        try {
            CloudStreamsProvider provider = ProviderFactory.create(providerName, displayName != null ? displayName : providerName, tenantId, stageId);
            // Discovery runs before registration, and its results are returned even when register
            // reports false. A null connectorIDs array is passed through unchanged.
            Collection<DiscoveryInfo> found = provider.discoverConnectors(map.getAsStringArray("connectorIDs"));
            boolean status = manager().register(provider);
            put(map, status, found);
        } catch (CloudStreamsConnectorException e) {
            throw new ServiceException(e);
        } finally {
            scope.close();
        }
    }

    /** In: providerName, providerDisplayName, connectorIDs (none: all). Loads the connectors again; registers the provider when it is not yet. */
    public static void reloadProvider(IData pipeline) throws ServiceException {
        IDataMap map = new IDataMap(pipeline);
        // This method opens no TenantScope, so the lookup uses the caller's current tenant. When
        // no provider is found, the whole pipeline goes to registerProvider, which does honour
        // tenantId and stageId.
        CloudStreamsProvider provider = manager().getProvider(required(map, CloudStreamsPLMConstants.SVC_PARAM_NEW_ProviderName));
        if (provider == null) {
            registerProvider(pipeline);
            return;
        }
        try {
            // status is always true here because the provider is already registered.
            put(map, true, provider.discoverConnectors(map.getAsStringArray("connectorIDs")));
        } catch (CloudStreamsConnectorException e) {
            throw new ServiceException(e);
        }
    }

    /** In: providerName, tenantId + stageId (optional). Out: status (false when no such provider is registered). */
    public static void unregisterProvider(IData pipeline) throws ServiceException {
        IDataMap map = new IDataMap(pipeline);
        String providerName = required(map, CloudStreamsPLMConstants.SVC_PARAM_NEW_ProviderName);
        TenantScope scope = new TenantScope(map.getAsString("tenantId"), map.getAsString("stageId"));
        try {
            // The && short-circuits, so unregister runs only for a provider that getProvider
            // finds. An unknown name gives status false without calling unregister.
            map.put("status", Boolean.valueOf(manager().getProvider(providerName) != null && manager().unregister(providerName)));
        } finally {
            scope.close();
        }
    }

    /** In: providerName, connectorID, tenantId + stageId (optional). Takes the connector out of its provider; its files stay. Out: status. */
    public static void unregisterConnector(IData pipeline) throws ServiceException {
        IDataMap map = new IDataMap(pipeline);
        String providerName = required(map, CloudStreamsPLMConstants.SVC_PARAM_NEW_ProviderName);
        String connectorID = required(map, CloudStreamsPLMConstants.SVC_PARAM_ConnectorID);
        TenantScope scope = new TenantScope(map.getAsString("tenantId"), map.getAsString("stageId"));
        try {
            CloudStreamsProvider provider = manager().getProvider(providerName);
            ConnectorInfo info = provider != null ? provider.getConnectorInfo(connectorID) : null;
            if (info != null) {
                // false is passed as cleanAll. An unknown provider or connector is not an error;
                // status is simply false.
                provider.deleteConnector(info, false);
                ICloudStreamsLogger.connectorLogger.info("0501.0216", new Object[] { providerName + "/" + connectorID });
            }
            map.put("status", Boolean.valueOf(info != null));
        } catch (CloudStreamsConnectorException e) {
            throw new ServiceException(e);
        } finally {
            scope.close();
        }
    }

    /** wm.cloudstreams.provider.lifecycle.ui:list. Out: providers (providerName, providerDisplayName, version, description, vendor). */
    public static void listProviders(IData pipeline) throws ServiceException {
        List<IData> providers = new ArrayList<IData>();
        try {
            for (CloudStreamsProvider provider : manager().listProviders()) {
                IDataMap entry = new IDataMap();
                // The provider name goes under SVC_PARAM_ProviderKey and the display name under
                // SVC_PARAM_ProviderName. Description and vendor are requested in the current
                // invoke locale.
                entry.put(CloudStreamsPLMConstants.SVC_PARAM_ProviderKey, provider.getProviderName());
                entry.put(CloudStreamsPLMConstants.SVC_PARAM_ProviderName, provider.getProviderDisplayName());
                entry.put("version", provider.getProviderVersion());
                entry.put("description", provider.getProviderDescription(InvokeState.getCurrentLocale()));
                entry.put("vendor", provider.getVendorName(InvokeState.getCurrentLocale()));
                providers.add(entry.getIData());
            }
        } catch (CloudStreamsConnectorException e) {
            throw new ServiceException(e);
        }
        // The array is complete before this put, so a failure partway through leaves the pipeline
        // without a providers key.
        new IDataMap(pipeline).put("providers", providers.toArray(new IData[providers.size()]));
    }

    /** wm.cloudstreams.connector.lifecycle.ui:list. In: providerName (none: all providers), project. Out: connectorList. */
    public static void listConnectors(IData pipeline) throws ServiceException {
        IDataMap map = new IDataMap(pipeline);
        try {
            // Both filters are passed exactly as read, including null; the manager decides what a
            // null means.
            Collection<ConnectorInfo> connectors = manager().listConnectors(map.getAsString(CloudStreamsPLMConstants.SVC_PARAM_NEW_ProviderName), map.getAsString("project"));
            List<IData> list = new ArrayList<IData>();
            for (ConnectorInfo info : connectors) {
                list.add(info.toIData());
            }
            map.put("connectorList", list.toArray(new IData[list.size()]));
        } catch (CloudStreamsConnectorException e) {
            throw new ServiceException(e);
        }
    }

    /** wm.cloudstreams.connector.lifecycle.ui:view. In: providerName, connectorID. Out: connectorInfo (properties: name, value). */
    public static void viewConnector(IData pipeline) throws ServiceException {
        IDataMap map = new IDataMap(pipeline);
        ConnectorInfo info = connector(map);
        // connector throws rather than returning null, so info needs no check here.
        map.put("connectorInfo", info.getDisplayDetails());
    }

    /** wm.cloudstreams.connector.lifecycle.ui:remove. In: providerName, connectorID, cleanAll. Deletes the connector and its folder. Out: status. */
    public static void removeConnector(IData pipeline) throws ServiceException {
        IDataMap map = new IDataMap(pipeline);
        // This call only validates. It throws when either key is missing or the connector is
        // unknown, and its return value is dropped.
        connector(map);
        try {
            // cleanAll defaults to false when absent. status is written as the String "true" or
            // "false", unlike the Boolean status of the bootstrap services.
            boolean cleanAll = map.getAsBoolean(CloudStreamsPLMConstants.SVC_PARAM_cleanAll, Boolean.FALSE).booleanValue();
            map.put("status", String.valueOf(manager().deleteConnector(map.getAsString(CloudStreamsPLMConstants.SVC_PARAM_NEW_ProviderName),
                    map.getAsString(CloudStreamsPLMConstants.SVC_PARAM_ConnectorID), cleanAll)));
        } catch (CloudStreamsConnectorException e) {
            throw new ServiceException(e);
        }
    }

    /** wm.cloudstreams.connector.lifecycle.ui:disable. In: providerName, connectorID. Out: status. */
    public static void disableConnector(IData pipeline) throws ServiceException {
        IDataMap map = new IDataMap(pipeline);
        connector(map);
        try {
            // As in removeConnector, status is a String rather than a Boolean.
            map.put("status", String.valueOf(manager().disableConnector(map.getAsString(CloudStreamsPLMConstants.SVC_PARAM_NEW_ProviderName),
                    map.getAsString(CloudStreamsPLMConstants.SVC_PARAM_ConnectorID))));
        } catch (CloudStreamsConnectorException e) {
            throw new ServiceException(e);
        }
    }

    private static ConnectorInfo connector(IDataMap map) throws ServiceException {
        String providerName = required(map, CloudStreamsPLMConstants.SVC_PARAM_NEW_ProviderName);
        String connectorID = required(map, CloudStreamsPLMConstants.SVC_PARAM_ConnectorID);
        try {
            // By this point both keys are non-empty. A connector the manager does not know gives
            // message 0501.0071 with connectorID first and providerName second.
            ConnectorInfo info = manager().getConnectorInfo(providerName, connectorID);
            if (info == null) {
                throw new ServiceException(ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0071", new Object[] { connectorID, providerName }).getMessage());
            }
            return info;
        } catch (CloudStreamsConnectorException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * found is iterated directly, so it must not be null. Each entry becomes one IData in
     * discoveryInfo, in iteration order.
     */
    private static void put(IDataMap map, boolean status, Collection<DiscoveryInfo> found) {
        List<IData> infos = new ArrayList<IData>();
        for (DiscoveryInfo info : found) {
            infos.add(info.toIData());
        }
        map.put("status", Boolean.valueOf(status));
        map.put("discoveryInfo", infos.toArray(new IData[infos.size()]));
    }

    private static String required(IDataMap map, String key) throws ServiceException {
        String value = map.getAsString(key);
        // Null and "" are rejected alike with message 0501.0200, but a blank string such as " "
        // passes.
        if (value == null || value.isEmpty()) {
            throw new ServiceException(ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0200").getMessage());
        }
        return value;
    }

    private static CloudStreamsProviderManager manager() throws ServiceException {
        // A null instance becomes a ServiceException, so no caller dereferences a missing manager.
        CloudStreamsProviderManager manager = CloudStreamsProviderManager.getInstance();
        if (manager == null) {
            throw new ServiceException("The connector provider manager is not available");
        }
        return manager;
    }

    /** Runs the call as the given tenant and stage (the registry keys tenant providers by the invoking tenant and stage). */
    private static final class TenantScope {
        private final InvokeState state;
        private final String tenantId, stageId;

        TenantScope(String tenantId, String stageId) {
            // The override applies only when both IDs are given. With only one, state stays null
            // and the call runs as the current tenant. The current tenant and stage are saved
            // before they are replaced.
            this.state = tenantId != null && stageId != null ? InvokeState.getCurrentState() : null;
            this.tenantId = state != null ? state.getTenantID() : null;
            this.stageId = state != null ? state.getStageID() : null;
            if (state != null) {
                state.setTenantID(tenantId);
                state.setStageID(stageId);
            }
        }

        /**
         * close puts back the saved values. It must run once per scope, in a finally block, or the
         * current invoke state keeps the overridden tenant and stage.
         */
        void close() {
            if (state != null) {
                state.setTenantID(tenantId);
                state.setStageID(stageId);
            }
        }
    }
}
