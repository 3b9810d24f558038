package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.ConnectorType;
import com.zallador.cloudstreams.conn.api.GroupCategoryType;
import com.zallador.cloudstreams.conn.api.IConfigurableGroup;
import com.zallador.cloudstreams.conn.api.IConfigurationManager;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.api.IConnectionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base class for all implementation of the configuration manager. It provides support for several
 * basic operations.
 * 
 * <p>
 * This utility class handles the definition of connector groups as well as providing the connection
 * definition instance binding and registration.
 * 
 * <p>
 * Configuration manager product versions should subclass from this class.
 * 
 * 
 * 
 */
public abstract class ConfigurationManager implements IConfigurationManager {

    /**
     * Represents the client connection manager that provided this configuration manager.
     */
    IConnectionManager connectionManager = null;

    /**
     * Represents the collection of configuration groups indexed by key.
     * 
     * <p>
     * The index is represented by the single key used to access the configuration group.
     */
    Map<String, IConfigurableGroup> configGroups = null;

    /**
     * Represents the collection of connection configurations registered in this configuration
     * manager.
     * 
     */
    Map<String, IConnectionConfiguration> connConfigs = null;

    /**
     * The internal lock for maintaining synchronization on connection definitions changes.
     */
    Lock connConfigsLock = new ReentrantLock();

    /**
     * Represents the set of available configuration groups that are identified as required groups,
     * i.e. groups that are always included.
     */
    Set<String> requiredGroupAliases = null;

    /**
     * Creates a configuration manager instance using a reference to the client connection manager
     * that creates it.
     * 
     * @param connectionManager
     *            the client connection manager
     */
    public ConfigurationManager(IConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        requiredGroupAliases = new HashSet<String>();
        configGroups = new HashMap<String, IConfigurableGroup>();
        connConfigs = new HashMap<String, IConnectionConfiguration>();
    }

    /**
     * Adds the given configurable group into the list of configuration items for this connection
     * manager.
     * <p>
     * The configurable group alias is taken as the key for the configurable group in the index.
     * A group already indexed under the same alias is replaced.
     * 
     * @param configurableGroup
     *            the concrete instance for the configurable group.
     */
    protected void addConfigGroup(IConfigurableGroup configurableGroup) {
        // Keyed by the group's alias, so a later group with the same alias replaces the earlier
        // one.
        configGroups.put(configurableGroup.getAlias(), configurableGroup);
    }

    /**
     * Only groups present at call time are scanned. Run this after all addConfigGroup calls.
     * Aliases are only ever added here, never removed.
     */
    protected void addRequiredGroups() {
        Collection<IConfigurableGroup> groups = configGroups.values();
        for (IConfigurableGroup grp : groups) {
            // groups that are always included are considered required
            if (grp.isAlwaysIncluded()) {
                requiredGroupAliases.add(grp.getAlias());
            }
        }
    }

    @Override
    public Set<String> getConfigGroupAliases() {
        // This is a read-only view, not a copy, so it reflects later addConfigGroup calls.
        return Collections.unmodifiableSet(configGroups.keySet());
    }

    @Override
    public Set<String> getRequiredConfigGroupAliases() {
        return Collections.unmodifiableSet(requiredGroupAliases);
    }

    @Override
    public Collection<IConfigurableGroup> getConfigGroups() {
        return Collections.unmodifiableCollection(configGroups.values());
    }

    /**
     * Returns a collection of configuration groups with one of the given {@link GroupCategoryType}s.
     * 
     * @param filterGroupTypes
     *            the types of groups to return, or null for all groups
     * @return the sorted configuration groups matching the filter
     */
    @Override
    public Collection<IConfigurableGroup> getConfigGroups(List<GroupCategoryType> filterGroupTypes) {
        // The TreeSet sorts groups by alias through compareTo. A null filter returns the whole
        // sorted set, and an empty filter list returns an empty list.
        Set<IConfigurableGroup> configGroups = new TreeSet<IConfigurableGroup>();
        configGroups.addAll(getConfigGroups());
        if ( filterGroupTypes==null ) {
            // nothing to filter
            return configGroups;
        }
        List<IConfigurableGroup> filteredGroups = new ArrayList<IConfigurableGroup>();
        // The filtered list keeps the alias order of the sorted set.
        for(IConfigurableGroup group: configGroups) {
            if (filterGroupTypes.contains(group.getGroupCategory())) {
                filteredGroups.add(group);
            }
        }
        return filteredGroups;
    }

    /**
     * Returns the authentication groups that support the given connector type.
     * 
     * @param connTypeFilter
     *            the connector type to filter by, or null for all authentication groups
     * @return a collection with the matching authentication groups
     */
    @Override
    public Collection<AuthenticationGroup> getAuthGroups(ConnectorType connTypeFilter) {
        Collection<AuthenticationGroup> authGroups = getAuthGroups();
        // A null filter returns every authentication group, sorted by alias.
        if (connTypeFilter == null) {
            // nothing to filter
            return authGroups;
        }
        Collection<AuthenticationGroup> filteredAuthGroups = new ArrayList<AuthenticationGroup>();
        for (AuthenticationGroup grp : authGroups) {
            if (grp.isSupported(connTypeFilter)) {
                filteredAuthGroups.add(grp);
            }
        }
        return filteredAuthGroups;
    }

