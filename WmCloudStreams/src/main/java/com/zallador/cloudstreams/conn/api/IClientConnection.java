package com.zallador.cloudstreams.conn.api;

import java.io.IOException;

/**
 * The IClientConnection interface is implemented for each connection to a specific API or end point tenant. Invocations 
 * of Methods are made against a tenant (Client) using RESTful requests and RESTful responses. Each available method for 
 * the connector must be defined using an IMethod object. Methods are submitted by passing a request object to the client
 * and receiving a response. The connection is configurable and can be supplied with properties such as API keys, user names,
 * passwords, protocol, server name and the toolkit abstracts all parameter substitution and set up using a registry 
 * and the implementation of ParameterResolver and ParameterAdapter for each connection. Refer to the toolkit documentation 
 * for further details
 *
 */
public interface IClientConnection {

    /**
     * Optional key that can be used to register operation parameters contained
     * as a property set in the client connection. The parameter collection is put
     * into the request and response objects which are in turn consumed by parameter resolvers
     * which check them for field data. Often configurable items will be exposed as
     * API parameters to or from end points and this simplifies management of that.
     */
    public static final String PARAMETERS_KEY = "cf.paramsKey";

    /**
     * Gets the name of the connection being used.
     * This doesn't have to be the configuration alias but will be if the getclientConnection(connalias) method is used
     * but can also be some other identifier such an end point name or something to be used for statistical
     * and usage monitoring.
     */
    public String getConnectionAlias();

    /**
     * Set an attribute value onto the IClientConnection object.
     * Attributes will often be top level configurations for the connector. Properties
     * for the connection are transmitted to requests and responses which in turn can manipulate the 
     * values in the data objects so removing the need for hand-written code.
     * <br> 
     * A dynamic attribute set consists of a list of key-value pairs.
     * Use the ConfigManager to read the configuration values and pass them into
     * the created connection.
     * <br>
     * The cloud stream toolkit automatically manages this step.
     *
     * @param key the attribute key (accepts only non-null keys).
     * @param value the attribute value
     */
    public abstract void setProperty(String key, Object value);

    /**
     * Get a attribute value from the connection.
     * Attributes will often be top level configuration values such as base URL, tenant id, accountno, username
     * or anything else that will be needed on a request to be made.
     *  <br> 
     * A dynamic attribute set consists of a list of key-value pairs.
     * <br>
     * The cloud stream toolkit automatically manages this step.
     * 
     * @param key the custom property key (accepts only non-null keys).     
     * @return the value referenced by the key or null
     */
    public abstract Object getProperty(String key);

    /**
     * Remove a property from the connection.
     *
     * @param key the custom property key (accepts only non-null keys).
     */
    public abstract void removeProperty(String key);

    /**
     * Remove all attributes from the IClientConnection.
     * This method will clear all properties or attributes that have been set into the connection.
     * This should only be necessary if references to client connections are being cached for some reason.
     * Supplying the alias of a connection configuration will get a newly created connection every time.
     */
    public abstract void removeProperties();
    
    /**
     * Create a request object to supply to the method being invoked.
     * This will be invoked frequently and should return an implementation for the toolkit 
     * IRequest object. Usually there will be a createRequest method for the connection
     * and this may in turn call a factory class for all IRequest creations, where it's 
     * nessecary to implement something else.
     * @return the request object.
     * @throws IOException any io problems.
     */
    public abstract IRequest createRequest() throws IOException;

    /**
     * Invokes the method and returns the result in a response object.
     * This is the primary functionality around which the toolkit is wrapped. Usually the request will be crafted
     * and then an appropriate method will be selected from the toolkit and passed in. Any path substitutions
     * and extensions to URLs and query string additions can be implemented here if required. Responses are adapted
     * into resultSet formats by request and response adapters or hand-written implementations.
     * @param method the method being called.
     * @param request the request that would normally be consumed by the invocation.
     * @return the response for adaption.
     * @throws IOException general IO Errors.
     * @throws ConnectionFactoryException toolkit specific exception types.
     */
    public abstract IResponse invoke(IMethod method, IRequest request) throws IOException, ConnectionFactoryException;

    /**
     * De-allocates any resources that were created for the inbound as well as outbound streams
     * of the last request.
     * The toolkit only allocates references to streams but in certain cases, pools of connections have to be
     * managed or released at specific times. 
     */
    public abstract void releaseResourcesFromLastInvocation();

}
