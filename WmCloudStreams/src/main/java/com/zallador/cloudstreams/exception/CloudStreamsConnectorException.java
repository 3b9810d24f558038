package com.zallador.cloudstreams.exception;

/**
 * Checked exception that does not extend ConnectorException or ResourceException, so handlers
 * catching those types will not catch it.
 */
public class CloudStreamsConnectorException extends Exception {

    /**
     * CloudstreamConnectorException Constructor
     */
    public CloudStreamsConnectorException() {

    }

    /**
     * CloudstreamConnectorException Constructor
     * 
     * @param message  error message from exception
     * @param cause exception that caused the exception
     */
    public CloudStreamsConnectorException(String message, Throwable cause) {
        super(message, cause);

    }
    
    /**
     * CloudstreamConnectorException Constructor
     * 
     * @param message exception message for exception specific exception
     */
    public CloudStreamsConnectorException(String message) {
        super(message);

    }
    
    /**
     * CloudstreamConnectorException Constructor
     * 
     * @param cause Exception for existing exception
     */
    public CloudStreamsConnectorException(Throwable cause) {
        super(cause);

    }
    
    private static final long serialVersionUID = 1L;

}
