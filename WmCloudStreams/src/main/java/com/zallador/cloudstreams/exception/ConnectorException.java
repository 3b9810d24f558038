package com.zallador.cloudstreams.exception;

import javax.resource.ResourceException;

/**
 * Root CloudStream Connector Exception class. This class is a place to add commonly used functionality. All
 * Cloudstreams connector exceptions should derive from this class.
 * 
 *
 */
public class ConnectorException extends ResourceException {
	/**
	 * Constructs an instance of this exception with a reason and error code.
	 * 
	 * @param reason reason for the problem
	 * @param errorCode application specific error code  
	 */
	public ConnectorException(String reason, String errorCode) {
		super(reason, errorCode);
	}
	
	/**
	 * Constructs an instance of this exception with only a reason.
	 * 
	 * @param reason reason for the problem
	 */
	public ConnectorException(String reason) {
		super(reason);
	}      
	
	/**
	 * Constructs an instance of this exception with a reason and the throwable
	 * object that caused this exception. The error code will be set
	 * automatically to that of the localized message of the throwable
	 * specified.
	 * 
	 * @param reason reason for the problem 
	 * @param ex Throwable 
	 */
	public ConnectorException(String reason, Throwable ex) {
		// The cause itself is not chained. Only its localized message is kept, as the error code.
		// A null ex throws NullPointerException.
		super(reason, ex.getLocalizedMessage());
	}
	
	/**
	 * Constructs an instance of this exception, provided the cause of this exception.
	 * The error code will be set automatically to that of the localized message of
	 * the throwable specified.
	 * 
	 * @param ex a Throwable that caused this exception
	 */
	public ConnectorException(Throwable ex) {
		// The localized message becomes the reason. No error code or cause is set.
		super(ex.getLocalizedMessage());
	}
    
    /**
     * Default serial version UID
     */
    private static final long serialVersionUID = 1L;
 
}
