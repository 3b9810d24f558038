/*
 * Checked exception for connector failures, with an optional message and cause; callers must catch
 * or declare it.
 */
package com.zallador.cloudstreams.plm.exception;

public class CloudStreamsConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	public CloudStreamsConnectorException() {
		super();
	}
	
	/**
	 * Chains the underlying cause so its stack trace appears alongside this message.
	 */
	public CloudStreamsConnectorException(String message, Throwable cause) {
		super(message, cause);
	}

	public CloudStreamsConnectorException(String message) {
		super(message);
	}

	public CloudStreamsConnectorException(Throwable cause) {
		super(cause);
	}

}
