package com.zallador.pg.logging.provider;

/**
 * Hands out the logging resources of a class for a logging facility. The gateway's provider is reached through
 * {@link com.zallador.pg.config.ConfigProvider#getLoggingProvider()}.
 */
public interface ILoggerProvider {

	/**
	 * Taxonomy for logging: each facility has its own message number range (facility code) in the message bundle.
	 */
	public static enum LoggingFacility {
		SERVICE_MANAGEMENT,
		POLICY_MANAGEMENT,
		APPLICATION_MANAGEMENT,
		ALIAS_MANAGEMENT,
		ADMINISTRATION,
		PACKAGE_MANAGEMENT,
		PORTAL_CONFIGURATION,
		PLAN_MANAGEMENT,
		RULE_MANAGEMENT,
		STAGE_MANAGEMENT,
		CENTRASITE_DEPLOYMENT,
		SERVICE_MANAGEMENT_CACHE,
		POLICY_MANAGEMENT_CACHE,
		APPLICATION_MANAGEMENT_CACHE,
		ALIAS_CACHE,
		ADMINISTRATION_CACHE,
		TRANSPORT_LISTENERS,
		IAM,
		PAYLOAD_PROCESSING,
		ROUTING,
		RESPONSE_PROCESSING,
		GATEWAY_IS,
		MEN,
		MEN_RUNTIME,
		MEN_ALERT,
		MEN_CACHE,
		MEN_INTERVAL_MGR,
		MEN_EVENTS,
		MEN_PROCESSORS,
		MEN_READERS,
		GATEWAY_COMMONS,
		ARCHIVE_EXPORT_IMPORT,
		WEBSOCKET,
		APPROVAL,
		EVENT_LOG_LOCAL,
		CACHING,
		CONFIGURATION,
		DATASPACE,
		CORE,
		INTEGRATION,
		CORE_RUNTIME,
		MEDIATORS,
		MED_LISTENER,
		MED_INSEQMSG
	}

	ILoggingResources getLoggingResources(LoggingFacility facility);

	ILoggingResources getLoggingResources(Class c, LoggingFacility facility);
}
