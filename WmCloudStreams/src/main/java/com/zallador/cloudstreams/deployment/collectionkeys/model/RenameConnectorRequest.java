/*
 * Holds the inputs for renaming a connector service: the owning service name, the connector
 * service's current and new names, and its package name. Each value is set once by the constructor
 * through protected setters and read back through public getters.
 */
package com.zallador.cloudstreams.deployment.collectionkeys.model;

public class RenameConnectorRequest {

    private String serviceName;
    private String oldConnectorServiceName;
    private String newConnectorServiceName;
    private String connectorServicePackageName;

    /**
     * All four arguments are strings, so order matters: service, old connector name, new connector
     * name, package.
     */
    public RenameConnectorRequest(String inSvcName, String inOldConnSvcName, String inNewConnSvcName, String inConnSvcPkgName) {
        setServiceName(inSvcName);
        // Nothing checks that the old and new names differ or are non-null; values are stored as
        // given.
        setOldConnectorServiceName(inOldConnSvcName);
        setNewConnectorServiceName(inNewConnSvcName);
        setConnectorServicePackageName(inConnSvcPkgName);
    }

    public String getServiceName() {
        return serviceName;
    }

    protected void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getOldConnectorServiceName() {
        return oldConnectorServiceName;
    }

    protected void setOldConnectorServiceName(String connectorServiceName) {
        this.oldConnectorServiceName = connectorServiceName;
    }
    
    public String getNewConnectorServiceName() {
        return newConnectorServiceName;
    }
    
    protected void setNewConnectorServiceName(String connectorServiceName) {
        this.newConnectorServiceName = connectorServiceName;
    }

    public String getConnectorServicePackageName() {
        return connectorServicePackageName;
    }

    protected void setConnectorServicePackageName(String connectorServicePkgName) {
        this.connectorServicePackageName = connectorServicePkgName;
    }

   

}
