package com.zallador.pg.config;

/**
 * Supplies analytics managers. Each call yields its own manager instance.
 */
public interface IAnalyticsManagerFactory {
	/**
	 * Creates and returns a new analytics manager
	 * @return new instance of the analytics manager
	 */
	IAnalyticsManager createAnalyticsManager();
	
} //end interface
