package com.zallador.cloudstreams.metadata.handler.config;

/**
 * Raised when a configuration object or one of its properties cannot be read or written.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
