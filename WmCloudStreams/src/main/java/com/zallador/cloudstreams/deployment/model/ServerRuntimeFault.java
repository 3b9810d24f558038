/*
 * Checked exception sent as a SOAP fault whose detail is a ServerRuntimeError bean, the
 * serverRuntimeError element.
 */
package com.zallador.cloudstreams.deployment.model;

import javax.xml.ws.WebFault;

@WebFault(name = "serverRuntimeError", targetNamespace = "http://deployment.cloudstreams.zallador.com")
public class ServerRuntimeFault
    extends Exception
{

    private ServerRuntimeError faultInfo;

    public ServerRuntimeFault(String message, ServerRuntimeError faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Use this form to keep the original throwable as the cause while getFaultInfo still returns
     * the error bean.
     */
    public ServerRuntimeFault(String message, ServerRuntimeError faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public ServerRuntimeError getFaultInfo() {
        return faultInfo;
    }

}
