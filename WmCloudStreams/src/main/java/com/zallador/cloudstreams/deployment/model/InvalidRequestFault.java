package com.zallador.cloudstreams.deployment.model;

import javax.xml.ws.WebFault;

/**
 * 
 *         This is the fault sent by a Deployment Engine when the request message contained some invalid data.
 *         
 */
@WebFault(name = "invalidRequestError", targetNamespace = "http://deployment.cloudstreams.zallador.com")
public class InvalidRequestFault
    extends Exception
{

    private InvalidRequestError faultInfo;

    /**
     * faultInfo holds the invalidRequestError detail from the SOAP fault. It is stored as given
     * and may be null.
     */
    public InvalidRequestFault(String message, InvalidRequestError faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InvalidRequestFault(String message, InvalidRequestError faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public InvalidRequestError getFaultInfo() {
        return faultInfo;
    }

}
