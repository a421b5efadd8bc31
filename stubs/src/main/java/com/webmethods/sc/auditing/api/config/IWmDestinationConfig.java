// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): the configuration of an audit destination.
package com.webmethods.sc.auditing.api.config;

/**
 * An audit destination: its name and whether it is a data source (database) or not (files).
 */
public interface IWmDestinationConfig {

	String getName();

	boolean isDataSource();
}
