package com.zallador.cloudstreams.conn.api;

import com.zallador.cloudstreams.conn.impl.AuthenticationGroup;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Holds the configurable groups and the configuration instances created from them, both keyed by
 * alias. Groups can be fetched all together, filtered by GroupCategoryType, or fetched by a single
 * alias. A list for the category filter can be built from text with
 * GroupCategoryType.getTypesForValues. Instances are created from a set of group aliases and bound
 * so getConfigurationInstance can find them by alias. registerConfigurationInstance registers and
 * binds in one call. Unregistering takes the instance alias rather than the instance itself.
 */
public interface IConfigurationManager {

    /**
     * Get the config group alias names supported by this configuration manager.
     * @return collection of config group alias.
     */
    public Set<String> getConfigGroupAliases();

    /**
     * Get the names of all configuration groups identified as required.
     * Gets the configurations that contain properties that are marked as REQUIRED in 
     * their properties. This can subsequently be sent to the console for confirmation
     * of values in the actual configuration instance values.
     * @return a readable set of aliases.
     */
    public Set<String> getRequiredConfigGroupAliases();

    /**
     * Get all config groups for the toolkit.
     * In order to scan and determine which configuration groups apply to the connection, get all
     * configuration groups to be passed into the client.
     * @return all config groups in use.
     */
    public Collection<IConfigurableGroup> getConfigGroups();

    /**
     * Get config groups by a collection of group types.
     *
     * @param grp_types the group categories to filter by.
     * @return the matching config groups.
     */
    public Collection<IConfigurableGroup> getConfigGroups( List<GroupCategoryType> grp_types);

    /**
     * Gets the AuthenticationGroup for a specific ConnectorType. If no authentication
     * service provider is implemented for the specific connector service type, then
     * the default group without an authentication provider is returned.
     * @param connServiceType source type required.
     * @return config group that satisfies the connector type filter- returned with or without an authentication
     * handler/provider.
     */
    public Collection<AuthenticationGroup> getAuthGroups(ConnectorType connServiceType);

    /**
     * Get a single configuration group by alias name.
     * Gets a configurable group by alias.
     * @param alias
     * @return IConfigurableGroup 
     */
    public IConfigurableGroup getConfigGroup(String alias) throws ConnectionFactoryException;

    /**
     * Create a configuration instance with values set for all supplied group
     * aliases.
     * Creates a new and empty connection configuration instance. Field configuration
     * values are set for the supplied aliases and frequently the alias names
     * are referenced as simple names of configuration group aliases from an inspect
     * from the configuration group methods. This instance can be populated from
     * a methods from ISCPACKAGE.XML or a connections.properties file of other
     * file data location on the classpath for example. The following logic is
     * applied: 1) copy values from matching groups that contain the alias of the
     * supplied group, and 2) copy the group's default values. Note that the groups
     * inserted from the configuration group in database configuration situations 
     * are frequently of the type CUSTOM.
     * @param id optional id of instance.
     * @param grp_aliases config groups used populate the instance.
     * @throws ConnectionFactoryException most general fault from the toolkit.
     */
    public IConnectionConfiguration createConfigurationInstance(String id, Set<String> grp_aliases) throws ConnectionFactoryException;

    /**
     * Associate a configuration instance with this manager.
     *
     * @param config_instance
     */
    public void bind(IConnectionConfiguration config_instance) throws ConnectionFactoryException;

    /**
     * Register and bind a configuration instance.
     * @param config the configuration to register.
     */
    public void registerConfigurationInstance(IConnectionConfiguration config) throws ConnectionFactoryException;

    /**
     * Unregister a configuration instance with the given alias (and unbind);
     *
     * @param config_instance
     */
    public void unregisterConfigurationInstance(String config_instance) throws ConnectionFactoryException;

    /**
     * Get a bound configuration instance by alias name.
     * @param config_alias for configuration instance from the config param.
     * @return the configuration.
     */
    public IConnectionConfiguration getConfigurationInstance(String config_alias);
}
