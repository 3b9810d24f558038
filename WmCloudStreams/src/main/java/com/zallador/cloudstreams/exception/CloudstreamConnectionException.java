package com.zallador.cloudstreams.exception;

/**
 * Exception to specify error with connection
 *
 */
public class CloudstreamConnectionException extends ConnectorException {
    /**
     * Constructs an instance of this exception with specified detail reason.
     * 
     * @param reason
     *            detail reason
     */
    public CloudstreamConnectionException(String reason) {
        // Only a reason is kept. Being a ConnectorException, this is also a ResourceException.
        super(reason);
    }

    private static final long serialVersionUID = 1L;
}
