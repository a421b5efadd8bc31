/*
 * Decides whether a request without an explicit version goes to the latest or the old version of a
 * service, reading the extended configuration property pg.default.enable.oldVersion through the
 * configManager bean.
 */
package com.zallador.pg.dispatch;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;

import java.util.Map;

public abstract class AbstractServiceFinder {
	
	public boolean isLatestVersionDefault() {
		boolean isLatestVersionDefault = true;

		IConfigurationManager configManager = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
		if (configManager == null){
			// no configuration manager available, fall back to the default
			return isLatestVersionDefault;
		}
        Configuration extendedConfigurations = configManager.getConfiguration("extended");
        if (extendedConfigurations != null) {
            Map<String, Object> properties = extendedConfigurations.getProperties();
            String property = (String)properties.get("pg.default.enable.oldVersion");
            if (property != null) {
            	// The property is inverted: "true" in any case selects the old version, and any
            	// other value keeps latest. A missing bean, configuration or property keeps the
            	// default of true.
            	isLatestVersionDefault = !Boolean.parseBoolean(property);
            }
            
        }		
        
		return isLatestVersionDefault;
	}

}
