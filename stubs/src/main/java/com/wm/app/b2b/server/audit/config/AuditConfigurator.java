// Stands in for the host server's com.wm.app.b2b.server.audit.config.AuditConfigurator: the audit logger
// configurations of the server.
package com.wm.app.b2b.server.audit.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.util.Config;

/**
 * The configuration of each audit logger, by logger name.
 */
public class AuditConfigurator {

	private static final AuditConfigurator INSTANCE = new AuditConfigurator();

	private final Map<String, AuditLoggerDefaultConfig> loggers = new ConcurrentHashMap<String, AuditLoggerDefaultConfig>();

	public static AuditConfigurator instance() {
		return INSTANCE;
	}

	/**
	 * The configuration of the logger; null when the logger is not configured.
	 */
	public AuditLoggerDefaultConfig getAuditLogger(String loggerName) {
		return loggerName == null ? null : loggers.get(loggerName);
	}

	/**
	 * Configures the logger named in config, replacing an earlier configuration. The server's setting
	 * watt.server.audit.logger.&lt;name&gt;.enabled=true enables the logger whatever the configuration says.
	 */
	public void addAuditLogger(AuditLoggerDefaultConfig config) {
		if (Config.getBooleanProperty(false, "watt.server.audit.logger." + config.getLoggerName() + ".enabled")) {
			config.setEnabled(true);
		}
		loggers.put(config.getLoggerName(), config);
	}

	public void removeAuditLogger(String loggerName) {
		loggers.remove(loggerName);
	}
}
