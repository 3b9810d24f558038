/*
 * Holds connector-wide settings and the registry of per-service configurations, keyed by each
 * service configuration's name. The two annotated fields declare the connector's own properties;
 * schema validation is limited to "true" or "false" and is on by default. Services are added and
 * removed through package-level calls. When no name is given, lookups fall back to the sole
 * registered service.
 */
package com.zallador.cloudstreams.metadata.handler.config;

import com.zallador.cloudstreams.metadata.handler.model.Configurable;

import java.util.HashMap;
import java.util.Map;

public abstract class ConnectorConfiguration extends Configuration {
    @ConfigPropertyType(name = "schema.validate", allowedValues = { "true", "false" }, valueClassType = boolean.class)
    private boolean schemaValidate = true;
    @ConfigPropertyType(name = "defaultVirtualService")
    private String defaultVirtualService = null;

    private Map<String, ServiceConfiguration> serviceConfigurations = new HashMap<String, ServiceConfiguration>();

    /**
     * Add new service configuration.
     * 
     * @param config
     */
    void addServiceConfiguration(ServiceConfiguration config) {
        if (config != null) {
            if (serviceConfigurations.containsKey(config.getName())) {
                // service already added
            }
            // Duplicates are not rejected: put replaces any earlier configuration with the same
            // name.
            serviceConfigurations.put(config.getName(), config);
        }
    }

    void removeServiceConfiguration(String serviceName) {
        if (serviceName != null) {
            serviceConfigurations.remove(serviceName);
        }
    }

    /**
     * Get one service configuration by name.
     * 
     * @param serviceName
     * @return
     */
    public ServiceConfiguration getServiceConfiguration(String serviceName) {
        if (serviceName == null) {
            return getServiceConfiguration();
        }
        return serviceConfigurations.get(serviceName);
    }

    /**
     * If only one service registered returns it.
     * 
     * @return
     */
    public ServiceConfiguration getServiceConfiguration() {
        ServiceConfiguration config = null;
        // Zero services, or two or more, give null, so callers get no default when several exist.
        if (serviceConfigurations.size() == 1) {
            config = serviceConfigurations.values().iterator().next();
        }
        return config;
    }

    // Default empty.
    protected void onBind(Configurable configurable) {}

    public boolean isSchemaValidate() {
        return schemaValidate;
    }

    public void setSchemaValidate(boolean schemaValidate) {
        this.schemaValidate = schemaValidate;
    }

    public String getDefaultVirtualService() {
        return defaultVirtualService;
    }

    public void setDefaultVirtualService(String defaultVirtualService) {
        this.defaultVirtualService = defaultVirtualService;
    }

}
