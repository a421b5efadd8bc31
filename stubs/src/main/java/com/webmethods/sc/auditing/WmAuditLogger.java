// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): an audit logger that writes records to a
// log4j log and keeps them in memory.
package com.webmethods.sc.auditing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

import com.webmethods.sc.auditing.api.IWmAuditRecord;
import com.webmethods.sc.auditing.api.WmAuditException;
import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;

/**
 * Writes each record as a line to the log4j logger {@code Audit.<logger name>} and keeps it; failed
 * records are written at WARN and kept apart. Records are refused while auditing is stopped.
 */
public class WmAuditLogger implements IWmAuditLogger {

	private final String name;
	private final WmAuditingAdministrator administrator;
	private final Logger log;
	private final List<IWmAuditRecord> records = new ArrayList<IWmAuditRecord>();
	private final List<IWmAuditRecord> failedRecords = new ArrayList<IWmAuditRecord>();
	private final ThreadLocal<UUID[]> contextStack = new ThreadLocal<UUID[]>();

	WmAuditLogger(String name, WmAuditingAdministrator administrator) {
		this.name = name;
		this.administrator = administrator;
		this.log = Logger.getLogger("Audit." + name);
	}

	public void setContextStack(UUID[] contextIds) {
		contextStack.set(contextIds == null ? null : contextIds.clone());
	}

	public void logRecord(IWmAuditRecord record) {
		if (!administrator.isAuditingStarted()) {
			throw new WmAuditException("Auditing is stopped; audit logger " + name + " cannot log " + record.getTypeName());
		}
		log.info(line(record));
		synchronized (records) {
			records.add(record);
		}
	}

	public boolean failRecord(IWmAuditRecord record) {
		log.warn("failed: " + line(record));
		synchronized (failedRecords) {
			failedRecords.add(record);
		}
		return true;
	}

	/**
	 * The records logged so far, oldest first.
	 */
	public List<IWmAuditRecord> getRecords() {
		synchronized (records) {
			return new ArrayList<IWmAuditRecord>(records);
		}
	}

	private String line(IWmAuditRecord record) {
		UUID[] ctx = contextStack.get();
		return (ctx == null ? "" : "context=" + Arrays.toString(ctx) + " ") + record;
	}
}
