// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): the failure of an auditing operation.
package com.webmethods.sc.auditing.api;

/**
 * An auditing operation failed.
 */
public class WmAuditException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WmAuditException(String message) {
		super(message);
	}

	public WmAuditException(String message, Throwable cause) {
		super(message, cause);
	}
}
