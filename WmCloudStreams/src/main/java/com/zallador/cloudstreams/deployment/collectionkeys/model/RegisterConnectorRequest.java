/*
 * Holds the inputs for registering a connector: service name, connector service name, collection
 * key and connector service package name. Each value is set once by the constructor through the
 * protected setters, so a subclass that overrides a setter sees the value at construction, and
 * public getters read it back.
 */
package com.zallador.cloudstreams.deployment.collectionkeys.model;

/** 
 * 
 * Request to register a connector service with a collection key.
 *
 */

public class RegisterConnectorRequest {
	private String serviceName;
	private String connectorServiceName;
	private String collectionKey;
	private String connectorServicePackageName;
	
	/**
	 * All four arguments are strings stored as given, with no check for null or empty, so their
	 * order must match: service, connector service, key, package.
	 */
	public RegisterConnectorRequest(String inSvcName, String inConnSvcName, String inCollKey, String inConnSvcPkgName) {
		setServiceName(inSvcName);
		setConnectorServiceName(inConnSvcName);
		setCollectionKey(inCollKey);		
		setConnectorServicePackageName(inConnSvcPkgName);
	}
	
	public String getServiceName() {
		return serviceName;
	}
	
	protected void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getConnectorServiceName() {
		return connectorServiceName;
	}
	
	protected void setConnectorServiceName(String connectorServiceName) {
		this.connectorServiceName = connectorServiceName;
	}

	public String getCollectionKey() {
		return collectionKey;
	}
	
	protected void setCollectionKey(String collectionKey) {
		this.collectionKey = collectionKey;
	}

	public String getConnectorServicePackageName() {
		return connectorServicePackageName;
	}
	
	protected void setConnectorServicePackageName(String connectorServicePkgName) {
		this.connectorServicePackageName = connectorServicePkgName;
	}

	
}
