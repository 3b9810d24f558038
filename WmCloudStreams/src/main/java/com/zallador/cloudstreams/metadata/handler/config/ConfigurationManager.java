/*
 * Wraps one connector configuration and resolves properties across three levels. A lookup naming a
 * service and an interaction checks the interaction's configuration first, then the service's,
 * then the connector's, and takes the first level whose containsProperty is true. The static
 * methods hand out fresh default SOAP and REST configurations, with the service and interaction
 * ones under fixed $default names. Service and interaction lookups fail with
 * ConfigurationException when the named service or interaction is not registered.
 */
package com.zallador.cloudstreams.metadata.handler.config;

import com.zallador.cloudstreams.metadata.handler.rest.RESTConnectorConfiguration;
import com.zallador.cloudstreams.metadata.handler.rest.RESTInteractionConfiguration;
import com.zallador.cloudstreams.metadata.handler.rest.RESTServiceConfiguration;
import com.zallador.cloudstreams.metadata.handler.wsdl11.SOAPConnectorConfiguration;
import com.zallador.cloudstreams.metadata.handler.wsdl11.SOAPInteractionConfiguration;
import com.zallador.cloudstreams.metadata.handler.wsdl11.SOAPServiceConfiguration;

public class ConfigurationManager {
    private ConnectorConfiguration connectorConfiguration;

    public ConfigurationManager(ConnectorConfiguration config) {
        connectorConfiguration = config;
    }

    public static Configuration getDefaultSOAPConnectorConfig() throws ConfigurationException {
        return new SOAPConnectorConfiguration();
    }

    public static Configuration getDefaultSOAPServiceConfig() throws ConfigurationException {
        return new SOAPServiceConfiguration("$defaultSOAPService");
    }

    public static Configuration getDefaultSOAPInteractionConfig() throws ConfigurationException {
        return new SOAPInteractionConfiguration("$defaultSOAPInteraction");
    }

    public static Configuration getDefaultRESTConnectorConfig() throws ConfigurationException {
        return new RESTConnectorConfiguration();
    }

    public static Configuration getDefaultRESTServiceConfig() throws ConfigurationException {
        return new RESTServiceConfiguration("$defaultRESTService");
    }

    public static Configuration getDefaultRESTInteractionConfig() throws ConfigurationException {
        return new RESTInteractionConfiguration("$defaultRESTInteraction");
    }

    public ConnectorConfiguration getConnectorConfiguration() {
        return connectorConfiguration;
    }

    /**
     * A null service name resolves to the connector's only service, or to null when zero or
     * several are registered.
     */
    public ServiceConfiguration getServiceConfiguration(String serviceName) throws ConfigurationException {
        return connectorConfiguration.getServiceConfiguration(serviceName);
    }

    /**
     * Add new service configuration.
     * 
     * @param config
     */
    public void addServiceConfiguration(ServiceConfiguration config) {
        // A config whose name is already registered replaces the earlier one.
        connectorConfiguration.addServiceConfiguration(config);
    }

    /**
     * Unlike getServiceConfiguration, an unknown service here throws instead of returning null.
     */
    public InteractionConfiguration getInteractionConfiguration(String serviceName, String interactionName)
            throws ConfigurationException {

        ServiceConfiguration serviceConfiguration = connectorConfiguration.getServiceConfiguration(serviceName);
        if (serviceConfiguration == null) {
            throw new ConfigurationException("No such service: " + serviceName);
        }
        // The service must exist, but the interaction result is passed back as the service returns
        // it.
        return serviceConfiguration.getInteractionConfiguration(interactionName);
    }

    /**
     * Searching for a property starts from the most detailed configuration and moves up.
     */

    /**
     * Access to a property of the connector configuration.
     * 
     * @param key
     * @return Property value
     * @throws ConfigurationException
     */
    public Object getProperty(String key) throws ConfigurationException {
        // Reads the connector level directly, with no service or interaction fallback.
        return connectorConfiguration.getPropertyValue(key);
    }

    public Object getProperty(String key, String serviceName) throws ConfigurationException {

        ServiceConfiguration serviceConfiguration = connectorConfiguration.getServiceConfiguration(serviceName);
        if (serviceConfiguration == null) {
            throw new ConfigurationException("No such service: " + serviceName);
        }
        boolean contains = serviceConfiguration.containsProperty(key);
        // containsProperty counts both declared and custom properties, so a custom property bound
        // on the service shadows the connector's value for the same key.
        return contains ? serviceConfiguration.getPropertyValue(key) : connectorConfiguration.getPropertyValue(key);
    }

    /**
     * Both names must resolve; a null service name uses the single-service fallback.
     */
    public Object getProperty(String key, String serviceName, String interactionName) throws ConfigurationException {

        ServiceConfiguration serviceConfiguration = connectorConfiguration.getServiceConfiguration(serviceName);
        if (serviceConfiguration == null) {
            throw new ConfigurationException("No such service: " + serviceName);
        }
        InteractionConfiguration interactionConfiguration = serviceConfiguration.getInteractionConfiguration(interactionName);
        if (interactionConfiguration == null) {
            throw new ConfigurationException("No such interaction: " + interactionName + " in service: " + serviceName);
        }

        // An interaction-level value wins even if it is null, because only presence is tested.
        if (interactionConfiguration.containsProperty(key)) {
            return interactionConfiguration.getPropertyValue(key);
        }
        if (serviceConfiguration.containsProperty(key)) {
            return serviceConfiguration.getPropertyValue(key);
        }
        return connectorConfiguration.getPropertyValue(key);
    }

}
