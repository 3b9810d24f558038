/*
 * Configuration group for error handling on a connection: an on/off flag, the name of the handler
 * service (the one field marked required), a retry count, an optional callback service and a user
 * to run as. The annotated fields carry their keys and schema types. onBind adds no checks, so the
 * getters return values exactly as they were bound.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryInvalidValueException;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.api.IConfigurableGroup;

/**
 * Defines the error handling configuration.
 */
public class ErrorHandlerConfig extends BaseConfigurableGroup 
implements ConnectionConstants, ConnectionFieldConstants, IConfigurableGroup
{	
	@FieldType(key = EH_IS_ENABLED, schemaType = "boolean", modelType = FieldModelType.Basic)
	protected boolean enabled = false;
	
	@FieldType(key = EH_ERROR_HANDLER_SERVICE_NAME, isRequired = true)
	protected String errorHandlerServiceName;
	
	/**
	 * Starts at 1, and nothing in this class rejects a count of zero or a negative count.
	 */
	@FieldType(key = EH_RETRY_COUNT, schemaType = "int")
	protected int retryCount = 1;
	
	@FieldType(key = EH_ERROR_HANDLER_CALLBACK_SERVICE_NAME, isRequired = false, modelType = FieldModelType.Basic)
	protected String callbackServiceName;
	
	@FieldType(key = EH_RUN_AS_USER, modelType = FieldModelType.Basic)
	protected String runAs;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean endpoint) {
		this.enabled = endpoint;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public String getErrorHandlerServiceName() {
		return errorHandlerServiceName;
	}

	public void setErrorHandlerServiceName(String serviceName) {
		this.errorHandlerServiceName = serviceName;
	}
	
	public String getCallbackServiceName() {
		return callbackServiceName;
	}

	public void setCallbackServiceName(String callbackServiceName) {
		this.callbackServiceName = callbackServiceName;
	}

	public String getRunAs() {
		return runAs;
	}

	public void setRunAs(String runAs) {
		this.runAs = runAs;
	}

	@Override
	public boolean isAlwaysIncluded() {
		return false;
	}

	@Override
	public ConfigGroup getGroup() {
		return ConfigGroup.ERROR_HANDLER_GROUP;
	}

	@Override
	public void onBind(ConnectionConfiguration hcConnCfg) throws ConnectionFactoryInvalidValueException {
		
	}
}
