package com.zallador.cloudstreams.exception;

/**
 * Exception to specify error while retrieving connection metadata
 *
 */
public class ConnectionMetadataException extends Exception {
    /**
     * Constructs an instance of this exception.
     * 
     */
    public ConnectionMetadataException() {
        super();
    }

    /**
     * Constructs an instance of this exception with specified detail reason.
     * 
     * @param reason
     *            detail reason
     */
    public ConnectionMetadataException(String reason) {
        super(reason);
    }

    /**
     * Constructs an instance of this exception with specified detail reason and exception cause
     * 
     * @param reason
     *            detail reason
     * @param exception
     * 			  Exception cause
     */
    public ConnectionMetadataException(String reason, Throwable exception) {
        // Unlike the ConnectorException subclasses, the cause is chained normally, so getCause
        // returns it.
        super(reason, exception);
    }

    private static final long serialVersionUID = 1L;

}
