/*
 * Carries a pass flag and an error message: the no-argument form means passed with no message, and
 * the message-only form means failed with that message.
 */
package com.zallador.cloudstreams.deployment.collectionkeys.model;

public class GenericResponse {
	private boolean statusPassed; 
	private String errorMessage;

	public GenericResponse() {
		this(true, null);
	}

	public GenericResponse(String inMessage) {
		this(false, inMessage);
	}

	public GenericResponse(boolean inStatus, String inMessage) {
		this.setStatusPassed(inStatus);
		this.setErrorMessage(inMessage);
	}

	public boolean isStatusPassed() {
		return statusPassed;
	}

	protected void setStatusPassed(boolean status) {
		this.statusPassed = status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	protected void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
