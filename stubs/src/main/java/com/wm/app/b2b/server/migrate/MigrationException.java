// Stands in for the host server's com.wm.app.b2b.server.migrate.MigrationException: a failed migration.
package com.wm.app.b2b.server.migrate;

/**
 * Thrown when a migration cannot go on.
 */
public class MigrationException extends Exception {

	private static final long serialVersionUID = 1L;

	public MigrationException(String message, Throwable cause) {
		super(message, cause);
	}
}
