// Stands in for the host server's com.wm.app.b2b.server.migrate.MigrationEvent: an outcome a migrator reports.
package com.wm.app.b2b.server.migrate;

/**
 * What a migrator reports: a step done, or a step failed with its error.
 */
public class MigrationEvent {

	private final String migrator;

	private final String message;

	private final String detail;

	private final boolean success;

	private final String error;

	private final Throwable cause;

	/**
	 * A step done.
	 */
	public MigrationEvent(String migrator, String message, String detail) {
		this(migrator, message, detail, true, null, null);
	}

	public MigrationEvent(String migrator, String message, String detail, boolean success, String error,
			Throwable cause) {
		this.migrator = migrator;
		this.message = message;
		this.detail = detail;
		this.success = success;
		this.error = error;
		this.cause = cause;
	}

	public String getMigrator() {
		return migrator;
	}

	public String getMessage() {
		return message;
	}

	public String getDetail() {
		return detail;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getError() {
		return error;
	}

	public Throwable getCause() {
		return cause;
	}
}
