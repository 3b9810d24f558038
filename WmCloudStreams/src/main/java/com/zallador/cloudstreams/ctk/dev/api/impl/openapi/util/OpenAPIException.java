package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util;

/**
 * Raised when one part of an OpenAPI document cannot be turned into connector metadata; the
 * message is reported to the user as a warning.
 */
public class OpenAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	public OpenAPIException(String message) {
		super(message);
	}

	public OpenAPIException(String message, Throwable cause) {
		super(message, cause);
	}
}
