package com.zallador.cloudstreams.proxy;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.plm.CloudStreamsPLMConstants;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

/**
 * Proxy for cloudstreams public services
 */
public class CloudstreamsServicesProxy {

    /**
     * Invoke Cloudstreams service
     *
     * @param serviceName service name
     * @param inputs      service inputs
     * @throws Exception when service is missing or responds with exception
     */
    private static void invokeCloudstreamsService(String serviceName, IData inputs) throws Exception {
        // The return value is dropped, so callers read results from the same IData they passed in.
        // The invoked service must leave its outputs in that pipeline.
        Service.doInvoke(NSName.create(serviceName), inputs);
    }

    /**
     * List connections for connector
     *
     * @param connectorID id of connector
     * @param state connections state
     * @return array of connections for provided connector
     * @throws Exception when service is missing, inputs are wrong or responds with exception
     */
    public static IData[] listConnections(String connectorID, String state) throws Exception {
        IData inputs = IDataFactory.create();
        ValuesEmulator.put(inputs, "connectorID", connectorID);
        ValuesEmulator.put(inputs, "connectionState", state);
        ICloudStreamsLogger.connectorLogger.debug("0501.0220", connectorID);
        invokeCloudstreamsService(CloudStreamsPLMConstants.SVC_Connection_List, inputs);
        // The value under the key is cast unchecked, so anything other than an IData array there
        // throws ClassCastException.
        return (IData[]) ValuesEmulator.get(inputs, "connectionAliasList");
    }

    /**
     * Get list of available connectors for provider
     *
     * @param provider provider name
     * @return available connectors
     * @throws Exception service is not available or responds with exception
     */
    public static IData[] listConnectors(String provider) throws Exception {
        // A null project means no project key is sent; see the two-argument overload.
        return listConnectors(provider, null);
    }

    /**
     * Get list of available connectors for provider and project
     *
     * @param provider provider name
     * @param project  project name, not passed to the service when null
     * @return available connectors
     * @throws Exception service is not available or responds with exception
     */
    public static IData[] listConnectors(String provider, String project) throws Exception {
        IData inputs = IDataFactory.create();
        ValuesEmulator.put(inputs, "providerName", provider);
        // The key is left out instead of being set to null, so the service receives no project
        // entry at all.
        if (project != null) {
            ValuesEmulator.put(inputs, "project", project);
        }
        ICloudStreamsLogger.connectorLogger.debug("0501.0221", provider);
        invokeCloudstreamsService(CloudStreamsPLMConstants.SVC_Connector_List, inputs);
        return (IData[]) ValuesEmulator.get(inputs, "connectorList");
    }

    /**
     * Get list of registered providers.
     *
     * @return list of registered providers
     * @throws Exception service is not available or responds with exception
     */
    public static IData[] listProviders() throws Exception {
        IData input = IDataFactory.create();
        invokeCloudstreamsService(CloudStreamsPLMConstants.SVC_PROVIDER_LIST, input);
        return (IData[]) ValuesEmulator.get(input, "providers");
    }

    /**
     * Check if provider exists.
     *
     * @param providerName Name of the provider
     * @return True if exists, otherwise false
     * @throws Exception service is not available or responds with exception
     */
    public static boolean providerExists(String providerName) throws Exception {
        boolean exists = false;
        // A null name returns false without calling the service.
        if (providerName != null) {
            IData[] providers = listProviders();
            for (IData provider : providers) {
                IDataMap providerMap = new IDataMap(provider);
                // The match is exact and case-sensitive. Calling equals on the non-null argument
                // keeps an entry without providerName from throwing.
                if (providerName.equals(providerMap.getAsString("providerName"))) {
                    exists = true;
                    break;
                }
            }
        }

        return exists;
    }