    @Override
    public IConfigurableGroup getConfigGroup(String groupAlias) throws ConnectionFactoryException {
        IConfigurableGroup configGroup = configGroups.get(groupAlias);
        if (configGroup == null) {
            // An unknown alias raises 0300.0004 instead of returning null.
            ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0004", new Object[] {
                groupAlias
            });
        }
        return configGroup;
    }

    @Override
    public IConnectionConfiguration createConfigurationInstance(String connCfgAlias, Set<String> groupAliases) throws ConnectionFactoryException {
        return null;
    }

    /**
     * Binds the given connection configuration.
     * <p>
     * For {@link ConnectionConfiguration} instances, this verifies that no configuration is
     * registered under the same alias and then calls {@link HCConnectionConfiguration#bind()}.
     * Other configurations are ignored.
     * 
     * @param connCfg
     *            the connection configuration to bind
     * @throws ConnectionFactoryException
     *             in case of errors while binding
     */
    @Override
    public void bind(IConnectionConfiguration connCfg) throws ConnectionFactoryException {
        // Configurations that are not ConnectionConfiguration instances pass through without any
        // check or binding.
        if (connCfg instanceof ConnectionConfiguration) {
            String connCfgAlias = connCfg.getAlias();

            // verifying that no configuration is already registered under this alias
            IConnectionConfiguration previousConfig = getConfigurationInstance(connCfgAlias);
            if (previousConfig != null) {
                ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0031", new Object[] {
                    connCfgAlias
                });
            }
            HCConnectionConfiguration hcConnCfg = (HCConnectionConfiguration) connCfg;
            hcConnCfg.bind();
        }
    }

    /*
     * Upon success, will add the given instance for the client connection to this configuration
     * manager.
     * 
     * 
     */
    @Override
    public void registerConfigurationInstance(IConnectionConfiguration connCfg) throws ConnectionFactoryException {
        // A null configuration is ignored silently, without any log message.
        if (connCfg == null)
            return;

        this.connConfigsLock.lock();

        try {
            String connCfgAlias = connCfg.getAlias();

            // Verifying the same connection object is not registered under
            // different alias
            Iterator<IConnectionConfiguration> configIt = this.connConfigs.values().iterator();
            IConnectionConfiguration c = null;
            while (configIt.hasNext()) {
                c = configIt.next();
                if (c == connCfg) {
                    ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0008", new Object[] {
                        c.getAlias(),
                        connCfgAlias
                    });
                }
            }

            // Verifying no connection with this alias already stored in map
            IConnectionConfiguration priorValue = this.connConfigs.get(connCfgAlias);
            if (priorValue != null) {
                ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0008", new Object[] {
                    priorValue.getAlias(),
                    connCfgAlias
                });
            }
            // Binding happens before the put, so a configuration whose binding fails is never
            // added to the map.
            bind(connCfg);
            this.connConfigs.put(connCfgAlias, connCfg);
        } catch (Exception e) {
            // This precise rethrow compiles because the try block throws only
            // ConnectionFactoryException or unchecked exceptions.
            throw e;
        } finally {
            // Releasing the lock in finally frees it on every path, including when
            // raiseExceptionAndLog fails.
            this.connConfigsLock.unlock();
        }
    }

    /**
     * Upon success, will remove the client connection instance from this configuration manager.
     * 
     */
    @Override
    public void unregisterConfigurationInstance(String connCfgAlias) throws ConnectionFactoryException {
        this.connConfigsLock.lock();
        try {
            IConnectionConfiguration connCfg = this.connConfigs.remove(connCfgAlias);
            // Removing an unknown alias is not an error; it only logs at debug level.
            if (connCfg == null) {
                ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0011", new Object[] {
                    connCfgAlias
                });
            }
        } catch (Exception e) {
            throw e;
        } finally {
            this.connConfigsLock.unlock();
        }
    }

    /*
     * Issue DEBUG if alias not found. Upon success return instance of the client connection
     * configuration by its alias.
     * 
     */
    @Override
    public IConnectionConfiguration getConfigurationInstance(String connCfgAlias) {
        this.connConfigsLock.lock();
        try {
            IConnectionConfiguration connCfg = this.connConfigs.get(connCfgAlias);
            // Returns null for an unknown alias after a debug log, unlike getConfigGroup, which
            // raises.
            if (connCfg == null) {
                ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0012", new Object[] {
                    connCfgAlias
                });
            }
            return connCfg;
        } catch (Exception e) {
            throw e;
        } finally {
            this.connConfigsLock.unlock();
        }
    }

    /**
     * Retrieves the map of connection authentications in the configGroups Map, and puts them into
     * a Collection, preserving the types.
     * 
     * @return A collection with the connection authentications configured for the connection
     */
    public Collection<AuthenticationGroup> getAuthGroups() {
        // The result is sorted by alias through BaseConfigurableGroup.compareTo, and only
        // AuthenticationGroup instances are kept.
        Set<AuthenticationGroup> authGroups = new TreeSet<AuthenticationGroup>();
        Collection<IConfigurableGroup> groups = configGroups.values();
        for (IConfigurableGroup grp : groups) {
            if (grp instanceof AuthenticationGroup) {
                authGroups.add((AuthenticationGroup) grp);
            }
        }
        return authGroups;
    }

    IConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * Returns the {@link GroupCategoryType} for a specific configuration group using its alias.
     * 
     * @param groupAlias
     *            the alias of the group to get type on
     * @return the {@link GroupCategoryType} for the specified configuration group alias or NULL if
     *         not found
     */
    public GroupCategoryType getGroupCategory(String groupAlias) {
        IConfigurableGroup group = this.configGroups.get(groupAlias);
        if (group != null) {
            return group.getGroupCategory();
        }
        // An unknown alias gives null instead of raising, so callers must check for null.
        return null;
    }

}
