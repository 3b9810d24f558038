package com.zallador.pg.exceptions;

/**
 * Raised when a message violates a policy of a virtual service. It names the policy and the
 * service, and its message describes the violation.
 */
public class PolicyViolationException extends PGException {
	private static final long serialVersionUID = 1L;

	private String policyName;
	private String vsName;

	public PolicyViolationException(Class<?> source, String msgKey, Object... params) {
		super(source, msgKey, params);
	}

	public PolicyViolationException(Class<?> source, Throwable cause, String msgKey, Object... params) {
		super(source, cause, msgKey, params);
	}

	public String getDescription() {
		return getLocalizedMessage();
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getVsName() {
		return vsName;
	}

	public void setVsName(String vsName) {
		this.vsName = vsName;
	}
}
