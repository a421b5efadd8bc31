/*
 * Holds the map from content type to converter, injected through its setter. It also resolves
 * custom content types to base types using the "customContentTypes" configuration.
 */
package com.zallador.pg.rest2soap.contentTypes;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.rest2soap.RESTToSOAPContentTypeConvertor;

import java.util.Map;

public class ContentTypesManager {	
	
	public static final String DEFAULT_NAME = "contentTypesManager";
	private Map<String, RESTToSOAPContentTypeConvertor> contentTypesHandlers;
	
	public Map<String, RESTToSOAPContentTypeConvertor> getContentTypesHandlers() {
		return contentTypesHandlers;
	}
	
	public void setContentTypesHandlers(Map<String, RESTToSOAPContentTypeConvertor> contentTypesHandlers) {
		this.contentTypesHandlers = contentTypesHandlers;
	}
	
	/**
	 * Exact key lookup that returns null when no converter is registered under the type. The map
	 * must be set before any call.
	 */
	public RESTToSOAPContentTypeConvertor getContentTypeConvertor(String type) {
		return contentTypesHandlers.get(type);
	}

	/**
	 * Returns the configured base type for a custom type. It returns null when the type is not
	 * listed or the configuration has no properties.
	 */
	public String getBaseType(String contentType) {
		IConfigurationManager configMgr = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
		Configuration config = configMgr.getConfiguration("customContentTypes");
		Map<String, Object> properties = config.getProperties();
		
		if (properties != null && properties.containsKey(contentType)) {
			return (String) properties.get(contentType);	
		}
		
		return null;
	}
}
