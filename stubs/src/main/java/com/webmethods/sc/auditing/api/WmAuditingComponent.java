// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): the entry point to the auditing services of
// this process (administrator, configurator, logger provider, type manager).
package com.webmethods.sc.auditing.api;

import com.webmethods.sc.auditing.WmAuditLoggerProvider;
import com.webmethods.sc.auditing.WmAuditTypeManager;
import com.webmethods.sc.auditing.WmAuditingAdministrator;
import com.webmethods.sc.auditing.WmAuditingConfigurator;

/**
 * The auditing services of this process.
 */
public final class WmAuditingComponent {

	private static final WmAuditingAdministrator ADMINISTRATOR = new WmAuditingAdministrator();
	private static final WmAuditingConfigurator CONFIGURATOR = new WmAuditingConfigurator();
	private static final WmAuditLoggerProvider LOGGER_PROVIDER = new WmAuditLoggerProvider(ADMINISTRATOR);

	private WmAuditingComponent() {
	}

	public static IWmAuditingAdministrator getAdministrator() {
		return ADMINISTRATOR;
	}

	public static WmAuditingConfigurator getConfigurator() {
		return CONFIGURATOR;
	}

	public static WmAuditLoggerProvider getLoggerProvider() {
		return LOGGER_PROVIDER;
	}

	public static IWmAuditTypeManager getTypeManager() {
		return WmAuditTypeManager.getInstance();
	}
}
