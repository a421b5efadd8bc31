// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): the auditing configuration (loggers, queues,
// destinations).
package com.webmethods.sc.auditing.api.config;

/**
 * Auditing configuration: loggers, queues and destinations.
 */
public interface IWmAuditingConfig {

	IWmLoggerConfig[] getLoggers();

	IWmQueueConfig[] getQueues();

	IWmDestinationConfig[] getDestinations();
}
