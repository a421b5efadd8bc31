// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): the configuration of an audit logger.
package com.webmethods.sc.auditing.api.config;

/**
 * An audit logger: its name and the destination or queue it writes to.
 */
public interface IWmLoggerConfig {

	String getName();

	String getDestination();

	String getQueue();
}
