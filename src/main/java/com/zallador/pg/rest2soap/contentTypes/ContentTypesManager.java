/*
 * Maps content-type strings to convertors through an injected map and answers lookups by key. Also
 * tells whether a convertor supports a content type, as classified by a separate custom
 * content-type manager bean.
 */
package com.zallador.pg.rest2soap.contentTypes;

import com.zallador.pg.axis2.contenttype.CustomContentTypesManager;
import com.zallador.pg.rest2soap.RESTToSOAPContentTypeConvertor;
import com.zallador.pg.util.ConfigUtil;

import java.util.List;
import java.util.Map;

/**
 *
 * Provides the required {@link RESTToSOAPContentTypeConvertor} instance.
 *
 */
public class ContentTypesManager {
	public final static String DEFAULT_NAME = "contentTypesManager";
	/**
	 * Stays null until setContentTypesHandlers is called, so lookups need the setter to have run
	 * first.
	 */
	private Map<String, RESTToSOAPContentTypeConvertor> contentTypesHandlers;

	public Map<String, RESTToSOAPContentTypeConvertor> getContentTypesHandlers() {
		return contentTypesHandlers;
	}

	public void setContentTypesHandlers(Map<String, RESTToSOAPContentTypeConvertor> contentTypesHandlers) {
		this.contentTypesHandlers = contentTypesHandlers;
	}

	public RESTToSOAPContentTypeConvertor getContentTypeConvertor(String type) {
		return contentTypesHandlers.get(type);
	}

	/**
	 * Returns true only when the contentTypeHandler bean exists, maps contentType to a non-null
	 * type name, and that name is in the convertor's getCustomTypes list; every other case gives
	 * false.
	 */
	public boolean isCustomContentTypeSOAPConvertor(RESTToSOAPContentTypeConvertor convertor, String contentType) {
		CustomContentTypesManager customContentTypeManger = (CustomContentTypesManager) ConfigUtil.getInstance()
				.getBean("contentTypeHandler");
		if (customContentTypeManger != null) {
			String type = customContentTypeManger.getType(contentType);
			if (type != null) {
				List<String> customTypes = convertor.getCustomTypes();
				return customTypes.contains(type);
			}
		}
		return false;
	}
}
