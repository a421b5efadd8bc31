package com.zallador.pg.mediators.reqrespval;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.rest.BodyParameter;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Parameter;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.Property;
import com.zallador.apigateway.api.model.rest.RefModel;
import com.zallador.apigateway.api.model.rest.RefProperty;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.StringSchemaModel;
import com.zallador.apigateway.api.model.rest.StringSchemaProperty;
import com.zallador.apigateway.api.model.rest.openapi.component.ApiResponse;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.common.BaseModelConversionUtils;
import com.zallador.pg.rest.RestMessageContext;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers that find the request or response schema for the operation matched by a REST
 * message. They return it as a model, a property or a schema string.
 */
public class BaseSchemaResolverUtils
{

	/**
	 * Utility method that retrieves the schema from an API given a schema property. If the schema
	 * property is of 'StringSchemaProperty' type, the embedded schema string is returned. If the
	 * schema is of type 'ref' and the API is a REST API, the referenced definition is resolved.
	 * If the schema is of type 'object' a string representation of the property is returned.
	 *
	 * @param api             - API containing the model definitions
	 * @param schemaProperty  - schema property
	 * @return String or null - a string representation of the schema or null if a schema cannot be
	 *                          resolved
	 * @throws IOException if object cannot be de/serialized
	 */
	public static String retrieveSchemaString(API api, Property schemaProperty) throws IOException
	{
		String type = schemaProperty.getType();
		Property deRefProperty = schemaProperty;

      // unpack the schema property schema for 'StringSchemaProperty' type
		if (StringSchemaProperty.class.getSimpleName().equals(type))
		{
			StringSchemaProperty stringSchemaProperty = (StringSchemaProperty)schemaProperty;
			deRefProperty = BaseCommonUtils.convertStringToProperty(stringSchemaProperty.getSchema(), null, false);

			if (deRefProperty == null)
			{
				return null;
			}

			if (deRefProperty instanceof StringSchemaProperty)
			{
				return ((StringSchemaProperty)deRefProperty).getSchema();
			}

			type = deRefProperty.getType();
		}

		// resolve 'ref' type
		if ("ref".equals(type) && (api instanceof RestAPI))
		{
			RefProperty refProperty = (RefProperty)deRefProperty;
			RestAPI restAPI = (RestAPI) api;
			Model model = restAPI.getDefinition(refProperty.getSimpleRef());
			// Resolved through the Model overload, so a chain of refs is followed recursively.
			return retrieveSchemaString(restAPI, model);
		}

		// return 'object' type
		if ("object".equals(type))
		{
			ObjectMapper mapper = new ObjectMapper();
			return mapper.writeValueAsString(deRefProperty);
		}

		// Every other type, including array, yields null here.
		return null;
	}


	/**
	 * Utility method that retrieves the schema from an API given a schema model. If the schema
	 * model is of 'StringSchemaModel' type, the embedded schema string is returned. If the
	 * schema is of type 'ref' and the API is a REST API, the referenced definition is resolved.
	 * If the schema is of type 'object' a string representation of the model is returned.
	 *
	 * @param api         - API containing the model definitions
	 * @param schemaModel - schema model
	 * @return String or null - a string representation of the schema or null if a schema cannot be
	 *            resolved
	 * @throws IOException if object cannot be de/serialized
	 */
	public static String retrieveSchemaString(API api, Model schemaModel) throws IOException
	{
		String type = schemaModel.getType();
		Model deRefModel = schemaModel;

		// unpack the schema model for 'StringSchemaModel' type
		if (StringSchemaModel.class.getSimpleName().equals(type))
		{
			StringSchemaModel stringSchemaModel = (StringSchemaModel) schemaModel;
			deRefModel = BaseCommonUtils.convertStringToModel(stringSchemaModel.getSchema(), null, false);

			if (deRefModel == null)
			{
				return null;
			}

			if (deRefModel instanceof StringSchemaModel)
			{
				return ((StringSchemaModel)deRefModel).getSchema();
			}

			type = deRefModel.getType();
		}

		// resolve 'ref' type
		if ("ref".equals(type) && (api instanceof RestAPI))
		{
			RefModel refModel = (RefModel)deRefModel;
			RestAPI restAPI = (RestAPI)api;
			Model model = restAPI.getDefinition(refModel.getSimpleRef());
			return retrieveSchemaString(restAPI, model);
		}

		// return 'object' type
		if ("object".equals(type))
		{
			ObjectMapper mapper = new ObjectMapper();
			return mapper.writeValueAsString(deRefModel);
		}

		return null;
	}

	
	/**
	 * get the {@link Model} based on the content of the request.
	 * 
	 * @param restMsgContext the REST message context of the request
	 * @param content the request content
	 * @return Model object based on requested content.
	 */
    public static Model retrieveSchemaModel(RestMessageContext restMsgContext, IContent content)
    {
    	Operation operation = getOperation(restMsgContext);

        // Utilising BaseModelConversionUtils to convert the OpenAPI3 RequestBody components
        // into the corresponding OpenAPI2 body parameters
        RequestBody requestBody = operation.getRequestBody();
    	RestAPI restAPI = (RestAPI)restMsgContext.getService().getGatewayAPI().getApiDefinition();
    	// The OpenAPI3 request body becomes OpenAPI2 body parameters, and only the first one is
    	// used. It is cast to BodyParameter.
    	List<Parameter> parameters = BaseModelConversionUtils.convertRequestBodyToParameters(requestBody, restAPI.getComponents(), false);
    	if(parameters == null || parameters.isEmpty()) 
    	{
    		return null;
    	}
    	
    	BodyParameter param = (BodyParameter)parameters.get(0);
    	Map<String,Model> contentTypeSchemaMap = param.getSchema();
    	// The exact content type is tried first, then the base content type.
    	Model model = contentTypeSchemaMap.get(content.getContentType());
    	if(model == null)
		{
			final String baseContentType = content.getBaseContentType();
			model = contentTypeSchemaMap.get(baseContentType);
		}
    		
    	return model;
    }


