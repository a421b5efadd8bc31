// Stands in for the host server's com.wm.app.b2b.server.audit.config.AuditConfigRule: the rules for audit logger
// defaults.
package com.wm.app.b2b.server.audit.config;

import com.wm.app.b2b.server.JDBCConnectionManager;

/**
 * Rules for the default configuration of audit loggers.
 */
public class AuditConfigRule {

	/**
	 * The queue a logger delivers through by default: its name followed by "Queue".
	 */
	public static String getDefaultQueueName(String loggerName) {
		return loggerName + "Queue";
	}

	/**
	 * Whether a database can take audit records: the last path segment of jdbcUri (the whole of it
	 * when it has no slash) names a connection pool of the server.
	 */
	public static boolean isDatabaseAvailable(String jdbcUri) {
		if (jdbcUri == null) {
			return false;
		}
		return JDBCConnectionManager.getConnPool(jdbcUri.substring(jdbcUri.lastIndexOf('/') + 1)) != null;
	}
}
