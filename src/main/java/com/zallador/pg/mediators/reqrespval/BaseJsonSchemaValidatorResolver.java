/*
 * Chooses the payload validator for a REST message: the JSON schema validator when a JSON schema
 * can be built for it, otherwise the XML schema resolver set through the setter. The JSON
 * validator is fetched on first use and kept once found. It also caches compiled schemas by schema
 * key, where a stored null marks a key without a JSON schema. A schema is built from the
 * operation's request body model or response property by unwrapping string-embedded schemas and
 * resolving references against the API definition. It is then compiled by a shared factory using
 * draft v4 plus a "date" format.
 */
package com.zallador.pg.mediators.reqrespval;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonschema.cfg.ValidationConfiguration;
import com.github.fge.jsonschema.format.draftv3.DateAttribute;
import com.github.fge.jsonschema.library.DraftV4Library;
import com.github.fge.jsonschema.library.Library;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.zallador.apigateway.api.content.type.ContentHandlerTask;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.apigateway.api.model.rest.AbstractProperty;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.Property;
import com.zallador.apigateway.api.model.rest.RefModel;
import com.zallador.apigateway.api.model.rest.RefProperty;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.StringSchemaModel;
import com.zallador.apigateway.api.model.rest.StringSchemaProperty;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.common.BaseModelConversionUtils;
import com.zallador.pg.common.GatewayAPISchemaResolver;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.IContentHandlingManager;
import com.zallador.pg.content.validation.handlers.JSONSchemaValidator;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.utils.BaseContentHandlerUtils;
import com.zallador.pg.rest.RestMessageContext;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class BaseJsonSchemaValidatorResolver implements ISchemaValidatorResolver
{
	static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(BaseJsonSchemaValidatorResolver.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
	static ILogger LOGGER = LOG_RES.logger();
	
	/**
	 * Draft v4 keyword library with the draft v3 "date" format attribute added, so a "date" format
	 * in a schema is checked by that attribute.
	 */
	private static final Library library = DraftV4Library.get().thaw().addFormatAttribute("date", DateAttribute.getInstance()).freeze();
	/**
	 * Makes that library the default under a fixed schema URI; the configuration and the factory
	 * below are frozen, so they are immutable and shared by every instance.
	 */
	private static final ValidationConfiguration cfg = ValidationConfiguration.newBuilder().setDefaultLibrary("http://some.site/myschema#", library).freeze();
	
	static final JsonSchemaFactory jsonSchemaFactory =  JsonSchemaFactory.newBuilder().setValidationConfiguration(cfg).freeze();
	
	/**
	 * Set on the first resolve call. It stays null while the manager's handler is not a
	 * JSONSchemaValidator, so each such call retries the lookup and then goes to the XML resolver.
	 */
	JSONSchemaValidator jsonSchemaValidator;
	/**
	 * Fallback for every case without a JSON schema; resolve calls it without a null check, so it
	 * must be set first.
	 */
	BaseXMLSchemaValidatorResolver xmlResolver;
	
	public void setXMLSchemaValidatorResolver(BaseXMLSchemaValidatorResolver xmlResolver)
	{
		this.xmlResolver = xmlResolver;
	}
	
	
	@Override
	public IContentHandler resolve(MessageContext msgContext, IContent content)
	{
		if(jsonSchemaValidator == null)
		{
			jsonSchemaValidator = getJsonSchemaValidator(content);
		}
		
		if(jsonSchemaValidator == null)
		{
			return xmlResolver.resolve(msgContext, content);
		}
		
		// Lookup order: a stored non-null schema returns the JSON validator, a stored null goes to
		// the XML resolver, and an unknown key builds the schema now.
		String schemaKey = BaseContentHandlerUtils.getSchemaKey(msgContext, content);
		if(jsonSchemaValidator.hasSchemaEntry(schemaKey))
		{
			if(jsonSchemaValidator.getSchema(schemaKey) != null)
			{
				return jsonSchemaValidator;
			}
			else
			{
				return xmlResolver.resolve(msgContext, content);
			}
		}
		else
		{
			JsonSchema jsonSchema = retrieveJsonSchema(msgContext, content);
			// The result is stored even when null, so a key without a usable JSON schema is not
			// rebuilt for later messages until the validator's cache is cleared.
			jsonSchemaValidator.addSchema(schemaKey, jsonSchema);
			if(jsonSchema != null)
			{
				return jsonSchemaValidator;
			}
			else
			{
				return xmlResolver.resolve(msgContext, content);
			}
		}
	}

	@Override
	public void clearCache(String serviceName)
	{
		// Either delegate may be absent, since the JSON validator is only set after a successful
		// lookup.
		if(jsonSchemaValidator != null)
		{
			jsonSchemaValidator.clearCache(serviceName);
		}
		
		if(xmlResolver != null)
		{
			xmlResolver.clearCache(serviceName);
		}
	}

	
	JSONSchemaValidator getJsonSchemaValidator(IContent content)
	{
		// Looks the manager up by bean name on each call and keeps its payload-validation handler
		// only when that handler is the JSON validator.
		IContentHandlingManager chMgr = (IContentHandlingManager)ConfigProvider.getInstance().getBeanProvider().getBean("ContentHandlingManager");
		IContentHandler handler = chMgr.getContentHandler(content, ContentHandlerTask.PAYLOAD_VALIDATION);
		
		if(handler instanceof JSONSchemaValidator)
		{
			return (JSONSchemaValidator)handler;
		}
		return null;
	}
	
	/**
	 * Any failure while finding, converting or compiling the schema is logged at info level with
	 * the schema key and gives null, which resolve treats as no JSON schema.
	 */
	JsonSchema retrieveJsonSchema(MessageContext msgContext, IContent content)
	{
		try
		{
			JsonNode schemaNode = null;
			schemaNode = retrieveJsonSchemaNode((RestMessageContext) msgContext, content);
			
			
			if(schemaNode == null)
			{
				return null;
			}
			
			return jsonSchemaFactory.getJsonSchema(schemaNode);
		}
		catch(Exception e)
		{
			LOGGER.info("0103.0060", new Object[]{BaseContentHandlerUtils.getSchemaKey(msgContext, content)});
			return null;
		}
		
	}


	/**
	 * Responses take their schema from the response property for the return code, requests from
	 * the body model; both paths give null when nothing usable is found.
	 */
	private JsonNode retrieveJsonSchemaNode(RestMessageContext restMsgContext, IContent content)
	{
		if(restMsgContext.isResponse())
		{
			return retrieveResponseJsonSchemaNode(restMsgContext, content);
		}
		else
		{
			return retrieveRequestJsonSchemaNode(restMsgContext, content);
		}
	}

	
	
	
	/**
	 * A StringSchemaModel is parsed into a model first. An empty parse gives null, and a parse
	 * that yields another StringSchemaModel has its raw text resolved directly.
	 */
	private JsonNode retrieveRequestJsonSchemaNode(RestMessageContext restMsgContext, IContent content)
	{
		Model schemaModel = BaseSchemaResolverUtils.retrieveSchemaModel(restMsgContext, content);
		RestAPI restAPI = (RestAPI)restMsgContext.getService().getGatewayAPI().getApiDefinition();
		
		JsonNode schemaNode = null;
		try
		{
			
			Model deRefModel = schemaModel;
			String type = schemaModel.getType();
			if (StringSchemaModel.class.getSimpleName().equals(type))
			{
				StringSchemaModel stringSchemaModel = (StringSchemaModel) schemaModel;
				deRefModel = BaseCommonUtils.convertStringToModel(stringSchemaModel.getSchema(), null, false);

				
				if (deRefModel == null)
					return schemaNode;

				if (deRefModel instanceof StringSchemaModel)
					return GatewayAPISchemaResolver.resolveReferences(((StringSchemaModel) deRefModel).getSchema(), restAPI);

				type = deRefModel.getType();
			}

			// A ref model is looked up by simple name in the API definitions. Object, composed and
			// array models are serialized with Jackson and their references resolved. Any other
			// type leaves the node null.
			if ("ref".equals(type))
			{
				RefModel refModel = (RefModel)deRefModel;
				schemaNode = GatewayAPISchemaResolver.getJsonSchemaNode(refModel.getSimpleRef(), restAPI);
			}
			else if("object".equals(type) || "composed".equals(type) || "array".equals(type))
			{
				ObjectMapper mapper = new ObjectMapper();
				String schema = mapper.writeValueAsString(deRefModel);
				if(!StringUtils.isEmpty(schema))
				{
					schemaNode = GatewayAPISchemaResolver.resolveReferences(schema, restAPI);
				}
			}
			
		}
		catch (Exception e)
		{
			// Conversion or serialization errors give null rather than propagating, so resolve
			// falls back to the XML resolver.
			return null;
		}

		return schemaNode;
	}

	/**
	 * Follows the request path, but on the response Property, and object and composed properties
	 * are retyped before serialization.
	 */
	private JsonNode retrieveResponseJsonSchemaNode(RestMessageContext restMsgContext, IContent content)
	{

		Property schemaProperty = BaseSchemaResolverUtils.retrieveSchemaProperty(restMsgContext, content);
		RestAPI restAPI = (RestAPI)restMsgContext.getService().getGatewayAPI().getApiDefinition();


		JsonNode schemaNode = null;
		Property deRefProperty = schemaProperty;
		String type = schemaProperty.getType();

		// Definitions are installed before conversion. The finally block puts the API's own
		// definitions back on every exit, including the early returns.
		Map<String, Model> ownDefinitions = null;
		try
		{
			ownDefinitions = restAPI.getDefinitions();
			BaseModelConversionUtils.setDefinitions(restAPI);
			if (StringSchemaProperty.class.getSimpleName().equals(type))
			{
				StringSchemaProperty stringSchemaProperty = (StringSchemaProperty) schemaProperty;
				deRefProperty = BaseCommonUtils.convertStringToProperty(stringSchemaProperty.getSchema(), null, false);
				
				if (deRefProperty == null)
					return schemaNode;

				if (deRefProperty instanceof StringSchemaProperty)
					return GatewayAPISchemaResolver.resolveReferences(((StringSchemaProperty) deRefProperty).getSchema(), restAPI);

				type = deRefProperty.getType();
			}

			if("ref".equals(type))
			{
				RefProperty refProperty = (RefProperty)deRefProperty;
				schemaNode = GatewayAPISchemaResolver.getJsonSchemaNode(refProperty.getSimpleRef(), restAPI);
			}
			else if("object".equals(type) || "composed".equals(type))
			{
				AbstractProperty composedProp = (AbstractProperty) deRefProperty;
				// Sets the type to object on the property instance itself, so the serialized
				// schema carries type object.
				composedProp.setType("object");
				ObjectMapper mapper = new ObjectMapper();
				String schema = mapper.writeValueAsString(deRefProperty);
				if(!StringUtils.isEmpty(schema))
				{
					schemaNode = GatewayAPISchemaResolver.resolveReferences(schema, restAPI);
				}
			}
			else if("array".equals(type))
			{
					// Arrays are serialized unchanged and keep their own type.
					ObjectMapper mapper = new ObjectMapper();
					String schema = mapper.writeValueAsString(deRefProperty);
					if(!StringUtils.isEmpty(schema))
					{
						schemaNode = GatewayAPISchemaResolver.resolveReferences(schema, restAPI);
					}
			}
			
 
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			restAPI.setDefinitions(ownDefinitions);
		}

		return schemaNode;
	}

}