	private static Operation getOperation(RestMessageContext restMsgContext)
	{
		RestAPI restAPI = (RestAPI)restMsgContext.getService().getGatewayAPI().getApiDefinition();
    	// The path is looked up by the resource path template, not by the actual request path.
    	Path path = restAPI.getPath(restMsgContext.getResourcePath());
    	MethodType method = (MethodType)restMsgContext.getProperty("HTTP_METHOD_OBJECT");
    	
		// Operations are keyed by the lower-cased method name, so GET is looked up as "get".
		return path.getOperation(method.toString().toLowerCase(Locale.ROOT));
	}

    
	/**
	 * @param restMsgContext the REST message context of the response
	 * @param content the response content
	 * @return {@link Property} based on response content
	 */
    public static Property retrieveSchemaProperty(RestMessageContext restMsgContext, IContent content)
    {
    	
    	Operation operation = getOperation(restMsgContext);
    	// The numeric status becomes the response key, so 404 is looked up as "404".
    	String responseCode = String.valueOf(restMsgContext.getHttpReturnCode());
    	
    	try
		{
    		Response oldResponse = operation.getResponse(responseCode, true);

            // use utility methods to resolve the OpenAPI3 response reference, if a 'ref'
            // is used
    		if (oldResponse == null)
			{
				return null;
			}
            RestAPI restAPI = (RestAPI)restMsgContext.getService().getGatewayAPI().getApiDefinition();
			// Resolves a possible reference to a response component. A null result means there is
			// no schema to return.
			ApiResponse resolvedResponse = oldResponse.resolveApiResponse(restAPI.getComponents());

            if (resolvedResponse == null)
            {
                return null;
            }

            // first resolve the response components from 'ApiResponse' type to OpenAPI2 Response
            // type, then retrieve the response schema as a Property object
            Response response = new Response();
			// The OpenAPI3 content is converted into an OpenAPI2 response, whose schema map is
			// keyed by content type.
			BaseModelConversionUtils.convertContentToResponse(resolvedResponse.getContent(), response, restAPI.getComponents());
        	Map<String,Property> schemaMap = response.getSchema();
        	
        	Property property = schemaMap.get(content.getContentType());
        	if(property == null)
        	{
        		final String baseContentType = content.getBaseContentType();
        		property  = schemaMap.get(baseContentType);
        	}
    		
        	return property;
				
		}
    	catch (IOException e)
		{
			return null;
		}
    	
    }


	/**
	 * Retrieve the response schema string for a REST response content.
	 * 
	 * @param restMsgContext the REST message context of the response
	 * @param content the response content
	 * @return the schema string or null if it could not be retrieved
	 */
	public static String retrieveResponseSchemaString(RestMessageContext restMsgContext, IContent content)
	{
		Property schemaProperty = retrieveSchemaProperty(restMsgContext, content);  // 'Property' object for the response schema

		// Any failure, including a null schema property from the lookup above, yields null.
		try
        {
            // convert 'Property' object to a string representation of the schema
            RestAPI restAPI = (RestAPI)restMsgContext.getService().getGatewayAPI().getApiDefinition();

			return retrieveSchemaString(restAPI, schemaProperty);
        }
        catch (Exception e)
        {
            return null;
        }
	}


	/**
	 * Retrieve the request schema string for a REST request content.
	 * 
	 * @param restMsgContext the REST message context of the request
	 * @param content the request content
	 * @return a string representation of the schema or null if it cannot be retrieved
	 */
	public static String retrieveRequestSchemaString(RestMessageContext restMsgContext, IContent content)
	{
		Model schemaModel = retrieveSchemaModel(restMsgContext, content); // 'Model' object for the request schema

		// Any failure in the conversion, including a null model, yields null. Errors from the
		// model lookup above are not caught.
		try
        {
            // convert 'Model' object to a string representation of the schema
            RestAPI restAPI = (RestAPI)restMsgContext.getService().getGatewayAPI().getApiDefinition();
			return retrieveSchemaString(restAPI, schemaModel);
        }
        catch (Exception e)
        {
            return null;
        }
	}
}
