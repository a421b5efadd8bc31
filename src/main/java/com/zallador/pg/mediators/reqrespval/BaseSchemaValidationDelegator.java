/*
 * Chooses a resolver for the payload's content type and runs the content handler that resolver
 * returns. Payloads that are null or have an empty content type are skipped. At construction, one
 * XML resolver instance serves both the XML and NOCONTENT entries and is also handed to the JSON
 * resolver; REGEX payloads get their own text resolver. Cache clearing goes to every resolver in
 * the map, while schema caching goes only to the XML resolver.
 */
package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.ContentType;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.IContentHandlingManager;
import com.zallador.pg.service.Service;

import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class BaseSchemaValidationDelegator implements IAPISpecValidator, IAPISpecCacheOperation {

	/**
	 * Filled only by init, with the keys JSON, XML, REGEX and NOCONTENT; nothing changes it
	 * afterwards.
	 */
	EnumMap<ContentType, ISchemaValidatorResolver> resolversMap = new EnumMap<>(ContentType.class);
	
	public BaseSchemaValidationDelegator() {
		init();
	}

	private void init() {
		BaseXMLSchemaValidatorResolver xmlResolver = this.getXMlSchemaValidatorResolver();
		BaseJsonSchemaValidatorResolver jsonResolver = this.getJsonSchemaValidatorResolver();
		// The JSON resolver gets the same XML resolver object that is stored under XML and
		// NOCONTENT, so all three share one validator and its features.
		jsonResolver.setXMLSchemaValidatorResolver(xmlResolver);
		resolversMap.put(ContentType.JSON,jsonResolver);	
		resolversMap.put(ContentType.XML,xmlResolver);
		resolversMap.put(ContentType.REGEX,this.getTextSchemaResolver());
		resolversMap.put(ContentType.NOCONTENT,xmlResolver);
	}
	
	BaseTextSchemaResolver getTextSchemaResolver() {
		return new BaseTextSchemaResolver();
	}

	BaseJsonSchemaValidatorResolver getJsonSchemaValidatorResolver() {
		return new BaseJsonSchemaValidatorResolver();
	}

	BaseXMLSchemaValidatorResolver getXMlSchemaValidatorResolver() {
		return new BaseXMLSchemaValidatorResolver();
	}
	
	

	@Override
	public void validate(MessageContext synMsgContext, IContent content) throws Exception {
		if(content == null || StringUtils.isEmpty(content.getContentType()))
			return;
		IContentHandler validator = resolveSchemaValidator(synMsgContext, content); 
		if(validator!=null)
			validator.handle(synMsgContext, content);
		return;
		
	}
	
	/**
	 * The type is looked up first by the exact content type, then by the base content type when
	 * that is non-null, and otherwise falls back to NOCONTENT. For example, a custom type missing
	 * from the manager's map whose base type is in the map uses the base type's resolver; when
	 * neither is found, the XML resolver is used.
	 */
	private IContentHandler resolveSchemaValidator(MessageContext messageContext, IContent content) {
		IContentHandlingManager mgr = (IContentHandlingManager)ConfigProvider.getInstance().getBeanProvider().getBean("ContentHandlingManager");
		Map<String, ContentType> contentTypeMap = mgr.getContentTypeMap();
		ContentType type = contentTypeMap.get(content.getContentType());
		
		if(type == null) {
			String customContentType = content.getBaseContentType();
			if(customContentType != null)
				type = contentTypeMap.get(customContentType);
		}
		if(type == null)
			type = ContentType.NOCONTENT;
		ISchemaValidatorResolver resolver = resolversMap.get(type);
		return resolver.resolve(messageContext,content );
	}

	@Override
	public void clearCache(String serviceName) {
		resolversMap.values().forEach(resolver -> resolver.clearCache(serviceName));
	}

	public void cacheSchema(Service axisService, Map<String, String> xmlSchemaFeatures) {
		// The cast holds because init stores the object from getXMlSchemaValidatorResolver under
		// the XML key.
		BaseXMLSchemaValidatorResolver xmlSchemaValidatorResolver = (BaseXMLSchemaValidatorResolver) resolversMap.get(ContentType.XML);
		xmlSchemaValidatorResolver.cacheSchema(axisService,xmlSchemaFeatures);
	}
	
	
	

}
