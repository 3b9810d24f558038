package com.zallador.cloudstreams.connection;

/**
 * Bean of connection manager defaults. ConnectionManagerPropertiesHandler reads its fields through
 * their getters, so field names must keep matching the bean property names.
 */
public class ConnectionManagerPropertiesGroup implements ConnectionConstants{

	public static final String GROUP_DISPLAY_NAME = "Connection Manager Properties";
	/**
	 * ConnectionConfigurationBuilder skips metadata fields whose group name equals this.
	 */
	public static final String GROUP_NAME = "connectionManager";
	
	public ConnectionManagerPropertiesGroup() {
	}
	
    /**
     * Defaults give a pool of 1 to 10 connections growing by 1, and 1000 for both block and expire
     * timeout.
     */
    protected boolean poolable = true;
    protected int minimumPoolSize = 1;    
    protected int maximumPoolSize = 10;
    protected int poolIncrementSize = 1;
    protected int blockTimeout = 1000;
    protected int expireTimeout = 1000;
    protected int startupRetryCount = 0;
    protected int startupBackoffSecs = 10;
    
    
	/**
	 * One of the CM_SESSION_MGMT_TIMEOUT_TYPE_* values; sessionExpiry defaults to 0.
	 */
	protected String timeoutType =CM_SESSION_MGMT_TIMEOUT_TYPE_NONE;
	
    protected int sessionExpiry = 0;

	

	
	
    public boolean isPoolable() {
		return poolable;
	}


	public void setPoolable(boolean poolable) {
		this.poolable = poolable;
	}


	public int getMinimumPoolSize() {
		return minimumPoolSize;
	}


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
