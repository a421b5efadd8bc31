package com.zallador.pg.config;

import com.zallador.apigateway.api.model.configuration.Configuration;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface for a config manager
 *
 */
public interface IConfigurationManager {
	/**
	 * Bean name under which a configuration manager is looked up. Keep it stable.
	 */
	public String BEAN_NAME = "configManager";

	/**
	 * Keys naming configuration sections. Changing a value changes which stored section is read or
	 * written under that key.
	 */
	public final String CONFIG_KEY_ERROR_PROCESSING = "errorProcessing";
	public final String CONFIG_KEY_EXTENDED_SETTINGS = "extended";
	public final String CONFIG_KEY_GATEWAY_DESTINATION = "gatewayDestinationConfig";
	public final String CONFIG_KEY_ELASTICSEARCH = "elasticsearchDestinationConfig";
	public final String CONFIG_KEY_CUSTOM_CONTENT_TYPE = "customContentTypes";
	public final String CONFIG_KEY_MISC = "misc";

	/**
	 * Returns the names of configurations treated as dynamic. The contents are defined by the
	 * implementation.
	 */
	public List<String> getDynamicConfigs();
	
	/**
	 * Returns the whitelisted IP addresses for the given security policy ID.
	 */
	public Collection<String> getWhiteListingIps(String secuirityPolicyId);
	
	/**
	 * Gets a configuration based upon its api id
	 * @param apiId The api id to get the configuration for
	 * @return The configuration, if available, else null
	 */
	public Configuration getConfiguration(String apiId);
	
	/**
	 * Adds and/or overwrites a configuration
	 * @param config The configuration to add
	 */
	public void putConfiguration(Configuration config);
	
	/**
	 * Adds and/or overwrites a configuration
	 * @param apiId The api id for the configuration
	 * @param props The properties to add to the configuration
	 */
	public void putConfiguration(String apiId, Map<String, Object> props);
	
	/**
	 * Removes a configuration
	 * @param apiId The api id of the configuration to remove
	 */
	public void removeConfiguration(String apiId);
	
	/**
	 * Saves the configuration to the assoicated data store
	 * @param config The configuration to save
	 * @throws Exception If the configuration cannot be saved
	 */
	public void save(Configuration config) throws Exception;
	
	/**
	 * Gets all stored configurations
	 * @return All configurations, if any.
	 */
	public Collection<Configuration> getAll();
	
	/**
	 * Checks to see if the config manager is initialised
	 * @return True if the config manager is initialised
	 */
	public boolean isInitialized();
	
	/**
	 * Looks up a configuration by API ID, like getConfiguration. How it behaves toward the data
	 * store is up to the implementation.
	 */
	public Configuration getConfigurationDataStoreSafe(String apiId);
	
	public boolean getBooleanPropertyFromServer(String property);
	
} //end interface IConfigurationManager
