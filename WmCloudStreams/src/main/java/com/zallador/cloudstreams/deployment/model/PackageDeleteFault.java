/*
 * Checked exception that wraps a PackageDeleteError as SOAP fault detail; getFaultInfo returns the
 * bean exactly as it was passed in, null included.
 */
package com.zallador.cloudstreams.deployment.model;

import javax.xml.ws.WebFault;

@WebFault(name = "packageDeleteError", targetNamespace = "http://deployment.cloudstreams.zallador.com")
public class PackageDeleteFault
    extends Exception
{

    private PackageDeleteError faultInfo;

    public PackageDeleteFault(String message, PackageDeleteError faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * The cause goes to Exception, so getCause exposes the underlying failure alongside the fault
     * bean.
     */
    public PackageDeleteFault(String message, PackageDeleteError faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public PackageDeleteError getFaultInfo() {
        return faultInfo;
    }

}
