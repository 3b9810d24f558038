/*
 * Checked exception that carries an UndeployServiceError bean as the detail of the
 * undeployServiceError SOAP fault.
 */
package com.zallador.cloudstreams.deployment.model;

import javax.xml.ws.WebFault;

@WebFault(name = "undeployServiceError", targetNamespace = "http://deployment.cloudstreams.zallador.com")
public class UndeployServiceFault
    extends Exception
{

    private UndeployServiceError faultInfo;

    public UndeployServiceFault(String message, UndeployServiceError faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public UndeployServiceFault(String message, UndeployServiceError faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * JAX-WS calls this accessor to get the bean it marshals into the fault detail.
     */
    public UndeployServiceError getFaultInfo() {
        return faultInfo;
    }

}
