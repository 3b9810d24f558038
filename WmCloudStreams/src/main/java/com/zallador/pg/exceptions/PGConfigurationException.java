package com.zallador.pg.exceptions;

/**
 * Raised when a gateway setting cannot be read or saved.
 */
public class PGConfigurationException extends PGException {
	private static final long serialVersionUID = 1L;

	public PGConfigurationException(Class<?> source, String msgKey, Object... params) {
		super(source, msgKey, params);
	}

	public PGConfigurationException(Class<?> source, Throwable cause, String msgKey, Object... params) {
		super(source, cause, msgKey, params);
	}
}
