/*
 * Defines the unchecked exception for failed deployments; each constructor hands its arguments
 * straight to PGException, which resolves the message text from a bundle key.
 */
package com.zallador.pg.exceptions;

/**
 * Raised when a service, consumer or configuration item cannot be deployed or undeployed.
 */
public class DeploymentException extends PGException {
	private static final long serialVersionUID = 1L;

	public DeploymentException(Class<?> source, String msgKey, Object... params) {
		super(source, msgKey, params);
	}

	public DeploymentException(Class<?> source, String msgKey, Object[] params, Throwable cause) {
		super(source, msgKey, params, cause);
	}

	/**
	 * The cause comes before the key here so that the remaining arguments can be a varargs list.
	 */
	public DeploymentException(Class<?> source, Throwable cause, String msgKey, Object... params) {
		super(source, cause, msgKey, params);
	}

	public DeploymentException(String bundleName, String msgKey, Throwable cause) {
		super(bundleName, msgKey, cause);
	}
}
