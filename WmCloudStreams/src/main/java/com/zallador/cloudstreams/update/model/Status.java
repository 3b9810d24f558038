package com.zallador.cloudstreams.update.model;

/**
 * The outcome of updating one asset or a whole batch, with the numeric code written to output
 * documents ("statusCode").
 */
public enum Status {
	UNKNOWN(-1), SUCCESS(0), WARNING(1), ERROR(2), SKIPPED(3);

	private final int code;

	Status(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getCodeString() {
		return String.valueOf(code);
	}

	/**
	 * The status with the given code; a null, blank, non-numeric or unknown code gives UNKNOWN.
	 */
	public static Status getStatus(String codeString) {
		if (codeString != null) {
			try {
				int code = Integer.parseInt(codeString.trim());
				for (Status status : values()) {
					if (status.code == code) {
						return status;
					}
				}
			} catch (NumberFormatException e) {
				// falls through to UNKNOWN
			}
		}
		return UNKNOWN;
	}
}
