/* Stand-in for the host integration server's API: the outcome of one migrator. */
package com.wm.app.b2b.server.migrate;

public class MigrationEvent {
	private final String migratorName;
	private final String summary;
	private final String detail;
	private final boolean success;
	private final String errorMessage;
	private final Exception exception;

	public MigrationEvent(String migratorName, String summary, String detail) {
		this(migratorName, summary, detail, true, null, null);
	}

	public MigrationEvent(String migratorName, String summary, String detail, boolean success, String errorMessage, Exception exception) {
		this.migratorName = migratorName;
		this.summary = summary;
		this.detail = detail;
		this.success = success;
		this.errorMessage = errorMessage;
		this.exception = exception;
	}

	public String getMigratorName() { return migratorName; }
	public String getSummary() { return summary; }
	public String getDetail() { return detail; }
	public boolean isSuccess() { return success; }
	public String getErrorMessage() { return errorMessage; }
	public Exception getException() { return exception; }
}
