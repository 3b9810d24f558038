package com.zallador.pg.exceptions;

/**
 * Raised when a policy rejects a request before it reaches the service.
 */
public class RejectedRequestException extends PGException {
	private static final long serialVersionUID = 1L;

	public RejectedRequestException(String bundleName, String msgKey, Object[] params, ClassLoader loader) {
		super(bundleName, msgKey, params, loader);
	}
}
