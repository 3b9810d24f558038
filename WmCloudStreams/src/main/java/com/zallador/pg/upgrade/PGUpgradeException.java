/*
 * An upgrade failure carrying the source class, a message and its arguments, with an optional
 * cause; both constructors pass everything straight to PGException.
 */
package com.zallador.pg.upgrade;

import com.zallador.pg.exceptions.PGException;

/**
 * Thrown when the package cannot be upgraded.
 */
public class PGUpgradeException extends PGException {
	private static final long serialVersionUID = 1L;

	public PGUpgradeException(Class<?> source, String msg, Object... args) {
		super(source, msg, args);
	}

	public PGUpgradeException(Class<?> source, Throwable cause, String msg, Object... args) {
		super(source, cause, msg, args);
	}
}
