package com.zallador.cloudstreams.metadata.handler.config;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.Configurable;
import com.zallador.cloudstreams.metadata.handler.model.PropertyType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Base for connector, service and interaction configurations. Annotated fields are accessed
 * through ConfigurationHelper, and names with no declared property are kept as custom properties.
 */
public abstract class Configuration {
    /**
     * A configuration built without a name gets this name, and isRoot tests for it. A name passed
     * explicitly as "$root" also counts as root.
     */
    private static final String QROOT_CONFIG = "$root";

    private String name;
    private Collection<CustomProperty> customProperties = new LinkedList<CustomProperty>();
    private ConfigurationHelper helper = null;

    public Configuration(String name) {
        this.name = name;
    }

    protected Configuration() {
        this(QROOT_CONFIG);
    }

    public final String getName() {
        return name;
    }

    /**
     * Returns the collection of known configuration properties.
     * This method may never return <code>null</code> and it may be an empty collection in case no configuration
     * properties
     * are yet defined.
     * 
     * @return the collection of configuration properties for this instance.
     * @throws ConfigurationException if any of the properties for this instance cannot be read.
     */
    public final Collection<ConfigProperty> getProperties() throws ConfigurationException {
        // New ConfigPropertyImpl objects are built on every call, so calling setValue on a
        // returned property does not write back to this configuration.
        List<ConfigProperty> list = new ArrayList<ConfigProperty>();
        for (BaseConfigProperty configProperty : configurationHelper().getProperties()) {
            ConfigPropertyImpl cpv = new ConfigPropertyImpl(configProperty.getPropertyMetadata(), configProperty
                    .getDeclaredFieldName());
            Object o = configurationHelper().getValue(configProperty.getKey(), this);
            cpv.setValue(o);
            list.add(cpv);
        }
        // Custom properties come after the declared ones.
        list.addAll(getCustomProperties());

        return list;
    }

    /**
     * Finds out whether this instance defines a property with a given name.
     * 
     * @param propertyName the name of the property to find
     * @return <code>true</code> if this instance defines a property with the given name; <code>false</code> otherwise
     * @throws ConfigurationException if an error happens while trying to lookup for the given property in the collection of known
     *             properties for this instance.
     */
    public final boolean containsProperty(String propertyName) throws ConfigurationException {
        // Declared properties are checked first. Custom properties are consulted only when no
        // declared property has the name.
        return configurationHelper().containsProperty(propertyName) || containsCustomProperty(propertyName);
    }

    private boolean containsCustomProperty(String property) {
        for (CustomProperty customProperty : customProperties) {
            if (customProperty.getKey().equals(property)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the collection of custom (user-specific) configuration properties.
     * This method may never return <code>null</code> and it may be an empty collection in case no custom configuration
     * properties
     * are yet defined.
     * 
     * @return the collection of custom (user-specific) configuration properties for this instance.
     */
    public final Collection<CustomProperty> getCustomProperties() {
        // This is a read-only view. Custom properties are added only through bind.
        return Collections.unmodifiableCollection(customProperties);
    }

    /**
     * Retrieves the value for the property of the given configuration object.
     * 
     * @param propertyName the object of the property whose value will be read.
     * @return the value of the property read from the given configuration object.
     * @throws ConfigurationException if an error happens while trying to retrieve the value for the given property.
     */
    public final Object getPropertyValue(String propertyName) throws ConfigurationException {
        return configurationHelper().getValue(propertyName, this);
    }

    /**
     * Sets the value for the property on the given configuration object.
     * 
     * @param propertyName the name of the property whose value will be set.
     * @param value the value of the property that will be set to the given configuration object.
     * @throws ConfigurationException if an error happens while trying to set the value for the given property.
     */
    public final void setPropertyValue(String propertyName, Serializable value) throws ConfigurationException {
        configurationHelper().setValue(propertyName, this, value);
    }

    private void addCustomProperty(CustomProperty customProperty) {
        if (isAllowedProperty(customProperty)) {
            customProperties.add(customProperty);
        }
    }

    private boolean isAllowedProperty(CustomProperty customProperty) {
        // A property equal to one already held is not added again.
        return !customProperties.contains(customProperty);
    }

    /**
     * Returns a configuration helper instance of this factory. This method creates a new helper instance if none is yet cached.
     * 
     * @return the configuration helper instance of this factory.
     * @throws ConfigurationException if the configuration helper instance cannot be created.
     */
    protected final ConfigurationHelper configurationHelper() throws ConfigurationException {
        // The helper is created once per instance on first use. The runtime class is passed, so
        // the concrete subclass is the one described.
        if (helper == null) {
            helper = new ConfigurationHelper(getName(), getClass());
        }
        return helper;
    }

    /**
     * Binds with the given configurable instance a to configuration properties.
     * 
     * @param configurable
     *            The configurable to bind to.
     */
    public final void bind(Configurable configurable) {
        // A null configurable does nothing, and onBind is not called.
        if (configurable == null) {
            return;
        }
        List<PropertyType> properties = configurable.getProperties();
        for (PropertyType propertyType : properties) {
            try {
                // A name matching a declared property sets that property; any other name becomes a
                // custom property.
                if (containsProperty(propertyType.getName())) {
                    setPropertyValue(propertyType.getName(), propertyType.getValue());
                } else {
                    addCustomProperty(new CustomProperty(propertyType.getName(), propertyType.getValue()));
                }
            } catch (Exception e) {
                ICloudStreamsLogger.connectorLogger.warn("0503.0512", new Object[] { name }, e);
            }
        }
        // onBind runs only after every property has been applied.
        onBind(configurable);
    }

    /**
     * Hook for subclasses to read anything beyond plain properties from the configurable.
     */
    protected abstract void onBind(Configurable configurable);

    public final boolean isRoot() {
        return QROOT_CONFIG.equals(name);
    }
}
