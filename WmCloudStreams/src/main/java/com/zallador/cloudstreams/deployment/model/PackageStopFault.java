/*
 * Checked exception that JAX-WS maps to a SOAP fault, reading the fault's detail through
 * getFaultInfo as a PackageStopError bean.
 */
package com.zallador.cloudstreams.deployment.model;

import javax.xml.ws.WebFault;

/**
 * Matches the packageStopError root element that PackageStopError declares.
 */
@WebFault(name = "packageStopError", targetNamespace = "http://deployment.cloudstreams.zallador.com")
public class PackageStopFault
    extends Exception
{

    private PackageStopError faultInfo;

    public PackageStopFault(String message, PackageStopError faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public PackageStopFault(String message, PackageStopError faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public PackageStopError getFaultInfo() {
        return faultInfo;
    }

}
