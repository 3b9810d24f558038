package com.zallador.pg.exceptions;

/**
 * Raised when no endpoint of a service is available, so the call fails as a downtime.
 */
public class DowntimeException extends PGException {
	private static final long serialVersionUID = 1L;

	public DowntimeException(Class<?> source, String msgKey, Object... params) {
		super(source, msgKey, params);
	}

	public DowntimeException(Class<?> source, Throwable cause, String msgKey, Object... params) {
		super(source, cause, msgKey, params);
	}
}
