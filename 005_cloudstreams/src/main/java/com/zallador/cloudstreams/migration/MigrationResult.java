/*
 * Holds the outcome of migrating one package: its name, a success flag, a message and optional
 * info, warning and error lists, all fixed when the object is built.
 */
package com.zallador.cloudstreams.migration;

import java.util.Arrays;

/* Immutable class containing the migration result.*/

public final class MigrationResult {
	private final String packageName;
	private final boolean success;
	private final String message;
	private final String[] info;
	private final String[] warnings;
	private final String[] errors;	

	public MigrationResult(String packageName, boolean success, String message, String[] info, String[] warnings, String[] errors) {
		this.packageName = packageName;
		this.success = success;
		this.message = message;
		// Each array is copied, so later changes to the caller's array don't reach this result; a
		// null array stays null rather than becoming empty.
		this.info = (null != info) ? Arrays.copyOf( info, info.length ) : null;
		this.warnings = (null != warnings) ? Arrays.copyOf( warnings, warnings.length ) : null;
		this.errors = (null != errors) ? Arrays.copyOf( errors, errors.length ) : null;		
	}

	public String getPackageName() {
		return packageName;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}	

	public String[] getInfo() {
		return info;
	}

	public String[] getWarnings() {
		return warnings;
	}

	public String[] getErrors() {
		return errors;
	}	
}
