/*
 * Checked exception that a JAX-WS endpoint throws to send a SOAP fault, with its detail held as a
 * PackageAlreadyExistsError bean that getFaultInfo returns.
 */
package com.zallador.cloudstreams.deployment.model;

import javax.xml.ws.WebFault;

/**
 * The name and namespace here form the qualified name of the fault's detail element.
 */
@WebFault(name = "packageAlreadyExistsError", targetNamespace = "http://deployment.cloudstreams.zallador.com")
public class PackageAlreadyExistsFault
    extends Exception
{

    private PackageAlreadyExistsError faultInfo;

    public PackageAlreadyExistsFault(String message, PackageAlreadyExistsError faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public PackageAlreadyExistsFault(String message, PackageAlreadyExistsError faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public PackageAlreadyExistsError getFaultInfo() {
        return faultInfo;
    }

}
