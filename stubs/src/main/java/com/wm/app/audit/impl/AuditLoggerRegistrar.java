// Stands in for the host server's com.wm.app.audit.impl.AuditLoggerRegistrar: registers the audit logger of an audit
// record type.
package com.wm.app.audit.impl;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.webmethods.sc.auditing.api.IWmAuditRecordType;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;

/**
 * Which audit logger takes the records of each record type. Registering a logger records the record
 * type against the logger's name and gives the configurator the logger's default configuration,
 * unless the logger is configured already.
 */
public class AuditLoggerRegistrar {

	private static final Map<String, String> LOGGERS_BY_RECORD_TYPE = new ConcurrentHashMap<String, String>();

	public static void registerLogger(IWmAuditRecordType recordType, AuditLoggerDefaultConfig defaultConfig) {
		String loggerName = defaultConfig.getLoggerName();
		LOGGERS_BY_RECORD_TYPE.put(recordType.getTypeName(), loggerName);
		AuditConfigurator configurator = AuditConfigurator.instance();
		if (configurator.getAuditLogger(loggerName) == null) {
			configurator.addAuditLogger(defaultConfig);
		}
	}

	/**
	 * Drops the logger's record types and its configuration.
	 */
	public static void unregisterLogger(String loggerName) {
		if (loggerName == null) {
			return;
		}
		for (Iterator<String> it = LOGGERS_BY_RECORD_TYPE.values().iterator(); it.hasNext();) {
			if (loggerName.equals(it.next())) {
				it.remove();
			}
		}
		AuditConfigurator.instance().removeAuditLogger(loggerName);
	}

	/**
	 * The name of the logger registered for the record type; null when none is.
	 */
	public static String getLoggerName(String recordTypeName) {
		return recordTypeName == null ? null : LOGGERS_BY_RECORD_TYPE.get(recordTypeName);
	}
}
