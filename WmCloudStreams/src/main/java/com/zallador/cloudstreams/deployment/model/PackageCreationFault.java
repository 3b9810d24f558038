/*
 * Checked exception reported as a SOAP fault whose detail is the PackageCreationError bean stored
 * at construction.
 */
package com.zallador.cloudstreams.deployment.model;

import javax.xml.ws.WebFault;

/**
 * This name equals the root element name that PackageCreationError declares, so the detail element
 * and the fault bean agree.
 */
@WebFault(name = "packageCreationError", targetNamespace = "http://deployment.cloudstreams.zallador.com")
public class PackageCreationFault
    extends Exception
{

    private PackageCreationError faultInfo;

    public PackageCreationFault(String message, PackageCreationError faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public PackageCreationFault(String message, PackageCreationError faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public PackageCreationError getFaultInfo() {
        return faultInfo;
    }

}
