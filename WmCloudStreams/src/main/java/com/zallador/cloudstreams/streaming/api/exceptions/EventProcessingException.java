package com.zallador.cloudstreams.streaming.api.exceptions;

/**
 * Raised when a received event cannot be processed, for example when an attribute cannot be
 * extracted from it. Unchecked: extractors throw it from methods that declare no exceptions.
 */
public class EventProcessingException extends RuntimeException 
{
	private static final long serialVersionUID = 1L;

	public EventProcessingException(String message) {
		super(message);
	}

	public EventProcessingException(Throwable cause) {
		super(cause);
	}

	public EventProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
