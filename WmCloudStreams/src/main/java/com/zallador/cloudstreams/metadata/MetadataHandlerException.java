package com.zallador.cloudstreams.metadata;

/**
 * Raised when connector metadata cannot be read, bound, stored or exported.
 * Unchecked: callers throw it from methods that declare no exceptions.
 */
public class MetadataHandlerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MetadataHandlerException() {
		super();
	}

	public MetadataHandlerException(String message) {
		super(message);
	}

	public MetadataHandlerException(Throwable cause) {
		super(cause);
	}

	public MetadataHandlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
