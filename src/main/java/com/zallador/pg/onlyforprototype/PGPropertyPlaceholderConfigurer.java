/*
 * Keeps a single shared placeholder configurer that remembers the last properties it processed and
 * the one resource set through setLocation. This lets other code read every loaded property and
 * find the backing file in order to write changes back.
 */
package com.zallador.pg.onlyforprototype;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.Resource;

public class PGPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
	/**
	 * The instance is created eagerly and the constructor is private, so getInstance always
	 * returns this object.
	 */
	private static PGPropertyPlaceholderConfigurer _instance = new PGPropertyPlaceholderConfigurer();
	private Properties allProps;
	private Resource[] locations;

	private PGPropertyPlaceholderConfigurer() {
	}

	public static PGPropertyPlaceholderConfigurer getInstance() {
		return _instance;
	}

	@Override
	protected void processProperties(ConfigurableListableBeanFactory beanFactoryToProcess, Properties props)
			throws BeansException {
		super.processProperties(beanFactoryToProcess, props);
		// Stores the merged properties only after the superclass has resolved placeholders. Until
		// Spring runs this, getAllProperties returns null.
		allProps = props;
	}

	public Properties getAllProperties() {
		return allProps;
	}

	@Override
	public void setLocation(Resource location) {
		super.setLocation(location);
		// Only setLocation records the resource, so getPropertyFile returns null unless this
		// method has been called.
		locations = new Resource[] { location };

	}

	/**
	 * Returns null in three cases: no location was recorded, the resource does not exist, or it
	 * cannot be resolved to a File (the IOException is printed).
	 */
	public File getPropertyFile() {
		File propFile = null;
		if (locations != null) {
			Resource res = locations[0];
			if (res.exists()) {
				try {
					propFile = res.getFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return propFile;
	}

}
