package com.zallador.cloudstreams.conn.api;

import java.util.List;

/**
 * Main abstraction for a connection manager implementation. It provides operations to get a
 * {@link IClientConnection conection instance} and the available {@link IMethod method} instances
 * based on the {@link ConnectionType connection type}. It also provide operations to access the
 * {@link IConfigurationManager configuration manager} instance and the low-level operations to
 * perform the initialization and cleanup.
 * <p>
 * Client connections are looked up by their {@link IConnectionConfiguration configuration} alias.
 */
public interface IConnectionManager {

    /**
     * Interface fields are implicitly public, static and final. Because this is a compile-time
     * String constant, the compiler copies its value into every class that references it. Changing
     * the value therefore has no effect on callers compiled earlier until they are recompiled too.
     * Any manager meant to answer to this name must report the same string from getAlias().
     */
    String DEFAULT_CONNECTION_MANAGER = "sagCloud";

    /**
     * Returns the currently indexed client connection.
     * 
     * @param connCfgAlias the configuration alias
     * @return the cached client connection
     * @throws ConnectionFactoryException if the configuration is not found or if the cached
     *         connection is not found.
     */
    IClientConnection getClientConnection(String connCfgAlias) throws ConnectionFactoryException;

    /**
     * Returns the client connection from the configuration.
     * 
     * @param connCfg the configuration to create the connection
     * @return the cached client connection
     * @throws ConnectionFactoryException if the configuration is not found or if the cached
     *         connection is not found.
     */
    IClientConnection getClientConnection(IConnectionConfiguration connCfg)
            throws ConnectionFactoryException;

    /**
     * Return the manager alias.
     * 
     * @return the manager alias
     */
    String getAlias();

    /**
     * Returns the method registered under the given alias.
     * 
     * @param methodAlias the method alias.
     * @return the method instance.
     * @throws ConnectionFactoryException if the method cannot be retrieved.
     */
    IMethod getMethod(String methodAlias) throws ConnectionFactoryException;

    /**
     * Return the version of the connection manager
     * 
     * @return a non-null polymorphic instance of {@link Version}
     */
    Version getVersion();

    /**
     * Returns the configuration manager reference.
     * 
     * @return the configuration manager reference.
     */
    IConfigurationManager getConfigManager();

    /**
     * Provides an initialization method for the connection manager. It should prepare any indexed
     * resources for <em>connection</em> creation and cache, as well as initialize the internal
     * state of the connection manager.
     * 
     * This method should be invoked before the connection manager can be used.
     * 
     * @throws ConnectionFactoryException if an error occurred during initialization
     * 
     */
    void init() throws ConnectionFactoryException;

    /**
     * Provides a destruction signal for the connection manager.
     * <p>
     * This method should be used to safely reclaim any indexed resources in the connection manager.
     * <p>
     * Any operation in the manager should throw new
     * {@link ConnectionFactoryException ConnectionFactoryExceptions} in case they called after the
     * connection manager has been destroyed.
     * 
     * @throws ConnectionFactoryException if an error occurred during the destruction.
     */
    void destroy() throws ConnectionFactoryException;

    /***
     * Returns the list of connection types.
     * 
     * @return the connection types
     */
    List<ConnectionType> getConnectionTypes();
}
