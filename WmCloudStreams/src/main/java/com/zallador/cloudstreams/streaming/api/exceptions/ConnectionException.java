package com.zallador.cloudstreams.streaming.api.exceptions;

/**
 * Raised when a streaming client cannot connect to, subscribe at or disconnect from its provider,
 * or cannot authenticate there.
 * Unchecked: callers throw it from methods that declare no exceptions.
 */
public class ConnectionException extends RuntimeException 
{
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(Throwable cause) {
		super(cause);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
