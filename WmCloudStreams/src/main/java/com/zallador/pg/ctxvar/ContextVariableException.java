/*
 * Each constructor hands its arguments unchanged to the PGException constructor of the same shape:
 * a source class or bundle name, a message key, parameters and optionally a cause.
 */
package com.zallador.pg.ctxvar;

import com.zallador.pg.exceptions.PGException;

/**
 * Raised when a context variable of a mediation cannot be declared, read or written.
 */
public class ContextVariableException extends PGException {
	private static final long serialVersionUID = 1L;

	public ContextVariableException(Class<?> source, String msgKey, Object... params) {
		super(source, msgKey, params);
	}

	public ContextVariableException(Class<?> source, String msgKey, Object[] params, Throwable cause) {
		super(source, msgKey, params, cause);
	}

	/**
	 * The cause comes before the key here so the parameters can stay varargs.
	 */
	public ContextVariableException(Class<?> source, Throwable cause, String msgKey, Object... params) {
		super(source, cause, msgKey, params);
	}

	public ContextVariableException(String bundleName, String msgKey, Throwable cause) {
		super(bundleName, msgKey, cause);
	}
}
