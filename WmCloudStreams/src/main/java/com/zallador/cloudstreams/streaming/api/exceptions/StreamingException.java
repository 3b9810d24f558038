package com.zallador.cloudstreams.streaming.api.exceptions;

/**
 * Raised when a streaming request cannot be built or sent.
 * Unchecked: callers throw it from methods that declare no exceptions.
 */
public class StreamingException extends RuntimeException 
{
	private static final long serialVersionUID = 1L;

	public StreamingException(String message) {
		super(message);
	}

	public StreamingException(Throwable cause) {
		super(cause);
	}

	public StreamingException(String message, Throwable cause) {
		super(message, cause);
	}
}
