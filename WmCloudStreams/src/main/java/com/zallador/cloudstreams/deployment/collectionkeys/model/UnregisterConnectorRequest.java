/*
 * Holds the service name, connector service name and package name for unregistering a connector,
 * plus a flag for keeping its collection key. Values are fixed by the constructors and read
 * through getters.
 */
package com.zallador.cloudstreams.deployment.collectionkeys.model;

/**
 * Request to unregister a connector service, optionally keeping its collection key.
 *
 */
public class UnregisterConnectorRequest { 
	private String serviceName;
	private String connectorServiceName;	
	private String connectorServicePackageName;
	/**
	 * False both here and in the three-argument constructor, so the flag is true only when a
	 * caller passes true.
	 */
	private boolean keepCollectionKey = false;
	
	public UnregisterConnectorRequest(String inSvcName, String inConnSvcName, String inConnSvcPkgName) {
		this(inSvcName, inConnSvcName,inConnSvcPkgName, false);
	}
	
	public UnregisterConnectorRequest(String inSvcName, String inConnSvcName, String inConnSvcPkgName, boolean inKeep ) {
		setServiceName(inSvcName);
		setConnectorServiceName(inConnSvcName);
		setConnectorServicePackageName(inConnSvcPkgName);
		// Unlike the string fields this has no setter, so the constructor is the only place it is
		// set.
		this.keepCollectionKey = inKeep;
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

	public String getConnectorServicePackageName() {
		return connectorServicePackageName;
	}

	protected void setConnectorServicePackageName(String connectorServicePkgName) {
		this.connectorServicePackageName = connectorServicePkgName;
	}

	public boolean isKeepCollectionKey() {
		return keepCollectionKey;
	}
	
}
