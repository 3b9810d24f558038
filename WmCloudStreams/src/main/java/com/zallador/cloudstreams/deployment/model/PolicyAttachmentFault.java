/*
 * Checked exception that carries an AddPolicyError bean as the detail of the addPolicyError SOAP
 * fault it maps to.
 */
package com.zallador.cloudstreams.deployment.model;

import javax.xml.ws.WebFault;

/**
 * The fault name differs from the class name, so clients see addPolicyError and not the Java class
 * name.
 */
@WebFault(name = "addPolicyError", targetNamespace = "http://deployment.cloudstreams.zallador.com")
public class PolicyAttachmentFault
    extends Exception
{

    private AddPolicyError faultInfo;

    public PolicyAttachmentFault(String message, AddPolicyError faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public PolicyAttachmentFault(String message, AddPolicyError faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public AddPolicyError getFaultInfo() {
        return faultInfo;
    }

}
