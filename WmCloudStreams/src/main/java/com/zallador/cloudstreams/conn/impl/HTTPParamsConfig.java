package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryInvalidValueException;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.api.IConfigurableGroup;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class defining an HTTP Configurable Group
 *
 */

public class HTTPParamsConfig extends BaseConfigurableGroup implements ConnectionConstants , 
												ConnectionFieldConstants, IConfigurableGroup{

	/**
	* The URL which serves for establishing HTTP connection
	*/
	@FieldType(key = HP_ENDPOINT, schemaType="anyURI", 
		isRequired=true, modelType= FieldModelType.Basic,
		fieldClassType=java.net.URL.class)
	protected URL endpoint= null;

 	/**
	 * Enabling and disabling debug mode
	 */
	@FieldType(key = HP_IS_DEBUG_ENABLED,
				schemaType = "boolean")
	protected boolean isDebugEnabled=false;

	/**
	 * Constructor
	 */
	public HTTPParamsConfig() {
		try {
			// The default endpoint is the loopback address, so getEndpoint returns a non-null
			// value until an endpoint is set. The constant is a valid URL, so the catch is not
			// reached.
			endpoint = new URL(PROVIDER_URL_DEFAULT);
		} catch (MalformedURLException e) {
		}
	}
	
	/**
	 * @return ConfigGroup Group enum 
	 * @see IConfigurableGroup#getGroup()
	 */
	@Override
	public ConfigGroup getGroup() {
		return ConfigGroup.HTTP_PARAMS_GROUP;
	}

	/**
	 * @return true group is always included
	 * @see IConfigurableGroup#isAlwaysIncluded()
	 */
	@Override
	public boolean isAlwaysIncluded() {
		// The HTTP group is part of every configuration and cannot be left out.
		return true;
	}

	/**
	 * Returns the URL used as a base for the HTTP endpoints
	 * @return  URL
	 */
	public URL getEndpoint() {
		return endpoint;
	}

	/**
	 *@param endpoint Sets the HTTP endpoint
	 */
	public void setEndpoint(URL endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * Returns the state of debug
	 * @return boolean State of the debug
	 */
	public boolean isDebugEnabled() {
		return this.isDebugEnabled;
	}

	/**
	 * Sets the state of debug
	 * @param debugState State of the debug
	 */
	public void setDebugEnabled(boolean debugState) {
		this.isDebugEnabled = debugState;
	}

	/**
	 * Binding performs no checks, so the endpoint is not validated here.
	 */
	@Override
	public void onBind(ConnectionConfiguration hcConnCfg)
			throws ConnectionFactoryInvalidValueException {
	}
	
	
}
