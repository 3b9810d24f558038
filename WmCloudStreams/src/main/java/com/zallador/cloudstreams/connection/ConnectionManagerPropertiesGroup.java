/*
 * Holds the connection manager's pool, timeout, startup-retry and session settings as plain
 * mutable fields with matching getters and setters. Each field carries a FieldType annotation
 * whose key is a shared constant and whose schemaType is "int", "boolean" or "string", so the
 * metadata says how a string value for it is typed. A new instance starts from the field
 * initializers, and nothing in the class ties one field's value to another.
 */
package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.conn.api.FieldType;

/**
 * Bean of connection manager defaults. ConnectionManagerPropertiesHandler reads its fields through
 * their getters, so field names must keep matching the bean property names.
 */
public class ConnectionManagerPropertiesGroup implements ConnectionConstants{

	/**
	 * Label text only; ConnectionConfigurationBuilder compares group names against GROUP_NAME, not
	 * against this.
	 */
	public static final String GROUP_DISPLAY_NAME = "Connection Manager Properties";
	/**
	 * ConnectionConfigurationBuilder skips metadata fields whose group name equals this.
	 */
	public static final String GROUP_NAME = "connectionManager";
	
	/**
	 * Takes no arguments and assigns nothing, so each field keeps its initializer, for example
	 * maximumPoolSize 10 and timeoutType none.
	 */
	public ConnectionManagerPropertiesGroup() {
	}
	
    /**
     * Defaults give a pool of 1 to 10 connections growing by 1, and 1000 for both block and expire
     * timeout.
     */
    @FieldType(key = CM_POOLABLE, schemaType = "boolean")
    protected boolean poolable = true;
    @FieldType(key = CM_MIN_POOL_SIZE, schemaType = "int")
    protected int minimumPoolSize = 1;    
    @FieldType(key = CM_MAX_POOL_SIZE, schemaType = "int")
    protected int maximumPoolSize = 10;
    @FieldType(key = CM_POOL_INCREMENT_SIZE, schemaType = "int")
    protected int poolIncrementSize = 1;
    @FieldType(key = CM_BLOCK_TIMEOUT, schemaType = "int")
    protected int blockTimeout = 1000;
    @FieldType(key = CM_EXPIRE_TIMEOUT, schemaType = "int")
    protected int expireTimeout = 1000;
    @FieldType(key = CM_STARTUP_RETRY_COUNT, schemaType = "int")
    protected int startupRetryCount = 0;
    @FieldType(key = CM_STARTUP_BACKOFF_TIME, schemaType = "int")
    protected int startupBackoffSecs = 10;
    
    
	/**
	 * One of the CM_SESSION_MGMT_TIMEOUT_TYPE_* values (ConnectionMetadataService adds "auto" to the
	 * allowed values for OAuth v2.0 and v2.1 groups); sessionExpiry defaults to 0.
	 */
	@FieldType(key = CM_SESSION_MGMT_TIMEOUT_TYPE, schemaType = "string", allowedValues = {CM_SESSION_MGMT_TIMEOUT_TYPE_NONE, CM_SESSION_MGMT_TIMEOUT_TYPE_IDLE, CM_SESSION_MGMT_TIMEOUT_TYPE_FIXED})
	protected String timeoutType =CM_SESSION_MGMT_TIMEOUT_TYPE_NONE;
	
    /**
     * Typed "int" in the metadata, while timeoutType is a "string" restricted to its allowed
     * values.
     */
    @FieldType(key = CM_SESSION_MGMT_TIMEOUT, schemaType = "int")
    protected int sessionExpiry = 0;

	

	
	
    /**
     * Uses the "is" prefix that bean rules allow for a boolean, so the property name stays
     * poolable and still matches the field.
     */
    public boolean isPoolable() {
		return poolable;
	}


	public void setPoolable(boolean poolable) {
		this.poolable = poolable;
	}


	public int getMinimumPoolSize() {
		return minimumPoolSize;
	}


	/**
	 * Setters store values as given with no range checks, so keeping minimumPoolSize at or below
	 * maximumPoolSize is left to whoever sets them.
	 */
	public void setMinimumPoolSize(int minimumPoolSize) {
		this.minimumPoolSize = minimumPoolSize;
	}


	public int getMaximumPoolSize() {
		return maximumPoolSize;
	}


	public void setMaximumPoolSize(int maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
	}


	public int getPoolIncrementSize() {
		return poolIncrementSize;
	}


	public void setPoolIncrementSize(int poolIncrementSize) {
		this.poolIncrementSize = poolIncrementSize;
	}


	public int getBlockTimeout() {
		return blockTimeout;
	}


	public void setBlockTimeout(int blockTimeout) {
		this.blockTimeout = blockTimeout;
	}


	public int getExpireTimeout() {
		return expireTimeout;
	}


	public void setExpireTimeout(int expireTimeout) {
		this.expireTimeout = expireTimeout;
	}


	public int getStartupRetryCount() {
		return startupRetryCount;
	}


	public void setStartupRetryCount(int startupRetryCount) {
		this.startupRetryCount = startupRetryCount;
	}


	public int getStartupBackoffSecs() {
		return startupBackoffSecs;
	}


	public void setStartupBackoffSecs(int startupBackoffSecs) {
		this.startupBackoffSecs = startupBackoffSecs;
	}


	public String getTimeoutType() {
		return timeoutType;
	}


	/**
	 * Accepts any string; the allowed values live only on the field's annotation and are not
	 * checked here.
	 */
	public void setTimeoutType(String timeoutType) {
		this.timeoutType = timeoutType;
	}


	public int getSessionExpiry() {
		return sessionExpiry;
	}


	public void setSessionExpiry(int sessionExpiry) {
		this.sessionExpiry = sessionExpiry;
	}
}
