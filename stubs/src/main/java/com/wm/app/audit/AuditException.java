// Stands in for the host server's com.wm.app.audit.AuditException: the failure of an audit operation (reading the
// audit log).
package com.wm.app.audit;

/**
 * An audit operation failed.
 */
public class AuditException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuditException(String message) {
		super(message);
	}

	public AuditException(Throwable cause) {
		super(cause == null ? null : cause.toString(), cause);
	}
}
