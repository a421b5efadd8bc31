// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): an audit logger.
package com.webmethods.sc.auditing.api.logger;

import java.util.UUID;

import com.webmethods.sc.auditing.api.IWmAuditRecord;

/**
 * Writes audit records.
 */
public interface IWmAuditLogger {

	/**
	 * Context ids written with the records that follow.
	 */
	void setContextStack(UUID[] contextIds);

	void logRecord(IWmAuditRecord record);

	/**
	 * Sets record aside as failed; true when it was kept.
	 */
	boolean failRecord(IWmAuditRecord record);
}
