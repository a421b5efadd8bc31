// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): hands out the audit loggers of this process.
package com.webmethods.sc.auditing;

import java.util.concurrent.ConcurrentHashMap;

import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;

/**
 * One audit logger per name, created on first use.
 */
public class WmAuditLoggerProvider {

	private final WmAuditingAdministrator administrator;
	private final ConcurrentHashMap<String, WmAuditLogger> loggers = new ConcurrentHashMap<String, WmAuditLogger>();

	public WmAuditLoggerProvider(WmAuditingAdministrator administrator) {
		this.administrator = administrator;
	}

	/**
	 * The audit logger called name; null for a null name.
	 */
	public IWmAuditLogger getAuditLogger(String name) {
		if (name == null) {
			return null;
		}
		WmAuditLogger logger = loggers.get(name);
		if (logger == null) {
			WmAuditLogger created = new WmAuditLogger(name, administrator);
			logger = loggers.putIfAbsent(name, created);
			if (logger == null) {
				logger = created;
			}
		}
		return logger;
	}
}
