/*
 * Checked exception that carries a RemovePolicyError bean as SOAP fault detail, with
 * removePolicyError as its fault element.
 */
package com.zallador.cloudstreams.deployment.model;

import javax.xml.ws.WebFault;

@WebFault(name = "removePolicyError", targetNamespace = "http://deployment.cloudstreams.zallador.com")
public class PolicyDetachmentFault
    extends Exception
{

    private RemovePolicyError faultInfo;

    /**
     * The message becomes the exception message, and the fault bean is kept in its own field
     * without a null check.
     */
    public PolicyDetachmentFault(String message, RemovePolicyError faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public PolicyDetachmentFault(String message, RemovePolicyError faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public RemovePolicyError getFaultInfo() {
        return faultInfo;
    }

}
