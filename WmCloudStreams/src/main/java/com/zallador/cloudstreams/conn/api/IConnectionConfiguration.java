package com.zallador.cloudstreams.conn.api;

import java.util.Collection;

/**
 * A bound set of field values and custom fields, identified by its alias. The alias is mutable, so
 * a manager looking instances up by alias depends on it not changing after binding.
 * DEFAULT_CONN_ALIAS is the alias to use when none was supplied. Values can be read for the whole
 * instance or narrowed to one group alias. The narrowed getters declare
 * ConnectionFactoryException, presumably for an alias that cannot be resolved, while the
 * whole-instance getters declare none.
 */
public interface IConnectionConfiguration {

    /**
     * Default connection configuration alias for client connections
     * created when no alias was supplied.
     * Useful for auto-registration of a connection configuration.
     */
    public static final String DEFAULT_CONN_ALIAS = "connAlias";

    /**
     * Get the connection alias name for this instance.
     * The connection configuration instance contains the 
     * properties and attributes arriving from some startup registry and creates instances 
     * for end point IClientConnection objects to consume which in turn consume implementations for 
     * IURIBuilder and IServerURI + IServerIdentity objects which do most of the API URL
     * formatting work.
     * @return the alias of the connection configuration instance.
     */
    public String getAlias();

    /**
     * Set this instance's alias name. 
     * Used to manage connection configurations for use with the
     * ConfigurationManager's methods for caching and auto-registration.
     * @param alias new alias.
     */
    public void setAlias(String alias);

    /**
     * Get all config field values in this instance.
     * @return all configurations for used on a connection.
     */
    public Collection<ConfigFieldValue> getConfigFieldValues();

    /**
     * Get the context properties of this instance.
     * @return the context properties.
     */
    public Collection<IContextProperty> getContextProperties();

    /**
     * Get config field values for a specific group by alias name.
     * Gets customs and config field values registered in the connection configuration
     * instance by group alias. Used in cloud stream service adapter for instance to get
     * a specific field value for a single operation.
     * @param alias setting alias name.
     * @return config field values.
     * @throws ConnectionFactoryException
     */
    public Collection<ConfigFieldValue> getConfigFieldValues(String alias) throws ConnectionFactoryException;

    /**
     * Get a single config field value on a configuration.
     * Returns the configuration in the group matched by an alias of that group for the IConnectionConfiguration.
     * @param alias
     * @return
     * @throws ConnectionFactoryException
     */
    public ConfigFieldValue getConfigFieldValue(String alias) throws ConnectionFactoryException;

    /**
     * Set the custom field configurations on the instance. 
     * This can be invoked by da console or from the formatted configFields stored against the
     * connections properties file or Spring schema once this field is decoded and populated.
     * @param custom_fields the collection of fields.
     * @throws ConnectionFactoryException if the values could not be set for any reason
     */
    public void setCustomFields(Collection<CustomField> custom_fields) throws ConnectionFactoryException;

    /**
     * Get all the configured custom field values for this instance of the connector.
     * Each custom field represents a user defined service that can be available through
     * a configuration value. Content value for the custom field must be re-populated
     * on every connection configuration creation. If the field values are updated in a
     * console screen then previous values should be flushed using the ConfigurationManager
     * reset() function.
     * @return the collection of custom fields from the config or null.
     */
    public Collection<CustomField> getCustomFields();

    /**
    * Get custom fields for a specific group by alias name.
    * @param grp_alias group alias name.
    * @return custom fields of the group.
    * @throws ConnectionFactoryException
    */
    public Collection<CustomField> getCustomFields(String grp_alias) throws ConnectionFactoryException;
}
