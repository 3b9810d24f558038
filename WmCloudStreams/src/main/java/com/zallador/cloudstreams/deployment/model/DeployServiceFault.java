package com.zallador.cloudstreams.deployment.model;

import javax.xml.ws.WebFault;

/**
 * 
 *         This is the fault sent by a Deployment Engine when an error occurs while processing a {@link DeployServiceRequest}
 *         message.
 *         
 */
@WebFault(name = "deployServiceError", targetNamespace = "http://deployment.cloudstreams.zallador.com")
public class DeployServiceFault
    extends Exception
{

    private DeployServiceError faultInfo;

    /**
     * faultInfo carries the deployServiceError detail sent with the SOAP fault. It is stored as
     * given and may be null.
     */
    public DeployServiceFault(String message, DeployServiceError faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public DeployServiceFault(String message, DeployServiceError faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public DeployServiceError getFaultInfo() {
        return faultInfo;
    }

}