    /**
     * Register provider with 0 or more connectors
     *
     * @param provider              provider name
     * @param providerDisplayName   provider display name
     * @param connectors            list of connector's ids
     * @param tenant                tenant / project to register for
     * @param stage                 stage of tenant / project to register for
     * @return true if provider was registered successfully
     * @throws Exception
     */
    public static boolean registerProvider(String provider, String providerDisplayName, String[] connectors, String tenant, String stage) throws Exception {
        IData input = IDataFactory.create();
        ValuesEmulator.put(input, "providerName", provider);
        ValuesEmulator.put(input, "providerDisplayName", providerDisplayName);
        // Tenant and stage are sent only as a pair. If either is null, neither key is sent.
        if (tenant != null && stage != null) {
            ValuesEmulator.put(input, "tenantId", tenant);
            ValuesEmulator.put(input, "stageId", stage);
        }
        // The array is passed unchanged, with no copy or null check made here.
        ValuesEmulator.put(input, "connectorIDs", connectors);

        // Unlike the list calls, the lifecycle calls use the folder and service name overload.
        // They read results from the returned IData, not from the input.
        IData output = Service.doInvoke("wm.cloudstreams.provider.lifecycle.bootstrap", "registerProvider", input);
        IDataMap outputMap = new IDataMap(output);
        Boolean status = outputMap.getAsBoolean("status");
        // A missing status counts as failure, so the call returns false instead of unboxing null.
        return (status != null) ? status : false;
    }

    /**
     * Reload provider with 0 or more connectors
     *
     * @param provider              provider name
     * @param providerDisplayName   provider display name
     * @param connectors            list of connector ids
     * @return true if provider was reloaded successfully
     * @throws Exception
     */
    public static boolean reloadProvider(String provider, String providerDisplayName, String[] connectors) throws Exception {
        IData input = IDataFactory.create();
        ValuesEmulator.put(input, "providerName", provider);
        ValuesEmulator.put(input, "providerDisplayName", providerDisplayName);
        ValuesEmulator.put(input, "connectorIDs", connectors);

        IData output = Service.doInvoke("wm.cloudstreams.provider.lifecycle.bootstrap", "reloadProvider", input);
        IDataMap outputMap = new IDataMap(output);
        Boolean status = outputMap.getAsBoolean("status");
        // Here too, a missing status is reported as false.
        return (status != null) ? status : false;
    }

    /**
     * Unregister provider
     *
     * @param provider              provider name
     * @param tenant                tenant / project to unregister from
     * @param stage                 stage of tenant / project to unregister from
     * @return true if provider was unregistered successfully
     * @throws Exception
     */
    public static boolean unRegisterProvider(String provider, String tenant, String stage) throws Exception {
        IData input = IDataFactory.create();
        ValuesEmulator.put(input, "providerName", provider);
        // This follows the same pairing rule as registration: both tenant and stage must be
        // non-null for either to be sent.
        if (tenant != null && stage != null) {
            ValuesEmulator.put(input, "tenantId", tenant);
            ValuesEmulator.put(input, "stageId", stage);
        }

        IData output = Service.doInvoke("wm.cloudstreams.provider.lifecycle.bootstrap", "unregisterProvider", input);
        IDataMap outputMap = new IDataMap(output);
        Boolean status = outputMap.getAsBoolean("status");
        return (status != null) ? status : false;
    }

    /**
     * Unregister a connector from provider
     *
     * @param provider              provider name
     * @param connector             connector id
     * @param tenant                tenant / project to unregister from
     * @param stage                 stage of tenant / project to unregister from
     * @return true if connector was unregistered successfully
     * @throws Exception
     */
    public static boolean unRegisterConnector(String provider, String connector, String tenant, String stage) throws Exception {
        IData input = IDataFactory.create();
        ValuesEmulator.put(input, "providerName", provider);
        ValuesEmulator.put(input, "connectorID", connector);
        // Tenant and stage are again sent only together, so supplying just one unregisters without
        // either key.
        if (tenant != null && stage != null) {
            ValuesEmulator.put(input, "tenantId", tenant);
            ValuesEmulator.put(input, "stageId", stage);
        }

        IData output = Service.doInvoke("wm.cloudstreams.provider.lifecycle.bootstrap", "unregisterConnector", input);
        IDataMap outputMap = new IDataMap(output);
        Boolean status = outputMap.getAsBoolean("status");
        return (status != null) ? status : false;
    }
}
