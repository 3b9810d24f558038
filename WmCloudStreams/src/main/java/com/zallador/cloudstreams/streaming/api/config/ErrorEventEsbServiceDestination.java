/*
 * Holds a subscriber's error-handler settings as a destination of type ESB, which JAXB marshals as
 * the element esbService. The handler service name and run-as user are stored in a wrapped
 * EsbServiceDestination and are read and written through it. The enabled flag, callback service,
 * retry count, connector id and recoverable-error flag are kept on this object itself.
 */
package com.zallador.cloudstreams.streaming.api.config;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "esbService")
public class ErrorEventEsbServiceDestination extends Destination {

    boolean enableErrorHandler;

    String callbackServiceName;
    /**
     * Starts at 1 unless setRetryCount replaces it.
     */
    int retryCount = 1;
    EsbServiceDestination esbDestination;
    boolean isRecoverableError;
    String connectorId;

    public ErrorEventEsbServiceDestination() {
        setType(DestinationType.ESB);
        // Created eagerly because the service-name and run-as accessors delegate to this object
        // and would otherwise have nothing to read or write.
        esbDestination = new EsbServiceDestination();
    }

    public ErrorEventEsbServiceDestination(boolean enabled, String handlerServiceName, String runAs,
                                           String callbackServiceName, int retryCount, String connectorId) {
        setType(DestinationType.ESB);
        // This must come before the setters below, because setErrorHandlerServiceName and setRunAs
        // write into this wrapped destination.
        esbDestination = new EsbServiceDestination();
        this.setErrorHandlerEnabled(enabled);
        this.setErrorHandlerServiceName(handlerServiceName);
        this.setRunAs(runAs);
        this.setCallbackServiceName(callbackServiceName);
        this.setRetryCount(retryCount);
        this.setConnectorId(connectorId);
    }


    public boolean isErrorHandlerEnabled() {
        return enableErrorHandler;
    }

    public void setErrorHandlerEnabled(boolean enableErrorHandler) {
        this.enableErrorHandler = enableErrorHandler;
    }

    public EsbServiceDestination getEsbDestination() {
        return esbDestination;
    }

    /**
     * Replacing the wrapped destination also changes what getErrorHandlerServiceName, getsetRunAs
     * and toString report, since they all read from it.
     */
    public void setEsbDestination(EsbServiceDestination esbDestination) {
        this.esbDestination = esbDestination;
    }

    public String getErrorHandlerServiceName() {

        return esbDestination.getServiceName();
    }

    public void setErrorHandlerServiceName(String errorHandlerServiceName) {
        esbDestination.setServiceName(errorHandlerServiceName);
    }

    public String getsetRunAs() {
        return esbDestination.getRunAs();
    }

    public void setRunAs(String runAs) {
        esbDestination.setRunAs(runAs);
    }

    public String getCallbackServiceName() {
        return callbackServiceName;
    }

    public void setCallbackServiceName(String callbackServiceName) {
        this.callbackServiceName = callbackServiceName;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getConnectorId() {
        return connectorId;
    }

    public void setConnectorId(String connectorId) {
        this.connectorId = connectorId;
    }

    /**
     * Reports the enabled flag, both service names, the run-as user and the retry count. The
     * connector id and the recoverable-error flag are not included.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("isEnabled=").append(enableErrorHandler);
        sb.append(", errorHandlerServiceName=").append(esbDestination.getServiceName());
        sb.append(", callbackServiceName=").append(callbackServiceName);
        sb.append(", runAs=").append( esbDestination.getRunAs());
        sb.append(", retryCount=").append(retryCount);
        return sb.toString();
    }

    public void setIsRecoverableError(boolean recoverableError) {
        this.isRecoverableError = recoverableError;
    }


    public boolean isRecoverableError() {
        return this.isRecoverableError;
    }
}
