package com.zallador.pg.util.spring;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.logging.PGLoggingResources;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.Resource;

/**
 * Configures the context settings based on the properties content. Extends the 
 * {@link org.springframework.beans.factory.config.PropertyPlaceholderConfigurer} to provide loading of
 * configured properties.
 */
public class PGPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
	
	protected final static PGLoggingResources LOG_RES = 
							new PGLoggingResources(PGPropertyPlaceholderConfigurer.class, PGLoggingResources.LoggingFacility.CORE);
	
	/**
	 * Static, so every instance shares the last values processed. These stay null until
	 * processProperties or setLocation runs.
	 */
	private static Properties allProps;
	
	private static Resource[]    locations;
	
	@Override
	protected void processProperties(ConfigurableListableBeanFactory beanFactoryToProcess, Properties props)
			throws BeansException {
		
		super.processProperties(beanFactoryToProcess, props);
		// Stored only after the superclass has finished processing without throwing.
		allProps = props;
		
		// Null when the property is absent, and that null is passed on unchanged.
		String apiKeyHeader = props.getProperty("pg.apikey.header");
		PolicyGateway.getInstance().setCustomApiKeyHeader(apiKeyHeader);
	}
	
	/**
	 * Gets all properties found in the property file as a {@code java.util.Properties} object.
     *
     * @return an object containing all properties.
	 */
	public static Properties getAllProperties() {
		return allProps;
	}

	@Override
	public void setLocation(Resource location) {
		super.setLocation(location);
		// Only this single-location setter is tracked, so getPropertyFile sees nothing set any
		// other way.
		locations = new Resource[]{location};
	}
	
	/**
	 * Returns null when no location was set, the resource is missing, or it cannot be resolved to
	 * a file. Only the last case is logged.
	 */
	public static File getPropertyFile() {
		File propFile = null;

		if (locations != null)
		{
			Resource res = locations[0];
			
			if (res.exists())
			{
				try {
					propFile = res.getFile();
				} catch (IOException e) {
					LOG_RES.logger().error("0010.0171", new Object[]{res.getFilename(), e.getMessage()}, e);
				}
			}
		}
		
		return propFile;
	}
	
}
