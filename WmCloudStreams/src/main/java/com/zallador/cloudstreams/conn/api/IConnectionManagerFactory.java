package com.zallador.cloudstreams.conn.api;

import java.util.Set;

/**
 * Main interface for the connection manager factory, which manages the definition of
 * {@link IConnectionManager} instances.
 * 
 */
public interface IConnectionManagerFactory {

    /**
     * As a compile-time String constant in an interface, this value is copied into referencing
     * classes when they are compiled. Code that looks the factory up by this name keeps the old
     * value until it is recompiled, so change it only together with every place that refers to it.
     */
    String BEAN_NAME = "clientConnectionFactoryManager";

    /**
     * Add a new connection manager
     * <p>
     * This operation takes the alias of the connection manager and the configuration file
     * definition as parameters.
     * 
     * @param managerAlias
     *            the manager alias
     * @param managerDeclaration
     *            the manager declaration
     * @throws ConnectionFactoryException
     *             if an error occurs while adding the connection manager.
     */
    void addConnectionManager(String managerAlias, String managerDeclaration) throws ConnectionFactoryException;

    /**
     * Provides an initialization method for this connection factory manager.
     * 
     * It should prepare in-memory the indexed connection managers, placing them in a ready-to-run
     * state.
     * 
     * @throws ConnectionFactoryException
     *             if
     *             <p>
     *             • it is an already initialized factory</br>
     *             • the connection factory container cannot be found</br>
     *             • a configuration item has an invalid or missing value</br>
     *             • any other system error not captured previously
     */
    void init() throws ConnectionFactoryException;

    /**
     * Provides a destruction signal for this factory.
     * 
     * This method should be used to safely reclaim any indexed resources in the factory.
     * 
     * @throws ConnectionFactoryException
     *             in case of errors while destroying this factory or if the factory was already
     *             destroyed.
     */
    void destroy() throws ConnectionFactoryException;

    /**
     * @return the connection manager instance based on the specified {@code managerAlias}.
     * @throws ConnectionFactoryException
     *             if an error occurs while retrieving the manager.
     */
    IConnectionManager getConnectionManager(String managerAlias) throws ConnectionFactoryException;

    /**
     * @param connectionType
     *            the connection type
     * @param managerName
     *            the manager name
     * @return the connection manager for the specified connection type and manager name.
     * @throws ConnectionFactoryException
     *             if an error occurs while retrieving the connection manager.
     */
    IConnectionManager getConnectionManager(ConnectionType connectionType, String managerName) throws ConnectionFactoryException;

    /**
     * 
     * @param connectionType
     *            the connection type
     * @return the connection manager for the specified connection type.
     * @throws ConnectionFactoryException
     *             if an error occurs while retrieving the connection manager.
     */
    IConnectionManager getConnectionManager(ConnectionType connectionType) throws ConnectionFactoryException;

    /**
     * @return the unmodifiable set of connection manager aliases in this factory.
     */
    Set<String> getConnectionManagerAliases();
    
    /**
     * @return a non-null instance of {@link Version} describing this connection manager factory.
     */
    Version getFactoryVersion();

}
