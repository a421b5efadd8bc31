// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): the configuration of an audit queue.
package com.webmethods.sc.auditing.api.config;

/**
 * An audit queue: its name and the destination it delivers to.
 */
public interface IWmQueueConfig {

	String getName();

	String getDestination();
}
