package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.webmethods.sc.StringUtils;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.conn.socket.LayeredConnectionSocketFactory;

/**
 * Base class representing functionality for initializing, creating and cleaning a
 * {@link LayeredConnectionSocketFactory} instance for a connection configuration.
 */
public abstract class BaseSSLFactoryLoader {

    protected String connCfgAlias = null;

    LayeredConnectionSocketFactory sslSocketFactory = null;

    protected HostnameVerifier hostnameVerifier = null;

    /**
     * Whether the SSL/TLS handshake will be automatically initiated or not.
     * <p>
     * The default value is <code>true</code>
     */
    protected boolean autoHandshake = true;

    /**
     * Creates a new instance of this loader based on the specified string arguments.
     * 
     * @param connCfgAlias
     *            the logical name for the associated connection configuration
     * @param hostnameVerifier
     *            the string representing a class name that should be used to verify hostname or
     *            null/empty to use no custom hostname verifier
     */
    public BaseSSLFactoryLoader(String connCfgAlias, String hostnameVerifier) throws ConnectionFactoryException {
        this.connCfgAlias = connCfgAlias;
        // A null or empty class name leaves no custom verifier. A bad class name fails
        // construction with a ConnectionFactoryException.
        this.hostnameVerifier = initVerifier(hostnameVerifier);
    }

    public BaseSSLFactoryLoader() throws ConnectionFactoryException {
        // This constructor skips initVerifier, so hostnameVerifier stays null. "default" is the
        // alias that init and cleanup messages report.
        connCfgAlias = "default";
    }

    /**
     * Creates the hostname verifier for this SSL factory loader.
     * 
     * @param classname
     *            the string representing a class name that should be used to verify hostname or null
     * @return an instance of the given class, or null if no class name is provided
     * @throws ConnectionFactoryException
     *             if the verification implementation cannot be determined or created
     */
    protected static HostnameVerifier initVerifier(String classname) throws ConnectionFactoryException {
        HostnameVerifier verifier = null;
        // Both null and "" mean no custom verifier, and null is returned.
        if (StringUtils.isNotEmpty(classname)) {
            Object obj_verifier = null;
            // instantiate the class named by the classname argument
            try {
                // The class is initialized and resolved through this class's loader, not the
                // thread context loader. newInstance needs an accessible no-argument constructor.
                Class clazz = Class.forName(classname, true, BaseSSLFactoryLoader.class.getClassLoader());
                obj_verifier = clazz.newInstance();
            } catch (Exception e) {
                // Any failure is reported as an invalid value of cn.hostnameVerifier, including
                // class not found, instantiation errors and exceptions thrown by the constructor.
                ConnectionFactoryLogger.getInstance().raiseInvalidValueExceptionAndLog("0300.0061", new Object[] {
                        classname,
                        e.getMessage()
                }, e, "cn.hostnameVerifier", classname);
            }

            // The loaded class must implement HostnameVerifier. Any other type raises 0300.0062
            // with the class name.
            if (obj_verifier instanceof HostnameVerifier) {
                verifier = (HostnameVerifier) obj_verifier;
            } else {
                ConnectionFactoryLogger.getInstance().raiseInvalidValueExceptionAndLog("0300.0062", new Object[] {
                        classname
                }, null, "cn.hostnameVerifier", classname);
            }
        }
        return (verifier);
    }

    /**
     * Creates the http client socket factory instance from the wrapped configuration.
     * 
     * @return the socket factory
     * @throws ConnectionFactoryException
     *             if the socket factory cannot be created
     */
    public final LayeredConnectionSocketFactory createHCSocketFactory() throws ConnectionFactoryException {
        // This is final so every creation path goes through onCreateHCSocketFactory.
        return onCreateHCSocketFactory();
    }

    /**
     * Creates the http client socket factory instance from the wrapped configuration.
     * 
     * @return the socket factory
     * @throws ConnectionFactoryException
     *             if the socket factory cannot be created
     */
    protected abstract LayeredConnectionSocketFactory onCreateHCSocketFactory() throws ConnectionFactoryException;

    /**
     * Returns the socket factory implementation for the wrapped configuration.
     * <p>
     * The factory is lazily created when invoked for the first time using the
     * {@link #createHCSocketFactory()} method.
     * 
     * @return the socket factory implementation for the wrapped configuration
     */
    public LayeredConnectionSocketFactory getSocketFactory() {
        // The first factory created is cached and reused for later calls. If the subclass returns
        // null, creation is attempted again on the next call.
        if (sslSocketFactory == null) {
            sslSocketFactory = createHCSocketFactory();
        }
        return sslSocketFactory;
    }

    /**
     * Cleans up any used resources for this instance. Errors are logged at debug level.
     */
    public final void cleanup() {
        try {
            // Exceptions from onCleanup are only logged at debug level and never reach the caller.
            onCleanup();
        } catch (Exception e) {
            ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0073", new Object[] {
                    connCfgAlias,
                    e.getMessage()
            }, e);
        }
    }

    /**
     * Initializes the internal structures and state for this SSL loader instance.
     * 
     * @throws ConnectionFactoryException
     *             in case of errors while initializing
     */
    public final void init() throws ConnectionFactoryException {
        try {
            // Any exception from the hook, checked or unchecked, is reported as a
            // ConnectionFactoryException that carries the connection alias.
            onInit();
        } catch (Exception e) {
            ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0082", new Object[] {
                    connCfgAlias,
                    e.getMessage()
            }, e);
        }
    }

    /**
     * Hook for subclasses to release resources; does nothing by default.
     */
    protected void onCleanup() throws Exception {
    }

    /**
     * Hook for subclasses to initialize state; does nothing by default.
     */
    protected void onInit() throws Exception {
    }

    /**
     * Sets whether an SSL/TLS handshake will be initiated automatically
     * 
     * @param autoHandshake
     *            whether SSL/TLS handshaking will happen automatically
     */
    public void setAutoHandshake(boolean autoHandshake) {
        this.autoHandshake = autoHandshake;
    }

}
