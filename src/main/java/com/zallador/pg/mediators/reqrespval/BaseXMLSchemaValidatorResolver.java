/*
 * Hands out one BaseDefaultSchemaValidator per resolver for XML payloads, and, through the
 * delegator, for payloads with no known type. Before each use it adds the XML schema features
 * found on the message context. The same validator also takes schema caching and per-service cache
 * clearing, so features added by cacheSchema or resolve stay on it for later calls.
 */
package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.pg.content.validation.handlers.BaseDefaultSchemaValidator;
import com.zallador.pg.service.Service;

import java.util.Map;

import org.apache.synapse.MessageContext;

/**
 *
 * Responsible for resolving a concrete Resolver handler for XML payload.
 *
 */
public class BaseXMLSchemaValidatorResolver implements ISchemaValidatorResolver {
	
	private  BaseDefaultSchemaValidator defaultValidator;
	

	public BaseXMLSchemaValidatorResolver() { 
		defaultValidator = createDefaultSchemaValidatorWithoutFeatures();
	}

	@Override
	public IContentHandler resolve(MessageContext msgContext, IContent content)  {
		// Recreates the validator when getDefaultValidator gave null at construction.
		if(defaultValidator == null) {
			defaultValidator = createDefaultSchemaValidatorWithoutFeatures();
		}
		if (msgContext != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> xmlSchemaFeatures = (Map<String, String>) msgContext
					.getProperty("XML_SCHEMA_FEATURES");
			// The property may be absent, in which case addFeature receives null.
			defaultValidator.addFeature(xmlSchemaFeatures);
		}
		return defaultValidator;
	}
	
	@Override
	public void clearCache(String serviceName) {
		if(defaultValidator != null)
			defaultValidator.clearCache(serviceName);
	}

	public void cacheSchema(Service service, Map<String, String> xmlSchemaFeatures) {
		if(defaultValidator != null) {
			defaultValidator.addFeature(xmlSchemaFeatures);
			defaultValidator.cacheSchema(service);
		}
		
	}
	
	private BaseDefaultSchemaValidator createDefaultSchemaValidatorWithoutFeatures() {
		BaseDefaultSchemaValidator defaultVal = getDefaultValidator();
		return defaultVal;
	}
	
	
	/**
	 * Subclasses can override this to supply a different validator.
	 */
	protected BaseDefaultSchemaValidator getDefaultValidator()  {
		return new BaseDefaultSchemaValidator(); 
	}


	
	
}
