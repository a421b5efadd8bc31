package com.zallador.pg.config;

import java.util.Properties;

/**
 * This interface is for externalizing properties to a file.
 */
public interface IFilePropertiesManager {
	
	/**
	 * Saves the provided properties
	 * @param props
	 */
	public boolean saveProperties(Properties props);
	
	/**
	 * @return properties
	 */	
	public Properties getProperties();
	
	/**
	 * Adds the provided properties
	 * @param props
	 */
	public boolean addProperties(Properties props);
	
	/**
	 * Initializes the configuration
	 */
	public void init();

}
